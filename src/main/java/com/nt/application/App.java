/*
 * Sets up process-wide services when the application starts: a crash handler, the image loader
 * with an unlimited disk cache, one shared OkHttp client with an in-memory cookie store, and the
 * recording limits in Camera2Config. onCreate runs these steps in a fixed order and publishes the
 * instance in the static field instance before any of them. Unread counts, flags and the current
 * Department are kept in static fields, so every part of the process reads and writes the same
 * values.
 */
package com.nt.application;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nt.R;
import com.nt.bean.Department;
import com.nt.camera.Camera2Config;
import com.nt.http.OkHttpUtils;
import com.nt.http.cookie.CookieJarImpl;
import com.nt.http.cookie.store.MemoryCookieStore;
import com.nt.http.log.LoggerInterceptor;
import com.nt.utils.DiskCacheUtils;
import com.nt.utils.L;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import okhttp3.OkHttpClient;

public class App extends Application{

    private static Department department;
    public static App instance;

    public static int noticeCount;
    public static int notifyCount;
    public static int emailCount;
    public static int newsCount;
    public static int todoCount;
    public static boolean showSecurity = true;
    public static boolean mIsNetConnect = true;
    public static long oldCurrentTime;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before okHttpCookie runs, because the logging interceptor is built from this flag's
        // value at that point.
        L.isDebug = false;
        App.instance = this;
        CrashHandler.getInstance().init(this);
        initImageLoader(this);
        okHttpCookie();
        initCamera2Config();
    }

    private void okHttpCookie(){
        // Cookies live only in memory, so they are lost when the process ends.
        CookieJarImpl cookieJarImpl = new CookieJarImpl(new MemoryCookieStore());

        OkHttpClient t_okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10000L, TimeUnit.MILLISECONDS)
                .readTimeout(10000L, TimeUnit.MILLISECONDS)
                .addInterceptor(new LoggerInterceptor(L.isDebug))
                .cookieJar(cookieJarImpl)
                .hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        // Delegates every check to the platform's default HTTPS hostname verifier.
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }
                })
                .build();

        OkHttpUtils.initClient(t_okHttpClient);
    }

    public static void initImageLoader(Context context) {

        File cacheDir = DiskCacheUtils.getDiskCacheDir(context, 1, "ImgLoaderCache");

        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        // NORM_PRIORITY is 5, so loader threads run at priority 3.
        config.threadPriority(Thread.NORM_PRIORITY - 2);
        config.denyCacheImageMultipleSizesInMemory();
        config.discCacheFileNameGenerator(new Md5FileNameGenerator());
        // LIFO starts the most recently queued image task first.
        config.tasksProcessingOrder(QueueProcessingType.LIFO);

        // The disk cache has no size limit, and its files are named by the MD5 of the image URI
        // through the generator set above.
        config.discCache(new UnlimitedDiscCache(cacheDir));
        ImageLoader.getInstance().init(config.build());

    }

    private void initCamera2Config(){

        Camera2Config.RECORD_MAX_TIME = 10;
        Camera2Config.RECORD_MIN_TIME = 2;

        // Stores a color resource ID, not a color value.
        Camera2Config.RECORD_PROGRESS_VIEW_COLOR = R.color.color_blue;
        Camera2Config.PREVIEW_MAX_HEIGHT = 1300;

        Camera2Config.ENABLE_CAPTURE = true;

    }

    public Department getDepartment() {
        return department;
    }

    public void setDepartment(Department department) {
        // Writes the static field, so the value is shared by all instances and lasts as long as
        // the process.
        App.department = department;
    }

}
