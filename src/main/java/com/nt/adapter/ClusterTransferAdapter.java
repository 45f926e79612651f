/*
 * Binds contacts to rows from item_cluster_transfer, each with a name, an avatar and a selection
 * icon. The avatar is a remote image fetched through the one ImageAsy built in the constructor, or
 * a text badge taken from the name when there is no head URL. The icon reflects
 * ContactsInfo.isSelected, and a tap passes the contact to the OnClickListener, which owns any
 * change to selection and any refresh.
 */
package com.nt.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nt.R;
import com.nt.bean.ContactsInfo;
import com.nt.utils.ImageAsy;

import java.util.List;

public class ClusterTransferAdapter extends BaseAdapter {

	private List<ContactsInfo> lists;

	private Context mContext;
	private ImageAsy imageAsy;
	/**
	 * May stay null, in which case taps on the selection icon are ignored.
	 */
	private OnClickListener onClickListener;

	public ClusterTransferAdapter(Context mContext, List<ContactsInfo> lists) {
		this.mContext = mContext;
		this.lists = lists;
		imageAsy = new ImageAsy(mContext, R.drawable.head_icon, 23);
	}

	public void setOnClickListener(OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	/**
	 * Called with the tapped row's contact; toggling and redrawing are left to the implementer.
	 */
	public interface OnClickListener {
		void selected(ContactsInfo contactsInfo);
	}

	@Override
	public int getCount() {
		// Null is treated as an empty list, so the direct indexing in getItem and getView never
		// runs against it.
		return lists != null ? lists.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return lists.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so an id does not follow a contact when the list is reordered.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(mContext,
					R.layout.item_cluster_transfer, null);
			holder.headPhoto = (TextView) convertView
					.findViewById(R.id.head_photo);
			holder.ivHeadPhoto = (ImageView) convertView
					.findViewById(R.id.iv_head_photo);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
			holder.ibSelected = (ImageButton) convertView
					.findViewById(R.id.ib_selected);
			// Storing the holder as the tag avoids repeating the four view lookups on recycled
			// rows.
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		final ContactsInfo contactsInfo = lists.get(position);
		holder.tvTitle.setText(contactsInfo.getfName());
		String headUrl = contactsInfo.getHeadUrl();
		String fName = contactsInfo.getfName();
		// Visibility of both avatar views is set in both branches, since a recycled row may carry
		// the other state over from its last contact.
		if (!TextUtils.isEmpty(headUrl)) {
			holder.headPhoto.setVisibility(View.GONE);
			holder.ivHeadPhoto.setVisibility(View.VISIBLE);
			imageAsy.showImage(contactsInfo.getHeadUrl(), holder.ivHeadPhoto);
		} else {
			String rFName;
			// For example "Wang Fang" becomes "ng"; names of one or two characters, and null, are
			// shown whole.
			if (fName != null && fName.length() > 2) {
				rFName = TextUtils.isEmpty(fName) ? "" : fName
						.substring(fName.length() - 2);
			} else {
				rFName = contactsInfo.getfName();
			}
			holder.headPhoto.setText(rFName);
			holder.headPhoto.setVisibility(View.VISIBLE);
			holder.ivHeadPhoto.setVisibility(View.GONE);
		}
		if (contactsInfo.isSelected()) {
			holder.ibSelected.setImageResource(R.drawable.selected_icon);
		} else {
			holder.ibSelected.setImageResource(R.drawable.unselected_icon);
		}
		// A fresh listener per bind keeps a recycled row from reporting the contact it showed
		// before.
		holder.ibSelected.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onClickListener != null) {
					onClickListener.selected(contactsInfo);
				}
			}
		});
		return convertView;
	}

	class Holder {
		TextView tvTitle, headPhoto;
		ImageView ivHeadPhoto;
		ImageButton ibSelected;
	}
}
