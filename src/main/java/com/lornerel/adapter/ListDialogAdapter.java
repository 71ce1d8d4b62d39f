/*
 * Adapter that shows a fixed String array, one inflated list_dialog_item row per entry; the item
 * id equals the position, so a click's position indexes mItems directly.
 */
package com.lornerel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lornerel.R;

/**
 * 列表对话框的选项，按位置回调
 */
public class ListDialogAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private String[] mItems;

    public ListDialogAdapter(Context context, String[] items) {
        inflater = LayoutInflater.from(context);
        // The array is kept as given, not copied.
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.length;
    }

    @Override
    public Object getItem(int position) {
        return mItems[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        // Reuses a recycled row when one is given and only rewrites its text.
        if (v == null) {
            v = inflater.inflate(R.layout.list_dialog_item, parent, false);
        }
        ((TextView) v.findViewById(R.id.tv_dialog_item)).setText(mItems[position]);
        return v;
    }
}
