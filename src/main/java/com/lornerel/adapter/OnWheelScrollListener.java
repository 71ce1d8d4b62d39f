package com.lornerel.adapter;

import com.lornerel.view.WheelView;

/**
 * 转盘滚动监听
 * <p>
 * 说明
 * <li> 滚动开始
 * <li> 滚动停止
 */
public interface OnWheelScrollListener {
	// ---------------
	// 滚动方法调用
	// ---------------
    /**
     * 滚动开始
     * @param wheel
     */
    void onScrollingStarted(WheelView wheel);
    
    /**
     * 滚动结束
     * @param wheel
     */
    void onScrollingFinished(WheelView wheel);
}
