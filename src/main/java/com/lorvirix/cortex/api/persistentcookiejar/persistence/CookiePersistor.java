/*
 * Storage that the cookie jar reads in full at construction, adds persistent cookies to and
 * deletes expired ones from.
 */
package com.lorvirix.cortex.api.persistentcookiejar.persistence;

import java.util.Collection;
import java.util.List;

import okhttp3.Cookie;

/**
 * Stores cookies across app restarts.
 */
public interface CookiePersistor {

    List<Cookie> loadAll();

    void saveAll(Collection<Cookie> cookies);

    void removeAll(Collection<Cookie> cookies);
}
