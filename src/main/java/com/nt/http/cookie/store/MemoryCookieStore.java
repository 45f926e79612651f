/*
 * Keeps cookies in a map from host to list. add replaces cookies that share name, domain and path,
 * and get removes expired cookies while it filters. Both methods lock the store, so concurrent
 * calls cannot interleave on a list.
 */
package com.nt.http.cookie.store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/** Cookies per host, in memory only: they are lost when the process dies. */
public class MemoryCookieStore {
    /**
     * The map is keyed by url.host(), not by the cookie's domain. A cookie set by a.example.com
     * for .example.com is returned only for the host a.example.com.
     */
    private final Map<String, List<Cookie>> allCookies = new HashMap<>();

    /** A cookie replaces the stored one of the same name, domain and path. */
    public synchronized void add(HttpUrl url, List<Cookie> cookies) {
        List<Cookie> oldCookies = allCookies.get(url.host());
        if (oldCookies == null) {
            oldCookies = new ArrayList<>();
            allCookies.put(url.host(), oldCookies);
        }
        for (Cookie newCookie : cookies) {
            Iterator<Cookie> it = oldCookies.iterator();
            while (it.hasNext()) {
                Cookie old = it.next();
                // Cookies in the same batch also replace one another, so the last of two matching
                // cookies wins.
                if (old.name().equals(newCookie.name()) && old.domain().equals(newCookie.domain())
                        && old.path().equals(newCookie.path())) {
                    it.remove();
                }
            }
            oldCookies.add(newCookie);
        }
    }

    /** The unexpired cookies stored for the url's host that match the url; never null. */
    public synchronized List<Cookie> get(HttpUrl url) {
        List<Cookie> result = new ArrayList<>();
        List<Cookie> cookies = allCookies.get(url.host());
        if (cookies != null) {
            long now = System.currentTimeMillis();
            Iterator<Cookie> it = cookies.iterator();
            while (it.hasNext()) {
                Cookie cookie = it.next();
                // Expired cookies are dropped here, lazily; a cookie expiring exactly now is kept.
                // matches(url) then checks the domain, the path and the secure flag.
                if (cookie.expiresAt() < now) {
                    it.remove();
                } else if (cookie.matches(url)) {
                    result.add(cookie);
                }
            }
        }
        return result;
    }
}
