/*
 * Callback for a long press on an index list row, with its position and item.
 */
package com.nt.view.indexlist.listener;

import android.view.View;

/**
 * 索引列表的条目长按
 */
public interface OnItemLongClickListener<T> {
    void onItemLongClick(View childView, int position, T item);
}
