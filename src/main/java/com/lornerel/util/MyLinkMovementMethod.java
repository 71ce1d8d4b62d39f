/*
 * Lets clickable spans in a row's TextView work while the rest of the text behaves like the row.
 * Each touch is mapped to a character offset and forwarded to LinkMovementMethod only over a
 * ClickableSpan; otherwise its release becomes a click or long click on the row view.
 */
package com.lornerel.util;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

/**
 * Link movement for a TextView inside a list row: taps on a ClickableSpan run the span, every
 * other tap or long press goes to the row.
 */
public class MyLinkMovementMethod extends LinkMovementMethod {

    private final View parentRow;

    public MyLinkMovementMethod(View parentRow) {
        this.parentRow = parentRow;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        Layout layout = widget.getLayout();
        if (layout != null) {
            // Layout coordinates: padding is removed and the view's scroll is added.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            int off = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
            if (buffer.getSpans(off, off, ClickableSpan.class).length > 0) {
                return super.onTouchEvent(widget, buffer, event);
            }
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Long clicks fire only on release, e.g. a press held 600 ms against a 500 ms timeout.
            if (event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout()) {
                parentRow.performLongClick();
            } else {
                parentRow.performClick();
            }
        }
        return true;
    }
}
