/*
 * Uploads a newly chosen profile photo for PersonalInfoActivity and reports the outcome.
 * setVCardImg stores the local path, and saveUpdateMyInfo checks the network and the path before
 * starting UpdateMyInfo. The task shows a progress dialog and posts the file off the main thread.
 * On success it saves the returned URL to preferences and announces it on EventBus, then closes
 * the dialog and shows a toast.
 */
package com.nt.control;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.nt.R;
import com.nt.activity.PersonalInfoActivity;
import com.nt.application.App;
import com.nt.conmon.Constants;
import com.nt.event.IContactsEvent;
import com.nt.http.OkHttpUtils;
import com.nt.utils.JsonUtils;
import com.nt.utils.SPUtils;
import com.nt.utils.T;

import java.io.File;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalInfoActivityControl {
	private String headPhotoUrl;
	private PersonalInfoActivity mContext;
	private ProgressDialog mProgressDialog;

	public PersonalInfoActivityControl(PersonalInfoActivity context) {
		this.mContext = context;
	}

	/**
	 * Call this before saveUpdateMyInfo; with a null or empty path, saving only shows a toast.
	 */
	public void setVCardImg(String imagePath) {
		headPhotoUrl = imagePath;

	}

	/**
	 * 保存头像到服务器
	 */
	public void saveUpdateMyInfo() {
		if (!App.mIsNetConnect) {
			T.showMsg(mContext, mContext.getResources().getString(R.string.net_connect_failed));
			return;
		}
		if (!TextUtils.isEmpty(headPhotoUrl)) {
			new UpdateMyInfo().execute("");
		} else {
			Toast.makeText(mContext, mContext.getResources().getString(R.string.not_update_info), Toast.LENGTH_SHORT)
					.show();
		}

	}

	/**
	 * Yields 1 when the new photo URL is stored and published, and 0 for every other outcome,
	 * including an unchanged URL.
	 */
	class UpdateMyInfo extends AsyncTask<String, Void, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected Integer doInBackground(String... params) {
			int updateStatus = 0;

			if (headPhotoUrl != null && headPhotoUrl.length() > 0) {// 更新头像
				try {

					// The uploaded file name is the part after the last slash, so
					// "/sdcard/a/b.jpg" gives "b.jpg". The employee number comes from shared
					// preferences.
					String uploadVCardImage = OkHttpUtils.post()
							.addFile("file", headPhotoUrl.substring(headPhotoUrl.lastIndexOf("/") + 1),
									new File(headPhotoUrl))
							.addParams("empNo", SPUtils.getSPString(mContext, "account_username"))
							.url(Constants.FILE_URL2).build().execute().body().string();

					if (uploadVCardImage.length() == 0) {
						return updateStatus;
					}
					JSONObject jsonObject;

					jsonObject = new JSONObject(uploadVCardImage);
					if (!JsonUtils.isBoolean(jsonObject, "status")) {
						// 上传失敗
						return updateStatus;
					}
					String urlPortrait = JsonUtils.isNull(jsonObject, "urlPortrait");
					// Relative paths are made absolute, so "/img/x.png" becomes BASE_FILE_URL
					// followed by "/img/x.png".
					if (!urlPortrait.startsWith("http")) {
						urlPortrait = Constants.BASE_FILE_URL + urlPortrait;
					}
					String urlTemp = SPUtils.getSPString(mContext, "account_head_url");
					// If the server returns the URL already stored, the result is 0 and the
					// failure toast is shown.
					if (urlTemp.equals(urlPortrait)) {
						return updateStatus;
					}
					try {
						SPUtils.put(mContext, "account_head_url", urlPortrait);
						EventBus.getDefault().post(
								new IContactsEvent<>(IContactsEvent.EContactsAction.MODIFICATION_HEAD_IMAGE,
										urlPortrait));

					} catch (Exception e) {
						e.printStackTrace();
					}
					// Cleared after success, so saving again without picking a new photo only
					// shows the not-updated toast.
					headPhotoUrl = "";
					return 1;

				} catch (JSONException e) {
					// JSON and I/O errors fall through to the final return of 0.
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return updateStatus;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			cancleProgressDialog();

			if (result == 1) {
				T.showMsg(mContext, mContext.getResources().getString(R.string.personal_info_update_success));
			} else if (result == 2) {
				T.showMsg(mContext, mContext.getResources().getString(R.string.premission_denied));
			} else {
				T.showMsg(mContext, mContext.getResources().getString(R.string.personal_info_update_faile));
			}
		}
	}

	/**
	 * 正在更新个人信息
	 */
	public void showProgressDialog() {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setMessage(mContext.getResources().getString(R.string.updating) + "...");
		}
		mProgressDialog.setCanceledOnTouchOutside(false);
		if (mProgressDialog != null)
			mProgressDialog.show();
	}

	/**
	 * 关闭个人信息正在更新的提示框
	 */
	public void cancleProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			// Nulling the dialog makes the next showProgressDialog build a fresh one.
			mProgressDialog = null;
		}
	}
}
