/*
 * Shows one ICD code row and lets the user toggle its favorite flag and add or remove a custom
 * tag. onCreate binds the views, takes the row id from the intent extras, and fills the screen
 * through populateFields. Each button handler opens the database through SDDBAdapter, writes one
 * change, and closes it again. It then changes view visibility and text directly instead of
 * reloading the row.
 */
package com.beldador.educusICD9.ver20111;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CodeDetail extends Activity {
	
    private Button addTagButton;
	private SDDBAdapter mDbHelper;
    private TextView mCode;
    private TextView mDescription;
    private ImageView mFavorite;
    private ImageView mTagIcon;
    /**
     * Tag editing panel; it is shown only when the row has no tag, and mTagDescription plus
     * mTagIcon are shown in its place otherwise.
     */
    private LinearLayout mEditTag;
    private LinearLayout mTagDescription;
    private EditText mCustomDescription;
    /**
     * Row key under SDDBAdapter.KEY_ROWID; it stays null when the intent carries no extras, and
     * then populateFields leaves the views unfilled.
     */
    private Long mRowId;
    private TextView mTag;
    private Button removeTagButton;
    private Button favButton;
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.code_detail);
        
        ((LinearLayout)findViewById(R.id.DetailView)).setScrollContainer(true);

        mDbHelper = new SDDBAdapter(this);
        
        mCode = (TextView) findViewById(R.id.detailcode);
        mDescription = (TextView) findViewById(R.id.detaildescription);
        mEditTag=(LinearLayout) findViewById(R.id.TagEdit);
        mTagDescription=(LinearLayout) findViewById(R.id.TagDescription);
        mCustomDescription=(EditText) findViewById(R.id.editcustomdescription);
        mTag=(TextView) findViewById(R.id.customdescription);
        mFavorite=(ImageView) findViewById(R.id.favview);
        mTagIcon=(ImageView) findViewById(R.id.tagview);
        mTagIcon.setImageResource(R.drawable.tag);
        mFavorite.setImageResource(R.drawable.fav3);
        
                
        favButton=(Button) findViewById(R.id.favorite);
        addTagButton = (Button) findViewById(R.id.AddButton);
        removeTagButton = (Button) findViewById(R.id.RemoveButton);
        
        
        if (mRowId == null) {
            Bundle extras = getIntent().getExtras();            
            mRowId = extras != null ? extras.getLong(SDDBAdapter.KEY_ROWID) 
                                    : null;
        }
        
        populateFields();
        
        favButton.setOnClickListener(new View.OnClickListener() 
        {				
			public void onClick(View v) {
				String fav="1";
				// A visible star means the row is currently a favorite, so the click writes "0"; a
				// hidden star writes "1".
				if (mFavorite.getVisibility()==View.VISIBLE)
				{
					fav="0";
				}
				mDbHelper.openDataBase();		
					mDbHelper.updateCode(mRowId, fav);
				mDbHelper.closeDataBase();
				// For example, with the star visible, fav is "0", so the star is hidden and the
				// button reads Favorite again.
				if (fav=="1")
				{
					mFavorite.setVisibility(View.VISIBLE);
					favButton.setText(R.string.RemoveFavorite);
				}
				else
				{
					mFavorite.setVisibility(View.GONE);
					favButton.setText(R.string.Favorite);
				}
			}
		});
        addTagButton.setOnClickListener(new View.OnClickListener() 
        {				
			public void onClick(View v) {
				String temp=mCustomDescription.getText().toString();
				// A two-letter entry such as "ab" only shows the alert and nothing is stored;
				// three or more characters are saved.
				if (temp.length()<3)
				{
					alertbox("Oops!", "Please provide a minimum of 3 characters for a tag.");
				}
				else
				{
					mDbHelper.openDataBase();
			    		mDbHelper.updateTag(mRowId, temp);
			    	mDbHelper.closeDataBase();
				    // The panels are swapped to match what populateFields would show for a tagged
				    // row, so no reload is needed.
				    mTag.setText(temp);
				    mEditTag.setVisibility(View.GONE);
					mTagDescription.setVisibility(View.VISIBLE);
					mTagIcon.setVisibility(View.VISIBLE);
				}
			}
		});
        
        
        removeTagButton.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
				mDbHelper.openDataBase();
					// The column is set to SQL NULL, which is the value populateFields checks to
					// decide that a row has no tag.
					mDbHelper.removeTag(mRowId);
		    	mDbHelper.closeDataBase();
			    mTag.setText("");
			    mEditTag.setVisibility(View.VISIBLE);
				mTagDescription.setVisibility(View.GONE);
				mTagIcon.setVisibility(View.GONE);
			}
		});
        
        mCustomDescription.clearFocus();
        mDescription.requestFocus();
       
    }

    /**
     * Shows a cancelable message dialog whose single neutral button has an empty handler, so
     * clicking it just closes the dialog.
     */
    protected void alertbox(String title, String mymessage)
	{
	   new AlertDialog.Builder(this)
	      .setMessage(mymessage)
	      .setTitle(title)
	      .setCancelable(true)
	      .setNeutralButton(android.R.string.cancel,
	         new DialogInterface.OnClickListener() 
	         {
	      	            public void onClick(DialogInterface dialog, int whichButton){}
	         })
	      .show();
	}
    
    

    
    private void populateFields() {
        if (mRowId != null) {
        	mDbHelper.openDataBase();
            // fetchCode returns the cursor already moved to its first row, so the getString calls
            // below read the matching code directly.
            Cursor note = mDbHelper.fetchCode(mRowId);
            // Hands the cursor to the activity, which closes it as part of its own lifecycle.
            startManagingCursor(note);
            mCode.setText(note.getString(
                    note.getColumnIndexOrThrow(SDDBAdapter.ICD_CODE)));
            mDescription.setText(note.getString(
                    note.getColumnIndexOrThrow(SDDBAdapter.ICD_DESCR)));
            // Only the exact string "0" counts as not a favorite; any other stored value shows the
            // star and the remove-favorite label.
            if(note.getString(
                    note.getColumnIndexOrThrow(SDDBAdapter.ICD_FAV)).equals("0"))
            {
            	mFavorite.setVisibility(View.GONE);
            	favButton.setText(R.string.Favorite);
            }
            else
            {
            	mFavorite.setVisibility(View.VISIBLE);
            	favButton.setText(R.string.RemoveFavorite);
            }
            // Presence of a tag is decided by SQL NULL, not by an empty string.
            if (!note.isNull(                    note.getColumnIndexOrThrow(SDDBAdapter.ICD_TAG)))
            {
            	mEditTag.setVisibility(View.GONE);
				mTagDescription.setVisibility(View.VISIBLE);
				mTagIcon.setVisibility(View.VISIBLE);
				String str=note.getString(
	                    note.getColumnIndexOrThrow(SDDBAdapter.ICD_TAG));
				mTag.setText(str);
             
            } else {

            	mEditTag.setVisibility(View.VISIBLE);
            	mTagDescription.setVisibility(View.GONE);
            	mTagIcon.setVisibility(View.GONE);
            }
            mDbHelper.closeDataBase();
        }
    }


    
}
