package uk.co.miretra.foodie.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.co.miretra.foodie.R;
import uk.co.miretra.foodie.RestDatabase;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    @Test
    public void startShowsDrawerAndPages() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertNotNull(Michelin.prefs);
        assertNotNull(RestDatabase.get());
        assertNotNull(main.getSupportActionBar());
        ViewPager pager = main.findViewById(R.id.main_frame_container);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(Main.SEARCH, pager.getCurrentItem());
        assertEquals("FAVOURITES", pager.getAdapter().getPageTitle(0));
        ListView drawer = main.findViewById(R.id.main_list_slidermenu);
        assertEquals(7, drawer.getAdapter().getCount());
        TextView row = (TextView) drawer.getAdapter().getView(6, null, drawer);
        assertEquals("Preferences", row.getText().toString());
        DrawerLayout layout = main.findViewById(R.id.main_drawer_layout);
        assertTrue(!layout.isDrawerOpen(Gravity.START));
    }
}
