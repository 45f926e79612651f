/*
 * Lists departments by node name, optionally highlighting a search term, and opens
 * DepartmentActivity when a row is tapped. The whole Department object goes into the intent under
 * "department", with "from" set to 2, so Department has to be a type that putExtra accepts.
 * setSearch only stores the term for later binds.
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
import com.nt.activity.DepartmentActivity;
import com.nt.bean.Department;

import java.util.List;

public class DepartmentAdapter extends BaseAdapter {
	private List<Department> lists;
	private Context mContext;
	/**
	 * Null or empty means names are shown without highlighting.
	 */
	private String search;

	public DepartmentAdapter(Context mContext, List<Department> lists) {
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
			convertView = View.inflate(mContext, R.layout.item_dept, null);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
			holder.rlDept = (RelativeLayout) convertView
					.findViewById(R.id.rl_dept);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		final Department dept = lists.get(position);
		String fname = dept.getNodeName();
		// The first match of the term is wrapped in a font tag, e.g. "Finance Dept" with search
		// "Dept" gives start 8 and "Finance " + tagged "Dept"; the substring calls assume the term
		// is present in the name.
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
		// Set on each bind so the captured dept matches the row's current position after
		// recycling.
		holder.rlDept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, DepartmentActivity.class);
				intent.putExtra("from", 2);
				intent.putExtra("department", dept);
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}

	class Holder {
		TextView tvTitle;
		RelativeLayout rlDept;
	}
}
