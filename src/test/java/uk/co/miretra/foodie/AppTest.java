package uk.co.miretra.foodie;

import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import uk.co.miretra.foodie.ui.Michelin;

/**
 * Base of the tests that run the app: the settings point at the stand-in, and since Robolectric
 * keeps the app's static fields between tests, the singletons the Application sets up are dropped
 * after each one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void pointAtStub() throws Exception {
        TestUtil.startStub();
    }

    @After
    public void resetStatics() throws Exception {
        Field db = RestDatabase.class.getDeclaredField("_inst");
        db.setAccessible(true);
        db.set(null, null);
        Field loclis = Michelin.class.getDeclaredField("loclis");
        loclis.setAccessible(true);
        loclis.set(null, null);
        Field queryObservers = MichQuery.class.getDeclaredField("sObservers");
        queryObservers.setAccessible(true);
        ((List<?>) queryObservers.get(null)).clear();
        Restaurant.Companion.setMObservers(new ArrayList<>());
        Michelin.query = new MichQuery();
        Michelin.current = null;
        Michelin.curloc = null;
    }

    /** Runs a web search around a point through the stand-in, as SearchFragment does. */
    public static MichQuery webSearch(double lat, double lon, int stars, String cuisine, boolean bib, boolean cheap)
            throws Exception {
        TestUtil.startStub();
        MichQuery q = new MichQuery();
        q.setLatitude(lat);
        q.setLongitude(lon);
        q.setStars(stars);
        q.setCuisine(cuisine);
        q.setGourmand(bib);
        q.setCheap(cheap);
        q.query();
        return q;
    }

    public static MichQuery searchLondon() throws Exception {
        return webSearch(51.5074, -0.1278, 0, "", false, false);
    }

    /** The text of the message dialog shown last. */
    public static String lastMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no message shown", d);
        return org.robolectric.Shadows.shadowOf(d).getMessage().toString();
    }
}
