/*
 * A small window used to keep the app process alive. It registers itself with ScreenManager when
 * created. When destroyed, it relaunches MainActivity in a new task if SystemUtils reports the
 * "com.nt" package is no longer alive.
 */
package com.nt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.nt.base.BaseAppCompatActivity;
import com.nt.utils.L;
import com.nt.utils.ScreenManager;
import com.nt.utils.SystemUtils;

public class SinglePixelActivity extends BaseAppCompatActivity {

    @Override
    protected int getContentViewLayoutID() {
        return 0;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        L.e("onCreate--->启动1像素保活");
        Window window = getWindow();
        // activity 放在左上角
        window.setGravity(Gravity.LEFT | Gravity.TOP);
        // The window sits at the top-left corner, 300 by 300 pixels in size.
        WindowManager.LayoutParams params = window.getAttributes();
        params.x = 0;
        params.y = 0;
        params.height = 300;
        params.width = 300;
        window.setAttributes(params);

        ScreenManager.getScreenManagerInstance(this).setSingleActivity(this);
    }

    @Override
    protected void onDestroy() {
        L.e("onDestroy--->1像素保活被终止");
        // The liveness check runs before super.onDestroy, so the restart is started while this
        // activity still exists.
        if (!SystemUtils.isAPPALive(this, "com.nt")) {
            Intent intentAlive = new Intent(this, MainActivity.class);
            intentAlive.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intentAlive);
            L.e("SinglePixelActivity---->APP被干掉了，我要重启它");
        }
        super.onDestroy();
    }
}
