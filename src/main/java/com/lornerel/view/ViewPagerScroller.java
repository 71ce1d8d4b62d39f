/*
 * Scroller that runs every startScroll for 600 ms, so a ViewPager given it as its scroller moves
 * between pages at one steady pace whatever duration the pager asks for.
 */
package com.lornerel.view;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * 修改viewpager滑动速度
 */
public class ViewPagerScroller extends Scroller {

    private static final int DURATION = 600;

    public ViewPagerScroller(Context context) {
        super(context);
    }

    public ViewPagerScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, DURATION);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, DURATION);
    }
}
