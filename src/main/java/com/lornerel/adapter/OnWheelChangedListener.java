package com.lornerel.adapter;

import com.lornerel.view.WheelView;

/**
 * Wheel changed listener interface.
 * <p>
 * The onChanged() method is called whenever current wheel positions is changed:
 * <li> New Wheel position is set
 * <li> Wheel view is scrolled
 */
public interface OnWheelChangedListener {
	
	/**
	 * 在标签中设置的监听返回的方法。
	 * @param wheel 监听的控件。
	 * @param oldValue 老值。
	 * @param newValue 新值。
	 */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
