/*
 * Wheel adapter over the inclusive integer range minValue to maxValue, each item formatted with
 * format and followed by label.
 */
package com.lornerel.adapter;

/**
 * 数字转盘适配器：min到max，按format格式化并加上label
 */
public class NumericWheelAdapter implements WheelAdapter {

    private int minValue;
    private int maxValue;
    private String format;
    private String label;

    public NumericWheelAdapter(int minValue, int maxValue, String format, String label) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
        this.label = label;
    }

    @Override
    public int getItemsCount() {
        // Inclusive count, e.g. 1 to 12 gives 12.
        return maxValue - minValue + 1;
    }

    @Override
    public String getItem(int index) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        // With min 1, format "%02d" and label "h", index 0 gives "01h".
        return String.format(format, minValue + index) + label;
    }

    @Override
    public int getMaximumLength() {
        // Longest formatted end plus the label; for -5 to 10 with "%d", "-5" and "10" both have 2
        // characters.
        int max = Math.max(String.format(format, maxValue).length(), String.format(format, minValue).length());
        return max + label.length();
    }
}
