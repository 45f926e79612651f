/*
 * Fills a grid of MenuItemPower cells with an icon decoded from the item's image string, a
 * background cycling through five drawables, and the item name. getView reuses recycled cells
 * through a Holder tag and clears both image views before decoding. It attaches a click listener
 * that passes the cell's item to the MenuIControl given to the constructor.
 */
package com.nt.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nt.R;
import com.nt.bean.MenuItemPower;
import com.nt.control.MenuIControl;
import com.nt.utils.BitmapUtils;

import java.util.List;

public class MenuILandscapeAdapter extends BaseAdapter {
    private Context mContext;
    private List<MenuItemPower> lists;

    /**
     * Cell backgrounds, picked by position modulo the array's five entries.
     */
    private Integer[] bgs = {
            R.drawable.app_bg1,
            R.drawable.app_bg2,
            R.drawable.app_bg3,
            R.drawable.app_bg4,
            R.drawable.app_bg5
    };

    MenuIControl menuItemContrller;

    public MenuILandscapeAdapter(Context context, List<MenuItemPower> mlists, MenuIControl menuItemContrller) {
        this.mContext = context;
        this.lists = mlists;
        this.menuItemContrller = menuItemContrller;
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
        Holder holder;
        if (convertView == null) {
            holder = new Holder();
            convertView = View.inflate(mContext, R.layout.layout_grid_item, null);
            holder.ivAppBgIcon = (ImageView) convertView.findViewById(R.id.grid_iv_icon);
            holder.ivAppIcon = (ImageView) convertView.findViewById(R.id.iv_theme_icon);
            holder.tvAppName = (TextView) convertView.findViewById(R.id.grid_tv_name);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        final MenuItemPower menuItemPower = lists.get(position);
        // With no image, or an image that fails to decode, the cell shows no icon.
        holder.ivAppIcon.setImageDrawable(null);
        holder.ivAppBgIcon.setBackground(null);
        if (!TextUtils.isEmpty(menuItemPower.getImage())) {
            try {
                Bitmap bitmap = BitmapUtils.stringtoBitmap(menuItemPower.getImage());
                if (bitmap != null) {
                    holder.ivAppIcon.setImageBitmap(bitmap);
                    // Backgrounds repeat every five cells: position 7 gives index 2, so app_bg3.
                    int index = position % 5;
                    int id = bgs[index];
                    holder.ivAppBgIcon.setBackgroundResource(id);
                }
            } catch (Exception e) {
                // Decoding errors are only printed, so one bad image string leaves just its own
                // cell blank and getView still returns the view.
                e.printStackTrace();
            }
        }

        holder.tvAppName.setText(menuItemPower.getName());
        // The listener is set on every bind so a recycled cell reports the item now at its
        // position, not the one it first showed.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                menuItemContrller.onClickListener(menuItemPower);

            }
        });

        return convertView;
    }

    class Holder {
        ImageView ivAppBgIcon;
        ImageView ivAppIcon;
        TextView tvAppName;
    }

}
