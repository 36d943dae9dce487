/*
 * Stand-in for PersistentCookieJar, a cookie library that no package registry here serves. It
 * holds only what Http calls: the constructor taking a cache and a persistor.
 */
package com.franmontiel.persistentcookiejar;

import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

public class PersistentCookieJar {

    private final SetCookieCache mCache;
    private final SharedPrefsCookiePersistor mPersistor;

    public PersistentCookieJar(SetCookieCache cache, SharedPrefsCookiePersistor persistor) {
        mCache = cache;
        mPersistor = persistor;
    }
}
