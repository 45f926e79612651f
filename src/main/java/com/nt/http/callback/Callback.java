/*
 * These are the result hooks for RequestCall.execute. onBefore runs first, then either the value
 * from parseNetworkResponse reaches onResponse or a failure reaches onError, and onAfter always
 * follows. id echoes the builder's id(...).
 */
package com.nt.http.callback;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * onBefore runs on the calling thread, parseNetworkResponse on a network thread, and the rest on the
 * main thread.
 */
public abstract class Callback<T> {

    public void onBefore(Request request, int id) {
    }

    public void onAfter(int id) {
    }

    /** progress is the fraction done, 0..1, of total bytes. */
    public void inProgress(float progress, long total, int id) {
    }

    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(T response, int id);
}
