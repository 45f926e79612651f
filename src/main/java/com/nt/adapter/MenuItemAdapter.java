/*
 * Renders MenuItemPower rows grouped under section headers, each row with an icon, name and
 * description. A header appears on row 0 and on any row whose nodeSort differs from the row before
 * it, so the list is expected to arrive ordered by nodeSort. Icons are decoded from the item's
 * image string by BitmapUtils and drawn over one of five backgrounds chosen by position. App code
 * "768" instead always gets the bi_icon drawable.
 */
package com.nt.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nt.R;
import com.nt.bean.MenuItemPower;
import com.nt.utils.BitmapUtils;

import java.util.List;

/**
 * The NewApi lint check is suppressed for the whole class, which covers its View.setBackground
 * calls.
 */
@SuppressLint("NewApi")
public class MenuItemAdapter extends BaseAdapter {
    private Context mContext;
    private List<MenuItemPower> lists;

    /**
     * Icon backgrounds, picked by position % 5.
     */
    private Integer[] bgs = {
            R.drawable.app_bg1,
            R.drawable.app_bg2,
            R.drawable.app_bg3,
            R.drawable.app_bg4,
            R.drawable.app_bg5
    };

    public MenuItemAdapter(Context context, List<MenuItemPower> mlists) {
        this.mContext = context;
        this.lists = mlists;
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

        if (convertView == null) {
            holder = new Holder();
            convertView = View.inflate(mContext, R.layout.item_menu, null);
            holder.rlNode = (RelativeLayout) convertView.findViewById(R.id.rl_node);
            holder.tvNode = (TextView) convertView.findViewById(R.id.tv_node);
            holder.ivAppIcon = (ImageView) convertView
                    .findViewById(R.id.iv_theme_icon);
            holder.ivAppBgIcon = (ImageView) convertView
                    .findViewById(R.id.iv_app_icon);
            holder.tvAppName = (TextView) convertView
                    .findViewById(R.id.tv_app_name);
            holder.tvAppDesc = (TextView) convertView
                    .findViewById(R.id.tv_app_desc);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        final MenuItemPower menuItemPower = lists.get(position);

        //添加标题栏
        if(position==0){
            holder.rlNode.setVisibility(View.VISIBLE);
            holder.tvNode.setText(menuItemPower.getNode());
        }else{
            // Only the previous row is compared: node sorts A, A, B, A put headers on rows 0, 2
            // and 3, so a group split by another group shows its header twice.
            if(menuItemPower.getNodeSort().equals(lists.get(position-1).getNodeSort())){
                holder.rlNode.setVisibility(View.GONE);
            }else{
                holder.rlNode.setVisibility(View.VISIBLE);
                holder.tvNode.setText(menuItemPower.getNode());
            }
        }

        // App code "768" skips decoding and shows the fixed bi_icon as the foreground image with
        // no background, hiding the theme icon.
        if(menuItemPower.getAppCode().equals("768")){
            holder.ivAppIcon.setVisibility(View.GONE);
            holder.ivAppBgIcon.setBackground(null);
            holder.ivAppBgIcon.setImageResource(R.drawable.bi_icon);
        }else{
            // Both image views and the background are cleared first because a recycled row may
            // still hold bi_icon or the previous item's bitmap.
            holder.ivAppIcon.setVisibility(View.VISIBLE);
            holder.ivAppBgIcon.setImageDrawable(null);
            holder.ivAppIcon.setImageDrawable(null);
            holder.ivAppBgIcon.setBackground(null);

            // An empty image string, a null decode result or a decode exception all leave the row
            // without icon or background; the exception is only printed.
            if (!TextUtils.isEmpty(menuItemPower.getImage())) {
                try {
                    Bitmap bitmap = BitmapUtils.stringtoBitmap(menuItemPower.getImage());
                    if (bitmap != null) {
                        holder.ivAppIcon.setImageBitmap(bitmap);
                        int index = position % 5;
                        int id = bgs[index];
                        holder.ivAppBgIcon.setBackgroundResource(id);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        holder.tvAppName.setText(menuItemPower.getName());
        holder.tvAppDesc.setText(menuItemPower.getDescription());
        return convertView;
    }

    class Holder {
        RelativeLayout rlNode;
        TextView tvNode;
        ImageView ivAppBgIcon;
        ImageView ivAppIcon;
        TextView tvAppName, tvAppDesc;
    }

}
