/*
 * Checks MichQuery end to end: web searches through the stub server fill the database, and later
 * checks read the searches, restaurants and restsearch tables back through count. Every expected
 * number rests on the stub's fixed results, so a change there needs new numbers here.
 */
package uk.co.miretra.foodie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import uk.co.miretra.foodie.ui.Michelin;

public class MichQueryTest extends AppTest {

    /**
     * Names come in result order. Callers sort them wherever order is not part of the check.
     */
    private static List<String> names(MichQuery q) {
        List<String> n = new ArrayList<>();
        for (Restaurant r : q.getResult())
            n.add(r.getName());
        return n;
    }

    private static int count(String table) {
        return (int) android.database.DatabaseUtils.queryNumEntries(RestDatabase.get().getRodb(), table);
    }

    @Test
    public void webSearchFiltersNarrowTheResult() throws Exception {
        MichQuery all = searchLondon();
        assertEquals(15, all.getResult().size());
        MichQuery french = webSearch(51.5074, -0.1278, 1, "french", false, false);
        assertEquals(3, french.getResult().size());
        for (Restaurant r : french.getResult())
            assertTrue(r.getCuisine().equals("French") && r.getStars() >= 1);
        MichQuery cheapBib = webSearch(51.5074, -0.1278, 0, "", true, true);
        for (Restaurant r : cheapBib.getResult())
            assertTrue(r.isCheap() && r.isGourmand());
        assertEquals(List.of("Bistro Marcel", "Osteria Verde"), names(cheapBib).stream().sorted().toList());
    }

    @Test
    public void searchdbAppliesEachFilter() throws Exception {
        searchLondon();
        // Adding the Oxford search means the unfiltered database query sees both cities: 15 London
        // and 11 Oxford restaurants, 26 in all.
        webSearch(51.752, -1.2577, 0, "", false, false);
        MichQuery q = new MichQuery();
        q.querydb();
        assertEquals(26, q.getResult().size());
        q.setStars(2);
        q.querydb();
        assertEquals(5, q.getResult().size());
        // clear drops the earlier star filter, so the name match on "Petit" stands alone.
        q.clear();
        q.setRestname("Petit");
        q.querydb();
        assertEquals(List.of("Le Petit Bouchon", "Le Petit Oxford"), names(q).stream().sorted().toList());
        q.setRestname("");
        q.setCuisinedb("Italian");
        q.setCheap(true);
        q.querydb();
        assertEquals(List.of("Osteria Verde", "Trattoria Radcliffe"), names(q).stream().sorted().toList());
        // Resetting the cuisine to null and cheap to false removes those filters before the range
        // test.
        q.setCuisinedb(null);
        q.setCheap(false);
        q.setLatitude(51.752);
        q.setLongitude(-1.2577);
        // A range of 10 around Oxford keeps the 11 Oxford rows out of the 26, and the first result
        // is expected to be in Oxford.
        q.setRange(10.0);
        q.querydb();
        assertEquals(11, q.getResult().size());
        assertEquals("Oxford", q.getResult().get(0).getCity());
    }

    @Test
    public void querydbCopiesAtMostOneHundredRows() throws Exception {
        SQLiteDatabase db = RestDatabase.get().getWrdb();
        for (int i = 0; i < 120; i++) {
            ContentValues v = new ContentValues();
            v.put("id", i);
            v.put("productid", 4112);
            v.put("language", "");
            v.put("name", "R" + i);
            v.put("timestamp", "20240101000000");
            v.put("timestampdet", "20240101000000");
            db.insert("restaurants", null, v);
        }
        MichQuery q = new MichQuery();
        q.querydb();
        assertEquals(100, q.getResult().size());
    }

    @Test
    public void deleteKeepsFavouritesAndRestaurantsOfOtherSearches() throws Exception {
        MichQuery london = searchLondon();
        MichQuery french = webSearch(51.5074, -0.1278, 0, "french", false, false);
        Restaurant fav = london.findResult(1006, 4112, "");
        fav.setFavorite(true);
        assertEquals(2, count("searches"));
        // load rebuilds the search from the database, so the favourite flag seen here was read
        // back from storage, not from the web result.
        MichQuery loaded = MichQuery.load(london.getId());
        assertEquals(15, loaded.getResult().size());
        assertTrue(loaded.findResult(1006, 4112, "").isFavorite());

        london.deletefromdb(false);
        assertEquals(1, count("searches"));
        // the 5 French ones stay with the other search, the favourite stays too
        assertEquals(6, count("restaurants"));
        assertNotNull(Restaurant.FromDb(1006, 4112, ""));
        french.deletefromdb(true);
        assertEquals(1, count("restaurants"));
        assertEquals(0, count("restsearch"));
    }

    @Test
    public void delOldSearchesKeepsTheNewest() throws Exception {
        MichQuery london = searchLondon();
        MichQuery oxford = webSearch(51.752, -1.2577, 0, "", false, false);
        MichQuery bib = webSearch(51.752, -1.2577, 0, "", true, false);
        // The hand-set dates make London the oldest search, then bib, with Oxford keeping its new
        // date. Each smaller keep count therefore removes searches in that order, and Oxford is
        // the last one left.
        RestDatabase.get().getWrdb().execSQL("update searches set date = ? where id = ?", new Object[]{"20200101000000", london.getId()});
        RestDatabase.get().getWrdb().execSQL("update searches set date = ? where id = ?", new Object[]{"20210101000000", bib.getId()});
        london.findResult(1001, 4112, "").setFavorite(true);
        MichQuery.delOldSearches(2, false, true);
        assertEquals(2, count("searches"));
        assertNull(MichQuery.load(london.getId()));
        assertEquals(12, count("restaurants"));
        MichQuery.delOldSearches(1, true, false);
        assertNotNull(MichQuery.load(oxford.getId()));
        assertEquals(11, count("restaurants"));
        MichQuery.delOldSearches(0, true, false);
        assertEquals(0, count("searches"));
        assertEquals(0, count("restaurants"));
    }

    @Test
    public void savedStateKeepsTheRangeAndSurvivesADeletedSearch() throws Exception {
        MichQuery q = new MichQuery();
        q.setLatitude(51.752);
        q.setLongitude(-1.2577);
        q.setRange(10.0);
        Bundle state = new Bundle();
        MichQuery.saveToState(state, q);
        MichQuery.loadFromState(state);
        // loadFromState puts its query into Michelin.query rather than returning it, so that field
        // is what gets compared.
        assertEquals(q.getRange(), Michelin.query.getRange(), 1e-12);

        MichQuery london = searchLondon();
        MichQuery.saveToState(state, london);
        london.deletefromdb(true);
        Michelin.query = q;
        // The saved search no longer exists, so loading must leave the current query object in
        // place; assertSame checks identity, not equal values.
        MichQuery.loadFromState(state);
        assertSame(q, Michelin.query);
    }

    @Test
    public void loadFromUrlReadsBothLinkFormsAndRefusesOthers() {
        // The link is P12 followed by the restaurant id, the longitude and then the latitude. The
        // foodie scheme and the https host are read the same way.
        MichQuery q = MichQuery.loadFromUrl(Uri.parse("foodie://P12/1001/-0.1214/51.5074"));
        assertEquals(1001, q.getRestId());
        assertEquals(-0.1214, q.getLongitude(), 1e-9);
        assertEquals(51.5074, q.getLatitude(), 1e-9);
        q = MichQuery.loadFromUrl(Uri.parse("https://rest.foodie/P12/1016/-1.25/51.75"));
        assertEquals(1016, q.getRestId());
        assertEquals(51.75, q.getLatitude(), 1e-9);
        // A link with only three parts, or with a non-numeric id, yields null instead of a query.
        assertNull(MichQuery.loadFromUrl(Uri.parse("https://rest.foodie/P12/1016/-1.25")));
        assertNull(MichQuery.loadFromUrl(Uri.parse("foodie://P12/abc/-1.25/51.75")));
    }
}
