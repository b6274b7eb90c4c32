/*
 * Drives the favourites, saved searches and database search pages of Main against data loaded by
 * searchLondon and webSearch. openMain starts Main on one page and clears what startup launched,
 * so waitForStart only sees intents from the test's own clicks. Lists fill after background work,
 * so counts are polled through TestUtil.waitFor rather than read at once.
 */
package uk.co.miretra.foodie.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.co.miretra.foodie.AppTest;
import uk.co.miretra.foodie.MichQuery;
import uk.co.miretra.foodie.R;
import uk.co.miretra.foodie.RestDatabase;
import uk.co.miretra.foodie.Restaurant;
import uk.co.miretra.foodie.TestUtil;

/** The favourites, saved searches and database search pages of Main. */
public class PagesTest extends AppTest {

    private static Main openMain(int page) {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ((ViewPager) main.findViewById(R.id.main_frame_container)).setCurrentItem(page, false);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return main;
    }

    private static Intent waitForStart() throws InterruptedException {
        Intent[] started = new Intent[1];
        // Unlike MainTest's version, this one has no permission-request filter; openMain clears
        // the intents Main started at launch.
        TestUtil.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void favouritesFollowTicksMadeElsewhere() throws Exception {
        MichQuery london = searchLondon();
        Main main = openMain(Main.FAVORITES);
        ListView favs = main.findViewById(R.id.frRestList);
        // The adapter is only set after a load, so the test waits for it before counting.
        TestUtil.waitFor(() -> favs.getAdapter() != null);
        assertEquals(0, favs.getAdapter().getCount());
        Restaurant r = london.findResult(1007, 4112, "");
        // The tick is made on the query's Restaurant, not through this page, which must notice the
        // change by itself.
        r.setFavorite(true);
        TestUtil.waitFor(() -> favs.getAdapter().getCount() == 1);
        View row = favs.getAdapter().getView(0, null, favs);
        assertEquals("Osteria Verde", ((TextView) row.findViewById(R.id.rlName)).getText().toString());
        // Unticking from the row drops it from the list.
        row.findViewById(R.id.rlFavorite).performClick();
        TestUtil.waitFor(() -> favs.getAdapter().getCount() == 0);
    }

    @Test
    public void savedSearchesReopenAndDeleteWithConfirmation() throws Exception {
        searchLondon();
        Main main = openMain(Main.SEARCHES);
        ListView searches = main.findViewById(R.id.msLV);
        // searchLondon saved one search; repeating it adds a second row rather than replacing the
        // first.
        TestUtil.waitFor(() -> searches.getAdapter().getCount() == 1);
        MichQuery newer = searchLondon();
        TestUtil.waitFor(() -> searches.getAdapter().getCount() == 2);
        View row = searches.getAdapter().getView(1, null, searches);
        // Row 1 is the older search: once it is deleted below, only the newer one remains, so the
        // list puts the newest first. Its name is longitude then latitude, zero-padded to five
        // decimals.
        assertEquals("-00.12780,51.50740", ((TextView) row.findViewById(R.id.osName)).getText().toString());

        // Opening a saved search loads it into Michelin.query with its 15 results and starts
        // RestList.
        row.performClick();
        assertEquals(RestList.class.getName(), waitForStart().getComponent().getClassName());
        assertEquals(15, Michelin.query.getResult().size());

        ShadowAlertDialog.reset();
        // Delete with nothing ticked gives a message instead of a confirmation.
        main.findViewById(R.id.ms_delete).performClick();
        assertEquals("No searches selected", lastMessage());
        row.findViewById(R.id.osSelected).performClick();
        main.findViewById(R.id.ms_delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Really delete the selected searches?", shadowOf(confirm).getMessage().toString());
        // Only after confirming is the ticked search removed, from both the list and the searches
        // table.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestUtil.waitFor(() -> searches.getAdapter().getCount() == 1);
        assertEquals(1, DatabaseUtils.queryNumEntries(RestDatabase.get().getRodb(), "searches"));
        // parmsfromcursor rebuilds a MichQuery from the cursor's current row; only its id is
        // compared.
        assertEquals(newer.getId(), MichQuery.parmsfromcursor(firstSearch()).getId());
    }

    private static android.database.Cursor firstSearch() {
        android.database.Cursor c = MichQuery.getOldSearches();
        c.moveToFirst();
        return c;
    }

    @Test
    public void databaseSearchListsMatchesOrSaysNothingFound() throws Exception {
        searchLondon();
        // A second search around Oxford gives the database restaurants in two cities.
        webSearch(51.752, -1.2577, 0, "", false, false);
        Main main = openMain(Main.SEARCHDB);
        Spinner cuisine = main.findViewById(R.id.fdCuisine);
        // The spinner fills in the background; the test waits until all six entries are there,
        // with the any-cuisine choice first.
        TestUtil.waitFor(() -> cuisine.getAdapter() != null && cuisine.getAdapter().getCount() == 6);
        assertEquals("Any type of cuisine", cuisine.getAdapter().getItem(0));
        ((AutoCompleteTextView) main.findViewById(R.id.fd_location)).setText("Oxford");
        // Oxford as the location with cuisine entry 2 narrows the result to 4 restaurants, each in
        // Oxford.
        cuisine.setSelection(2);
        main.findViewById(R.id.fd_search).performClick();
        assertEquals(RestList.class.getName(), waitForStart().getComponent().getClassName());
        assertEquals(4, Michelin.query.getResult().size());
        for (Restaurant r : Michelin.query.getResult())
            assertEquals("Oxford", r.getCity());

        ((AutoCompleteTextView) main.findViewById(R.id.fd_name)).setText("Zzz");
        // Reset so a dialog left from the first search is not taken as the answer to this one.
        ShadowAlertDialog.reset();
        main.findViewById(R.id.fd_search).performClick();
        // A progress dialog shows first, so the test waits until the latest dialog is of another
        // kind.
        TestUtil.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && Michelin.get() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        assertEquals("Nothing found", lastMessage());
        // With no match, only a message appears and RestList is not started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
