/*
 * Launches Main under Robolectric while the stub server runs and waits until the cuisine spinner
 * has an adapter. It then builds a text picture of the first screen: the title, every pager title
 * with the current one in brackets, each drawer entry and each child of the web search page. The
 * stub is stopped in finally even when a step throws.
 */
package uk.co.miretra.foodie;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.co.miretra.foodie.ui.Main;

/**
 * Starts the app in its host here, Robolectric: the stand-in of stubs/, then the Application of
 * the manifest and Main through their lifecycle; prints what the first screen shows and stops the
 * stand-in. Run: mvn -q test -Dtest=Start (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        TestUtil.startStub();
        try {
            Main main = Robolectric.buildActivity(Main.class).setup().get();
            ViewPager pager = main.findViewById(R.id.main_frame_container);
            Spinner cuisine = main.findViewById(R.id.fs_cuisine);
            // Printing waits for the spinner's adapter, so the cuisine line can report its
            // selection and number of choices.
            TestUtil.waitFor(() -> cuisine.getAdapter() != null);
            StringBuilder out = new StringBuilder("Title: " + main.getTitle() + "\nPages:");
            // Titles go on one line, with the current page in brackets. For example, with three
            // pages A, B and C and item 1 current, the line reads " A [B] C".
            for (int i = 0; i < pager.getAdapter().getCount(); i++)
                out.append(i == pager.getCurrentItem() ? " [" : " ").append(pager.getAdapter().getPageTitle(i))
                        .append(i == pager.getCurrentItem() ? "]" : "");
            out.append("\nDrawer:");
            ListView drawer = main.findViewById(R.id.main_list_slidermenu);
            for (int i = 0; i < drawer.getAdapter().getCount(); i++)
                out.append("\n  ").append(((TextView) drawer.getAdapter().getView(i, null, drawer)).getText());
            out.append("\nWeb search page:");
            // The parent of the location field is taken as the web search page, and only its
            // direct children are described, not deeper levels.
            describe((ViewGroup) main.findViewById(R.id.fs_location).getParent(), out);
            System.out.println(out);
        } finally {
            TestUtil.stopStub();
        }
    }

    private static void describe(ViewGroup group, StringBuilder out) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            out.append("\n  ");
            // CheckBox is tested before TextView because a CheckBox is also a TextView. In the
            // other order, check boxes would print as plain text without their state.
            if (v instanceof CheckBox)
                out.append("[").append(((CheckBox) v).isChecked() ? "x" : " ").append("] ").append(((CheckBox) v).getText());
            else if (v instanceof TextView)
                out.append(((TextView) v).getText().length() > 0 ? ((TextView) v).getText() : "<" + ((TextView) v).getHint() + ">");
            else if (v instanceof RatingBar)
                out.append("Stars: ").append((int) ((RatingBar) v).getRating()).append(" of ").append(((RatingBar) v).getNumStars());
            else if (v instanceof Spinner) {
                Adapter a = ((Spinner) v).getAdapter();
                out.append("Cuisine: ").append(((Spinner) v).getSelectedItem()).append(" (").append(a.getCount()).append(" choices)");
            }
        }
    }
}
