/*
 * Checks Main's state at startup, its drawer and view pager, and opening a restaurant from a link.
 * waitForStart polls the started-activity queue and passes over permission-request intents. settle
 * advances looper time frame by frame so the drawer's slide completes without any drawing. The
 * link test runs twice, first with the local server up and then with it stopped, so the second
 * open must find the restaurant in the database.
 */
package uk.co.miretra.foodie.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import uk.co.miretra.foodie.AppTest;
import uk.co.miretra.foodie.R;
import uk.co.miretra.foodie.RestDatabase;
import uk.co.miretra.foodie.TestUtil;

public class MainTest extends AppTest {

    private static Intent waitForStart() throws InterruptedException {
        Intent[] started = new Intent[1];
        // Each poll removes one intent from the queue; a permission request taken this way fails
        // the condition, and the next poll reads the following intent.
        TestUtil.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(started[0].getAction()));
        return started[0];
    }

    /** Runs the frames of the drawer's slide, which nothing draws here. */
    private static void settle(DrawerLayout layout) {
        // 60 frames of 16 ms give about a second of animation; computeScroll steps the drawer's
        // scroller, which no draw pass calls here.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            layout.computeScroll();
        }
    }

    @Test
    public void startShowsDrawerAndPagesAndTheDrawerSwitchesThem() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertNotNull(Michelin.prefs);
        assertNotNull(RestDatabase.get());
        assertNotNull(main.getSupportActionBar());
        ViewPager pager = main.findViewById(R.id.main_frame_container);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(Main.SEARCH, pager.getCurrentItem());
        assertEquals("FAVOURITES", pager.getAdapter().getPageTitle(0));
        ListView drawer = main.findViewById(R.id.main_list_slidermenu);
        // Seven drawer rows: the first four switch pager pages and the last three start screens,
        // as the loops below check.
        assertEquals(7, drawer.getAdapter().getCount());
        TextView row = (TextView) drawer.getAdapter().getView(3, null, drawer);
        assertEquals("Favourites", row.getText().toString());
        // Index 0 of getCompoundDrawables is the left drawable, so the row shows its icon left of
        // the text.
        assertNotNull(row.getCompoundDrawables()[0]);

        DrawerLayout layout = main.findViewById(R.id.main_drawer_layout);
        main.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        settle(layout);
        assertTrue(layout.isDrawerOpen(Gravity.START));
        int[] pages = {Main.SEARCH, Main.SEARCHES, Main.SEARCHDB, Main.FAVORITES};
        for (int i = 0; i < 4; i++) {
            // Drawer order differs from pager order: page 0 is titled FAVOURITES, but Favourites
            // is drawer row 3, so row i maps to pages[i].
            drawer.performItemClick(null, i, i);
            assertEquals(pages[i], pager.getCurrentItem());
        }
        // Picking a page closes the drawer; settling runs that slide to its end.
        settle(layout);
        assertFalse(layout.isDrawerOpen(Gravity.START));
        // Cleared so that the next intent read comes from a row click and not from startup.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Class<?>[] screens = {DelCache.class, About.class, Preferences.class};
        for (int i = 4; i < 7; i++) {
            drawer.performItemClick(null, i, i);
            assertEquals(screens[i - 4].getName(),
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void restaurantLinkOpensDetailsFromTheDatabaseOrTheWeb() throws Exception {
        // After the host, the path holds the id 1016, then longitude, then latitude.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://rest.foodie/P1/1016/-1.2577/51.752"));
        Robolectric.buildActivity(Main.class, link).setup();
        assertEquals(RestDetails.class.getName(), waitForStart().getComponent().getClassName());
        assertEquals("Le Manoir Vert", Michelin.current.getName());

        // now stored: found in the database with the stand-in unused
        Michelin.current = null;
        TestUtil.stopStub();
        link = new Intent(Intent.ACTION_VIEW, Uri.parse("foodie://P1/1016/-1.2577/51.752"));
        Robolectric.buildActivity(Main.class, link).setup();
        assertEquals(RestDetails.class.getName(), waitForStart().getComponent().getClassName());
        assertEquals("Le Manoir Vert", Michelin.current.getName());
    }
}
