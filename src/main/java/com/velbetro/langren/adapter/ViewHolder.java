/*
 * Wraps a row view and sets itself as that view's tag, so a recycled convertView gives the holder
 * back.
 */
package com.velbetro.langren.adapter;

import android.view.View;

/**
 * ViewHolder简写复用
 */
public class ViewHolder {
    public View itemView;

    public ViewHolder(View itemView) {
        this.itemView = itemView;
        this.itemView.setTag(this);
    }
}
