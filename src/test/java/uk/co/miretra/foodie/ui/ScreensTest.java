/*
 * Exercises the Preferences, About and DelCache screens the drawer opens. The preference test
 * calls the page-count listener directly to see which values it refuses, then sets values and
 * reads them back through Michelin.prefs. The delete-cache test saves two searches, back-dates the
 * London one and ticks a favourite in it. It then checks a bad keep count, and after that a delete
 * that keeps only the newest search.
 */
package uk.co.miretra.foodie.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.preference.EditTextPreference;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.co.miretra.foodie.AppTest;
import uk.co.miretra.foodie.MichQuery;
import uk.co.miretra.foodie.R;
import uk.co.miretra.foodie.RestDatabase;
import uk.co.miretra.foodie.TestUtil;

/** The screens the drawer opens: preferences, About and delete cache. */
public class ScreensTest extends AppTest {

    @Test
    @SuppressWarnings("deprecation")
    public void preferenceChangesReachTheAppAndBadPageCountsAreRefused() {
        Preferences p = Robolectric.buildActivity(Preferences.class).setup().get();
        assertEquals("Preferences - Foodie", p.getTitle().toString());
        // 5 is the page count before any change.
        assertEquals(5, (int) Michelin.prefs.getPages());
        EditTextPreference pages = (EditTextPreference) p.findPreference("pr_numpages");
        // Refused values: 7, zero, negative, empty, non-numeric, and a number beyond the int
        // range; 3 below is accepted.
        for (String refused : new String[]{"7", "0", "-1", "", "x3", "99999999999"})
            assertFalse(refused, pages.getOnPreferenceChangeListener().onPreferenceChange(pages, refused));
        assertTrue(pages.getOnPreferenceChangeListener().onPreferenceChange(pages, "3"));
        // setText stores the value, and getPages then returns 3.
        pages.setText("3");
        assertEquals(3, (int) Michelin.prefs.getPages());
        ((android.preference.CheckBoxPreference) p.findPreference("pr_save_searches")).setChecked(false);
        assertFalse(Michelin.prefs.getSave_searches());
        // without a location permission there is no listener to restart
        ((android.preference.ListPreference) p.findPreference("pr_location")).setValue("0");
    }

    @Test
    public void aboutShowsNameAndVersion() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        assertEquals("About - Foodie", about.getTitle().toString());
        assertEquals("Foodie 1.0", ((TextView) about.findViewById(R.id.abText)).getText().toString());
    }

    @Test
    public void deleteCacheKeepsTheNewestSearchesAndRefusesABadCount() throws Exception {
        MichQuery london = searchLondon();
        webSearch(51.752, -1.2577, 0, "", false, false);
        // Back-dating the London search makes Oxford's the newest, so keeping 1 keeps Oxford.
        RestDatabase.get().getWrdb().execSQL("update searches set date = ? where id = ?",
                new Object[]{"20200101000000", london.getId()});
        // A favourite among the London results, which must outlive the delete.
        london.findResult(1001, 4112, "").setFavorite(true);
        DelCache d = Robolectric.buildActivity(DelCache.class).setup().get();
        assertEquals("Delete cache - Foodie", d.getTitle().toString());

        ((EditText) d.findViewById(R.id.dcKeep)).setText("");
        // An empty keep count is refused with a message, and both searches remain.
        d.findViewById(R.id.dcDelete).performClick();
        assertEquals("Enter how many searches to keep", lastMessage());
        assertEquals(2, DatabaseUtils.queryNumEntries(RestDatabase.get().getRodb(), "searches"));

        ((EditText) d.findViewById(R.id.dcKeep)).setText("1");
        ((CheckBox) d.findViewById(R.id.dcOrphans)).setChecked(true);
        ShadowAlertDialog.reset();
        // With keep 1 and orphans ticked, the London search goes, and its restaurants with it,
        // except the favourite.
        d.findViewById(R.id.dcDelete).performClick();
        // A progress dialog shows first, so the test waits for the later result message.
        TestUtil.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        assertEquals("Cache deleted", lastMessage());
        assertEquals(1, DatabaseUtils.queryNumEntries(RestDatabase.get().getRodb(), "searches"));
        // Oxford's 11 and the kept favourite
        assertEquals(12, DatabaseUtils.queryNumEntries(RestDatabase.get().getRodb(), "restaurants"));
    }
}
