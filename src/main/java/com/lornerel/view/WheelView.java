/*
 * Vertical picker that draws adapter items in rows of itemHeight around the view's center and lets
 * the user drag or fling through them. Touch events go from onTouchEvent to a GestureDetector. A
 * drag feeds doScroll directly, while a fling starts the Scroller and computeScroll replays its
 * positions into doScroll on each frame. doScroll keeps offset, the pixel shift of the selected
 * row, within about half a row by moving currentItem whenever offset passes a row. Once the finger
 * is up and the Scroller is idle, computeScroll animates offset back to zero and then tells the
 * scroll listeners that scrolling has finished.
 */
package com.lornerel.view;

import java.util.LinkedList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.lornerel.R;
import com.lornerel.adapter.OnWheelChangedListener;
import com.lornerel.adapter.OnWheelScrollListener;
import com.lornerel.adapter.WheelAdapter;

/**
 * 转盘选择控件：拖动或快速滑动后停在最近一项，选中项居中
 */
public class WheelView extends View {

    private static final int VISIBLE_ITEMS = 5;

    private WheelAdapter adapter;
    private int currentItem;
    private boolean cyclic;
    private int offset; // 当前项偏离中心的像素
    /**
     * Row height in pixels, twice the text size, set once in init. Every conversion between pixels
     * and items multiplies or divides by it.
     */
    private int itemHeight;
    /**
     * Last Scroller Y that computeScroll replayed. It is reset to 0 before every fling or settle,
     * because both start the Scroller at 0.
     */
    private int lastY;
    /**
     * touching holds the settle back while a finger is down. scrolling makes sure each
     * onScrollingStarted is matched by exactly one onScrollingFinished.
     */
    private boolean touching, scrolling;

    private Paint paint;
    private Drawable bg, centerBg;
    private Scroller scroller;
    private GestureDetector detector;
    private List<OnWheelChangedListener> changingListeners = new LinkedList<OnWheelChangedListener>();
    private List<OnWheelScrollListener> scrollingListeners = new LinkedList<OnWheelScrollListener>();

    public WheelView(Context context) {
        super(context);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
        itemHeight = (int) (paint.getTextSize() * 2);
        bg = getResources().getDrawable(R.drawable.wheel_bg);
        centerBg = getResources().getDrawable(R.drawable.wheel_val);
        scroller = new Scroller(context);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down is what lets the detector go on to report scroll and
                // fling events for this gesture.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                startScrolling();
                // distanceY is the old position minus the new one, so negating it gives how far
                // the finger moved down; a downward drag raises offset.
                doScroll((int) -distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                startScrolling();
                lastY = 0;
                // The fling starts at Y 0 with no X range and a Y range of plus or minus
                // Integer.MAX_VALUE/2, so in practice deceleration is what ends it.
                scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
                // Redrawing brings the framework's computeScroll call, which turns each fling step
                // into a doScroll delta.
                invalidate();
                return true;
            }
        });
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        // Layout is requested again because onMeasure sizes the width from the adapter's first and
        // last items.
        requestLayout();
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        // Stops any running fling or settle so it cannot carry the wheel off the item just set.
        scroller.forceFinished(true);
        offset = 0;
        setItem(index);
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    /** 循环时按项数取模，否则限制在范围内 */
    private void setItem(int index) {
        int count = adapter == null ? 0 : adapter.getItemsCount();
        if (count <= 0) {
            return;
        }
        // Example with count 5: cyclic index -7 gives (-2 + 5) % 5 = 3. Non-cyclic, -7 clamps to 0
        // and 9 clamps to 4.
        index = cyclic ? (index % count + count) % count : Math.max(0, Math.min(index, count - 1));
        // Listeners are told only of real changes, with the old and new index. A missing or empty
        // adapter returns earlier and leaves currentItem as it was.
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            for (OnWheelChangedListener l : changingListeners) {
                l.onChanged(this, old, index);
            }
        }
    }

    private void doScroll(int delta) {
        offset += delta;
        // Rounding means the item changes once offset passes half a row. With itemHeight 48,
        // offset 25 gives count 1, so the previous item becomes current; offset -24 gives 0.
        int count = Math.round((float) offset / itemHeight);
        if (count != 0) {
            int old = currentItem;
            // Example, non-cyclic at item 0: setItem(-1) clamps to 0, the check below fails and
            // offset becomes 0. Cyclic with offset 25 and itemHeight 48: offset becomes 25 - 48 =
            // -23.
            setItem(currentItem - count);
            // 非循环到头时不再偏移
            offset = currentItem == old - count || cyclic ? offset - count * itemHeight : 0;
        }
        invalidate();
    }

    private void startScrolling() {
        // Fires onScrollingStarted once per scroll. computeScroll clears the flag after the wheel
        // has settled.
        if (!scrolling) {
            scrolling = true;
            for (OnWheelScrollListener l : scrollingListeners) {
                l.onScrollingStarted(this);
            }
        }
    }

    @Override
    public void computeScroll() {
        // While the Scroller runs, only the change in Y since the last frame is applied, so offset
        // and currentItem move step by step.
        if (scroller.computeScrollOffset()) {
            int y = scroller.getCurrY();
            doScroll(y - lastY);
            lastY = y;
        } else if (scrolling && !touching) {
            if (offset != 0) {
                // 回到最近一项
                lastY = 0;
                scroller.startScroll(0, 0, 0, -offset, 200);
                invalidate();
            } else {
                scrolling = false;
                for (OnWheelScrollListener l : scrollingListeners) {
                    l.onScrollingFinished(this);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (adapter == null) {
            return false;
        }
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            touching = true;
            // Touching a running fling stops it where it is.
            scroller.forceFinished(true);
            // Stops a scrolling parent from taking over the vertical drag.
            getParent().requestDisallowInterceptTouchEvent(true);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            touching = false;
            // Redraws so that computeScroll runs with touching now false and can start settling.
            invalidate();
            break;
        }
        detector.onTouchEvent(event);
        // The event is always consumed, so the rest of the gesture keeps arriving here.
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = 0;
        if (adapter != null && adapter.getItemsCount() > 0) {
            // The width is measured from the text of the first and last items only, and itemHeight
            // is added to it as padding.
            w = (int) Math.max(paint.measureText(adapter.getItem(0)), paint.measureText(adapter.getItem(adapter.getItemsCount() - 1)));
        }
        w += itemHeight;
        // The height asks for five rows. resolveSize then lets the parent's spec limit or fix both
        // dimensions.
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(itemHeight * VISIBLE_ITEMS, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight(), center = h / 2;
        bg.setBounds(0, 0, w, h);
        bg.draw(canvas);
        centerBg.setBounds(0, center - itemHeight / 2, w, center + itemHeight / 2);
        centerBg.draw(canvas);
        int count = adapter == null ? 0 : adapter.getItemsCount();
        if (count <= 0) {
            return;
        }
        // Rows drawn on each side of center: h / itemHeight / 2 + 1. For example h 240 and
        // itemHeight 48 give 3, one more than fits, so a row sliding in during a scroll is already
        // drawn.
        int half = h / itemHeight / 2 + 1;
        // Half of descent plus ascent is the negative distance from the baseline to the middle of
        // the text, so y - textOffset centers each string on its row line.
        float textOffset = (paint.descent() + paint.ascent()) / 2;
        for (int i = -half; i <= half; i++) {
            int index = currentItem + i;
            if (cyclic) {
                index = (index % count + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            float y = center + i * itemHeight + offset;
            // Only row i 0, the current item, gets its own color, even while offset shifts it away
            // from center.
            paint.setColor(i == 0 ? 0xFF222222 : 0xFF999999);
            canvas.drawText(adapter.getItem(index), w / 2f, y - textOffset, paint);
        }
    }
}
