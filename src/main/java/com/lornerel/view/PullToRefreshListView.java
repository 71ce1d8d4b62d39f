/*
 * A ListView with a pull-down header for refresh and a tap-to-load footer. Pulling at the top
 * grows the header's content height by a damped amount and moves it between normal, ready and
 * refreshing states. Releasing while ready starts refreshing and calls onRefresh, and the scroller
 * then animates the header to its rest height through computeScroll. The owner ends each phase
 * with stopRefresh or stopLoadMore.
 */
package com.lornerel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.TextView;

import com.lornerel.R;

/**
 * 下拉刷新列表
 */
public class PullToRefreshListView extends ListView {

    /**
     * Finger travel is divided by this factor: a 90 px drag grows the header by 50 px.
     */
    private static final float OFFSET_RATIO = 1.8f; // 下拉阻尼
    private static final int STATE_NORMAL = 0, STATE_READY = 1, STATE_REFRESHING = 2;

    private float lastY = -1;
    private Scroller scroller;
    private IXListViewListener listener;
    private View headerContent, arrow, progress;
    private View footerContent, footerProgress, footerHint, txtNotMore;
    private TextView hint, time;
    private int headerHeight;
    private int state = STATE_NORMAL;
    /**
     * loading stays true from a footer tap until stopLoadMore, so repeated taps do not call
     * onLoadMore again.
     */
    private boolean refreshEnable = true, loading;

    public PullToRefreshListView(Context context) {
        super(context);
        init(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        scroller = new Scroller(context, new DecelerateInterpolator());
        LayoutInflater inflater = LayoutInflater.from(context);
        View header = inflater.inflate(R.layout.xlistview_header, this, false);
        headerContent = header.findViewById(R.id.xlistview_header_content);
        // Rest height, read from the layout file before the header is collapsed to 0. It is both
        // the ready threshold and the height held while refreshing.
        headerHeight = headerContent.getLayoutParams().height;
        arrow = header.findViewById(R.id.xlistview_header_arrow);
        progress = header.findViewById(R.id.xlistview_header_progressbar);
        hint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
        time = (TextView) header.findViewById(R.id.xlistview_header_time);
        setVisibleHeight(0);
        // Added as a non-selectable header, so it is list position 0.
        addHeaderView(header, null, false);

        View footer = inflater.inflate(R.layout.xlistview_footer, this, false);
        footerContent = footer.findViewById(R.id.xlistview_footer_content);
        footerProgress = footer.findViewById(R.id.xlistview_footer_progressbar);
        footerHint = footer.findViewById(R.id.xlistview_footer_hint_textview);
        txtNotMore = footer.findViewById(R.id.txt_not_more);
        footerContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!loading && listener != null) {
                    setFooterLoading(true);
                    listener.onLoadMore();
                }
            }
        });
        addFooterView(footer, null, false);
    }

    public void setXListViewListener(IXListViewListener l) {
        listener = l;
    }

    public void setPullRefreshEnable(boolean enable) {
        refreshEnable = enable;
        headerContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
    }

    public void setPullLoadEnable(boolean enable) {
        footerContent.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    /** 显示刷新中的表头，不回调onRefresh */
    public void forceShowHeaderRefresh() {
        // Sets the height directly with no animation; stopRefresh later animates it closed.
        setState(STATE_REFRESHING);
        setVisibleHeight(headerHeight);
    }

    public void stopRefresh() {
        if (state == STATE_REFRESHING) {
            setState(STATE_NORMAL);
            // Leaving the refreshing state first makes resetHeaderHeight animate to 0.
            resetHeaderHeight();
        }
    }

    public void stopLoadMore() {
        if (loading) {
            setFooterLoading(false);
        }
    }

    public void setRefreshTime(String t) {
        time.setText(t);
    }

    /** 标记没有更多数据 */
    public void listNotData(boolean notData) {
        txtNotMore.setVisibility(notData ? View.VISIBLE : View.GONE);
        footerHint.setVisibility(notData ? View.GONE : View.VISIBLE);
    }

    public void FooterHide() {
        footerContent.setVisibility(View.GONE);
    }

    private void setFooterLoading(boolean load) {
        loading = load;
        footerProgress.setVisibility(load ? View.VISIBLE : View.INVISIBLE);
        footerHint.setVisibility(load ? View.INVISIBLE : View.VISIBLE);
        // The no-more label is hidden on every change, so listNotData(true) must come after
        // stopLoadMore for the label to stay visible.
        txtNotMore.setVisibility(View.GONE);
    }

    private void setState(int s) {
        // Repeated moves within one state skip restarting the arrow animation and resetting the
        // hint.
        if (s == state) {
            return;
        }
        arrow.setVisibility(s == STATE_REFRESHING ? View.INVISIBLE : View.VISIBLE);
        progress.setVisibility(s == STATE_REFRESHING ? View.VISIBLE : View.INVISIBLE);
        arrow.animate().rotation(s == STATE_READY ? 180 : 0);
        hint.setText(s == STATE_NORMAL ? R.string.xlistview_header_hint_normal
                : s == STATE_READY ? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_loading);
        state = s;
    }

    /** The header item wraps its content; ListView measures a 0-high item at full height, so the content is sized. */
    private int getVisibleHeight() {
        return headerContent.getLayoutParams().height;
    }

    private void setVisibleHeight(int height) {
        ViewGroup.LayoutParams lp = headerContent.getLayoutParams();
        // Clamped at 0, since an upward drag can push the computed height below zero.
        lp.height = Math.max(0, height);
        headerContent.setLayoutParams(lp);
    }

    private void resetHeaderHeight() {
        int height = getVisibleHeight();
        int target = state == STATE_REFRESHING ? headerHeight : 0;
        // Nothing to animate when the header is already closed, or when refreshing and no taller
        // than the rest height. For example, refreshing at 250 with rest 180 animates from 250 to
        // 180 over 400 ms, while not refreshing at 120 animates to 0.
        if (height == 0 || (state == STATE_REFRESHING && height <= headerHeight)) {
            return;
        }
        scroller.startScroll(0, height, 0, target - height, 400);
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            // Each frame applies the scroller's current value as the header height and asks for
            // another frame until the scroller finishes.
            setVisibleHeight(scroller.getCurrY());
            postInvalidate();
        }
        super.computeScroll();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A move that arrives without a recorded position starts from itself, giving a zero delta.
        if (lastY == -1) {
            lastY = ev.getRawY();
        }
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            lastY = ev.getRawY();
            break;
        case MotionEvent.ACTION_MOVE:
            float deltaY = ev.getRawY() - lastY;
            lastY = ev.getRawY();
            // Pulling starts only on a downward move at the top, but once the header shows, upward
            // moves shrink it too.
            if (refreshEnable && getFirstVisiblePosition() == 0 && (getVisibleHeight() > 0 || deltaY > 0)) {
                // Stops a running collapse so the finger alone controls the height.
                scroller.forceFinished(true);
                setVisibleHeight(getVisibleHeight() + (int) (deltaY / OFFSET_RATIO));
                if (state != STATE_REFRESHING) {
                    // Ready once the header is taller than its rest height; a running refresh is
                    // left as it is.
                    setState(getVisibleHeight() > headerHeight ? STATE_READY : STATE_NORMAL);
                }
                // Keeps the list pinned at its top while the header grows.
                setSelection(0);
            }
            break;
        default:
            // Any other action, such as up or cancel, ends the drag.
            lastY = -1;
            if (getFirstVisiblePosition() == 0) {
                if (refreshEnable && state == STATE_READY) {
                    setState(STATE_REFRESHING);
                    if (listener != null) {
                        listener.onRefresh();
                    }
                }
                resetHeaderHeight();
            }
            break;
        }
        // The list still handles every event, so normal scrolling goes on alongside the pull.
        return super.onTouchEvent(ev);
    }

    public interface IXListViewListener {
        public void onRefresh();

        public void onLoadMore();
    }
}
