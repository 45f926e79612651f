/*
 * Renders ClusterFile entries as file rows showing name, creation time, uploader, a readable size
 * and an icon chosen from the file name. Each bind reads the entry's fields and leaves the
 * formatting to FileSizeUtil and FileUtils; the adapter keeps no state beyond the list and the
 * context.
 */
package com.nt.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nt.R;
import com.nt.bean.ClusterFile;
import com.nt.utils.FileSizeUtil;
import com.nt.utils.FileUtils;

import java.util.List;

public class ClusterFileAdapter extends BaseAdapter {

	private List<ClusterFile> lists;
	private Context mContext;

	public ClusterFileAdapter(Context mContext, List<ClusterFile> lists) {
		this.mContext = mContext;
		this.lists = lists;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, which keeps getItem and getView from ever indexing it.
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
			convertView = View.inflate(mContext, R.layout.file_item, null);
			holder.ivAppIcon = (ImageView) convertView
					.findViewById(R.id.iv_icon);
			holder.tvFileName = (TextView) convertView
					.findViewById(R.id.tv_file_name);
			holder.tvCreatTime = (TextView) convertView
					.findViewById(R.id.tv_creat_time);
			holder.tvFileSize = (TextView) convertView
					.findViewById(R.id.tv_size);
			holder.tvUploadFname = (TextView) convertView
					.findViewById(R.id.tv_user_name);
			// The holder travels in the tag so recycled rows reuse the five looked-up views.
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		ClusterFile clusterFile = lists.get(position);
		// The name goes through Html.fromHtml, so markup inside it is rendered rather than shown
		// as literal text.
		holder.tvFileName.setText(Html.fromHtml(clusterFile.getFileName()));
		holder.tvCreatTime.setText(clusterFile.getCreatTime());
		holder.tvUploadFname.setText(clusterFile.getUploadFname());
		holder.tvFileSize.setText(FileSizeUtil.formartFileSize(clusterFile
				.getSize()));
		String fileName = clusterFile.getFileName();
		// The icon is derived from the name, so it is only looked up when a name exists.
		if (fileName != null) {
			holder.ivAppIcon.setImageResource(FileUtils.getFileIcon(fileName));
		}
		return convertView;
	}

	class Holder {
		ImageView ivAppIcon;
		TextView tvFileName, tvCreatTime, tvUploadFname, tvFileSize;
	}
}
