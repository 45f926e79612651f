/*
 * Collects app-wide helpers: the notification preview text for a message, the unread count from
 * the message database, foreground, network and service checks, and the logout sequence that tears
 * down the session and opens LoginActivity.
 */
package com.nt.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.Html;

import com.nt.R;
import com.nt.activity.LoginActivity;
import com.nt.application.App;
import com.nt.bean.MessageInfo;
import com.nt.db.DBManager;
import com.nt.db.MessageInfoDb;
import com.nt.event.LoginEvent;
import com.nt.kernel.KernelHouse;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class Utils {

    /**
     * 通知栏显示的消息内容
     */
    public static String getContentText(Context context, MessageInfo info) {
        // Maps the message type to preview text; for example type 8 with a null title gives "[通知]
        // ", and any type without a case uses media_brackets.
        switch (info.getMessageType()) {
            case 1:
                return info.getContent();
            case 2:
                return context.getString(R.string.pic_brackets);
            case 3:
                return context.getString(R.string.sound_brackets);
            case 5:
                return "[文本]";
            case 6:
                return "[小视频]";
            case 7:
                // Type 7 content is parsed as HTML, so tags are dropped and entities decoded; null
                // content gives an empty string.
                return info.getContent() == null ? "" : Html.fromHtml(info.getContent()).toString();
            case 8:
                return "[通知] " + (info.getTitle() != null ? info.getTitle() : "");
            case 20:
                return context.getString(R.string.file_brackets);
            case 21:
                return "[MP3]";
            case 22:
                return context.getString(R.string.link_brackets);
            case 101:
                return "已同意";
            case 102:
                return "已驳回";
            default:
                return context.getString(R.string.media_brackets);
        }
    }

    /**
     * 未读聊天消息总数
     */
    public static int getMsgCount(Context context) {
        MessageInfoDb messageInfoDb = DBManager.instance(context).getMessageInfoDb();
        // Returns 0 without querying when the database has no MessageInfoDb.
        return messageInfoDb == null ? 0 : messageInfoDb.queryNotifyMessageNotReadCount("");
    }

    /**
     * 应用是否处于前台
     */
    public static boolean isAppOnForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only the process named exactly after the package matches, so the app's other
            // processes are not considered; importance must be IMPORTANCE_FOREGROUND, not merely
            // visible.
            if (process.processName.equals(context.getPackageName())
                    && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                return true;
        }
        return false;
    }

    public static boolean isNetworkConnected(Context context) {
        return NetworkControl.getNetworkState(context);
    }

    /**
     * 服务是否在运行
     */
    public static boolean isServiceRunning(Context context, String serviceClassName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service; matching is by fully qualified class
        // name.
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        if (services == null)
            return false;
        for (ActivityManager.RunningServiceInfo service : services) {
            if (service.service.getClassName().equals(serviceClassName))
                return true;
        }
        return false;
    }

    /**
     * 退出登录：停止连接服务、关闭数据库、清除登录信息并打开登录界面（同MainActivity.quitApk）
     */
    public static void quitApk(Context context) {
        Intent intent = new Intent();
        // The service is addressed by a class name string, so renaming that class means updating
        // this line.
        intent.setComponent(new ComponentName(context.getPackageName(), "com.nt.service.ConnectionService"));
        context.stopService(intent);
        DBManager.instance(context).closeDatabase();
        // Stored credentials are overwritten, not removed; account_name becomes the literal text
        // name, so readers see that value rather than an empty string.
        SPUtils.put(context, "account_password", "");
        SPUtils.put(context, "account_name", "name");
        SPUtils.put(context, "account_company", "");
        SPUtils.put(context, "account_head_url", "");
        App.todoCount = 0;
        App.noticeCount = 0;
        App.notifyCount = 0;
        App.newsCount = 0;
        App.emailCount = 0;
        App.instance.setDepartment(null);
        // Subscribers receive on_login_out after the counters and department have been reset and
        // before KernelHouse is cleared.
        EventBus.getDefault().post(new LoginEvent(LoginEvent.eConnect.on_login_out));
        KernelHouse.instance().clear();
        Intent login = new Intent(context, LoginActivity.class);
        // NEW_TASK lets this start LoginActivity from a non-Activity context such as a service.
        login.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(login);
    }
}
