/*
 * Owns the app's single SQLite database, which holds cached restaurants, images, saved searches
 * and the restsearch table linking searches to restaurants. get(Context) must run once to create
 * the instance; until then the no-argument get() returns null. Both database getters open their
 * connection through the shared Helper, which creates the schema on a new install and upgrades
 * older versions.
 */
package uk.co.miretra.foodie;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RestDatabase{

	private Helper h;
	private static RestDatabase _inst;
	
	public static RestDatabase get(Context c)
	{
		if (_inst==null)
			_inst=new RestDatabase(c);
		return _inst;
	}
	/**
	 * Returns null until get(Context) has been called.
	 */
	public static RestDatabase get()
	{
		return _inst;
	}
	private RestDatabase(Context c){
		h=new Helper(c);
	}

	private class Helper extends SQLiteOpenHelper{
		static final String dbname="restsearch_db";
		/**
		 * Raising this number makes SQLiteOpenHelper call onUpgrade with the old number on the
		 * next open.
		 */
		final static int version=8;

		
		public Helper(Context context) {
			super(context, dbname, null, version);
		}
	
		@Override
		public void onCreate(SQLiteDatabase db) {

			db.execSQL("CREATE TABLE IF NOT EXISTS images ("+			
					"url text primary key, "+
					"alt TEXT not null, "+
					"dat BLOB);");
			// The key spans id, productid and language, so one restaurant can have one row per
			// language.
			db.execSQL("CREATE TABLE IF NOT EXISTS restaurants ("+
					"id           integer,"+
					"productid    integer,"+
					"language     text   ,"+
					"latitude     real   ,"+
					"longitude    real   ,"+
					"name         text   ,"+
					"address      text   ,"+
					"zipcode      text   ,"+
					"city         text   ,"+
					"country      text   ,"+
					"country_mich text   ,"+
					"phone        text   ,"+
					"url          text   ,"+
					"email        text   ,"+
					"prices       text   ,"+
					"comment      text   ,"+
					"specialities text   ,"+
					"cuisine      text   ,"+
					"tubeimg      text   ,"+
					"tubestation  text   ,"+
					"facilities   text   ,"+
					"cards        text   ,"+
					"closingtimes text   ,"+
					"pricerange   text   ,"+
					"timestamp    text   ,"+
					"timestampdet text,"+
					"gourmand     integer,"+
					"cheap        integer,"+
                    "favorite     integer,"+
					"stars        integer,"+
					"forks        integer,"+
					"forktype     integer,"+
					"toknow       text   ," +
					"poi_id       text," +
					"cuisineSlug  text   ," +
                    "bookingUrl   text,"+
					"primary key (id,productid,language));");

		
			
			// restaurants holds comma-ended id_productid pairs as parsed by explodesearches.
			// save() writes an empty string here and keeps the pairs in restsearch instead.
			db.execSQL("CREATE TABLE IF NOT EXISTS searches ("+ 
					" id  integer primary key autoincrement,"+
					" title text not null,"+					
					" date  text not null,"+
					" restaurants text not null,"+
					" latitude     real  ,"+
					" longitude    real  ,"+
					" gourmand     integer,"+
					" cheap        integer,"+
					" stars        integer,"+
					" forks        integer,"+
					" prices       text   ,"+
					" cuisine      text   );");
			
			
			// Holds one row per search and restaurant variant. deletefromdb and getorphans use it
			// to tell shared restaurants from orphaned ones.
			db.execSQL("CREATE TABLE IF NOT EXISTS restsearch ( "+
					" searchid     integer,"+
					" restid       integer,"+
					" productid    integer,"+
					" language     text   ,"+
					" primary key (searchid,restid,productid,language));");
			db.execSQL("CREATE INDEX IF NOT EXISTS restidx ON restsearch "+
					"(searchid,restid,productid,language)");
            db.execSQL("CREATE INDEX IF NOT EXISTS poiidx ON restaurants "+
                    "(poi_id)");
        }
	
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Each branch handles one starting version. Tables dropped here are recreated by the
			// onCreate calls below.
			if (oldVersion == 1)
				db.execSQL("drop table countries;");			
		    if (oldVersion == 2)
		    	db.execSQL("drop table restaurants;");			
		    if (oldVersion == 3) {
		    	db.execSQL("alter table restaurants add column toknow text;");
		    	db.execSQL("drop table searches;");						
		    }
			// The columns come before onCreate, whose poi_id index needs them. Version 2 dropped
			// restaurants, which onCreate then makes anew with every column.
			if (oldVersion < 7 && oldVersion != 2)
				db.execSQL("alter table restaurants add column poi_id text;");
            if (oldVersion < 9 && oldVersion != 2) {
                db.execSQL("alter table restaurants add column cuisineSlug text;");
                db.execSQL("alter table restaurants add column bookingUrl text;");
            }
			// Recreates tables lost by versions below 5, so searches exists again before
			// explodesearches reads it.
			if (oldVersion < 5)
				onCreate(db);		
			// Runs on every upgrade. A link that already exists breaks the restsearch primary key,
			// and db.insert then returns -1 instead of throwing, so repeated runs add nothing.
			explodesearches(db);
            onCreate(db);		// safety net
		}
		
		/**
		 * Turns each search's restaurants text, in column 3, into restsearch rows with an empty
		 * language. Column 0 supplies the search id.
		 */
		private void explodesearches(SQLiteDatabase db) {
			Pattern p = Pattern.compile("([0-9]+)_([0-9]+),");
			Cursor cur=db.rawQuery("SELECT * FROM searches order by date desc;", null);
			while (cur.moveToNext()) {
				Matcher amatch = p.matcher(cur.getString(3));
				while (amatch.find()) {
				        ContentValues val=new ContentValues();
				        val.put("searchid", cur.getString(0));
				        val.put("restid",  amatch.group(1));
				        val.put("productid", amatch.group(2));
						val.put("language","");
						db.insert("restsearch", null, val);
				}	
			}
			cur.close();
		}
		
	}



	/**
	 * Both getters go through the singleton's helper, which opens the database and runs onCreate
	 * or onUpgrade on first use.
	 */
	public SQLiteDatabase getWrdb() {
		return _inst.h.getWritableDatabase();
	}
	
	public SQLiteDatabase getRodb() {
		return _inst.h.getReadableDatabase();
	}

	
	
	
}
