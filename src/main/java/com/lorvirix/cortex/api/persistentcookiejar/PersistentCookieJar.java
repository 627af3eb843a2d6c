/*
 * Supplies cookies to OkHttp from an in-memory cache, which the constructor fills with everything
 * the persistor holds. Responses add all cookies to the cache but only expiring ones to the
 * persistor, so session cookies last only as long as the process. Each request lookup removes
 * expired cookies from both stores and returns the live ones that match the URL; both methods are
 * synchronized around the shared cache.
 */
package com.lorvirix.cortex.api.persistentcookiejar;

import com.lorvirix.cortex.api.persistentcookiejar.cache.CookieCache;
import com.lorvirix.cortex.api.persistentcookiejar.persistence.CookiePersistor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * A cookie jar that keeps cookies in memory and stores the persistent ones (those with an expiry)
 * so they survive restarts. Expired cookies are dropped when met.
 */
public class PersistentCookieJar implements CookieJar {

    private final CookieCache cache;
    private final CookiePersistor persistor;

    public PersistentCookieJar(CookieCache cache, CookiePersistor persistor) {
        this.cache = cache;
        this.persistor = persistor;
        this.cache.addAll(persistor.loadAll());
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        cache.addAll(cookies);
        List<Cookie> persistent = new ArrayList<>();
        for (Cookie cookie : cookies) {
            if (cookie.persistent()) {
                persistent.add(cookie);
            }
        }
        persistor.saveAll(persistent);
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> expired = new ArrayList<>();
        List<Cookie> valid = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Iterator<Cookie> it = cache.iterator(); it.hasNext(); ) {
            Cookie cookie = it.next();
            // The expiry check comes before the URL match, so expired cookies are removed for any
            // host. For example, a cookie with expiresAt 1000 is removed when now is 2000.
            if (cookie.expiresAt() < now) {
                expired.add(cookie);
                it.remove();
            } else if (cookie.matches(url)) {
                valid.add(cookie);
            }
        }
        persistor.removeAll(expired);
        return valid;
    }
}
