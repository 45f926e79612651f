/*
 * Lists MenuItemPower entries by name under section headers, reusing recycled rows through a
 * Holder tag. The header row is shown on position 0 and wherever an item's nodeSort differs from
 * the preceding item's, displaying that item's node text; on other rows it is hidden. No icon is
 * set and no click handling is attached in this adapter.
 */
package com.nt.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nt.R;
import com.nt.bean.MenuItemPower;

import java.util.List;

public class MenuSettingAdapter extends BaseAdapter {
        private Context mContext;
        private List<MenuItemPower> lists;

        public MenuSettingAdapter(Context context, List<MenuItemPower> mlists) {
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
                convertView = View.inflate(mContext, R.layout.list_set, null);
                holder.rlNode = (RelativeLayout) convertView.findViewById(R.id.rl_node);
                holder.tvNode = (TextView) convertView.findViewById(R.id.tv_node);
                holder.ivAppIcon = (ImageView) convertView
                        .findViewById(R.id.iv_app_icon);
                holder.tvAppName = (TextView) convertView
                        .findViewById(R.id.tv_app_name);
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
                // Only adjacent rows are compared, so the list must already be grouped by
                // nodeSort: sorts X, Y, X would show three headers.
                if(menuItemPower.getNodeSort().equals(lists.get(position-1).getNodeSort())){
                    // Hidden explicitly because a recycled row may have shown a header for its
                    // previous item.
                    holder.rlNode.setVisibility(View.GONE);
                }else{
                    holder.rlNode.setVisibility(View.VISIBLE);
                    holder.tvNode.setText(menuItemPower.getNode());
                }
            }

            holder.tvAppName.setText(menuItemPower.getName());

            return convertView;
        }

        class Holder {
            RelativeLayout rlNode;
            TextView tvNode;
            ImageView ivAppIcon;
            TextView tvAppName;
        }

    }
