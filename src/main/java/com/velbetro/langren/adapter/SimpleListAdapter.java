/*
 * Exposes an untyped list to a list view by count, item and position id. getView returns null, so
 * it supplies data without building row views.
 */
package com.velbetro.langren.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public class SimpleListAdapter extends BaseAdapter {

    private List items;
    private Context context;

    public SimpleListAdapter(Context context,List items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // The list must not be null, because its size is read without a check.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }
}
