/*
 * Binds a list of ContactsInfo to member rows, treating the first managementSize positions as the
 * management block and the rest as ordinary members. getView inflates item_member only for new
 * rows and caches its child views in a Holder tag. It then fills the avatar, name, section label
 * and selection button from the item at that position. Selection state lives on each ContactsInfo:
 * the select button flips it and calls notifyDataSetChanged so every visible row is rebound, and
 * the isEdit flag decides whether member rows show the button at all.
 */
package com.nt.adapter;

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

import java.util.List;

public class MemberAdapter extends BaseAdapter {

    private Context mContext;
    private List<ContactsInfo> lists;
    /**
     * Number of leading rows in the management block; the row at exactly this index carries the
     * member section label. With managementSize 3, rows 0 to 2 are management and row 3 is the
     * first member row.
     */
    private int managementSize;
    /**
     * Loads avatar URLs into the image head, constructed with head_icon as its drawable.
     */
    private ImageAsy imageAsy;

    /**
     * When true, rows from position managementSize onward show the select button.
     */
    private boolean isEdit = false;

    public MemberAdapter(Context mContext, List<ContactsInfo> lists,
                         int managementSize) {
        this.mContext = mContext;
        this.lists = lists;
        this.managementSize = managementSize;
        imageAsy = new ImageAsy(mContext, R.drawable.head_icon,23);
    }

    /**
     * Only stores the flag; rows keep their old button visibility until the adapter rebinds them,
     * for example after notifyDataSetChanged.
     */
    public void setEdit(boolean isEdit) {
        this.isEdit = isEdit;
    }

    public boolean isEdit() {
        return isEdit;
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder = null;

        // A recycled row already holds its Holder in the tag, so findViewById runs only when a row
        // is first inflated.
        if (convertView == null) {
            holder = new Holder();
            convertView = View.inflate(mContext, R.layout.item_member, null);
            holder.headPhoto = (TextView) convertView.findViewById(R.id.head_photo);
            holder.ivHeadPhoto = (ImageView)convertView.findViewById(R.id.iv_head_photo);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
            holder.tvStatus = (TextView) convertView.findViewById(R.id.tv_status);
            holder.ibSelected = (ImageButton) convertView.findViewById(R.id.ib_selected);
            holder.rlContent = (RelativeLayout) convertView.findViewById(R.id.rl_content);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        final ContactsInfo contactsInfo = lists.get(position);
        if (contactsInfo != null) {
            String headUrl = contactsInfo.getHeadUrl();
            String fName = contactsInfo.getfName();
            // Both head views get their visibility set in each branch because a recycled row may
            // still show the other head from its previous item.
            if(!TextUtils.isEmpty(headUrl)){    //头像不为空
                holder.headPhoto.setVisibility(View.GONE);
                holder.ivHeadPhoto.setVisibility(View.VISIBLE);
                imageAsy.showImage(contactsInfo.getHeadUrl(), holder.ivHeadPhoto);
            }else{

                // With no avatar URL the last two characters of the name stand in for it, e.g.
                // "ABCDE" shows "DE"; names of two characters or fewer are shown whole. A null
                // name shows no text.
                String str = "";
                if(fName != null && fName.length() > 2){
                    str = TextUtils.isEmpty(fName)?"":fName.substring(fName.length() - 2);
                }else {
                    str = contactsInfo.getfName();
                }
                holder.headPhoto.setText(str);
                holder.headPhoto.setVisibility(View.VISIBLE);
                holder.ivHeadPhoto.setVisibility(View.GONE);
            }
            holder.rlContent.setVisibility(View.VISIBLE);
            holder.tvTitle.setText(contactsInfo.getfName());
            // Row 0 always gets the owner and administrator label and never a select button, even
            // when managementSize is 0 and it would also match the member branch.
            if (position == 0) {
                holder.tvStatus.setText("群主、管理员");
                holder.tvStatus.setVisibility(View.VISIBLE);
                holder.ibSelected.setVisibility(View.GONE);
            } else if (position < managementSize) {
                holder.tvStatus.setVisibility(View.GONE);
                holder.ibSelected.setVisibility(View.GONE);
            } else if (position == managementSize) {
                holder.tvStatus.setText("成员");
                holder.tvStatus.setVisibility(View.VISIBLE);
                if (isEdit) {
                    holder.ibSelected.setVisibility(View.VISIBLE);
                    // The listener is replaced on every bind so it flips the ContactsInfo now
                    // shown in this recycled row; notifyDataSetChanged then rebinds all rows and
                    // the icon below follows the new state.
                    holder.ibSelected
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (contactsInfo.isSelected()) {
                                        contactsInfo.setSelected(false);
                                    } else {
                                        contactsInfo.setSelected(true);
                                    }

                                    notifyDataSetChanged();
                                }
                            });
                } else {
                    holder.ibSelected.setVisibility(View.GONE);
                }
            } else {
                holder.tvStatus.setVisibility(View.GONE);
                if (isEdit) {
                    holder.ibSelected.setVisibility(View.VISIBLE);
                    holder.ibSelected
                            .setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    if (contactsInfo.isSelected()) {
                                        contactsInfo.setSelected(false);
                                    } else {
                                        contactsInfo.setSelected(true);
                                    }

                                    notifyDataSetChanged();
                                }
                            });
                } else {
                    holder.ibSelected.setVisibility(View.GONE);
                }
            }

            // The icon tracks the selected flag even while the button is hidden, so it is already
            // right when edit mode shows the button.
            if (contactsInfo.isSelected()) {
                holder.ibSelected
                        .setImageResource(R.drawable.selected_icon);
            } else {
                holder.ibSelected
                        .setImageResource(R.drawable.unselected_icon);
            }
        }


        return convertView;
    }

    /**
     * Child views of one item_member row, stored as that row's tag.
     */
    class Holder {
        TextView headPhoto;
        ImageView ivHeadPhoto;
        TextView tvTitle;
        TextView tvStatus;
        ImageButton ibSelected;
        RelativeLayout rlContent;
    }
}
