/*
 * Holds one restaurant search, meaning its filters, location and result list, and moves it between
 * the online search, the local SQLite tables, saved-search history, an Android Bundle and a link
 * URI. A live search runs through query(), which fetches restaurants, merges each with its stored
 * copy and passes the list to save(ArrayList), which writes a searches row plus one restsearch
 * link row per restaurant. searchdb() and querydb() apply the same filters to the cached
 * restaurants table instead. Saved searches are read back through parmsfromcursor() and load() and
 * rebuilt by loadold(), while static observers hear of saves and bulk deletes.
 */
package uk.co.miretra.foodie;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

import uk.co.miretra.foodie.ui.Michelin;

// parms for query
public class MichQuery {

    /**
     * Shared by every instance: save() notifies these after writing a search, and delOldSearches()
     * notifies them after pruning.
     */
    private static ArrayList<QueriesObserver>  sObservers = new ArrayList<QueriesObserver>();
    /**
     * Kilometres per degree of arc on a sphere of radius 6371 km (6371 × π / 180). setRange
     * divides by it so that range is held in degrees.
     */
    private static final double     kmtodegree  = 111.19492664455873;
    private static final String baselsturl = "https://vmrest.viamichelin.com/apir/2/FindPOI.json/RESTAURANT/eng?" +
            "&source=RESGR" +
            "&facet.field=good_value_menu;michelin_stars;bib_gourmand" +
            "&facet.mincount=1" +
            "&ie=UTF-8" +
            "&charset=UTF-8" +
            "&callback=JSE.cr.pv[5].cv" +
            "&authKey=YOUR_AUTH_KEY";
    private static final int MAXDBRES           = 100;



	private long                    id;
    private Restaurant.MyDate       date;
    private String                  searchname  = "";
    private String                  language    = "int";
    /**
     * Comma-ended id_productid pairs from the searches row. When this is null, loadold reads the
     * pairs from the restsearch table instead.
     */
    private String                  restaurants;
	private double                  latitude;
	private double                  longitude;
    /**
     * Half-width of the search box in degrees, not kilometres. Zero turns the location filter off.
     */
    private double                  range;
	private boolean                 gourmand;
	private boolean                 cheap;
	private int                     stars;
	private int                     forks;
	private int                     prices;
    /**
     * cuisine is sent by query() and stored by save(). cuisinedb filters the local restaurants
     * table in searchdb() and is the one that saveToState keeps.
     */
    private String                  cuisine     = "";
    private String                  cuisinedb;
    private String                  restname    = "";
    private String                  poi_id      = "";
    private boolean                 favorite;
    private int                     restid;
    private ArrayList<Restaurant>   result      = new ArrayList<Restaurant>();
    /**
     * True once a searches row exists for id, so save() updates that row instead of inserting a
     * new one.
     */
    private boolean                 saved;
    private boolean                 selected;
    /**
     * Set only by loadFromUrl. It makes save() write the restaurants alone, with no searches or
     * restsearch rows.
     */
    private boolean                 mSingle     = false;


    public interface QueriesObserver {
        void onSave(MichQuery mQuery);
        void onDeleted();
    }


    /**
     * The constant names serve as Bundle keys in saveToState and loadFromState, so renaming one
     * loses any values saved under the old name.
     */
    private enum IDS {
        SEARCHID,
        LATITUDE,
        LONGITUDE,
        RANGE,
        GOURMAND,
        CHEAP,
        STARS,
        FORKS,
        PRICES,
        CUISINE,
        FAVORITES,
        RESTNAME,
        REST_ID, POI_ID
    }

    /**
     * Formats with five decimals and zero-pads to two integer digits, adding one more position for
     * a minus sign: 1.5 gives 01.50000 and -1.5 gives -01.50000. Locale.UK keeps the decimal
     * separator a dot whatever the device locale, because the text goes into SQL arguments, search
     * names and the online location string.
     */
    private String formatcoord(double coord) {
        String fmt;
        if (coord < 0)
            fmt = "%09.5f";
        else
            fmt = "%08.5f";
        return String.format(Locale.UK, fmt, coord);
    }

	/**
	 * Resets the query to a blank, unsaved state. It leaves range, favorite, restname, cuisinedb,
	 * prices, restid, poi_id and mSingle unchanged.
	 */
	public void clear() {
		latitude=0.0;
		longitude=0.0;
        gourmand=false;
		cheap=false;
		stars=0;
		forks=0;
		cuisine="";
        searchname="";
        language="int";
		saved=false;
        selected=false;
		id=0L;
		result.clear();
	}

	/**
	 * Refills result from the local restaurants table using the filters built by searchdb, then
	 * orders it with the distance comparator.
	 */
	public void querydb() {
		Cursor c=searchdb();
		result.clear();
		// getPosition is zero based and checked after the move, so up to MAXDBRES rows are added.
		while (c.moveToNext() && c.getPosition() < MAXDBRES)
            result.add(Restaurant.fromCursor(c));
		c.close();
		Collections.sort(result, new Restaurant.RestDistComparator());
	}

	/**
	 * Rebuilds this query from the saved search m. The shared Michelin coordinates are set to that
	 * search's point before its results are loaded and sorted by distance.
	 */
	public void loadold(MichQuery m) {
		clear();
        Michelin.get().setLatitude(m.latitude);
        Michelin.get().setLongitude(m.longitude);
		// parmsfromcursor leaves restaurants null unless asked for the full row, and a null value
		// sends the lookup to the restsearch link table.
		if (m.restaurants==null)
			loadresults(m);
		else splitrestaurants(m);
		Collections.sort(result, new Restaurant.RestDistComparator());
	}

	/**
	 * Copies m's fields and fills result from every restsearch row for m.id, then marks the query
	 * saved. When m is this query, clear() is skipped because it would zero the id used below.
	 * Columns 1 and 2 hold restid and productid, following the restsearch layout, and rows that
	 * Restaurant.FromDb cannot resolve are dropped.
	 */
	private void loadresults(MichQuery m) {
		if (m!=this) {
			clear();
			copy(m);
		}
		saved=true;
		SQLiteDatabase db = RestDatabase.get().getRodb();
		Cursor cur = db.rawQuery("SELECT * FROM restsearch where searchid='"+m.id+"';", null);
		result.clear();
		while (cur.moveToNext()) {
			int id= cur.getInt(1);
			int product= cur.getInt(2);
            Restaurant rest = Restaurant.FromDb(id, product, "");
            if (rest != null)
                result.add(rest);
		}		
		cur.close();
	}
	

	/**
	 * Builds a WHERE clause with one condition per set filter, joined with "and". Every condition
	 * adds at least one argument, so an empty args list means no condition has been added yet.
	 * Boolean filters only narrow the result when true, so a false gourmand never excludes rows.
	 * Values are bound through ? placeholders, and with no filters set the selection stays empty.
	 */
	public Cursor searchdb() {
		ArrayList<String> args= new ArrayList<String>();
		StringBuilder query= new StringBuilder();
		if (gourmand){
			if (!args.isEmpty()) query.append(" and ");
			query.append("gourmand = ?");
			args.add(gourmand? "1":"0");
		}
		if (cheap){
			if (!args.isEmpty()) query.append(" and ");
			query.append("cheap = ?");
			args.add(cheap?"1":"0");
		}
        if (favorite){
            if (!args.isEmpty()) query.append(" and ");
            query.append("favorite = ?");
            args.add(favorite?"1":"0");
        }
		if (stars>0){
			if (!args.isEmpty()) query.append(" and ");
			query.append("stars >= ?");
			args.add(getStars().toString());
		}
        // This is a box test, not a circle: the same degree range is added to both coordinates.
        // With latitude 51.5 and a 10 km range (about 0.08993°), rows with latitude between
        // 51.41007 and 51.58993 pass. The Michelin point is moved to the search centre, or reset
        // to the current position when there is no range.
        if (range != 0) {
            if (!args.isEmpty()) query.append(" and ");
            query.append("latitude < ? and longitude < ? and latitude > ? and longitude > ?");
            args.add(formatcoord(latitude  + range));
            args.add(formatcoord(longitude + range));
            args.add(formatcoord(latitude  - range));
            args.add(formatcoord(longitude - range));
            Michelin.get().setLatitude(latitude);
            Michelin.get().setLongitude(longitude);
        } else
            Michelin.get().setcurcoords();

		if (cuisinedb!=null){
			if (!args.isEmpty()) query.append(" and ");
			query.append("cuisine = ?");
			args.add(cuisinedb);
		}
		if (forks>0){
			if (!args.isEmpty()) query.append(" and ");
			query.append("forks = ?");
			args.add(getForks().toString());
		}
        if (!restname.equals("")) {
            if (!args.isEmpty()) query.append(" and ");
            query.append("name like ?");
            // A name that already contains % is used as its own LIKE pattern. Otherwise it is
            // wrapped for a substring match, so Ledbury becomes %Ledbury%.
            if (restname.contains("%"))
                args.add(restname);
            else
                args.add("%" + restname + "%");
        }
        if (restid > 0) {
            if (!args.isEmpty()) query.append(" and ");
            query.append("id = ?");
            args.add(Integer.valueOf(restid).toString());
        }
		String [] argarray = args.toArray(new String[args.size()]);
		SQLiteDatabase db = RestDatabase.get().getRodb();
		return db.query("restaurants",new String[] {"*"}, query.toString(), argarray, null, null, null);
		
	}

	/**
	 * Persists the query inside one transaction. It inserts or updates the searches row, writes
	 * each restaurant and links it through restsearch. After the transaction is marked successful,
	 * it marks each restaurant and the query as saved, then notifies observers. date must already
	 * be set, as save(ArrayList) does, because its text goes into the row.
	 */
	public synchronized void save() {
        SQLiteDatabase wrdb=RestDatabase.get().getWrdb();

        // Queries built from a link store only the restaurants themselves. The finally block ends
        // the transaction even if a write throws, which rolls the writes back.
        if (mSingle) {
            wrdb.beginTransaction();
            try {
                for (Restaurant r : result) {
                    r.writetodb();
                }
                wrdb.setTransactionSuccessful();
            } finally {
                wrdb.endTransaction();
            }
        } else {


            ContentValues val = new ContentValues();
            val.put("title", searchname);
            // date is read here with no null check, so it must be set before this point.
            val.put("date", date.toString());

            val.put("latitude", latitude);
            val.put("longitude", longitude);

            val.put("gourmand", gourmand);
            val.put("cheap", cheap);

            val.put("stars", stars);
            val.put("forks", forks);

            val.put("prices", prices);
            val.put("cuisine", cuisine);

            wrdb.beginTransaction();

            // The searches table declares restaurants as not null, so it receives an empty string;
            // the pairs are kept in restsearch instead.
            val.put("restaurants", "");
            // insert returns the new autoincrement id that the link rows below need, so the
            // searches row must be written first.
            if (saved)
                wrdb.update("searches", val, "id=?", new String[]{getId().toString()});
            else
                id = wrdb.insert("searches", null, val);

            for (Restaurant r : result) {
                r.writetodb();
                val = new ContentValues();
                val.put("searchid", getId().toString());
                val.put("restid", r.id);
                val.put("productid", r.productid);
                val.put("language", "");
                // isSaved(id) skips links that already exist, which matters when an already saved
                // search is saved again.
                if (!r.isSaved(id))
                    wrdb.insert("restsearch", null, val);
            }
            wrdb.setTransactionSuccessful();


            // update in-memory saved items
            for (Restaurant r : result)
                r.setLastsearch(id);
            saved = true;
            wrdb.endTransaction();
            if (saved) {
                for (QueriesObserver o : sObservers)
                    o.onSave(this);
            }
        }
	}


    private String itos(int i) {
        return Integer.valueOf(i).toString();
    }

	/**
	 * Deletes this saved search and its restsearch links, then the restaurants it referenced. It
	 * spares restaurants still linked from another search and, unless removefavs is true,
	 * favourites. result is reloaded from restsearch first so that it covers every stored link.
	 * The checks run outside the transaction and the deletes inside it. Each delete removes every
	 * language row for an id and productid pair, and the method always returns true.
	 */
	public synchronized boolean deletefromdb(boolean removefavs) {

		SQLiteDatabase wrdb=RestDatabase.get().getWrdb();

        loadresults(this);
        ArrayList<Restaurant> todelete = (ArrayList<Restaurant>) result.clone();
        for (Restaurant r : result) {
            if (!removefavs && r.isFavorite()) {
                todelete.remove(r); // remove protected items from delete
                continue;
            }
            // Any link from a different search protects the restaurant from deletion.
            String selection = "select * from restsearch where restid = ? and productid = ? and searchid <> ?";
            String [] args = {itos(r.id), itos(r.productid), getId().toString()};
            Cursor c = wrdb.rawQuery(selection, args);
            if (c.moveToNext()) {
                todelete.remove(r); // remove protected items from delete
            }
            c.close();
        }


		wrdb.beginTransaction();
		try {
		    String [] id={getId().toString()};
		    wrdb.delete("searches", "id=?", id);
		    wrdb.delete("restsearch", "searchid=?", id);

		    for (Restaurant r : todelete)
		        wrdb.delete("restaurants", "id=? and productid =?", new String []{itos(r.id),itos(r.productid)});
		    wrdb.setTransactionSuccessful();
		} finally {
		    wrdb.endTransaction();
		}	
		return true;
	}


	/**
	 * Saves res as this query's results only when it is non-empty and the save_searches preference
	 * is on; otherwise it does nothing. After this, result refers to the res list itself.
	 */
	public synchronized void save(ArrayList<Restaurant> res) {
		if (res==null||res.isEmpty()||!Michelin.get().getPrefs().getSave_searches())
			return;

		result=res;
		if (searchname==null || searchname.equals("") )
			searchname=formatcoord(longitude)+","+formatcoord(latitude);
		date=new Restaurant.MyDate();

		save();
	}


	/**
	 * Runs the online search around the current point, asking for the pages preference × 20
	 * results. It replaces result with them, merges each with its stored copy, optionally preloads
	 * it, then saves through save(ArrayList).
	 */
	public void query() throws IOException, JSONException {

        int pgno;

        pgno = Michelin.get().getPrefs().getPages();
        String loc = formatcoord(latitude) + "," + formatcoord(longitude);

        // The location string is latitude first, the reverse order of the default search name.
        List<Restaurant> restaurants = RestaurantApiV2Kt.searchRestaurant(loc, pgno * 20, stars, cuisine, gourmand, cheap);
        result.clear();
        for (Restaurant r : restaurants) {
            result.add(r);
            r.mergefromdb();
            if (Michelin.get().getPrefs().getPreload())
                r.preload();
        }

        save(result);    // handle saves

    }


	
	/**
	 * Parses m's restaurants text into result and marks the query saved. Each id_productid pair
	 * must end with a comma to match, so 123_4,567_8, yields (123,4) and (567,8).
	 */
	public  void splitrestaurants(MichQuery m) {
		clear();
		copy(m);
		saved=true;
		Pattern p = Pattern.compile("([0-9]+)_([0-9]+),");
		Matcher amatch = p.matcher(restaurants);
        while (amatch.find())
			result.add(Restaurant.FromDb(Integer.decode(amatch.group(1)), Integer.decode(amatch.group(2)), ""));
	}


    /**
     * Returns every saved search ordered by the text of the date column, descending.
     * delOldSearches relies on this order to decide which searches to keep.
     */
    public static Cursor getOldSearches() {
        return RestDatabase.get().getRodb().rawQuery("SELECT * FROM searches order by date desc;", null);
    }


    public static MichQuery parmsfromcursor(Cursor cur)
	{
        return parmsfromcursor(cur, false);
	}

    /**
     * Reads one searches row by column position, in the table's declared order: id, title, date,
     * restaurants, latitude, longitude, gourmand, cheap, stars, forks, prices, cuisine. The
     * restaurants text is kept only when full is true; otherwise it is null, which later sends
     * loadold to the restsearch table.
     */
    public static MichQuery parmsfromcursor(Cursor cur, boolean full)
    {
        int col = 0;
        MichQuery m=new MichQuery();
        m.id=cur.getInt(col++);
        m.searchname=cur.getString(col++);
        String dat = cur.getString(col++);
        m.date = new Restaurant.MyDate(dat);
        if (full)
            m.restaurants=cur.getString(col);
        else
            m.restaurants=null;

        // Steps past the restaurants column in both cases so that the later indexes stay aligned.
        col++;
        m.latitude=cur.getDouble(col++);
        m.longitude=cur.getDouble(col++);

        m.gourmand=cur.getInt(col++)==0?false:true;
        m.cheap=cur.getInt(col++)==0?false:true;

        m.stars=cur.getInt(col++);
        m.forks=cur.getInt(col++);

        m.prices=cur.getInt(col++);
        m.cuisine=cur.getString(col++);

        m.selected=false;
        return m;
    }


	/**
	 * Copies the stored-search fields from m. result and date become shared references, so later
	 * changes to the list show in both queries. range, favorite, restname, cuisinedb, restid,
	 * poi_id, saved and mSingle are not copied.
	 */
	void copy(MichQuery m){
        id=m.id;
        searchname=m.searchname;
        date=m.date;
        restaurants=m.restaurants;

        latitude=m.latitude;
        longitude=m.longitude;

        gourmand=m.gourmand;
        cheap=m.cheap;

        stars=m.stars;
        forks=m.forks;

        prices=m.prices;
        cuisine=m.cuisine;

        result=m.result;
        selected=false;
	}


    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }


    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }



    public void setGourmand(boolean gourmand) {
        this.gourmand = gourmand;
    }

    public void setCheap(boolean cheap) {
        this.cheap = cheap;
    }

    public void setStars(int stars) {
        this.stars = stars;
    }

    public void setForks(int forks) {
        this.forks = forks;
    }

    public void setPrices(int prices) {
        this.prices = prices;
    }

    public void setCuisine(String cuisine) {
        this.cuisine = cuisine;
    }

    public void setSearchname(String searchname) {
        this.searchname = searchname;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public ArrayList<Restaurant> getResult() {
        return result;
    }


    /**
     * Writes the query's filters into out under the IDS names so that loadFromState can rebuild
     * them.
     */
    public static void saveToState(Bundle out, MichQuery mQuery) {
        out.putLong(IDS.SEARCHID.toString(),mQuery.getId());
        out.putDouble(IDS.LONGITUDE.toString(), mQuery.getLongitude());
        out.putDouble(IDS.LATITUDE.toString(), mQuery.getLatitude());
        // getRange returns a value boxed from a primitive, so the null check never fires. The range
        // is held in degrees and saved in kilometres, which loadFromState hands to setRange.
        Double range=mQuery.getRange();
        if (range==null)
            range=(double)0;
        out.putDouble(IDS.RANGE.toString(), range * kmtodegree);

        out.putInt(IDS.STARS.toString(),mQuery.getStars());
        out.putInt(IDS.FORKS.toString(),mQuery.getForks());

        out.putBoolean(IDS.GOURMAND.toString(),mQuery.getGourmand());
        out.putBoolean(IDS.CHEAP.toString(), mQuery.getCheap());
        out.putInt(IDS.PRICES.toString(),mQuery.getPrices());
        // The CUISINE key holds cuisinedb, the local filter, not cuisine.
        out.putString(IDS.CUISINE.toString(),mQuery.getCuisinedb());
        out.putString(IDS.RESTNAME.toString(),mQuery.getRestname());
        out.putBoolean(IDS.FAVORITES.toString(),mQuery.getFavorite());
        out.putString(IDS.POI_ID.toString(), mQuery.getPoiId());
        out.putInt(IDS.REST_ID.toString(), mQuery.getRestId());
    }

    private String getPoiId() {
        return this.poi_id;
    }

    /**
     * A nonzero search id reloads that saved search into the shared Michelin.query. Otherwise the
     * bundled filters are applied only when the shared query has no results, and the local table
     * is searched again. Bundle.getLong returns 0 for a missing key, so a bundle without a search
     * id takes the second path.
     */
    public static void loadFromState(Bundle in) throws IOException, JSONException {
        if (in == null)
            return;
        Long sid = in.getLong(IDS.SEARCHID.toString());
        if (sid != 0) {
            // load the sid query; a search deleted meanwhile keeps the current query
            MichQuery loaded = MichQuery.load(sid);
            if (loaded != null)
                Michelin.query = loaded;
        } else if (Michelin.query.getResult() == null || Michelin.query.getResult().isEmpty()) {
            Michelin.query.setLongitude(in.getDouble(IDS.LONGITUDE.toString()));
            Michelin.query.setLatitude(in.getDouble(IDS.LATITUDE.toString()));
            // The bundle holds kilometres, and setRange converts them back to degrees.
            Michelin.query.setRange(in.getDouble(IDS.RANGE.toString()));
            Michelin.query.setStars(in.getInt(IDS.STARS.toString()));
            Michelin.query.setForks(in.getInt(IDS.FORKS.toString()));
            Michelin.query.setPrices(in.getInt(IDS.PRICES.toString()));
            Michelin.query.setGourmand(in.getBoolean(IDS.GOURMAND.toString()));
            Michelin.query.setCheap(in.getBoolean(IDS.CHEAP.toString()));
            Michelin.query.setCuisinedb(in.getString(IDS.CUISINE.toString()));
            Michelin.query.setRestname(in.getString(IDS.RESTNAME.toString()));
            Michelin.query.setFavorite(in.getBoolean(IDS.FAVORITES.toString()));
            Michelin.query.setPoiId(in.getString(IDS.POI_ID.toString()));
            Michelin.query.setRestId(in.getInt(IDS.REST_ID.toString()));


            Michelin.query.querydb();
        }
    }

    private void setPoiId(String poi_id) {
        this.poi_id=poi_id;
    }

    /**
     * Takes kilometres and stores degrees, so 10 km becomes about 0.08993.
     */
    public void setRange(Double range) {
        this.range = range / kmtodegree;
    }
	
    public void setFavorite(boolean favorites) {
        this.favorite = favorites;
    }

    public void setRestname(String restname) {
        this.restname = restname;
    }

    public Boolean getGourmand() {
        return gourmand;
    }

    public Boolean getCheap() {
        return cheap;
    }

    public Integer getStars() {
        return stars;
    }

    public Integer getForks() {
        return forks;
    }

    public String getCuisine() {
        return cuisine;
    }

    public Restaurant.MyDate getDate() {
        return date;
    }

    public String getSearchname() {
        return searchname;
    }

    public Long getId() {
        return id;
    }

    public Integer getPrices() {
        return prices;

    }

    public void setCuisinedb(String cuisinedb) {
        this.cuisinedb = cuisinedb;
    }

    public String getCuisinedb() {
        return cuisinedb;
    }

    public void setSelected(Boolean selected) {
        this.selected=selected;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getRange() {
        return range;
    }

    public Boolean getSelected() {
        return selected;
    }

    public Boolean getFavorite() {
        return favorite;
    }

    public String getRestname() {
        return restname;
    }

	/**
	 * Reads the searches row for sid without its restaurants text, so the rebuilt query takes its
	 * results from restsearch. Returns null when no row has that id.
	 */
	public static MichQuery load(Long sid) {
		SQLiteDatabase db = RestDatabase.get().getRodb();
        Cursor restaurantCursor = db.rawQuery("SELECT * FROM searches where id = '"+sid.toString()+"';", null);

        if (restaurantCursor.moveToFirst()) {
            MichQuery m=MichQuery.parmsfromcursor(restaurantCursor);
            restaurantCursor.close();
            MichQuery ms=new MichQuery();
            ms.loadold(m);
            return ms;
        } else {
            restaurantCursor.close();
            return null;
        }
    }




    /**
     * Collects cached restaurants that no restsearch row links to by id and productid. It runs one
     * link lookup per cached restaurant.
     */
    public static ArrayList<Restaurant> getorphans() {
        ArrayList<Restaurant> res=new ArrayList<Restaurant>();
        SQLiteDatabase rodb = RestDatabase.get().getRodb();
        Cursor c = rodb.query("restaurants", new String [] {"*"}, null,null,null,null,null);

        while (c.moveToNext()) {
            Restaurant r=Restaurant.fromCursor(c);
            String [] params={Integer.valueOf(r.id).toString(), Integer.valueOf(r.productid).toString()};
            Cursor innerc = rodb.query("restsearch", new String[] {"*"}, "restid = ? and productid = ?", params, null, null, null);
        if (!innerc.moveToNext()) {
            res.add(r);
        }
        innerc.close();
        }
        c.close();
        return res;
    }


    /**
     * Searches result in order for an exact id, productid and language match; language must be
     * non-null. Returns null when nothing matches.
     */
    public Restaurant findResult(int id, int productid, String language) {
        for (Restaurant r : result)
            if (id == r.id && productid == r.productid && language.equals(r.getLanguage()))
                return r;
        return null;

    }

    /**
     * Ignores null and any observer already present, so each observer is notified once per event.
     */
    public static void addObserver(QueriesObserver observer) {
        if (observer != null && !sObservers.contains(observer))
            sObservers.add(observer);
    }

    public static void removeObserver(QueriesObserver observer) {
        if (observer!=null)
            sObservers.remove(observer);
    }


    /**
     * Deletes every saved search except the keep newest, each through deletefromdb, then
     * optionally removes restaurants left without any link. When keepfavs is true, favourites are
     * spared in both steps. Observers are told afterwards even if nothing was deleted.
     */
    public static void delOldSearches(int keep,boolean removeorphan, boolean keepfavs) {
        Cursor c=getOldSearches();
        // moveToPosition(keep - 1) puts the cursor on the last kept row, so moveToNext starts at
        // index keep; with keep 3, deletion starts from the fourth newest search. When keep is
        // below 1, the cursor stays before the first row and every search is deleted.
        if (keep>=1){
            // move ptr to first one to delete
            c.moveToPosition(keep - 1);
        }
        while (c.moveToNext()){
            MichQuery q = parmsfromcursor(c);
            q.deletefromdb(!keepfavs);
        }
        c.close();
        if (removeorphan) {
            for (Restaurant r : MichQuery.getorphans()) {
                if (keepfavs && r.isFavorite())
                    continue;
                r.delete();
            }
        }

        for (QueriesObserver o : sObservers)
            o.onDeleted();
    }

    /**
     * Builds a single-restaurant query from a link whose last four path parts are poi id,
     * restaurant id, longitude and latitude. Any other shape, or a part that fails to parse, gives
     * null.
     */
    public static MichQuery loadFromUrl(Uri uri) {
        if (uri != null)
        {
            try {
                MichQuery result;
                String[] parms = uri.toString().split("/");
                int offset = parms[0].equals("foodie:") ? 2 : 3;                // custom filter doesn't have http in front
                if (parms.length - offset == 4) {
                    result = new MichQuery();
                    result.setPoiId(parms[offset]);
                    result.setRestId(Integer.valueOf(parms[offset + 1]));
                    result.setLongitude(Double.valueOf(parms[offset + 2]));
                    result.setLatitude(Double.valueOf(parms[offset + 3]));
                    result.setSingle(true);
                    return result;
                }
            } catch (Exception e){
                return null;
            }
        }
        return null;
    }

    private void setSingle(boolean b) {
            mSingle=b;
    }

    public int getRestId() {
        return this.restid;
    }

    public void setRestId(int restid) {
        this.restid=restid;

    }
};
