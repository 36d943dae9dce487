/*
 * Bridges OkHttp cookies to the WebView cookie store, so cookies set on HTTP responses reach
 * WebViews for the same URL and WebView cookies go out with HTTP requests. Each cookie is stored
 * under the full request URL string. Reading back parses the WebView's semicolon-joined cookie
 * string against the request URL.
 */
package com.torvito.sdk.common;

import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class SyncCookieHandler implements CookieJar {

    private CookieManager webviewCookieManager = CookieManager.getInstance();

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        String urlString = url.toString(); // To access Cookies by Url we need them as string

        for (Cookie cookie : cookies) {
            // cookie.toString() gives a Set-Cookie style string, attributes included, which
            // setCookie accepts.
            webviewCookieManager.setCookie(urlString, cookie.toString());
        }
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        String cookiesString = null;
        String urlString = url.toString(); // To access Cookies by Url we need them as string
        try {
            cookiesString = webviewCookieManager.getCookie(urlString);
        } catch (IllegalStateException e) {}

        if (cookiesString != null && !cookiesString.isEmpty()) {
            // The WebView string has the form name=value; name2=value2, so each piece is parsed as
            // one cookie for the request URL, and pieces that fail to parse are skipped.
            String[] cookieHeaders = cookiesString.split(";");
            List<Cookie> cookies = new ArrayList<>(cookieHeaders.length);

            for (String header : cookieHeaders) {
                Cookie cookie = Cookie.parse(url, header);
                if (cookie == null || cookie.value() == null || cookie.name() == null) {
                    continue;
                }
                cookies.add(cookie);
            }
            return cookies;
        }

        return Collections.emptyList();
    }
}
