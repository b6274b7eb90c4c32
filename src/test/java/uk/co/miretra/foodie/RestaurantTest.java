/*
 * Checks what Restaurant reads from the London search results: stars, the gourmand and cheap
 * flags, cuisine, page URL and opening times. It also checks the distance method and how a
 * repeated search merges with rows already in the database.
 */
package uk.co.miretra.foodie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

import kotlin.Pair;

public class RestaurantTest extends AppTest {

    @Test
    public void webHitsMapAwardsCuisineAndOpeningTimes() throws Exception {
        MichQuery q = searchLondon();
        Restaurant oneStar = q.findResult(1001, 4112, "");
        assertEquals(1, oneStar.getStars());
        assertFalse(oneStar.isGourmand());
        assertEquals("French", oneStar.getCuisine());
        assertEquals("https://guide.michelin.com/gb/en/greater-london/london/restaurant/le-petit-bouchon", oneStar.getUrl());
        // openingTimes gives one pair per open day: a lowercase day name and that day's Day
        // periods. For Tuesday, period 1 is the evening one.
        List<Pair<String, List<Day>>> times = oneStar.openingTimes();
        // Monday is closed and left out
        assertEquals(6, times.size());
        assertEquals("tuesday", times.get(0).getFirst());
        // getOpens keeps the leading T and the seconds; RestDetails shows the same period as
        // 18:30.
        assertEquals("T18:30:00", times.get(0).getSecond().get(1).getOpens());
        Restaurant bib = q.findResult(1004, 4112, "");
        // Zero stars, yet both gourmand and cheap, so the star count and these two flags are read
        // independently.
        assertTrue(bib.isGourmand() && bib.isCheap());
        assertEquals(0, bib.getStars());
        assertEquals(3, q.findResult(1012, 4112, "").getStars());
        // no hours given
        assertNull(q.findResult(1002, 4112, "").openingTimes());
    }

    @Test
    public void distanceIsUnknownAtZeroZero() throws Exception {
        Restaurant r = searchLondon().getResult().get(0);
        // Location 0,0 means no position, so getdistance returns -1 instead of measuring to that
        // point.
        assertEquals(-1.0, r.getdistance(0, 0), 0);
        double d = r.getdistance(51.752, -1.2577);
        // Arguments are latitude then longitude, and the result is in metres: the first London
        // result lies some 75 to 90 km from this point.
        assertTrue(d > 75000 && d < 90000);
    }

    @Test
    public void newSearchKeepsFavouriteAndNewerStoredDetails() throws Exception {
        Restaurant stored = searchLondon().findResult(1003, 4112, "");
        stored.setFavorite(true);
        // A detail timestamp far ahead makes the stored row newer than what the next search
        // brings, so the stored phone wins the merge.
        RestDatabase.get().getWrdb().execSQL("update restaurants set timestampdet = ?, phone = ? where id = 1003",
                new Object[]{"29990101000000", "+44 1"});
        Restaurant again = searchLondon().findResult(1003, 4112, "");
        assertTrue(again.isFavorite());
        assertEquals("+44 1", again.getPhone());
        // With an old timestamp the search's phone wins again, while the favourite flag survives
        // both merges, as the FromDb check confirms.
        RestDatabase.get().getWrdb().execSQL("update restaurants set timestampdet = ? where id = 1003",
                new Object[]{"20000101000000"});
        again = searchLondon().findResult(1003, 4112, "");
        assertEquals("+44 20 7946 102", again.getPhone());
        assertTrue(Restaurant.FromDb(1003, 4112, "").isFavorite());
    }
}
