/*
 * Base class for a request. The constructor fixes the URL, tag and headers on a Request.Builder,
 * and subclasses add the body and the method. Each time a RequestCall executes, generateRequest
 * runs the two hooks, body first.
 */
package com.nt.http.request;

import com.nt.http.utils.Exceptions;

import java.util.Map;

import okhttp3.Request;
import okhttp3.RequestBody;

public abstract class OkHttpRequest {
    protected Map<String, String> params;
    protected int id;

    protected Request.Builder builder = new Request.Builder();

    protected OkHttpRequest(String url, Object tag, Map<String, String> params, Map<String, String> headers, int id) {
        this.params = params;
        this.id = id;
        if (url == null) {
            Exceptions.illegalArgument("url can not be null.");
        }
        builder.url(url).tag(tag);
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // header() replaces any earlier value with the same name.
                builder.header(entry.getKey(), entry.getValue());
            }
        }
    }

    protected abstract RequestBody buildRequestBody();

    protected abstract Request buildRequest(RequestBody requestBody);

    /**
     * Each call wraps this same object, so every RequestCall made from it shares one
     * Request.Builder.
     */
    public RequestCall build() {
        return new RequestCall(this);
    }

    public Request generateRequest() {
        return buildRequest(buildRequestBody());
    }

    public int getId() {
        return id;
    }
}
