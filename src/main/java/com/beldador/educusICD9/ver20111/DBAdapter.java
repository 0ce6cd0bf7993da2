package com.beldador.educusICD9.ver20111;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Database access class for the ICD9 codes database
 */
public class DBAdapter 
{

    public static final String KEY_ROWID = "_id";
    public static final String ICD_CODE = "icd_code";
    public static final String ICD_DESCR = "icd_descr";
    public static final String ICD_FAV = "icd_favorites";
    public static final String ICD_COMMON = "icd_commonlyused";
    private static final String TAG = "DBAdapter";
    private static String DB_PATH = "/data/data/com.beldador.educusICD9/databases/";
    private final Context mCtx;
	/**
	 * Static, so every DBAdapter instance shares the last database opened.
	 */
	private static SQLiteDatabase mDb;

    /**
     * The database ships as an asset under this name and is copied, not built from a schema.
     */
    private static final String DATABASE_NAME = "educus.mp3";
    private static final String DATABASE_TABLE = "ICD9codes";
    private static final int DATABASE_VERSION = 1;

    private DatabaseHelper mDbHelper;

    

    /**
     * Database helper class
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
    	private Context subcontext;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            subcontext = context;
        }

        /**
         * Empty because the tables come from the copied asset file, not from SQL here.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
        }
        
        public void onUpgrade(SQLiteDatabase myDb, int arg1, int arg2) {
		}
        
        /**
         * Creates an empty database on the system and overwrites it with the bundled database.
         * */
        public void createDataBase() throws IOException
        {
        	System.out.println("check");
        	// Copies only when the file cannot be opened, so an existing file, with any updates
        	// made to it, is kept.
        	boolean dbExist = checkDataBase();
        	if(dbExist){
        		//do nothing - database already exist
        		System.out.println("exists");
        	}else{
        		System.out.println("does not exist");
        		//By calling this method and empty database will be created into the default system path
               //of your application so we are gonna be able to overwrite that database with our database.
        		this.getWritableDatabase();
            	copyDataBase();
        	}
        }
 
        /**
         * Check if the database already exist to avoid re-copying the file each time you open the application.
         * @return true if it exists, false if it doesn't
         */
        private boolean checkDataBase(){
        	SQLiteDatabase checkDB = null;
        	try{
        		String myPath = DB_PATH + DATABASE_NAME;
        		// Opening read-only is the existence test: an SQLiteException means no usable file
        		// and yields false.
        		checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
        	}catch(SQLiteException e){
        		//database does't exist yet.
        	}
        	if(checkDB != null){
        		checkDB.close();
        	}
        	return checkDB != null ? true : false;
        }
        /**
    	 * Copies your database from your local assets-folder to the just created empty database in the
         * system folder, from where it can be accessed and handled.
         * This is done by transfering bytestream.
         * */
        private void copyDataBase() throws IOException {
        
        	
    		try {
    			String[] fileArray = subcontext.getAssets().list("");
    			for (int i = 0; i < fileArray.length; i++)
    			{
    				Log.v("FILE", fileArray[i]);
    				
    			}
    			
    	    	InputStream myInput = subcontext.getAssets().open(DATABASE_NAME);
    			String outFileName = DB_PATH + DATABASE_NAME;
    			
    			OutputStream myOutput = new FileOutputStream(outFileName);
    			
    			//transfer bytes from the inputfile to the outputfile
    		    	byte[] buffer = new byte[1024];
    			int length;
    		    	try {
    					// read returns -1 at end of stream, which stops the loop; each pass writes
    					// only the bytes actually read.
    					while ((length = myInput.read(buffer))>0){
    				myOutput.write(buffer, 0, length);
    				}
    					} catch (IOException e) {
    				}
    		 
    		 
    			//Close the streams
				myOutput.flush();
				myOutput.close();
				myInput.close();
    		 
    		} catch (Exception e) {
    			throw e;
    		}
       }
       
       public SQLiteDatabase openDataBase() throws SQLException{
        	//Open the database
           String myPath = DB_PATH + DATABASE_NAME;
    	    SQLiteDatabase mysDb = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
    	    return mysDb;
        }
}

    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     *
     * @param ctx the Context within which to work
     */
    public DBAdapter(Context ctx) 
    {
        this.mCtx = ctx;
    }

    /**
     * Create the database.
    */
    public void create() throws IOException
    {
        mDbHelper = new DatabaseHelper(mCtx);
        mDbHelper.createDataBase();
    }
    
    /**
     * Requires create() first, since mDbHelper is set there.
     */
    public DBAdapter open() throws SQLException 
    { 
        mDb = mDbHelper.openDataBase();
        return this; 
    }

    public void close()
    {
    	// Closes the shared static connection, then the helper.
    	mDb.close();
        mDbHelper.close();
    }


    public Cursor fetchMatchingCodes(String val) 
    {
    	String selection = DBAdapter.ICD_DESCR + " like ?";
    	// SQLite table names are case-insensitive, so this names DATABASE_TABLE. A val of "heart"
    	// becomes "%heart%", a substring match on the description.
    	return mDb.rawQuery("Select * from ICD9Codes where "+selection, new String[] {"%"+val+"%"});
    }

    /**
     * Return a Cursor positioned at the code that matches the given rowId
     * 
     * @param rowId id of code to retrieve
     * @return Cursor positioned to matching code, if found
     */
    public Cursor fetchCode(long rowId) throws SQLException 
    {

        // rowId is a long, so concatenating it yields only digits. moveToFirst leaves the cursor
        // on the row if one matched.
        Cursor mCursor =

            mDb.query(true, DATABASE_TABLE, new String[] {KEY_ROWID,
                    ICD_CODE, ICD_DESCR, ICD_FAV, ICD_COMMON}, KEY_ROWID + "=" + rowId, null,
                    null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;

    }

    /**
     * Set the favorite flag of the code with the given rowId
     * 
     * @param rowId id of code to update
     * @param fav value to set the favorite flag to
     * @return true if the code was successfully updated, false otherwise
     */
    public boolean updateCode(long rowId, String fav)
    {
    	
        ContentValues args = new ContentValues();
        args.put(ICD_FAV, fav);

        // True when at least one row was changed.
        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }
}
