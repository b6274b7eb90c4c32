/*
 * Opens RestList on the London search and checks its rows, the intent each row action starts, the
 * favourite tick and opening details. It then recreates the screen after Michelin.query is
 * replaced by an empty query, and checks the list still holds the same results. next takes the
 * next intent from the application's started-activity queue, so each action is read right after
 * its click.
 */
package uk.co.miretra.foodie.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import uk.co.miretra.foodie.AppTest;
import uk.co.miretra.foodie.R;
import uk.co.miretra.foodie.Restaurant;

/** The results list: rows, their actions, the favourite tick, recreation and the single page. */
public class RestListTest extends AppTest {

    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void rowsShowRestaurantsAndTheirActionsStartIntents() throws Exception {
        Michelin.query = searchLondon();
        ActivityController<RestList> controller = Robolectric.buildActivity(RestList.class).setup();
        RestList list = controller.get();
        // no Google Play services here: the list page alone
        assertEquals(1, ((ViewPager) list.findViewById(R.id.rl_pager)).getAdapter().getCount());
        ListView lv = list.findViewById(R.id.frRestList);
        // All 15 results of the search become rows.
        assertEquals(15, lv.getAdapter().getCount());
        Restaurant first = Michelin.query.getResult().get(0);
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals(first.getName(), ((TextView) row.findViewById(R.id.rlName)).getText().toString());
        // The address line is the street, a dash, then postcode and city.
        assertEquals("10 High Street - EC1A 1AB London", ((TextView) row.findViewById(R.id.rlAddress)).getText().toString());
        // Distance is shown in metres with a trailing " m".
        assertTrue(((TextView) row.findViewById(R.id.rlDistance)).getText().toString().endsWith(" m"));
        // a row recycled from one with no known distance shows the distance again
        Michelin.get().setLatitude(0);
        Michelin.get().setLongitude(0);
        ((RestListItemControls) row.getTag()).setRestaurant(first, null);
        ((RestListItemControls) row.getTag()).setRestaurant(first, Michelin.query);
        // Rebinding must undo what an earlier binding hid, or recycled rows would keep a blank
        // distance.
        assertEquals(View.VISIBLE, row.findViewById(R.id.rlDistance).getVisibility());
        // This restaurant has no email, so the mail button is gone while booking is offered.
        assertEquals(View.GONE, row.findViewById(R.id.rl_action_mail).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.rl_action_book).getVisibility());

        row.findViewById(R.id.rl_action_call).performClick();
        Intent i = next();
        // ACTION_DIAL opens the dialer with the number filled in, without placing the call.
        assertEquals(Intent.ACTION_DIAL, i.getAction());
        assertEquals("tel:" + first.getPhone(), i.getDataString());
        row.findViewById(R.id.rl_action_web).performClick();
        assertEquals("https://guide.michelin.com/gb/en/greater-london/london/restaurant/le-petit-bouchon", next().getDataString());
        row.findViewById(R.id.rl_action_book).performClick();
        assertEquals("https://book.example.com/le-petit-bouchon", next().getDataString());
        row.findViewById(R.id.rl_action_map).performClick();
        // Map uses a geo: URI with latitude before longitude, followed by a query.
        assertTrue(next().getDataString().startsWith("geo:51.5074,-0.1214?q="));
        row.findViewById(R.id.rl_action_share).performClick();
        // Share goes through a chooser, and the send intent itself is carried in EXTRA_INTENT.
        Intent share = next().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text ends with a link whose path holds the id, then longitude, then latitude,
        // with an empty segment before the id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("\nFoodie https://rest.foodie//1001/-0.1214/51.5074"));

        row.findViewById(R.id.rlFavorite).performClick();
        // The row's tick writes through to the database.
        assertTrue(Restaurant.FromDb(1001, 4112, "").isFavorite());
        row.performClick();
        assertEquals(RestDetails.class.getName(), next().getComponent().getClassName());
        // A row click sets Michelin.current to this restaurant and opens details.
        assertEquals(first, Michelin.current);

        // With the query replaced by an empty one, recreation still shows 15 rows headed by the
        // same restaurant, so the rows do not come from the replaced query.
        Michelin.query = new uk.co.miretra.foodie.MichQuery();
        controller.recreate();
        lv = controller.get().findViewById(R.id.frRestList);
        assertEquals(15, lv.getAdapter().getCount());
        assertEquals(first.getName(), ((Restaurant) lv.getAdapter().getItem(0)).getName());
    }
}
