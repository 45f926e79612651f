/*
 * Holds the fluent state shared by request builders; T is the concrete builder, so chained setters
 * keep its type.
 */
package com.nt.http.builder;

import com.nt.http.request.RequestCall;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class OkHttpRequestBuilder<T extends OkHttpRequestBuilder> {
    protected String url;
    protected Map<String, String> params;
    protected int id;

    public T id(int id) {
        this.id = id;
        return (T) this;
    }

    public T url(String url) {
        this.url = url;
        return (T) this;
    }

    /**
     * params stays null until the first call. LinkedHashMap keeps insertion order, and a repeated
     * key replaces the value but keeps its first position.
     */
    public T addParams(String key, String val) {
        if (this.params == null) {
            params = new LinkedHashMap<>();
        }
        params.put(key, val);
        return (T) this;
    }

    public abstract RequestCall build();
}
