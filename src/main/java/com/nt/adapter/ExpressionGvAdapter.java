/*
 * Adapter for one grid page of the expression panel, slicing a shared array of drawable ids;
 * page-relative positions map to index pageIndex * pageSize + position.
 */
package com.nt.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * 表情面板的一页：第pageIndex页，每页最多pageSize个表情
 */
public class ExpressionGvAdapter extends BaseAdapter {

    private final int pageIndex;
    private final int pageSize;
    private final int[] imageIds;
    private final LayoutInflater inflater;

    public ExpressionGvAdapter(int pageIndex, int pageSize, int[] imageIds, LayoutInflater inflater) {
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
        this.imageIds = imageIds;
        this.inflater = inflater;
    }

    @Override
    public int getCount() {
        // With 45 images and pageSize 20, pages 0 and 1 have 20 each, page 2 has 5, and page 3
        // clamps -15 to 0.
        return Math.max(0, Math.min(pageSize, imageIds.length - pageIndex * pageSize));
    }

    @Override
    public Object getItem(int position) {
        // Returns the drawable resource id as an Integer.
        return imageIds[pageIndex * pageSize + position];
    }

    @Override
    public long getItemId(int position) {
        return pageIndex * pageSize + position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Views recycled from this adapter are always ImageViews, so the cast holds on reuse.
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            // 32 dp in pixels: with density 2.0 each cell is 64 px high.
            int size = (int) (32 * inflater.getContext().getResources().getDisplayMetrics().density);
            imageView = new ImageView(inflater.getContext());
            imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        imageView.setImageResource(imageIds[pageIndex * pageSize + position]);
        return imageView;
    }
}
