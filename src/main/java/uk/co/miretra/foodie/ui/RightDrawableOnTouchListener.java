/*
 * Turns a TextView's right compound drawable into a clear button. A touch down inside the
 * drawable's area, widened by fuzz pixels on each side, empties the text. addCancel installs the
 * standard clear icon and this listener together.
 */
package uk.co.miretra.foodie.ui;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

class RightDrawableOnTouchListener implements View.OnTouchListener {
    private TextView mView;
    private Drawable drawable;

    private int fuzz=10;

    public RightDrawableOnTouchListener(TextView textView){
        super();
        mView=textView;
        Drawable[] drawables = textView.getCompoundDrawables();
        if (drawables != null && drawables.length == 4)
            setDrawable(drawables[2]);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && drawable!=null) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            Rect bounds = drawable.getBounds();
            // For example, with a width of 500, a drawable 48 wide, fuzz of 10 and right padding
            // of 16, x is accepted from 442 to 494.
            if (x >= (v.getWidth() - bounds.width()-fuzz) && x <= (v.getWidth() - v.getPaddingRight()+fuzz)
                    && y >= (v.getPaddingTop()-fuzz) && y <= (v.getHeight() - v.getPaddingBottom()+fuzz)) {
                return onDrawableTouch(event);
            }
        }
        return false;
    }

    private void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    public boolean onDrawableTouch(final MotionEvent event) {
        // The event is rewritten as a cancel before false is returned, so the view's own handling
        // sees a cancel instead of a press.
        event.setAction(MotionEvent.ACTION_CANCEL);
        mView.setText("");
        return false;
    }

    public static void addCancel(TextView textView){
        // Add cancel function
        Drawable x = textView.getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        // Bounds must be set because setCompoundDrawables uses the drawable's existing bounds, and
        // onTouch's hit test reads them as well.
        x.setBounds(0, 0, x.getIntrinsicWidth(), x.getIntrinsicHeight());
        RightDrawableOnTouchListener cancelTouch= new RightDrawableOnTouchListener(textView);
        cancelTouch.setDrawable(x);
        textView.setOnTouchListener(cancelTouch);
        //show the cancel icon on the right
        textView.setCompoundDrawables (null, null, x, null);

    }
}
