/*
 * Lets the user search a code database by typed text, filter the results to all, favorites or
 * commonly used rows, sort them, and mark rows as favorites. The go button, the radio group,
 * typing past three characters and resuming all lead into fillData, which opens the database,
 * queries through SDDBAdapter, binds the rows to the list through CustomViewBinder and closes the
 * database again. Favorite changes, sort changes and returning from the detail screen go through
 * refreshCursor instead, which swaps a new cursor into the existing adapter. The static SEARCHMODE
 * and SORTMODE fields hold the filter and sort that both paths read.
 */
package com.beldador.educusICD9.ver20111;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class SearchICD9 extends ListActivity {
	private static final String TAG = "SearchICD9";
	private SDDBAdapter mDbHelper;
	private EditText mSearchText;
	private static final int ACTIVITY_DETAIL = 0;
	private static final int ACTIVITY_TOS = 1;
	/**
	 * Static filter and sort (SearchModes values), so they are shared by every instance of this
	 * activity; onCreate resets them to ALL and NO_SORT.
	 */
	private static int SEARCHMODE;
	private static int SORTMODE;
	private Long mRowId;
	/**
	 * Context menu item ids; only one of the two is added per menu, chosen by the pressed row's
	 * favorite flag.
	 */
	private static final int ADD_FAV = Menu.FIRST + 3;
	private static final int REMOVE_FAV = Menu.FIRST + 4;
	/**
	 * The sort option that is currently disabled in the options menu; onMenuItemSelected enables
	 * it again when another sort is picked.
	 */
	private static MenuItem selectedMenuItem;

	/**
	 * Column positions in the query cursor, used both for cursor reads and as the column index the
	 * view binder receives.
	 */
	private final int ICD_CODE = 1;
	private final int ICD_DESCRIPTION = 2;
	private final int ICD_FAVORITES = 3;
	private final int ICD_TAG = 5;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.code_list);
		SEARCHMODE = SearchModes.ALL;
		SORTMODE = SearchModes.NO_SORT;
		mDbHelper = new SDDBAdapter(this);
		// When setting up the database fails, the alert is built without a cancel button, so its
		// OK finishes this activity.
		if (mDbHelper.createDataBase() != true) {
			ShowingAlert alt = new ShowingAlert("An error occurred in initializing data. " +
					"Please make sure that there is at least 14MB of free space and then launch the application again.",
					this, false);
			alt.showAlert();
		}

		mSearchText = (EditText) findViewById(R.id.searchtext);
		Button goButton = (Button) findViewById(R.id.go);
		goButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				setResult(RESULT_OK);
				fillData(mSearchText.getText().toString().trim());
			}
		});

		// Changing the filter re-runs the search at once, even for an empty or short text, unlike
		// typing, which needs more than three characters.
		RadioGroup rg = (RadioGroup) findViewById(R.id.radiogroup1);
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.option1) {
					SEARCHMODE = SearchModes.ALL;
				} else if (checkedId == R.id.option2) {
					SEARCHMODE = SearchModes.FAVORITES;
				} else if (checkedId == R.id.option3) {
					SEARCHMODE = SearchModes.COMMONLYUSED;
				}
				setResult(RESULT_OK);
				fillData(mSearchText.getText().toString().trim());
			}
		});

		mSearchText.addTextChangedListener(new TextChangedHandler());
		// Long-pressing a row opens the add or remove favorite menu built in onCreateContextMenu.
		registerForContextMenu(getListView());
		// Text already in the field, for example restored after recreation, is searched again
		// right away.
		if (mSearchText.getText().toString().trim().length() != 0)
			fillData(mSearchText.getText().toString().trim());
	}
	
	@Override
	public void onResume() {
		// Re-query on each resume so the list matches the database's current rows; an empty field
		// leaves the list as it is.
		if (mSearchText.getText().toString().trim().length() != 0)
			fillData(mSearchText.getText().toString().trim());
		
		super.onResume();
	}
	
	private class TextChangedHandler implements TextWatcher {
		public void afterTextChanged(Editable s) {

		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Only texts of four or more characters search: "diab" runs a query while "dia" clears
			// the list. Unlike the go button, the text is not trimmed here.
			if (s.length() > 3) {
				setResult(RESULT_OK);
				fillData(s.toString());
			} else {
				releaseListCursor();
				setListAdapter(null);
			}
		}

	}

	/**
	 * Fills each row's views from the cursor; returning true tells SimpleCursorAdapter the view is
	 * handled, and false lets it bind the view the default way.
	 */
	private class CustomViewBinder implements SimpleCursorAdapter.ViewBinder {
		private boolean val = false;

		public boolean setViewValue(View view, Cursor cursor, int index) {

			switch (index) {
			case ICD_CODE:
				TextView tv1 = (TextView) view;
				tv1.setText(cursor.getString(ICD_CODE));
				val = true;
				break;
			case ICD_DESCRIPTION:
				TextView tv2 = (TextView) view;
				tv2.setText(cursor.getString(ICD_DESCRIPTION));
				val = true;
				break;
			case ICD_FAVORITES:
				ImageView iv = (ImageView) view;
				// A favorites value of "0" hides the star; any other value shows it.
				if (cursor.getString(ICD_FAVORITES).equals("0")) {
					iv.setVisibility(View.INVISIBLE);
				} else {
					iv.setImageResource(R.drawable.fav3);
					iv.setVisibility(View.VISIBLE);
				}
				break;
			case ICD_TAG:
				ImageView iv2 = (ImageView) view;
				// A null tag column hides the tag icon; any non-null value shows it.
				if (cursor.isNull(ICD_TAG)) {
					iv2.setVisibility(View.INVISIBLE);
				} else {
					iv2.setImageResource(R.drawable.tag);
					iv2.setVisibility(View.VISIBLE);
				}

				break;
			default:
				val = false;
			}

			return val;
		}
	}
	
	/**
	 * Runs a fresh query for val with the current modes and replaces the list adapter. The old
	 * cursor is released only after the new query has succeeded, and on any failure the catch
	 * clears the list instead.
	 */
	private void fillData(String val) {
		// Get the matching rows from the database and create the item list
		try {
			mDbHelper.openDataBase();
			Cursor notesCursor = mDbHelper
					.fetchMatchingCodes(val, SEARCHMODE, SORTMODE);
			// Runs the query here, so a text that is no valid search (an unbalanced quote) fails
			// inside this try and never reaches the list.
			notesCursor.getCount();
			startManagingCursor(notesCursor);

			// Column names are paired by position with the view ids below, so icd_tag goes to
			// rowtagview and icd_favorites to rowfavview.
			String[] from = new String[] { "icd_code",
					"icd_descr", "icd_tag",
					"icd_favorites" };
			// Also referencing columns in the cursor to row fields
			int[] to = new int[] { R.id.code1, R.id.text1, R.id.rowtagview,
					R.id.rowfavview };
			// Setup a cursor adapter that understands rows. Pass to the list.
			SimpleCursorAdapter notes = new SimpleCursorAdapter(this,
					R.layout.code_row, notesCursor, from, to);
			notes.setViewBinder(new CustomViewBinder());
			releaseListCursor();
			setListAdapter(notes);
			mDbHelper.closeDataBase();
		} catch (Exception ex) {
			// A failed search clears the list, as a text of 3 or fewer characters does.
			releaseListCursor();
			setListAdapter(null);
			mDbHelper.closeDataBase();
			// String.valueOf turns a null exception message into the text "null", so a null is
			// never passed to the log.
			Log.v("Tag", String.valueOf(ex.getMessage()));
			ex.printStackTrace();
		}
	}

	/** Closes the shown list's cursor and stops managing it, so a replaced list is not re-queried. */
	private void releaseListCursor() {
		if (getListAdapter() == null)
			return;
		Cursor old = ((SimpleCursorAdapter) getListAdapter()).getCursor();
		stopManagingCursor(old);
		old.close();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info;

		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			Log.e(TAG, "bad menuInfo", e);
			return;
		}

		// For a cursor adapter, getItem returns the shared cursor moved to that row, so the favorite
		// flag read below belongs to the pressed row.
		Cursor cursor = (Cursor) getListAdapter().getItem(info.position);

		if (cursor == null) {
			// For some reason the requested item isn't available, do nothing
			return;
		}
		// A row whose favorites value is "0" offers Add, and any other value offers Remove.
		if (cursor.getString(ICD_FAVORITES).equals("0")) {
			menu.add(Menu.NONE, ADD_FAV, Menu.NONE, R.string.Favorite);
		} else {
			menu.add(Menu.NONE, REMOVE_FAV, Menu.NONE,
					R.string.RemoveFavorite);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Any other item id keeps "1", the same as adding a favorite.
		String favori = "1";
		switch (item.getItemId()) {
		case ADD_FAV:
			favori = "1";
			break;
		case REMOVE_FAV:
			favori = "0";
			break;
		}

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// info.id is the pressed row's id, which a cursor adapter takes from the cursor's _id
		// column.
		mDbHelper.openDataBase();
		mDbHelper.updateCode(info.id, favori);
		mDbHelper.closeDataBase();

		// Re-query so the star icon and the next context menu show the new flag.
		refreshCursor();

		return super.onContextItemSelected(item);
	}

	/**
	 * Re-runs the current search into the existing adapter rather than building a new one, and
	 * uses the field text without trimming it. changeCursor closes the previous cursor, which is
	 * why that cursor is taken out of management first.
	 */
	private void refreshCursor() {
		// Nothing to refresh while no list is shown
		if (getListAdapter() == null)
			return;

		mDbHelper.openDataBase();
		Cursor notesCursor = mDbHelper.fetchMatchingCodes(
				mSearchText.getText().toString(), SEARCHMODE, SORTMODE);
		stopManagingCursor(((SimpleCursorAdapter) getListAdapter()).getCursor());
		startManagingCursor(notesCursor);
		((SimpleCursorAdapter) getListAdapter()).changeCursor(notesCursor);
		((SimpleCursorAdapter) getListAdapter()).notifyDataSetChanged();

		mDbHelper.closeDataBase();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Each sort item's id is its SearchModes value, so onMenuItemSelected can switch on the
		// id. The item for the current SORTMODE is disabled and remembered: with SORTMODE at
		// SORT_BY_CODE (1), item 1 is disabled.
		menu.add(Menu.NONE, SearchModes.NO_SORT, 0, R.string.menu_1);
		if (SORTMODE == SearchModes.NO_SORT) {
			MenuItem it = menu.getItem(0);
			it.setEnabled(false);
			selectedMenuItem = it;

		}
		menu.add(Menu.NONE, SearchModes.SORT_BY_CODE, 1, R.string.menu_2);
		if (SORTMODE == SearchModes.SORT_BY_CODE) {
			MenuItem it = menu.getItem(1);
			it.setEnabled(false);
			selectedMenuItem = it;
		}
		menu.add(Menu.NONE, SearchModes.SORT_BY_DESCRIPTION, 2, R.string.menu_3);
		if (SORTMODE == SearchModes.SORT_BY_DESCRIPTION) {
			MenuItem it = menu.getItem(2);
			it.setEnabled(false);
			selectedMenuItem = it;
		}
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		boolean val;
		// selectedMenuItem is set whenever these items exist, since onCreateOptionsMenu always
		// picks one. Each sort case enables the old item, disables the new one, stores the mode
		// and re-queries.
		switch (item.getItemId()) {

		case SearchModes.NO_SORT:
			selectedMenuItem.setEnabled(true);
			selectedMenuItem = item;
			selectedMenuItem.setEnabled(false);
			SORTMODE = SearchModes.NO_SORT;
			setResult(RESULT_OK);
			refreshCursor();
			val = true;
			break;
		case SearchModes.SORT_BY_CODE:
			selectedMenuItem.setEnabled(true);
			selectedMenuItem = item;
			selectedMenuItem.setEnabled(false);
			SORTMODE = SearchModes.SORT_BY_CODE;
			setResult(RESULT_OK);
			refreshCursor();
			val = true;
			break;
		case SearchModes.SORT_BY_DESCRIPTION:
			selectedMenuItem.setEnabled(true);
			selectedMenuItem = item;
			selectedMenuItem.setEnabled(false);
			SORTMODE = SearchModes.SORT_BY_DESCRIPTION;
			setResult(RESULT_OK);
			refreshCursor();
			val = true;
			break;
		default:
			val = super.onMenuItemSelected(featureId, item);
		}

		return val;

	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Intent i = new Intent(this, CodeDetail.class);
		// The detail screen receives the clicked row's id under "rowid".
		i.putExtra("rowid", id);

		startActivityForResult(i, ACTIVITY_DETAIL);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		// Every return from the detail screen re-queries, whatever its result, so the list matches
		// the database.
		refreshCursor();
	}

}
