/*
 * Logs the request line and headers, then the response status, URL and a preview of the body, all
 * at error level under one tag.
 */
package com.nt.http.log;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/** Logs each request and its response when enabled; the body is peeked, so callers still read it. */
public class LoggerInterceptor implements Interceptor {
    private static final String TAG = "OkHttpUtils";
    private boolean showLog;

    public LoggerInterceptor(boolean showLog) {
        this.showLog = showLog;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (!showLog) {
            return chain.proceed(request);
        }
        Log.e(TAG, request.method() + " " + request.url() + "\n" + request.headers());
        Response response = chain.proceed(request);
        Log.e(TAG, response.code() + " " + response.message() + " " + request.url() + "\n"
                + response.peekBody(1024 * 1024).string());
        return response;
    }
}
