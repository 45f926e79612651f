/*
 * Sends one built request through the shared client from OkHttpUtils. On the callback path, the
 * Request is built and onBefore runs on the calling thread. Success, HTTP errors and parse
 * exceptions are then routed to the main thread.
 */
package com.nt.http.request;

import com.nt.http.OkHttpUtils;
import com.nt.http.callback.Callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/** A built request, run on OkHttpUtils' client either blocking (execute()) or with a callback. */
public class RequestCall {
    private OkHttpRequest okHttpRequest;

    public RequestCall(OkHttpRequest request) {
        this.okHttpRequest = request;
    }

    public Response execute() throws IOException {
        // This call blocks, and the caller owns the returned Response and must close it.
        return OkHttpUtils.getOkHttpClient().newCall(okHttpRequest.generateRequest()).execute();
    }

    public <T> void execute(final Callback<T> callback) {
        Request request = okHttpRequest.generateRequest();
        final int id = okHttpRequest.getId();
        callback.onBefore(request, id);
        OkHttpUtils.getOkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendFail(call, e, callback, id);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // Only codes 200 to 299 count as success; any other code becomes an
                    // IOException that carries the code.
                    if (!response.isSuccessful()) {
                        sendFail(call, new IOException("request failed, response code: " + response.code()), callback, id);
                        return;
                    }
                    // Parsing must consume the body fully here, because the finally block closes
                    // the response right after onResponse is posted, before the main thread runs
                    // it.
                    final T o = callback.parseNetworkResponse(response, id);
                    OkHttpUtils.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(o, id);
                            callback.onAfter(id);
                        }
                    });
                } catch (Exception e) {
                    sendFail(call, e, callback, id);
                } finally {
                    response.close();
                }
            }
        });
    }

    /**
     * onAfter always follows onError, matching the success path.
     */
    private static <T> void sendFail(final Call call, final Exception e, final Callback<T> callback, final int id) {
        OkHttpUtils.runOnMain(new Runnable() {
            @Override
            public void run() {
                callback.onError(call, e, id);
                callback.onAfter(id);
            }
        });
    }
}
