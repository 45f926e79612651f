/*
 * Supplies list rows for MixtureText items, each shown either as an image loaded from the item's
 * content by URL or as text passed through ExpressionUtil. The constructor builds one set of
 * display options that every image load reuses. getView inflates or recycles a row, keeps its two
 * views in a Holder tag, and switches which one is visible by item type. Tapping an image opens
 * ShowImageActivity with the content as the "url" extra.
 */
package com.nt.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nt.R;
import com.nt.activity.ShowImageActivity;
import com.nt.bean.MixtureText;
import com.nt.utils.ExpressionUtil;
import com.nt.view.RoundedImageView;

import java.util.List;

public class MixtureTextAdapter extends BaseAdapter{

	private DisplayImageOptions optionsImage;
	private Context mContext;
    private List<MixtureText> lists;
    
    public MixtureTextAdapter(Context context, List<MixtureText> lists) {
		mContext = context;
		this.lists = lists;
		// Shared by all rows: a placeholder while loading, an error drawable for empty URIs or
		// failed loads, memory and disk caching, and RGB_565 decoding at two bytes per pixel.
		optionsImage = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_bg_icon)
				.showImageForEmptyUri(R.drawable.error_bg_icon)
				.showImageOnFail(R.drawable.error_bg_icon).cacheInMemory(true)
				.cacheOnDisc(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new SimpleBitmapDisplayer()).build();
	}

	@Override
	public int getCount() {
		// A null list yields zero rows rather than failing.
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
		// A new row is inflated only when there is no recycled view; otherwise the Holder stored
		// as the tag gives the child views without another lookup.
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(mContext, R.layout.item_mixture_text, null);
			holder.textView = (TextView) convertView.findViewById(R.id.content);
			holder.imageView = (RoundedImageView) convertView.findViewById(R.id.image);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		
		final MixtureText mixtureText = lists.get(position);
		// Type 1 treats content as an image URL; any other type renders content as text.
		if (mixtureText.getType() == 1) {//图文
			if (!TextUtils.isEmpty(mixtureText.getContent())) {
				ImageLoader.getInstance().displayImage(mixtureText.getContent(), holder.imageView, optionsImage);
			} else {
				holder.imageView.setImageResource(R.drawable.default_bg_icon);
			}
			// The listener is set again on each bind so a recycled row opens the URL of the item
			// it now shows.
			holder.imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, ShowImageActivity.class);
					intent.putExtra("url", mixtureText.getContent());
					mContext.startActivity(intent);
				}
			});
			// Both visibilities are set every time because a recycled row may have last shown the
			// other type.
			holder.imageView.setVisibility(View.VISIBLE);
			holder.textView.setVisibility(View.GONE);
		} else {//文字
			SpannableString spannableString = ExpressionUtil.getExpressionString(mContext, mixtureText.getContent(), 0);
			holder.textView.setText(spannableString);
			holder.imageView.setVisibility(View.GONE);
			holder.textView.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}

	
	/**
	 * Caches one row's child views so getView avoids repeated findViewById calls.
	 */
	class Holder {
		RoundedImageView imageView;
		TextView textView;
	}

}
