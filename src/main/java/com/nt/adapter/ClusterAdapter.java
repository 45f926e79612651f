/*
 * Shows ClusterInfo entries as single-line rows from item_cluster, each displaying only the
 * cluster's name, with no click handling attached.
 */
package com.nt.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nt.R;
import com.nt.bean.ClusterInfo;

import java.util.List;

public class ClusterAdapter extends BaseAdapter {

	private List<ClusterInfo> lists;

	private Context mContext;

	public ClusterAdapter(Context mContext, List<ClusterInfo> lists) {
		this.mContext = mContext;
		this.lists = lists;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the direct list lookups in getItem and getView are never
		// reached for it.
		return lists != null ? lists.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return lists.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(mContext, R.layout.item_cluster, null);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
			// Caching the holder in the tag lets recycled rows reuse the TextView lookup instead
			// of searching the layout again.
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		ClusterInfo clusterInfo = lists.get(position);
		holder.tvTitle.setText(clusterInfo.getName());
		return convertView;
	}

	class Holder {
		TextView tvTitle;
	}

}
