/*
 * Sends raw touches to Main's location field to check its clear button, then shows an error
 * Message and dismisses it. touch sends one ACTION_DOWN at a given x, centred vertically in the
 * view.
 */
package uk.co.miretra.foodie.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.co.miretra.foodie.AppTest;
import uk.co.miretra.foodie.R;

/** The clear button of text fields and the message dialog. */
public class ControlsTest extends AppTest {

    private static void touch(AutoCompleteTextView v, float x) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, v.getHeight() / 2f, 0));
    }

    @Test
    public void clearButtonEmptiesTheFieldAndMessageDismisses() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        AutoCompleteTextView place = main.findViewById(R.id.fs_location);
        place.setText("London");
        // touches come in the field's own coordinates, wherever it sits in its parent
        place.offsetLeftAndRight(200);
        // A touch near the left edge misses the clear zone and leaves the text in place.
        touch(place, 5);
        assertEquals("London", place.getText().toString());
        // The clear zone sits at the right end: width minus right padding minus 2 lands just
        // inside it.
        touch(place, place.getWidth() - place.getPaddingRight() - 2);
        assertEquals("", place.getText().toString());

        new Message(Message.Severity.ERROR, "Oops").show(main);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Oops", lastMessage());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog button dismisses through a handler message, so the looper must idle before
        // isShowing turns false.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(d.isShowing());
    }
}
