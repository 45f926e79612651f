/*
 * Binds a list of contacts to selectable rows, each showing a name, an avatar and a selection
 * icon. When a contact has a head URL, the avatar is a remote image loaded by the shared ImageAsy;
 * otherwise it is a text badge cut from the name. The icon only mirrors ContactsInfo.isSelected,
 * and a tap hands the contact to the registered OnClickListener, which decides what to change and
 * when to refresh.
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

public class AddManagementAdapter extends BaseAdapter {

	private List<ContactsInfo> lists;

	private Context mContext;
	private ImageAsy imageAsy;
	/**
	 * Optional; while it is null, taps on the selection icon do nothing.
	 */
	private OnClickListener onClickListener;

	public AddManagementAdapter(Context mContext, List<ContactsInfo> lists) {
		this.mContext = mContext;
		this.lists = lists;
		imageAsy = new ImageAsy(mContext, R.drawable.head_icon, 23);
	}

	public void setOnClickListener(OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	/**
	 * Receives the tapped row's contact; the adapter never flips the selected flag itself.
	 */
	public interface OnClickListener {
		void selected(ContactsInfo contactsInfo);
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, so getItem and getView, which index the list directly,
		// are never reached for it.
		return lists != null ? lists.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return lists.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they shift whenever the list changes.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(mContext, R.layout.item_management_add,
					null);
			holder.headPhoto = (TextView) convertView
					.findViewById(R.id.head_photo);
			holder.ivHeadPhoto = (ImageView) convertView
					.findViewById(R.id.iv_head_photo);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
			holder.ibSelected = (ImageButton) convertView
					.findViewById(R.id.ib_selected);
			// The holder is kept in the tag so recycled rows skip the four findViewById lookups.
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		final ContactsInfo contactsInfo = lists.get(position);
		holder.tvTitle.setText(contactsInfo.getfName());
		String headUrl = contactsInfo.getHeadUrl();
		String fName = contactsInfo.getfName();
		// Both avatar views get their visibility set on every bind, because a recycled row may
		// still show the previous contact's image or badge.
		if (!TextUtils.isEmpty(headUrl)) {
			holder.headPhoto.setVisibility(View.GONE);
			holder.ivHeadPhoto.setVisibility(View.VISIBLE);
			imageAsy.showImage(contactsInfo.getHeadUrl(), holder.ivHeadPhoto);
		} else {
			String rFName;
			// A name longer than two characters is cut to its last two, e.g. "Chen Li" gives "Li";
			// shorter names and null pass through unchanged.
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
		// The listener is replaced on each bind so it captures this row's contact, not the one a
		// recycled view last showed.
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
