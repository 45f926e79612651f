/*
 * Builds list rows for contact search results, highlighting the query inside each name and showing
 * either a loaded avatar or a text avatar. setSearch stores the query, and getView reads it when
 * rows are bound. A name containing an all-digit query is shown without highlighting. Tapping a
 * row opens PersonalDetailsActivity with the contact's employee number as the "jid" extra.
 */
package com.nt.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nt.R;
import com.nt.activity.PersonalDetailsActivity;
import com.nt.bean.ContactsInfo;
import com.nt.utils.ImageAsy;

import java.util.List;

public class SearchAdapter extends BaseAdapter{

	private ImageAsy imageAsy;
	private Context mContext;
	   private List<ContactsInfo> lists;
	   /**
	    * Current query; null or empty turns highlighting off.
	    */
	   private String search;

		public void setSearch(String search) {
		this.search = search;
	}

	
	    public SearchAdapter(Context context,
	            List<ContactsInfo> lists) {
	    	mContext = context;
	        this.lists = lists;
	        imageAsy = new ImageAsy(mContext, R.drawable.head_icon,
					23);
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
	    	// Views are looked up once per inflated row and then reused from the tag.
	    	Holder holder = null;
	    	if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(mContext, R.layout.item_search, null);
				holder.headPhoto = (TextView) convertView
						.findViewById(R.id.head_photo);
				holder.ivHeadPhoto = (ImageView) convertView
						.findViewById(R.id.iv_head_photo);
				holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
				holder.tvDepartment = (TextView) convertView.findViewById(R.id.tv_department);
			
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
	    	
			final ContactsInfo contactsInfo = lists.get(position);
	    	String name = contactsInfo.getfName();
	    	
	    	// Only the first occurrence is highlighted. For name "Zhang Wei" and query "Wei",
	    	// index is 6, giving "Zhang " + "<font color='#2296f9'>Wei</font>" + "", which
	    	// Html.fromHtml renders with the match in blue.
	    	if (!TextUtils.isEmpty(search) && !isNumeric(search) && name.contains(search)) {
				int index = name.indexOf(search);
				String nick = name.substring(0,index);
				String nick2 = "<font color='#2296f9'>"
						+ name.substring(index, index + search.length())
						+ "</font>";
				String nick3 = name.substring(index + search.length(),
						name.length());
				String html = nick + nick2 + nick3;
				holder.tvName.setText(Html.fromHtml(html));
			} else {
				holder.tvName.setText(name);
			}
	    	
	    	holder.tvDepartment.setText(contactsInfo.getCompany());
			// A non-empty head URL hides the text avatar and loads the image; otherwise the text
			// avatar is shown instead.
			if (!TextUtils.isEmpty(contactsInfo.getHeadUrl())) {
				holder.headPhoto.setVisibility(View.GONE);
				holder.ivHeadPhoto.setVisibility(View.VISIBLE);
				imageAsy.showImage(contactsInfo.getHeadUrl(), holder.ivHeadPhoto);
			} else {
				String headBg = "";
				// Names longer than two characters show their last two, e.g. "Zhang Wei" gives
				// "ei"; shorter names are shown whole.
				if (name != null && name.length() > 2) {
					headBg = TextUtils.isEmpty(name) ? "" : name
							.substring(name.length() - 2);
				} else {
					headBg = contactsInfo.getfName();
				}

				holder.headPhoto.setText(headBg);
				holder.headPhoto.setVisibility(View.VISIBLE);
				holder.ivHeadPhoto.setVisibility(View.GONE);
			}
			
			// The row container is looked up on every bind, and its listener is replaced so the
			// click opens the contact now bound to this row.
			holder.rlSearch = (RelativeLayout) convertView.findViewById(R.id.rl_search);
			holder.rlSearch.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, PersonalDetailsActivity.class);
					intent.putExtra("jid", contactsInfo.getEmpNo());
					mContext.startActivity(intent);
				}
			});
	    	
	        return convertView;
	    }
	    
	    /**
		 * 判断一个字符串是否都为数字
		 */
		private boolean isNumeric(String str) {
			// Checks each character against the ten ASCII digits: "138" returns true, and "13a"
			// returns false at 'a'. An empty string returns true, but getView tests isEmpty first.
			for (int i = 0; i < str.length(); i++) {
				if (!"0123456789".contains(str.charAt(i) + "")) {
					return false;
				}
			}
			return true;
		}
	    
		/**
		 * Holds the row's views; rlSearch is filled during binding, not at creation.
		 */
		class Holder {
	      ImageView ivHeadPhoto;
	      TextView headPhoto;
	      TextView tvName;
	      TextView tvDepartment;
	      RelativeLayout rlSearch;
			
		}
	    
}
