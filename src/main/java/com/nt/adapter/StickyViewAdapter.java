/*
 * Binds contacts into a RecyclerView list grouped under index headers, with IndexStickyViewAdapter
 * calling separate create and bind methods for header rows and contact rows. Header rows show only
 * the index string. Contact rows show name, company, an optional department and either a loaded
 * avatar or a two-character text avatar. A selection marker from ContactsInfo.isSelected appears
 * only when the type given to the constructor is non-zero.
 */
package com.nt.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nt.R;
import com.nt.bean.ContactsInfo;
import com.nt.utils.ImageAsy;
import com.nt.view.indexlist.adapter.IndexStickyViewAdapter;

import java.util.List;

public class StickyViewAdapter extends IndexStickyViewAdapter<ContactsInfo> {

	private Context mContext;
	/**
	 * 0 hides the selection button on every row; any other value shows it.
	 */
	private int type;
	private ImageAsy imageAsy;

	public StickyViewAdapter(Context mContext, List<ContactsInfo> list,
			int type) {
		super(list);
		this.mContext = mContext;
		this.type = type;
		imageAsy = new ImageAsy(mContext, R.drawable.head_icon,
				23);
	}

	@Override
	public RecyclerView.ViewHolder onCreateIndexViewHolder(ViewGroup parent) {
		// Inflated with the parent for layout parameters but not attached, since RecyclerView
		// attaches the view itself.
		final View view = LayoutInflater.from(mContext).inflate(
				R.layout.item_index, parent, false);
		return new IndexViewHolder(view);
	}

	@Override
	public RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent) {
		final View view = LayoutInflater.from(mContext).inflate(
				R.layout.item_contact, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindIndexViewHolder(RecyclerView.ViewHolder holder,
			int indexPosition, String index) {
		// The cast holds because onCreateIndexViewHolder makes header holders.
		final IndexViewHolder viewHolder = (IndexViewHolder) holder;
		viewHolder.mTextView.setText(index);
	}

	@Override
	public void onBindContentViewHolder(RecyclerView.ViewHolder holder,
			int contentPosition, ContactsInfo entity) {
		// The cast holds because onCreateContentViewHolder makes content holders.
		final ViewHolder viewHolder = (ViewHolder) holder;
		viewHolder.tvNick.setText(entity.getfName());

		viewHolder.tvUnit.setText(entity.getCompany());

		// A non-empty head URL loads the image and hides the text avatar; otherwise the text
		// avatar is shown and the image view hidden.
		if (!TextUtils.isEmpty(entity.getHeadUrl())) {
			viewHolder.headPhoto.setVisibility(View.GONE);
			viewHolder.ivHeadPhoto.setVisibility(View.VISIBLE);
			imageAsy.showImage(entity.getHeadUrl(), viewHolder.ivHeadPhoto);
		} else {
			String headBg = "";
			String name = entity.getfName();
			// The avatar text is the last two characters, e.g. "Anna Lee" gives "ee". Names of two
			// characters or fewer are shown whole; a null name shows no text.
			if (name != null && name.length() > 2) {
				headBg = TextUtils.isEmpty(name) ? "" : name
						.substring(name.length() - 2);
			} else {
				headBg = entity.getfName();
			}

			viewHolder.headPhoto.setText(headBg);
			viewHolder.headPhoto.setVisibility(View.VISIBLE);
			viewHolder.ivHeadPhoto.setVisibility(View.GONE);
		}

		// An empty department hides the job line; setting VISIBLE otherwise restores it on a
		// holder recycled from a row that hid it.
		if (TextUtils.isEmpty(entity.getDept())) {
			viewHolder.tvJob.setVisibility(View.GONE);
		} else {
			viewHolder.tvJob.setVisibility(View.VISIBLE);
			viewHolder.tvJob.setText(entity.getDept());
		}

		if (type == 0) {
			viewHolder.ibSelected.setVisibility(View.GONE);
		} else {
			viewHolder.ibSelected.setVisibility(View.VISIBLE);
			// The icon is set on every bind so a recycled holder reflects this contact's selection
			// state.
			if (entity.isSelected()) {
				viewHolder.ibSelected.setImageResource(R.drawable.selected_icon);
			} else {
				viewHolder.ibSelected
						.setImageResource(R.drawable.unselected_icon);
			}
		}

	}

	/**
	 * Header row holder with one text view for the index letter or label.
	 */
	class IndexViewHolder extends RecyclerView.ViewHolder {

		TextView mTextView;

		public IndexViewHolder(final View root) {
			super(root);
			mTextView = (TextView) root.findViewById(R.id.tv_index);
		}
	}

	/**
	 * Contact row holder; every child view is looked up once when the holder is created.
	 */
	class ViewHolder extends RecyclerView.ViewHolder {

		TextView headPhoto; // 头像
		ImageView ivHeadPhoto;
		TextView tvNick; // 昵称
		TextView tvJob; // 职务
		TextView tvUnit; // 所属单位
		ImageButton ibSelected;

		public ViewHolder(final View root) {
			super(root);
			tvNick = (TextView) root.findViewById(R.id.tv_nick);
			tvJob = (TextView) root.findViewById(R.id.tv_job);
			tvUnit = (TextView) root.findViewById(R.id.tv_unit);
			headPhoto = (TextView) root.findViewById(R.id.head_photo);
			ibSelected = (ImageButton) root.findViewById(R.id.ib_selected);
			ivHeadPhoto = (ImageView) root.findViewById(R.id.iv_head_photo);
		}
	}
}
