/*
 * Lists group chats by name, optionally highlighting a search term inside each name. Tapping a row
 * opens ChatActivity for that group, passing its group id as "jid", its name as "name" and 2 as
 * "type". setSearch only stores the term, so rows pick it up the next time they are bound.
 */
package com.nt.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nt.R;
import com.nt.activity.ChatActivity;
import com.nt.bean.ClusterInfo;

import java.util.List;

public class ClusterTAdapter extends BaseAdapter {
	private List<ClusterInfo> lists;
	private Context mContext;
	/**
	 * Term to highlight; when it is null or empty, names are shown as plain text.
	 */
	private String search;

	public ClusterTAdapter(Context mContext, List<ClusterInfo> lists) {
		this.mContext = mContext;
		this.lists = lists;
	}

	public void setSearch(String search) {
		this.search = search;
	}

	@Override
	public int getCount() {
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
			holder.rlGroup = (RelativeLayout) convertView.findViewById(R.id.rl_group);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		
		ClusterInfo cluster = lists.get(position);
		final ClusterInfo clusterInfo = cluster;
		// Rebound on every call so a recycled row opens the chat of the group it now shows.
		holder.rlGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ChatActivity.class);
				intent.putExtra("jid", clusterInfo.getGroupId());
				intent.putExtra("name", clusterInfo.getName());
				intent.putExtra("type", 2);
				mContext.startActivity(intent);
			}
		});
		
		String fname = cluster.getName();
		// The name is split around the first match, and the match is wrapped in a font tag: for
		// "Sales team" with search "team", start is 6, giving "Sales " + tagged "team" + "". This
		// relies on the term occurring in the name.
		if (!TextUtils.isEmpty(search)) {
			int start = fname.indexOf(search);
			String rFnmae = fname.substring(0, start)
					+ "<font color='#2296f9'>"
					+ fname.substring(start, search.length() + start)
					+ "</font>"
					+ fname.substring(search.length() + start, fname.length());
			holder.tvTitle.setText(Html.fromHtml(rFnmae));
		} else {
			holder.tvTitle.setText(fname);
		}
		return convertView;
	}

	class Holder {
		TextView tvTitle;
		RelativeLayout rlGroup;
	}
}
