/*
 * Binds group members for management: position 0 is labelled as the group owner, position 1 as
 * administrator, and later rows carry no label. When the logged-in account equals creatorId, the
 * last position is replaced by an add tile that calls addManagement. In edit mode, member rows
 * after the first show a delete button that passes their contact to deleteManagement. The adapter
 * never changes the list itself; callers react through OnClickListener and rebind.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nt.R;
import com.nt.bean.ContactsInfo;
import com.nt.utils.ImageAsy;
import com.nt.utils.SPUtils;

import java.util.List;

public class ManagementAdapter extends BaseAdapter {

	private List<ContactsInfo> lists;

	private Context mContext;
	private ImageAsy imageAsy;
	private OnClickListener onClickListener;
	// 是否为编辑状态
	private boolean isEdit = false;
	private String account, creatorId;

	public ManagementAdapter(Context mContext, List<ContactsInfo> lists,
			String creatorId) {
		// The account is read once here, so a later change to the stored account is not seen by
		// this adapter.
		this.account = SPUtils.getSPString(mContext, "account_username");
		this.mContext = mContext;
		this.lists = lists;
		this.creatorId = creatorId;
		imageAsy = new ImageAsy(mContext, R.drawable.head_icon, 23);
	}

	/**
	 * Only stores the flag; delete buttons appear or vanish when rows are next bound, e.g. after
	 * notifyDataSetChanged.
	 */
	public void setEdit(boolean isEdit) {
		this.isEdit = isEdit;
	}

	public boolean isEdit() {
		return isEdit;
	}

	public void setOnClickListener(OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	/**
	 * Callbacks for the add tile and the delete buttons; neither the list nor the edit flag is
	 * changed here.
	 */
	public interface OnClickListener {
		void addManagement();

		void deleteManagement(ContactsInfo contactsInfo);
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(mContext, R.layout.item_management, null);
			holder.headPhoto = (TextView) convertView
					.findViewById(R.id.head_photo);
			holder.ivHeadPhoto = (ImageView) convertView
					.findViewById(R.id.iv_head_photo);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
			holder.tvStatus = (TextView) convertView
					.findViewById(R.id.tv_status);
			holder.ibDelete = (ImageButton) convertView
					.findViewById(R.id.ib_delete);
			holder.rlAdd = (RelativeLayout) convertView
					.findViewById(R.id.rl_add);
			holder.tvAdd = (TextView) convertView.findViewById(R.id.tv_add);
			holder.rlContent = (RelativeLayout) convertView
					.findViewById(R.id.rl_content);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		final ContactsInfo contactsInfo = lists.get(position);
		// A null entry skips all binding, leaving a recycled view as it was last drawn.
		if (contactsInfo != null) {
			String headUrl = contactsInfo.getHeadUrl();
			String fName = contactsInfo.getfName();
			if (!TextUtils.isEmpty(headUrl)) {
				holder.headPhoto.setVisibility(View.GONE);
				holder.ivHeadPhoto.setVisibility(View.VISIBLE);
				imageAsy.showImage(contactsInfo.getHeadUrl(),
						holder.ivHeadPhoto);
			} else {
				String rFName;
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
			// This check runs first, so for the creator the last position always becomes the tile:
			// with three entries, positions 0 and 1 show owner and administrator, and position 2
			// shows the tile instead of its contact.
			if (lists.size() - 1 == position&& account.equals(creatorId)) {
				holder.rlContent.setVisibility(View.GONE);
				holder.rlAdd.setVisibility(View.VISIBLE);
				holder.tvStatus.setVisibility(View.GONE);
				holder.rlAdd.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (onClickListener != null) {
							onClickListener.addManagement();
						}
					}
				});
			} else {
				holder.rlContent.setVisibility(View.VISIBLE);
				holder.rlAdd.setVisibility(View.GONE);
				// Clearing the tile listener stops a recycled tile row from still firing
				// addManagement once it shows a member.
				holder.rlAdd.setOnClickListener(null);
				holder.tvTitle.setText(contactsInfo.getfName());
				// 群主
				if (position == 0) {
					holder.tvStatus.setText("群主");
					holder.tvStatus.setVisibility(View.VISIBLE);
					// The owner row never offers deletion, even in edit mode.
					holder.ibDelete.setVisibility(View.GONE);
				} else if (lists.size() > 1 && position == 1) {
					// Only position 1 is labelled 管理员 (administrator); in edit mode it can be
					// deleted like any later row.
					holder.tvStatus.setText("管理员");
					holder.tvStatus.setVisibility(View.VISIBLE);
					if (isEdit) {
						holder.ibDelete.setVisibility(View.VISIBLE);
						holder.ibDelete
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if (onClickListener != null) {
											onClickListener
													.deleteManagement(contactsInfo);
										}
									}
								});
					} else {
						holder.ibDelete.setVisibility(View.GONE);
					}
				} else {
					// Rows from position 2 onward show no label and get a delete button only while
					// isEdit is true.
					holder.tvStatus.setVisibility(View.GONE);
					if (isEdit) {
						holder.ibDelete.setVisibility(View.VISIBLE);
						holder.ibDelete
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if (onClickListener != null) {
											onClickListener
													.deleteManagement(contactsInfo);
										}
									}
								});
					} else {
						holder.ibDelete.setVisibility(View.GONE);
					}
				}
			}
		}
		return convertView;
	}

	class Holder {
		TextView tvTitle, headPhoto, tvStatus, tvAdd;
		ImageView ivHeadPhoto;
		ImageButton ibDelete;
		RelativeLayout rlAdd, rlContent;
	}
}
