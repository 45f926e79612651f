/*
 * Shows the signed-in user's profile card (nickname, organization and avatar) and turns taps on
 * its rows into launches of other screens. onCreateView builds the avatar display options, looks
 * up the views, points every tappable view at this fragment's own click listener, and then calls
 * setView to fill the card from shared preferences. onClick switches on the tapped view's id and
 * starts the matching activity through the host MainActivity.
 */
package com.nt.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nt.R;
import com.nt.activity.MainActivity;
import com.nt.activity.PersonalDetailsActivity;
import com.nt.activity.PersonalInfoActivity;
import com.nt.activity.SettingActivity;
import com.nt.activity.TagActivity;
import com.nt.activity.TeamMMTActivity;
import com.nt.activity.TrackActivity;
import com.nt.activity.UserSecretActivity;
import com.nt.utils.ImageAsy;
import com.nt.utils.SPUtils;

public class FourthFragment extends Fragment implements View.OnClickListener {

	/**
	 * Host activity, cast in onCreateView; every launch in onClick goes through it, so this
	 * fragment must sit in a MainActivity or that cast throws ClassCastException.
	 */
	private MainActivity activity;
	private ImageView ivHead;
	private TextView tvNCName,tvOrg;
	private ImageAsy imageAsy;
	/**
	 * Avatar display settings: head_icon is shown while loading, for an empty URI and on failure;
	 * memory and disk caching are both off, so the image is fetched again on each display; bitmaps
	 * are drawn by the library's rounded displayer with radius 90.
	 */
	private DisplayImageOptions options;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_fourth, container, false);
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.head_icon)
				.showImageForEmptyUri(R.drawable.head_icon)
				.showImageOnFail(R.drawable.head_icon).cacheInMemory(false)
				.cacheOnDisc(false).displayer(new RoundedBitmapDisplayer(90))
				.build();
		// The loader gets the same options plus head_icon as its own fallback drawable.
		imageAsy = new ImageAsy(getActivity(), options, R.drawable.head_icon);
		activity = (MainActivity) getActivity();
		ivHead = (ImageView) view.findViewById(R.id.iv_head);
		tvNCName = (TextView) view.findViewById(R.id.tv_nickname);
		tvOrg = (TextView) view.findViewById(R.id.tv_org);
		// Nine views share this fragment as click listener; onClick tells them apart by id.
		view.findViewById(R.id.ll_setting).setOnClickListener(this);
		view.findViewById(R.id.ll_tag).setOnClickListener(this);
		view.findViewById(R.id.ll_track).setOnClickListener(this);
		view.findViewById(R.id.ll_team_management).setOnClickListener(this);
		view.findViewById(R.id.ib_editor_icon).setOnClickListener(this);
		view.findViewById(R.id.iv_head).setOnClickListener(this);
		view.findViewById(R.id.tv_nickname).setOnClickListener(this);
		view.findViewById(R.id.tv_org).setOnClickListener(this);
		view.findViewById(R.id.ll_user_secret).setOnClickListener(this);
		// Runs last, once all four view fields are assigned, because setView writes into them.
		setView();
		return view;
	}

	/**
	 * Fills the card from the saved account_name, account_head_url and account_company values. It
	 * is private and only called from onCreateView, so changed preferences show only after the
	 * view is built again.
	 */
	private void setView() {
		String userNcName = SPUtils.getSPString(getActivity(),
				"account_name");
		String load = SPUtils.getSPString(getActivity(),
				"account_head_url");
		String unitName = SPUtils.getSPString(getActivity(),
				"account_company");
		tvNCName.setText(userNcName);
		tvOrg.setText(unitName);
		// isEmpty is true for both null and "", so a missing or blank avatar URL shows the bundled
		// head_icon and skips the loader.
		if (!TextUtils.isEmpty(load)) {
			imageAsy.showImage(load, ivHead);
		} else {
			ivHead.setImageResource(R.drawable.head_icon);
		}
	}

	@Override
	public void onClick(View v) {
		// The avatar, nickname and organization share one branch; the rest map one id to one
		// activity, and unknown ids do nothing.
		switch (v.getId()) {
		case R.id.iv_head:
		case R.id.tv_nickname:
		case R.id.tv_org: {

			// Read at tap time rather than cached, so the latest stored username is sent as the
			// "jid" extra.
			String username = SPUtils.getSPString(getActivity(),
					"account_username");

			Intent mIntent = new Intent(activity,
					PersonalDetailsActivity.class);
			mIntent.putExtra("jid", username);
			activity.startActivity(mIntent);
		}
			break;
		case R.id.ib_editor_icon: {
			Intent mIntent = new Intent(activity, PersonalInfoActivity.class);
			activity.startActivity(mIntent);
		}
			break;
		case R.id.ll_org:
		case R.id.ll_team_management: {
			Intent mIntent = new Intent(activity, TeamMMTActivity.class);
			activity.startActivity(mIntent);
		}
			break;
		case R.id.ll_setting: {

			Intent mIntent = new Intent(activity, SettingActivity.class);
			activity.startActivity(mIntent);
		}
			break;
			case R.id.ll_tag:{
				Intent mIntent = new Intent(activity, TagActivity.class);
				activity.startActivity(mIntent);
			}
				break;
		case R.id.ll_track: {
			Intent mIntent = new Intent(activity, TrackActivity.class);
			activity.startActivity(mIntent);

		}
			break;

			case R.id.ll_user_secret:{
				Intent mIntent = new Intent(activity, UserSecretActivity.class);
				activity.startActivity(mIntent);
			}
			break;
		default:
			break;
		}
	}

}
