/*
 * Builds a GET call by moving the params into the URL query string before the request object is
 * made.
 */
package com.nt.http.builder;

import com.nt.http.request.GetRequest;
import com.nt.http.request.RequestCall;

import java.util.Map;

import okhttp3.HttpUrl;

public class GetBuilder extends OkHttpRequestBuilder<GetBuilder> {

    @Override
    public RequestCall build() {
        // GetRequest sends no body, so the params go into the query string.
        if (params != null) {
            HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.addQueryParameter(entry.getKey(), entry.getValue());
            }
            url = builder.build().toString();
        }
        return new GetRequest(url, null, params, null, id).build();
    }
}
