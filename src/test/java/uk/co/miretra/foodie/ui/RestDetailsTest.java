/*
 * Opens RestDetails on the restaurant in Michelin.current and checks its fields, which rows are
 * hidden, its menu items and its favourite box. It then checks that recreation brings the same
 * name back after Michelin.current is cleared. The second test opens the screen without setting a
 * current restaurant, after the query's stored rows are deleted, and checks the actions are hidden
 * and the query survives recreation.
 */
package uk.co.miretra.foodie.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import uk.co.miretra.foodie.AppTest;
import uk.co.miretra.foodie.R;
import uk.co.miretra.foodie.Restaurant;

/** Every field, the favourite tick, empty rows hidden, the menu actions present fields allow, recreation. */
public class RestDetailsTest extends AppTest {

    private static String text(RestDetails d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void showsFieldsHidesEmptyRowsAndOffersPresentActions() throws Exception {
        Michelin.query = searchLondon();
        Michelin.current = Michelin.query.findResult(1001, 4112, "");
        Michelin.current.setFavorite(true);
        ActivityController<RestDetails> controller = Robolectric.buildActivity(RestDetails.class).setup();
        RestDetails d = controller.get();
        assertEquals("Le Petit Bouchon", text(d, R.id.rdName));
        assertEquals("French", text(d, R.id.rdCuisine));
        // The expected text is the <br>-separated form with each separator turned into a newline.
        assertEquals("Air conditioning<br>Terrace".replace("<br>", "\n"), text(d, R.id.rdFacilities));
        // Each line is a day name, then each period as opens-closes without the T prefix and
        // seconds; Monday is absent.
        assertTrue(text(d, R.id.rdOpenTimes).startsWith("tuesday 12:00-14:30 18:30-22:00\nwednesday"));
        // The email row is hidden by its parent view, and the mail menu action is hidden to match.
        assertEquals(View.GONE, ((View) d.findViewById(R.id.rdEmail).getParent()).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.rdSpecRow).getVisibility());
        assertEquals(View.VISIBLE, ((View) d.findViewById(R.id.rdPhone).getParent()).getVisibility());
        assertEquals(1f, ((RatingBar) d.findViewById(R.id.rdStars)).getRating(), 0);
        // One star and not gourmand: the rating reads 1 and the gourmand badge is gone.
        assertEquals(View.GONE, d.findViewById(R.id.rdGourmand).getVisibility());

        Menu menu = shadowOf(d).getOptionsMenu();
        assertFalse(menu.findItem(R.id.rd_action_mail).isVisible());
        assertTrue(menu.findItem(R.id.rd_action_book).isVisible());
        // The call action's tel: URI holds the phone as stored, spaces kept.
        shadowOf(d).clickMenuItem(R.id.rd_action_call);
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("tel:+44 20 7946 100", call.getDataString());
        shadowOf(d).clickMenuItem(R.id.rd_action_web);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString()
                .startsWith("https://guide.michelin.com/"));

        CheckBox fav = d.findViewById(R.id.rdFavorite);
        assertTrue(fav.isChecked());
        // Unticking writes to the database at once, as FromDb then reads the flag back as false.
        fav.performClick();
        assertFalse(fav.isChecked());
        assertFalse(Restaurant.FromDb(1001, 4112, "").isFavorite());

        // Clearing the field shows that recreation gets the restaurant from somewhere other than
        // Michelin.current.
        Michelin.current = null;
        controller.recreate();
        assertEquals("Le Petit Bouchon", text(controller.get(), R.id.rdName));
    }

    @Test
    public void withoutARestaurantTheMenuHidesActionsAndRecreationKeepsTheQuery() throws Exception {
        Michelin.query = searchLondon();
        // The query's rows are deleted from the database before the screen opens; after recreation
        // all 15 results are still in Michelin.query.
        Michelin.query.deletefromdb(true);
        ActivityController<RestDetails> controller = Robolectric.buildActivity(RestDetails.class).setup();
        // Without a current restaurant, the call action is hidden.
        assertFalse(shadowOf(controller.get()).getOptionsMenu().findItem(R.id.rd_action_call).isVisible());
        controller.recreate();
        assertEquals(15, Michelin.query.getResult().size());
    }
}
