/*
 * Fills an adapter view with local images for multi-selection, each cell showing a thumbnail and a
 * selected or unselected marker taken from ImageItem.isSelected. Thumbnails are read from an
 * LruCache handed in by the caller and keyed by file path. On a miss, getView decodes a compressed
 * bitmap and caches it, so later binds of the same path reuse it.
 */
package com.nt.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nt.R;
import com.nt.imagefromlocal.ImageItem;
import com.nt.utils.BitmapUtils;
import com.nt.utils.DensityUtils;

import java.util.List;

/**
 * @desc 适配器
 */
public class SelectPicAdapter extends BaseAdapter {

	private Context context;
	private List<ImageItem> imageItemsList;
	/**
	 * Supplied by the caller, so its size limit and lifetime are set outside this adapter.
	 */
	private LruCache<String, Bitmap> mLruCache;

	public SelectPicAdapter(final Context context,
			List<ImageItem> imageItemsList, LruCache<String, Bitmap> mLruCache) {
		this.imageItemsList = imageItemsList;
		this.context = context;
		this.mLruCache = mLruCache;
	}

	@Override
	public int getCount() {
		return imageItemsList.size();
	}

	@Override
	public Object getItem(int position) {
		return imageItemsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A fresh holder is created on every call and thrown away when a recycled view supplies
		// its own from the tag.
		ViewHolder holder = new ViewHolder();
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_multi_select_pic, null);
			holder.pic = (ImageView) convertView.findViewById(R.id.select_pic);
			holder.stutus = (ImageView) convertView
					.findViewById(R.id.select_box);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ImageItem item = imageItemsList.get(position);

		// The placeholder is set before decoding so a recycled cell does not keep showing its
		// previous image.
		holder.pic.setImageResource(R.drawable.add_picture_icon);
		holder.pic.setTag(item.imagePath);
		setImageForImageView(item.imagePath, holder.pic);
		// Always visible, so every cell shows one of the two selection icons.
		holder.stutus.setVisibility(View.VISIBLE);
		if (item.isSelected) {
			holder.stutus.setImageResource(R.drawable.selected_icon);
		} else {
			holder.stutus.setImageResource(R.drawable.unselected_icon);
		}
		return convertView;
	}

	public class ViewHolder {
		public ImageView pic;
		public ImageView stutus;
	}

	/**
	 * Looks in the cache first; only on a miss does it decode, and only a successful decode is
	 * cached.
	 */
	private void setImageForImageView(String imagePath, ImageView imageView) {
		Bitmap bitmap = getBitmapFromLruCache(imagePath);
		if (bitmap == null) {
			// The sizes 120 dp and 100 dp are converted to pixels for the current screen density
			// before decoding.
			bitmap = BitmapUtils.getCompressBitmap(
					imagePath,
					DensityUtils.dp2px(context, 120),
					DensityUtils.dp2px(context, 100));
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
				addBitmapToLruCache(imagePath, bitmap);
			} else {
				// When decoding returns null, the placeholder stays and nothing is cached, so the
				// next bind tries to decode again.
				imageView.setImageResource(R.drawable.add_picture_icon);
			}
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	/**
	 * Inserts only when the key is absent, so an entry already cached is not replaced.
	 */
	public void addBitmapToLruCache(String key, Bitmap bitmap) {
		if (getBitmapFromLruCache(key) == null) {
			mLruCache.put(key, bitmap);
		}
	}

	/**
	 * Returns null on a miss; a hit also marks the entry as recently used in the LruCache.
	 */
	public Bitmap getBitmapFromLruCache(String key) {
		return mLruCache.get(key);
	}
}
