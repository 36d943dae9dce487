/*
 * Stand-in for the PersistentCookieJar library's in-memory cookie cache: a set of cookies.
 */
package com.franmontiel.persistentcookiejar.cache;

import java.util.HashSet;
import java.util.Set;

import okhttp3.Cookie;

public class SetCookieCache {

    private final Set<Cookie> mCookies = new HashSet<>();
}
