/*
 * Keeps one shared instance that launches SinglePixelActivity in a new task and can later finish
 * whichever activity was registered through setSingleActivity.
 */
package com.nt.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.nt.activity.SinglePixelActivity;

import java.lang.ref.WeakReference;

/**
 * 持有1像素保活Activity
 */
public class ScreenManager {

    private static ScreenManager mScreenManager;
    /**
     * Held weakly so the registered activity can still be garbage collected; finishActivity does
     * nothing once it has been, or before any registration.
     */
    private WeakReference<Activity> mActivityRef;

    public static ScreenManager getScreenManagerInstance(Context context) {
        if (mScreenManager == null)
            mScreenManager = new ScreenManager();
        return mScreenManager;
    }

    public void setSingleActivity(Activity activity) {
        mActivityRef = new WeakReference<Activity>(activity);
    }

    /** 启动1像素Activity，在新任务中 */
    public void startActivity(Context context) {
        Intent intent = new Intent(context, SinglePixelActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required because the context may not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** 结束已登记的1像素Activity */
    public void finishActivity() {
        Activity activity = mActivityRef != null ? mActivityRef.get() : null;
        if (activity != null) {
            activity.finish();
        }
    }
}
