/*
 * Builds and posts system notifications for incoming chat messages and for mail, news, notify,
 * notice and to-do pushes, and cancels them when the matching item is read. One instance
 * subscribes to the default EventBus. Its IChatEvent handler decides whether to notify and calls
 * one of two sendNotify overloads. Both overloads fill a builder, attach a tap intent through
 * setContentIntent, apply sound and vibration, refresh the launcher badge and post under the
 * returned id. Chat notifications always use id 1, and lastMsgJid remembers who the latest
 * notification was for so a later read event can cancel it.
 */
package com.nt.control;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.nt.R;
import com.nt.activity.ChatActivity;
import com.nt.application.App;
import com.nt.bean.MenuItemPower;
import com.nt.bean.MessageInfo;
import com.nt.bean.Notify;
import com.nt.bean.Setting;
import com.nt.conmon.Constants;
import com.nt.db.DBManager;
import com.nt.event.IChatEvent;
import com.nt.event.IMessageEvent;
import com.nt.kernel.KernelHouse;
import com.nt.utils.L;
import com.nt.utils.SPUtils;
import com.nt.utils.Utils;
import com.nt.web.WebViewActivity;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NotificationControl {
	private static NotificationControl mInstance;
	private Context mContext;
	private Notification notification;
	/**
	 * Holds the peer JID of the latest chat notification or the empno of the latest push. It is
	 * empty until the first notification, and while empty the IMessageEvent handler ignores every
	 * event.
	 */
	private String lastMsgJid = "";

	private NotificationControl(Context context) {
		this.mContext = context.getApplicationContext();
		if (!EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().register(this);
	}

	/**
	 * The first call creates the instance with the application context, never the caller's. Later
	 * calls re-register it with EventBus if removeEvent had unregistered it, so events reach it
	 * again.
	 */
	public static NotificationControl getInstance(Context context) {
		if (mInstance == null) {
			synchronized (NotificationControl.class) {
				if (mInstance == null) {
					mInstance = new NotificationControl(context);
				}
			}
		} else if (!EventBus.getDefault().isRegistered(mInstance)) {
			L.e("NotificationControl--->register");
			EventBus.getDefault().register(mInstance);
		}
		return mInstance;
	}

	public void sendNotify(MessageInfo info) {
		if (info == null)
			return;
		// Recorded before posting so an on_read event for this peer can cancel notification id 1.
		lastMsgJid = info.getToJid();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
		// Falls back to the raw JID when the contact name is empty.
		String title = TextUtils.isEmpty(info.getToName()) ? info.getToJid() : info.getToName();
		String content = Utils.getContentText(mContext, info);
		builder.setContentTitle(title).setContentText(content).setTicker(title + ":" + content)
				.setLights(Color.GREEN, 300, 3000).setWhen(System.currentTimeMillis())
				.setVisibility(Notification.VISIBILITY_PUBLIC).setPriority(Notification.PRIORITY_HIGH)
				.setDefaults(Notification.DEFAULT_LIGHTS)
				.setSmallIcon(R.drawable.ic_launcher)
				.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher))
				.setAutoCancel(true);

		// Attaches the chat-opening intent; the returned id decides which notification on screen
		// this one replaces.
		int id = setContentIntent(info, builder);
		// Before build(), so the sound and vibration choices reach the notification.
		setSoundAndVibrate(builder);
		notification = builder.build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		int msgCount = Utils.getMsgCount(mContext);
		// The badge total is every unread counter held in App plus the chat unread count. For
		// example, 2 news, 1 to-do, no others and 4 chat messages give a badge of 7.
		int countt = App.newsCount + App.todoCount + App.noticeCount + App.notifyCount + App.emailCount + msgCount;
		ShortcutBadger.applyCount(mContext, countt);
		ShortcutBadger.applyNotification(mContext, notification, countt);
		NotificationManager manager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting with an id that is already showing replaces that notification, so chat messages
		// collapse into one entry under id 1.
		manager.notify(id, notification);
	}

	/**
	 * Follows the same steps as the chat overload, but the title doubles as text and ticker. The
	 * id comes from the push's information type, so each type keeps at most one notification on
	 * screen.
	 */
	public void sendNotify(Notify disposeType) {
		lastMsgJid = disposeType.empno;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
		String title = disposeType.title;
		L.e(disposeType.toString());
		builder.setContentTitle(title).setContentText(title).setTicker(title).setLights(Color.GREEN, 300, 3000)
				.setWhen(System.currentTimeMillis()).setVisibility(Notification.VISIBILITY_PUBLIC)
				.setPriority(Notification.PRIORITY_HIGH)
				.setDefaults(Notification.DEFAULT_LIGHTS)
				.setSmallIcon(R.drawable.ic_launcher)
				.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher))
				.setAutoCancel(true);

		int id = setContentIntent(disposeType, builder);
		setSoundAndVibrate(builder);
		notification = builder.build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		int msgCount = Utils.getMsgCount(mContext);
		int countt = App.newsCount + App.todoCount + App.noticeCount + App.notifyCount + App.emailCount + msgCount;
		ShortcutBadger.applyCount(mContext, countt);
		ShortcutBadger.applyNotification(mContext, notification, countt);
		NotificationManager manager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(id, notification);
	}

	/**
	 * notification设置Intent
	 */
	private int setContentIntent(MessageInfo info, NotificationCompat.Builder builder) {
		// Chat notifications always use 1 as both the request code and the notification id.
		int id = 1;
		PendingIntent intent = null;
		// Account type 2 opens the chat with type extra 0, and type 6 opens it with type extra 2.
		// Any other account type leaves the intent null, so tapping the notification opens
		// nothing.
		if (info.getAccountType() == 2) {
			Intent notletIntent = new Intent(mContext, ChatActivity.class);
			notletIntent.putExtra("jid", info.getToJid());
			notletIntent.putExtra("name", info.getToName());
			notletIntent.putExtra("type", 0);
			// FLAG_CANCEL_CURRENT drops the earlier pending intent with the same request code, so
			// a tap carries the newest peer's extras.
			intent = PendingIntent.getActivity(mContext, id, notletIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		} else if (info.getAccountType() == 6) {
			Intent notletIntent = new Intent(mContext, ChatActivity.class);
			notletIntent.putExtra("jid", info.getToJid());
			notletIntent.putExtra("name", info.getToName());
			notletIntent.putExtra("type", 2);
			intent = PendingIntent.getActivity(mContext, id, notletIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		}
		builder.setContentIntent(intent);
		return id;
	}

	/**
	 * notification设置Intent
	 */
	private int setContentIntent(Notify disposeType, NotificationCompat.Builder builder) {
		// The type value is both the notification id and the PendingIntent request code, so a push
		// replaces the previous notification of its own type but not those of other types.
		int id = disposeType.informationType.getType();
		PendingIntent intent = null;
		String empno = disposeType.empno;
		// The token read from shared preferences is appended unchanged to every URL built below.
		String specialUserToken = SPUtils.getSPString(mContext, "userToken");

		String appCode = null;
		String url = "";
		String title = "";
		MenuItemPower menuItem;
		// Mail uses a fixed base URL. The other four cases look up the mobile URL for their app
		// code in the local menu table for this employee, and if no row exists the break leaves
		// the intent null. Types not listed also get no intent.
		switch (disposeType.informationType) {
		case EMAIL_RECEIVER:
			appCode = "01001";
			title = "邮件";
			url = Constants.BASE_EAML_URL + "/oa/pda/email/index.jsp" + "?empno="
					+ empno + "&imServer=" + empno + "&specialUserToken=" + specialUserToken;
			Intent notletIntent = new Intent(mContext, WebViewActivity.class);
			notletIntent.putExtra("url", url);
			// The from extra is 2 for mail and 1 for the menu-driven cases.
			notletIntent.putExtra("from", 2);
			notletIntent.putExtra("title", title);
			notletIntent.putExtra("appCode", appCode);
			intent = PendingIntent.getActivity(mContext, id, notletIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			break;
		case NEWS_RECEIVER:
			appCode = "026";
			title = "新闻信息";
			// queryMenuItemsByAPPCode may return no row for this empno and app code; the
			// notification then gets no content intent.
			menuItem = DBManager.instance(mContext).getMenuItemPowerTable().queryMenuItemsByAPPCode(empno, appCode);
			if (menuItem == null)
				break;
			// The news and to-do cases join the parameters with "?", while the notify and notice
			// cases join them with "&".
			url = menuItem.getMobileUrl() + "?empno="
					+ empno + "&imServer=" + empno + "&specialUserToken=" + specialUserToken;
			Intent notletIntent1 = new Intent(mContext, WebViewActivity.class);
			notletIntent1.putExtra("url", url);
			notletIntent1.putExtra("from", 1);
			notletIntent1.putExtra("title", title);
			notletIntent1.putExtra("appCode", appCode);
			intent = PendingIntent.getActivity(mContext, id, notletIntent1, PendingIntent.FLAG_CANCEL_CURRENT);
			break;
		case NOTIFY_RECEIVER:
			appCode = "027";
			title = "通知";
			menuItem = DBManager.instance(mContext).getMenuItemPowerTable().queryMenuItemsByAPPCode(empno, appCode);
			if (menuItem == null)
				break;
			url = menuItem.getMobileUrl() + "&empno="
					+ empno + "&imServer=" + empno + "&specialUserToken=" + specialUserToken;
			Intent notletIntent2 = new Intent(mContext, WebViewActivity.class);
			notletIntent2.putExtra("url", url);
			notletIntent2.putExtra("from", 1);
			notletIntent2.putExtra("title", title);
			notletIntent2.putExtra("appCode", appCode);
			intent = PendingIntent.getActivity(mContext, id, notletIntent2, PendingIntent.FLAG_CANCEL_CURRENT);
			break;
		case NOTICE_RECEIVER:
			appCode = "028";
			title = "公示";
			menuItem = DBManager.instance(mContext).getMenuItemPowerTable().queryMenuItemsByAPPCode(empno, appCode);
			if (menuItem == null)
				break;
			url = menuItem.getMobileUrl() + "&empno="
					+ empno + "&imServer=" + empno + "&specialUserToken=" + specialUserToken;
			Intent notletIntent3 = new Intent(mContext, WebViewActivity.class);
			notletIntent3.putExtra("url", url);
			notletIntent3.putExtra("from", 1);
			notletIntent3.putExtra("title", title);
			notletIntent3.putExtra("appCode", appCode);
			intent = PendingIntent.getActivity(mContext, id, notletIntent3, PendingIntent.FLAG_CANCEL_CURRENT);
			break;
		case TODO_NOTIFY:
			appCode = "036";
			title = "我的待办";
			menuItem = DBManager.instance(mContext).getMenuItemPowerTable().queryMenuItemsByAPPCode(empno, appCode);
			if (menuItem == null)
				break;
			url = menuItem.getMobileUrl() + "?empno="
					+ empno + "&imServer=" + empno + "&specialUserToken=" + specialUserToken;
			Intent notletIntent4 = new Intent(mContext, WebViewActivity.class);
			notletIntent4.putExtra("url", url);
			notletIntent4.putExtra("from", 1);
			notletIntent4.putExtra("title", title);
			notletIntent4.putExtra("appCode", appCode);
			intent = PendingIntent.getActivity(mContext, id, notletIntent4, PendingIntent.FLAG_CANCEL_CURRENT);
			break;
		default:
			break;
		}

		builder.setContentIntent(intent);
		return id;
	}

	/**
	 * Stays true for three seconds after a notification has applied the sound and vibration
	 * settings.
	 */
	private boolean receviceMsg = false;

	/**
	 * 发送推送设置声音和震动
	 */
	private void setSoundAndVibrate(NotificationCompat.Builder builder) {
		// Throttles alerts: while the window is open, the builder keeps only the DEFAULT_LIGHTS
		// default that sendNotify set.
		if (!receviceMsg) {
			Setting setting = DBManager.instance(mContext)
					.getMySettingDb().queryIsLocalDb();
			// The stored settings treat a voice or shake flag of 1 as enabled. setDefaults
			// replaces the earlier DEFAULT_LIGHTS value rather than adding to it.
			if (setting.getVoice() == 1 && setting.getShake() == 1) {
				builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
			} else if (setting.getVoice() == 1) {
				builder.setDefaults(Notification.DEFAULT_SOUND);
			} else if (setting.getShake() == 1) {
				builder.setDefaults(Notification.DEFAULT_VIBRATE);
			}

			// The window starts even when both settings are off.
			receviceMsg = true;
			// The handler closes the window after 3000 ms. For example, notifications at 0 s, 1 s
			// and 3.5 s play sound only at 0 s and 3.5 s.
			handler.sendEmptyMessageDelayed(0, 3 * 1000);
		}
	}

	/**
	 * Built without a Looper argument, so it runs on the looper of the thread that first created
	 * the instance.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			receviceMsg = false;
		}
	};

	/**
	 * 解除绑定
	 */
	public void removeEvent() {
		EventBus.getDefault().unregister(this);
	}

	/**
	 * 聊天消息回复监听（阅读之后去掉推送）
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(IMessageEvent event) {
		// Nothing can need cancelling until a notification has been posted.
		if (lastMsgJid.length() == 0)
			return;
		// A read event cancels id 1 only when it is for the peer of the latest notification. The
		// other two event types cancel ids 2 and 3 without checking the JID.
		if (event.getType() == IMessageEvent.MsgExecution.on_read) {
			if (lastMsgJid.equals(event.getJid())) {
				NotificationManager manager = (NotificationManager) mContext
						.getSystemService(Context.NOTIFICATION_SERVICE);
				manager.cancel(1);
			}
		} else if (event.getType() == IMessageEvent.MsgExecution.on_finish_warning_notify) {
			NotificationManager manager = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.cancel(2);
		} else if (event.getType() == IMessageEvent.MsgExecution.on_ya_notify_readed) {
			NotificationManager manager = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.cancel(3);
		}
	}

	/**
	 * 监听消息 获取事件类型IChatEvent.MsgType 这里是状态时间，如果是接收到消息去判断是否该提示
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(IChatEvent event) {
		// Both type checks run on every event; they are not else branches.
		if (event.getType() == IChatEvent.MsgType.on_receive) {
			MessageInfo info = event.getMessageInfo();
			if (info != null) {
				// Message type 8 is notified even while the app is in the foreground.
				if (info.getMessageType() == 8) {
					sendNotify(info);
				} else if (!Utils.isAppOnForeground(mContext)) {// 不处于前台状态
					String jid = info.getToJid().trim();
					String str = KernelHouse.instance().getChatFromJid();
					// In the background, a message is notified when no chat is open, when it comes
					// from a peer other than the open chat, or when the home-key flag is set. For
					// example, a message from the open chat's JID with the flag clear is dropped.
					if (str == null || str.length() == 0
							|| !jid.equals(str) || KernelHouse.instance().getKeyHomeDown()) {
						sendNotify(info);
					}
				}
			}
		}
		if (event.getType() == IChatEvent.MsgType.on_notification) {
			Notify disposeType = event.getDisposeType();
			if (disposeType != null) {
				sendNotify(disposeType);
			}
		}
	}

	/**
	 * 清除所有通知或者某一条通知
	 * */
	public void clear(int id) {
		NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// An id of -1 cancels every notification this app posted; any other value cancels only
		// that id.
		if (id == -1)
			manager.cancelAll();
		else
			manager.cancel(id);
	}

}
