/*
 * Static hub shared by all requests: get() and post() hand out fresh builders, RequestCall sends
 * through getOkHttpClient(), and callbacks reach the UI through runOnMain. Call initClient before
 * the first request, or requests run on a lazily created default client.
 */
package com.nt.http;

import android.os.Handler;
import android.os.Looper;

import com.nt.http.builder.GetBuilder;
import com.nt.http.builder.PostFormBuilder;

import okhttp3.OkHttpClient;

/**
 * Entry point of the request builders. Every request runs on the client given to initClient (App's,
 * with its cookie jar); a default client serves until then.
 */
public class OkHttpUtils {

    private static volatile OkHttpClient mOkHttpClient;
    private static Handler mainHandler;

    public static void initClient(OkHttpClient okHttpClient) {
        mOkHttpClient = okHttpClient;
    }

    /**
     * Lazy creation uses double-checked locking, and the volatile field makes the new client
     * visible to other threads. A client set later through initClient replaces it for every later
     * call.
     */
    public static OkHttpClient getOkHttpClient() {
        if (mOkHttpClient == null) {
            synchronized (OkHttpUtils.class) {
                if (mOkHttpClient == null) {
                    mOkHttpClient = new OkHttpClient();
                }
            }
        }
        return mOkHttpClient;
    }

    public static GetBuilder get() {
        return new GetBuilder();
    }

    public static PostFormBuilder post() {
        return new PostFormBuilder();
    }

    /** Callbacks touch views, so they are delivered on the main thread. */
    public static synchronized void runOnMain(Runnable runnable) {
        // The Handler is created on first use from whatever thread calls, and it is bound to the
        // main Looper, so callbacks always run on the main thread.
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(runnable);
    }
}
