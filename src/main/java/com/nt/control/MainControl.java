/*
 * Links the main screen to app-wide events: it subscribes to EventBus and reacts on the main
 * thread by finishing the activity on logout, offering an update when the server version differs,
 * or refreshing the badge total. The constructor registers and removeEvent unregisters, so the two
 * must be paired over the activity's life.
 */
package com.nt.control;

import com.nt.activity.MainActivity;
import com.nt.application.App;
import com.nt.bean.AppUpdate;
import com.nt.db.DBManager;
import com.nt.event.IChatEvent;
import com.nt.event.IContactsEvent;
import com.nt.event.IMessageEvent;
import com.nt.event.LoginEvent;
import com.nt.update.AppUpDate;
import com.nt.utils.VersionUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainControl {
	private MainActivity mActivity;

	public MainControl(MainActivity mActivity) {
		this.mActivity = mActivity;
		// 注册订阅
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	/** 移除订阅 */
	public void removeEvent() {
		// 取消订阅
		EventBus.getDefault().unregister(this);
	}

	/** 登录事件 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(
			com.nt.event.LoginEvent event) {
		LoginEvent.eConnect id = event.getStatus();
		// Logout closes the screen, a failed login changes nothing, and every other status
		// refreshes the badge.
		if (id == LoginEvent.eConnect.on_login_out) {
			mActivity.finish();
		} else if(id == LoginEvent.eConnect.login_fail) { //登录失败
		} else {
			updateBadgeCount();
		}
	}
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onIContactsEvent(IContactsEvent event){
		if(event.getEContactsAction() == IContactsEvent.EContactsAction.RETURN_APP_UPDATE){
			AppUpdate app = (AppUpdate) event.getT();
			// The versions are compared case-insensitively for any difference, not as newer or
			// older, so a server version lower than the installed one also triggers the update
			// check.
			if(!VersionUtils.getVersion(mActivity).equalsIgnoreCase(app.getVersion())){
				AppUpDate au = new AppUpDate(mActivity,false);
				au.checkUpDate(app.getDownloadUrl(), app.getDiscription(), app.getMandatoryUpdate());
			}
		}
	}

	/** 聊天事件 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(IChatEvent event) {
		event.getMessageInfo();
		updateBadgeCount();
	}

	/** 消息事件 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(IMessageEvent event) {
		updateBadgeCount();
	}

	/** 更新信息 */
	private void updateBadgeCount() {
		int num = DBManager
				.instance(mActivity)
				.getMessageInfoDb()
				.queryNotifyMessageNotReadCount("")
				+ App.notifyCount
				+ App.todoCount
				+ App.newsCount
				+ App.noticeCount
				+ App.emailCount;
		mActivity.updateBadge(num);
	}

}
