/*
 * Describes a fixed group of rows placed before the letter-sorted content: an optional index row,
 * then one row per element of datas. IndexStickyViewAdapter reads the package-private fields
 * directly, creates the rows from them and delegates creating, binding and clicks for these rows
 * to the subclass.
 */
package com.nt.view.indexlist.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.nt.view.indexlist.listener.OnItemClickListener;

import java.util.List;

/**
 * 索引列表顶部的一组固定条目（如部门），排在按字母分组的内容之前。
 * indexValue：右侧索引栏上的字（空则不出现在索引栏）；indexName：这组条目上方的索引行文字（null则没有索引行）。
 */
public abstract class IndexHeaderFooterAdapter<T> {

    final String indexValue;
    final String indexName;
    /**
     * May be null, which is treated as an empty group.
     */
    final List<T> datas;
    /**
     * Receives the element's index in datas and the element itself; long press is disabled on
     * these rows.
     */
    OnItemClickListener<T> onItemClickListener;

    public IndexHeaderFooterAdapter(String indexValue, String indexName, List<T> datas) {
        this.indexValue = indexValue;
        this.indexName = indexName;
        this.datas = datas;
    }

    public abstract RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent);

    public abstract void onBindViewHolder(RecyclerView.ViewHolder holder, int position, T item);

    public void setOnItemClickListener(OnItemClickListener<T> listener) {
        this.onItemClickListener = listener;
    }
}
