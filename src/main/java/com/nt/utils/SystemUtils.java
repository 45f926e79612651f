/*
 * Reports whether any of up to 100 running tasks has the given package as its base or top
 * activity.
 */
package com.nt.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class SystemUtils {

    /**
     * 判断应用是否还有任务在运行
     */
    public static boolean isAPPALive(Context context, String packageName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A null task list counts as no match; packageName must be non-null because equals is
        // called on it.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(100);
        if (tasks != null) {
            for (ActivityManager.RunningTaskInfo task : tasks) {
                if ((task.baseActivity != null && packageName.equals(task.baseActivity.getPackageName()))
                        || (task.topActivity != null && packageName.equals(task.topActivity.getPackageName())))
                    return true;
            }
        }
        return false;
    }
}
