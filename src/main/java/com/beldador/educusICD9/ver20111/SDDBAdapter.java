package com.beldador.educusICD9.ver20111;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Database access class for the ICD9 codes database
 */
public class SDDBAdapter 
{

    /**
     * This is SQLite's implicit row id. fetchMatchingCodes aliases it to _id, the column name
     * Android's CursorAdapter requires.
     */
    public static final String KEY_ROWID = "rowid";
    public static final String ICD_CODE = "icd_code";
    public static final String ICD_DESCR = "icd_descr";
    public static final String ICD_FAV = "icd_favorites";
    public static final String ICD_COMMON = "icd_commonlyused";
    public static final String ICD_TAG = "icd_tag";
    private static final String TAG = "SDDBAdapter";
    private static String DB_PATH = "/data/data/com.beldador.educusICD9.ver20111/databases/";
    private final Context mCtx;
	private static SQLiteDatabase mDb;

    private static final String DATABASE_NAME = "educus.db";
    /**
     * Queried with MATCH on the table name, so this is a full-text table and a match covers all
     * its columns.
     */
    private static final String DATABASE_TABLE = "content_search";
    private static final int DATABASE_VERSION = 1;

    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     *
     * @param ctx the Context within which to work
     */
    public SDDBAdapter(Context ctx) 
    {
        this.mCtx = ctx;
    }
        
    
    
    private boolean checkDataBase(){
    	SQLiteDatabase checkDB = null;
    	try{
    		String myPath = DB_PATH + DATABASE_NAME;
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
     * Builds the database file by concatenating the raw resource parts in order.
     */
    public boolean ConstructNewFileFromressources()
    {
    	boolean val=true;
    	// Order matters: the file is part1 through part12 joined in numeric order, not in the
    	// order R lists them.
    	int[] ResourceList = new int[12];
    	ResourceList[0]=R.raw.part1;
    	ResourceList[1]=R.raw.part2;
    	ResourceList[2]=R.raw.part3;
    	ResourceList[3]=R.raw.part4;
    	ResourceList[4]=R.raw.part5;
    	ResourceList[5]=R.raw.part6;
    	ResourceList[6]=R.raw.part7;
    	ResourceList[7]=R.raw.part8;
    	ResourceList[8]=R.raw.part9;
    	ResourceList[9]=R.raw.part10;
    	ResourceList[10]=R.raw.part11;
    	ResourceList[11]=R.raw.part12;
    	
    	try
           {
        		// Splitting DB_PATH on "/" leaves an empty first element. The loop rebuilds the
        		// path one level at a time ("/data/", then "/data/data/", and so on) and creates
        		// each missing directory.
        		String[] PathArray = DB_PATH.split("/");
        		String path="";
        		for (int i = 1; i < PathArray.length; i++) //ignore index 0 because of first "/"
        		{ 
        			//Create the directories before creating the actual file
        			if (i==1)
        				path = "/";
    	        	path = path + PathArray[i] + "/";
    	        	File f1 = new File(path);
    	        	if (!f1.exists())
    	        	{
    	        		f1.mkdir();
    	        	}
        		}
           
	           String DBFile = DB_PATH + DATABASE_NAME;
	           // Opened without append, so an existing file is truncated before the parts are
	           // written.
	           FileOutputStream Fos = new FileOutputStream(DBFile);
	           for (int FileId : ResourceList) 
	           {
		            InputStream inputFile = mCtx.getResources().openRawResource(FileId);
		            int TotalLength = 0;
		            try
		            {
		            	// Each part is read whole into a buffer sized by available().
		            	TotalLength = inputFile.available();
		            } 
		            catch (IOException e) 
		            {
		            	
		            }
					byte[] buffer = new byte[TotalLength];
			        try 
			       {
			    	   // read may return fewer bytes than asked, so it is called until the buffer is full
			    	   int Read = 0, Length;
			    	   while (Read < TotalLength && (Length = inputFile.read(buffer, Read, TotalLength - Read)) > 0)
			    		   Read += Length;
			       } 
			       catch (IOException e) 
			       {
			    	   // A failed read makes the method return false, but the buffer is still
			    	   // appended.
			    	   val = false;
			       }
					
					Fos.write(buffer); //Append buffer to the database file
					inputFile.close();
				}
			    Fos.close();
				
           }

           catch (IOException e)
           {
        	   val=false;
           }
		return val;
    	
    }
    
        /**
    	 * Copies your database from your local assets-folder to the just created empty database in the
         * system folder, from where it can be accessed and handled.
         * This is done by transfering bytestream.
         * */
        private void copyDataBase() 
        {
        
    		try {
    			String[] fileArray = mCtx.getAssets().list("");
    			for (int i = 0; i < fileArray.length; i++)
    			{
    				Log.v("FILE", fileArray[i]);
    			}
    	    	InputStream myInput = mCtx.getAssets().open(DATABASE_NAME);
        		String[] PathArray = DB_PATH.split("/");
        		String path="";
        		for (int i = 1; i < PathArray.length; i++) //ignore index 0 because of first "/"
        		{ 
        			//Create the directories before creating the actual file
        			if (i==1)
        				path = "/";
    	        	path = path + PathArray[i] + "/";
    	        	File f1 = new File(path);
    	        	if (!f1.exists())
    	        	{
    	        		f1.mkdir();
    	        	}
        		}
    			String outFileName = DB_PATH + DATABASE_NAME;
    			

    			// createNewFile leaves an existing file in place; the stream below then overwrites
    			// it.
    			File f = new File(outFileName);
    			f.createNewFile();
    			
    			OutputStream myOutput = new FileOutputStream(f);
    			
    			//transfer bytes from the inputfile to the outputfile
    		    	byte[] buffer = new byte[1024];
    			int length;
    		    	try {
    					while ((length = myInput.read(buffer))>0)
    					{
    						myOutput.write(buffer, 0, length);
    					}
    					} catch (IOException e) {

    			}
    		 
    		 
    			//Close the streams
				myOutput.flush();
				myOutput.close();
				myInput.close();
    		 
    		} catch (Exception ex) 
    		{
    			System.out.println(ex.getMessage());
    		}
       }
        
    
        /**
         * Builds the database from the raw resources if it doesn't exist yet.
         * */
        public boolean createDataBase()
        {
        	boolean val=true;
        	// Builds only when the read-only open fails, so an existing file with saved tags and
        	// favorites is kept. Returns false if the build hit an I/O error.
        	boolean dbExist = checkDataBase();
        	if(!dbExist)
        	{
        		//generate file from resources
        		val=ConstructNewFileFromressources();
        	}
        	return val;
        }


        public static void safeCloseCursor(Cursor cursor)
        {
           if (cursor != null)
              cursor.close();
        }
        
        public void openDataBase() throws SQLException{
        	//Open the database
           String myPath = DB_PATH + DATABASE_NAME;
    	   // mDb is static, so each open replaces the connection shared by every instance.
    	   mDb = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
    	    
            
        }
        
        public void closeDataBase() {
    	    // Tolerates a close before any open.
    	    if(mDb != null)
    	        mDb.close();
    	 
    	}
        
        public Cursor fetchMatchingCodes(String val, int Filter, int sortby) 
        {
        	String qryBegin="Select rowid as _id,icd_code,icd_descr,icd_favorites,icd_commonlyused,icd_tag from "+DATABASE_TABLE +" where ";
        	String selection = "";
        	// Filter 3 limits the search to commonly used codes and 2 to favorites; any other
        	// value searches everything.
        	if (Filter==SearchModes.COMMONLYUSED)
        	{
        		selection=selection+" icd_commonlyused=1 and ";
        	}
        	else if (Filter==SearchModes.FAVORITES)
        	{
        		selection=selection+" icd_favorites=1 and ";
        	}
            selection=selection+DATABASE_TABLE + " match ?";
            String orderby="";
            // sortby 1 orders by code and 2 by description; any other value leaves the order to
            // SQLite.
            if (sortby==SearchModes.SORT_BY_CODE)
            {
            	orderby = " order by " + SDDBAdapter.ICD_CODE + " asc";
            }
            else if (sortby==SearchModes.SORT_BY_DESCRIPTION)
            {
            	orderby = " order by " + SDDBAdapter.ICD_DESCR + " asc";
            }
            // The trailing "*" makes a prefix query: "card" matches words starting with "card".
            return mDb.rawQuery(qryBegin+selection+orderby, new String[] {val+"*"});
        }

        /**
         * Return a Cursor positioned at the code that matches the given rowId
         * 
         * @param rowId id of code to retrieve
         * @return Cursor positioned to matching code, if found
         */
        public Cursor fetchCode(long rowId) throws SQLException 
        {

            Cursor mCursor =

                mDb.query(true, DATABASE_TABLE, new String[] {KEY_ROWID,
                        ICD_CODE, ICD_DESCR, ICD_FAV, ICD_COMMON, ICD_TAG}, KEY_ROWID + "=" + rowId, null,
                        null, null, null, null);
            if (mCursor != null) {
                mCursor.moveToFirst();
            }
            return mCursor;

        }

        /**
         * Set the tag of the code with the given rowId
         * 
         * @param rowId id of code to update
         * @param tag tag text to store
         */
        public void updateTag(long rowId, String tag)
        {
            // Doubling quotes keeps the text inside the SQL literal, so O'Neil is written as
            // 'O''Neil'.
            tag=tag.replace("'", "''");
        	String updateSQL="Update "+DATABASE_TABLE+" set icd_tag='"+tag+"' where "+KEY_ROWID+"="+rowId;
            mDb.execSQL(updateSQL);
        }
        
        /**
         * Clear the tag of the code with the given rowId
         * 
         * @param rowId id of code to update
         */
        public void removeTag(long rowId)
        {
        	// NULL, not an empty string, marks a code as untagged.
        	String updateSQL="Update "+DATABASE_TABLE+" set icd_tag=null where "+KEY_ROWID+"="+rowId;
            mDb.execSQL(updateSQL);
        }
        public void updateCode(long rowId, String fav)
        {
        	// fav is inserted unquoted; the callers pass "0" or "1".
        	String updateSQL="Update "+DATABASE_TABLE+" set icd_favorites="+fav+" where "+KEY_ROWID+"="+rowId;
            mDb.execSQL(updateSQL);
        }
    
    
}
