/*
 * Checks RestDatabase's upgrade path: a fresh database is taken back to an older layout with SQL,
 * stamped with an older version number and reopened so the upgrade runs. The cached _inst is
 * cleared by reflection before each open, since otherwise get would return the already open
 * database.
 */
package uk.co.miretra.foodie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The schema is created new and upgraded from every older version. */
public class RestDatabaseTest extends AppTest {
    /**
     * NO_POI removes poi_id and its index; NO_V8 removes cuisineSlug and bookingUrl, and the
     * booking URL is checked after the upgrade.
     */
    private static final String[] NO_POI = {"drop index poiidx", "alter table restaurants drop column poi_id"};
    private static final String[] NO_V8 = {"alter table restaurants drop column cuisineSlug",
            "alter table restaurants drop column bookingUrl"};

    private static void reopen() throws Exception {
        Field f = RestDatabase.class.getDeclaredField("_inst");
        f.setAccessible(true);
        f.set(null, null);
        RestDatabase.get(RuntimeEnvironment.getApplication());
    }

    /**
     * Turns a new database into an older version's layout with one packed search, opens it again
     * and checks that every column can be written and read back.
     */
    private void upgradeFrom(int version, boolean searchesKept, String[]... sql) throws Exception {
        // Deleting the file first means each call starts from the current schema, not from the
        // previous call's upgraded one.
        RuntimeEnvironment.getApplication().deleteDatabase("restsearch_db");
        reopen();
        SQLiteDatabase db = RestDatabase.get().getWrdb();
        for (String[] group : sql)
            for (String s : group)
                db.execSQL(s);
        ContentValues v = new ContentValues();
        v.put("title", "old");
        v.put("date", "20200101000000");
        // The packed list holds two ids, so an upgrade that unpacks it should write 2 restsearch
        // rows; the trailing comma must add none.
        v.put("restaurants", "1001_4112,1002_4112,");
        db.insert("searches", null, v);
        db.setVersion(version);
        db.close();
        reopen();

        // Whatever version the file was stamped with, reopening must leave it at 8.
        assertEquals(8, RestDatabase.get().getRodb().getVersion());
        assertEquals(searchesKept ? 2 : 0, DatabaseUtils.queryNumEntries(RestDatabase.get().getRodb(), "restsearch"));
        // A favourite is written and read back with FromDb, which fails when a column the code
        // uses is missing after the upgrade.
        Restaurant r = searchLondon().findResult(1001, 4112, "");
        r.setFavorite(true);
        Restaurant back = Restaurant.FromDb(1001, 4112, "");
        assertNotNull("version " + version, back);
        assertEquals(r.getBookingUrl(), back.getBookingUrl());
    }

    @Test
    public void upgradesFromEveryOlderVersion() throws Exception {
        upgradeFrom(1, true, new String[]{"create table countries (id integer)"}, NO_POI, NO_V8);
        upgradeFrom(2, true, NO_POI, NO_V8);
        // Version 3 also lacks toknow, and it is the one case expected to keep no restsearch rows.
        upgradeFrom(3, false, new String[]{"alter table restaurants drop column toknow"}, NO_POI, NO_V8);
        for (int version = 4; version <= 6; version++)
            upgradeFrom(version, true, NO_POI, NO_V8);
        upgradeFrom(7, true, NO_V8);
    }
}
