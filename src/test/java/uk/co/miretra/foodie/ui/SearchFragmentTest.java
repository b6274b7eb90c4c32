/*
 * Robolectric tests drive the web search page of a freshly built Main. Each test types a place (or
 * leaves it empty), clicks search, and waits in search() until either an activity is started or a
 * message dialog appears. Results are read from the static Michelin.query and Michelin.curloc.
 * These persist across open() calls, so a second search in the same test overwrites the first.
 * Some tests reach into the database lock or Filter internals by reflection to control when
 * background work runs.
 */
package uk.co.miretra.foodie.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.RatingBar;
import android.widget.Spinner;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

import uk.co.miretra.foodie.AppTest;
import uk.co.miretra.foodie.R;
import uk.co.miretra.foodie.Restaurant;
import uk.co.miretra.foodie.SpinnerItem;
import uk.co.miretra.foodie.TestUtil;

/** The web search page: place or current fix, filters, cuisine choices, suggestions, messages. */
public class SearchFragmentTest extends AppTest {
    private Main main;

    @Before
    public void open() throws Exception {
        // setup() takes the activity through create, start and resume so every view can be looked
        // up; clearing started activities next means the first intent seen later comes from the
        // test itself.
        main = Robolectric.buildActivity(Main.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** Starts the search and waits for RestList, or returns null when a message shows instead. */
    private Intent search(String place) throws Exception {
        ((AutoCompleteTextView) main.findViewById(R.id.fs_location)).setText(place);
        // Without this reset, a dialog left by an earlier search would satisfy the wait below at
        // once.
        org.robolectric.shadows.ShadowAlertDialog.reset();
        main.findViewById(R.id.fs_search).performClick();
        // A one-element array lets the lambda store the intent it finds, since captured locals
        // must be effectively final.
        Intent[] started = new Intent[1];
        // Because && binds tighter than ||, the wait ends on an intent, or on a dialog that is not
        // the ProgressDialog shown while the search runs.
        TestUtil.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                || org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null
                && !(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        // Stays null when a message dialog, not an intent, ended the wait.
        return started[0];
    }

    @Test
    public void placeAndFiltersGiveNearestRestaurantsAndSaveTheSearch() throws Exception {
        ((RatingBar) main.findViewById(R.id.fs_Stars)).setRating(1);
        Intent list = search("London");
        assertEquals(RestList.class.getName(), list.getComponent().getClassName());
        assertEquals("London", Michelin.query.getSearchname());
        assertEquals(8, Michelin.query.getResult().size());
        // Distances from the London point must never decrease, starting from 0, so the list is in
        // nearest-first order.
        double last = 0;
        for (Restaurant r : Michelin.query.getResult()) {
            assertTrue(r.getStars() >= 1);
            double d = r.getdistance(51.5074, -0.1278);
            assertTrue(d >= last);
            last = d;
        }
        // A positive id is taken as the sign that the search was stored.
        assertTrue(Michelin.query.getId() > 0);
        // cuisine choices now hold the stored cuisines by label
        open();
        Spinner cuisines = main.findViewById(R.id.fs_cuisine);
        // The adapter is set once the cuisines have loaded, so the test waits for it.
        TestUtil.waitFor(() -> cuisines.getAdapter() != null);
        assertEquals("Any type of cuisine", cuisines.getAdapter().getItem(0).toString());
        assertEquals("British", cuisines.getAdapter().getItem(1).toString());
        // Entry 0 is the "any" label, so a count of 6 means five stored cuisines.
        assertEquals(6, cuisines.getAdapter().getCount());
        cuisines.setSelection(2);
        ((CheckBox) main.findViewById(R.id.fs_Cheap)).setChecked(true);
        ((RatingBar) main.findViewById(R.id.fs_Stars)).setRating(1);
        search("Oxford");
        // The selected entry is checked by id, "french", while the spinner shows labels.
        assertEquals("french", ((SpinnerItem) cuisines.getSelectedItem()).getId());
        assertEquals(1, Michelin.query.getResult().size());
        assertEquals("Brasserie du Pont", Michelin.query.getResult().get(0).getName());
    }

    @Test
    public void currentFixIsUsedWhenTheFieldIsEmpty() throws Exception {
        // With no text and no location permission, no list opens and a message is shown.
        assertNull(search(""));
        assertEquals("Error retrieving current location", lastMessage());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Request code 1 and a granted result stand in for the user's answer to the permission
        // prompt.
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(51.75);
        fix.setLongitude(-1.26);
        fix.setTime(System.currentTimeMillis());
        // The simulated network fix should reach the app's listener and set Michelin.curloc, which
        // the next line waits for.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        TestUtil.waitFor(() -> Michelin.curloc != null);
        ((RatingBar) main.findViewById(R.id.fs_Stars)).setRating(0);
        // The search now runs from the fix, and the expected place name is Oxford.
        assertNotNull(search(""));
        assertEquals("Oxford", Michelin.query.getSearchname());
        assertEquals(11, Michelin.query.getResult().size());
    }

    @Test
    public void failuresShowMessages() throws Exception {
        assertNull(search("Atlantis"));
        assertEquals("Location unknown (network error?)", lastMessage());
        assertNull(search("Swindon"));
        assertEquals("Nothing found", lastMessage());
        // Port 0 picks a free port, and the socket closes when the try block ends, so connections
        // to that port are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("foodie.api", "http://127.0.0.1:" + closed.getLocalPort());
        }
        assertNull(search("London"));
        assertEquals("Error contacting server", lastMessage());
    }

    @Test
    public void preloadPreferenceBuildsSpansBeforeTheListOpens() throws Exception {
        search("London");
        assertNotNull(Michelin.query.getResult().get(0).getNamespan());
        // commit() writes at once, so the next search sees preloading turned off.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("pr_preloadimg", false).commit();
        search("Oxford");
        assertNull(Michelin.query.getResult().get(0).getNamespan());
    }

    @Test
    public void placeFieldsOfBothSearchPagesSuggestPlaces() throws Exception {
        for (int id : new int[]{R.id.fs_location, R.id.fd_location}) {
            ((ViewPager) main.findViewById(R.id.main_frame_container))
                    .setCurrentItem(id == R.id.fs_location ? Main.SEARCH : Main.SEARCHDB, false);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            AutoCompleteTextView field = main.findViewById(id);
            ((android.widget.Filterable) field.getAdapter()).getFilter().filter("Lon");
            // Filtering runs off the main thread and publishes its results back on it, so the
            // count is polled.
            TestUtil.waitFor(() -> field.getAdapter().getCount() == 2);
            assertEquals("London, Greater London, United Kingdom", field.getAdapter().getItem(0));
        }
        // filtering on the worker leaves the shown list alone until the results are published
        java.lang.reflect.Method perform = android.widget.Filter.class.getDeclaredMethod("performFiltering", CharSequence.class);
        perform.setAccessible(true);
        AutoCompleteTextView field = main.findViewById(R.id.fd_location);
        perform.invoke(((android.widget.Filterable) field.getAdapter()).getFilter(), "Zzz");
        assertEquals(2, field.getAdapter().getCount());
    }

    @Test
    public void cuisinesLoadedAfterThePageIsGoneAreDropped() throws Exception {
        // the loader waits on the database until the page is destroyed
        java.lang.reflect.Field helper = uk.co.miretra.foodie.RestDatabase.class.getDeclaredField("h");
        helper.setAccessible(true);
        Thread loader;
        // While this monitor is held, any thread that synchronizes on the helper blocks, including
        // the cuisine loader of the page built inside.
        synchronized (helper.get(uk.co.miretra.foodie.RestDatabase.get())) {
            org.robolectric.android.controller.ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
            Thread[] found = new Thread[1];
            TestUtil.waitFor(() -> (found[0] = blockedCuisineLoader()) != null);
            loader = found[0];
            // The page is destroyed before the lock is released, so the loader finishes only after
            // its page is gone.
            controller.pause().stop().destroy();
        }
        // The test waits up to ten seconds for the loader, then runs whatever it posted to the
        // main looper; the test passes if nothing throws.
        loader.join(10000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first BLOCKED thread whose stack has a frame in a nested or anonymous class of
     * SearchFragment, or null if there is none.
     */
    private static Thread blockedCuisineLoader() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
            if (t.getKey().getState() == Thread.State.BLOCKED)
                for (StackTraceElement e : t.getValue())
                    if (e.getClassName().startsWith(SearchFragment.class.getName() + "$"))
                        return t.getKey();
        return null;
    }
}
