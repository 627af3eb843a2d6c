package com.lorvirix.cortex.api.persistentcookiejar.cache;

import java.util.Collection;

import okhttp3.Cookie;

/**
 * A cookie store that can be iterated, filled in bulk and emptied.
 */
public interface CookieCache extends Iterable<Cookie> {

    /**
     * Add new cookies to the cache.
     *
     * @param cookies the cookies to add to the cache.
     */
    void addAll(Collection<Cookie> cookies);

    /**
     * clear the cache
     */
    void clear();

}
