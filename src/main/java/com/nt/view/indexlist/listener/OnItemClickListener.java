/*
 * Callback for a tap on an index list row, with its position and item.
 */
package com.nt.view.indexlist.listener;

import android.view.View;

/**
 * 索引列表的条目点击
 */
public interface OnItemClickListener<T> {
    void onItemClick(View childView, int position, T item);
}
