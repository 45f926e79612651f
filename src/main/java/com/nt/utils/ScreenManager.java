package com.nt.utils;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * 持有1像素保活Activity
 */
public class ScreenManager {

    private static ScreenManager mScreenManager;
    private WeakReference<Activity> mActivityRef;

    public static ScreenManager getScreenManagerInstance(Context context) {
        if (mScreenManager == null)
            mScreenManager = new ScreenManager();
        return mScreenManager;
    }

    public void setSingleActivity(Activity activity) {
        mActivityRef = new WeakReference<Activity>(activity);
    }
}
