/*
 * Sends a JSON object as a blocking POST through the shared client from com.nt.http.OkHttpUtils
 * and folds the outcome into one string that callers must tell apart: a body, the text 401, or
 * null.
 */
package com.nt.utils;

import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Blocking JSON posts; call off the main thread. */
public class OkHttpUtils {

    private static final MediaType JSON = MediaType.parse("application/json;charset=utf-8");

    /**
     * Posts body as JSON on the app's client; a non-null token is sent as the H-Token header.
     * Returns the response text on 2xx, the literal "401" on HTTP 401 (session expired), else null.
     */
    public static String post(String url, JSONObject body, String token) {
        Request.Builder builder = new Request.Builder()
                .url(url)
                .post(RequestBody.create(JSON, String.valueOf(body)));
        if (token != null) {
            builder.addHeader("H-Token", token);
        }
        // try-with-resources closes the response only after the body has been read inside the
        // block.
        try (Response response = com.nt.http.OkHttpUtils.getOkHttpClient().newCall(builder.build()).execute()) {
            if (response.isSuccessful()) {
                return response.body().string();
            }
            if (response.code() == 401) {
                // Callers get this sentinel instead of a body; every other status, and any
                // exception, is logged and ends in null.
                return "401";
            }
            L.e("post " + url + " : " + response.code());
        } catch (Exception e) {
            L.e("post " + url + " : " + e.getMessage());
        }
        return null;
    }
}
