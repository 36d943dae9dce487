/*
 * Builds and sends HTTP requests through one shared OkHttp client, and keeps cookies in step
 * between stored preferences and the Android WebView. request() creates the static client on first
 * use and returns a Request builder that already carries the App-Key and User-Agent headers; the
 * caller then chains url(), an optional post(), and finally send() or call(). A cookie header
 * string passed to updateWebViewCookies is merged on a background thread into a "||"-joined list
 * of JSON-encoded cookies in preferences. setupWebViewCookies later reads that list, plus the
 * stored dbm values, and writes them into the WebView CookieManager for the matched host.
 */
package com.torvito.sdk.core;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.torvito.sdk.backend.NoticeApi;
import com.torvito.sdk.backend.model.NoticeResponse;
import com.torvito.sdk.common.SyncCookieHandler;
import com.torvito.util.NetworkUtils;
import com.torvito.util.PrefsStore;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.TlsVersion;

public class Http {
  /**
   * Created by the first request() call and cleared by destroy(); send() returns an OFFLINE result
   * while this is null.
   */
  private static OkHttpClient sClient;
  /**
   * Filled by the first getDefaultAgent call and reused afterwards; a null or empty value triggers
   * another lookup.
   */
  private static String sUserAgent;
  /**
   * Set by request(context, appKey), and possibly replaced in the Request constructor by the key
   * from the notice response; later requests keep whichever value was stored last.
   */
  private static String mAppKey;

  /**
   * Preference key that holds the merged cookie list; it has the same name as the response header.
   */
  private static final String COOKIES = "set-cookie";

  /**
   * Shared by the static cookie methods; init sets it, and each cookie method creates it on demand
   * if it is still null.
   */
  private static PrefsStore mPrefUtil;
  private static PersistentCookieJar mCookieJar;

  /**
   *
   * MODERN_TLS, COMPATIBLE_TLS, RESTRICTED_TLS
   *
   */
  private static ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.COMPATIBLE_TLS)
          .supportsTlsExtensions(true)
          .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_1, TlsVersion.TLS_1_0)
          .cipherSuites(CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                  CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                  CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA,
                  CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA, CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,
                  CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA, CipherSuite.TLS_ECDHE_ECDSA_WITH_RC4_128_SHA,
                  CipherSuite.TLS_ECDHE_RSA_WITH_RC4_128_SHA, CipherSuite.TLS_DHE_RSA_WITH_AES_128_CBC_SHA,
                  CipherSuite.TLS_DHE_DSS_WITH_AES_128_CBC_SHA, CipherSuite.TLS_DHE_RSA_WITH_AES_256_CBC_SHA)
          .build();

  /**
   * A null context leaves the store unset, so the cookie methods build their own later from
   * whatever context they are given.
   */
  public static void init(Context context) {
    if (context != null) {
      mPrefUtil = new PrefsStore(context);
    }
  }

  /**
   * The key goes into the static field, so it also applies to every later request made with
   * request(context).
   */
  public static Request request(Context context, String appKey) {
    mAppKey = appKey;
    return request(context);
  }

  public static Request request(Context context) {
    // Only the first call builds the client, so its TLS spec, cookie handler and 20-second
    // connect, read and write timeouts stay fixed until destroy().
    if (sClient == null) {
      mCookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(context));
      sClient = new OkHttpClient.Builder()
          .connectionSpecs(Collections.singletonList(spec))
          .connectTimeout(20, TimeUnit.SECONDS)
          .readTimeout(20, TimeUnit.SECONDS)
          .writeTimeout(20, TimeUnit.SECONDS)
          .cookieJar(new SyncCookieHandler())
          .build();
    }
    // Each call returns a new builder, while all builders share the same client.
    return new Request(context);
  }

  /**
   * The next request() builds a fresh client; until then send() reports OFFLINE.
   */
  public static void destroy() {
    sClient = null;
  }

  /**
   * A null string is ignored; otherwise the merge runs on the thread pool instead of the calling
   * thread.
   */
  public static void updateWebViewCookies(Context context,final String url,final String cookieString) {
    if(cookieString != null) {
      new UpdateCookieTask(context,url,cookieString).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
  }

  /**
   * With a null context, this only turns on cookie acceptance and writes nothing. The url must be
   * non-null, because contains() is called on it.
   */
  public static void setupWebViewCookies(Context context,final String url){
    List<HttpCookie> cookies;

    CookieManager manager = CookieManager.getInstance();
    manager.setAcceptCookie(true);

    if(context!=null) {

      if (mPrefUtil == null) {
        mPrefUtil = new PrefsStore(context);
      }

      cookies = new ArrayList<>();

      // For these two hosts, the stored dbm and az_dbm values become cookies named dbm and
      // dbm_key, scoped to getDomain(url) with path "/". Each one is added only when its stored
      // value is non-empty.
      if(url.contains("www.offerwall.example") || url.contains("www.filehost.example")) {
        HttpCookie cookie = new HttpCookie("dbm", mPrefUtil.getString("dbm", ""));
        cookie.setDomain(Http.getDomain(url));
        cookie.setPath("/");

        HttpCookie cookie2 = new HttpCookie("dbm_key", mPrefUtil.getString("az_dbm", ""));
        cookie2.setDomain(Http.getDomain(url));
        cookie2.setPath("/");

        if (!mPrefUtil.getString("dbm", "").isEmpty()) cookies.add(cookie);
        if (!mPrefUtil.getString("az_dbm", "").isEmpty()) cookies.add(cookie2);
      }

      // The third host uses moo_dbm instead of az_dbm as the dbm_key value.
      if(url.contains("app.rewardapp.example")) {
        HttpCookie cookie = new HttpCookie("dbm", mPrefUtil.getString("dbm", ""));
        cookie.setDomain(Http.getDomain(url));
        cookie.setPath("/");

        HttpCookie cookie2 = new HttpCookie("dbm_key", mPrefUtil.getString("moo_dbm", ""));
        cookie2.setDomain(Http.getDomain(url));
        cookie2.setPath("/");

        if (!mPrefUtil.getString("dbm", "").isEmpty()) cookies.add(cookie);
        if (!mPrefUtil.getString("moo_dbm", "").isEmpty()) cookies.add(cookie2);
      }

      // This is the list written by UpdateCookieTask: JSON cookies, each followed by "||".
      String set_cookie = mPrefUtil.getString(COOKIES, "");

      if(!set_cookie.isEmpty()){
        // "||" is checked first because it also contains "|". A stored string with neither
        // separator is not applied at all. Example: "{a}||{b}||" splits into two entries, and
        // split drops the trailing empty part.
        if(set_cookie.contains("||")){
          String [] set_cookies = set_cookie.split("\\|\\|");

          for(String c : set_cookies){
            HttpCookie httpCookie;
            // Each stored cookie is rescoped to the current url's domain. If the url matches no
            // known host, the domain is null, getCookieString returns null, and the cookie is
            // skipped.
            if((httpCookie = App.gson().fromJson(c, HttpCookie.class)) != null) {
              httpCookie.setDomain(Http.getDomain(url));
              String str;
              if((str = getCookieString(httpCookie)) != null) {
                manager.setCookie(httpCookie.getDomain(), str);
              }
            }
          }
        }
        else if(set_cookie.contains("|")) {
          String[] set_cookies = set_cookie.split("\\|");

          for (String c : set_cookies) {
            HttpCookie httpCookie;
            if((httpCookie = App.gson().fromJson(c, HttpCookie.class)) != null) {
              httpCookie.setDomain(Http.getDomain(url));
              String str;
              if((str = getCookieString(httpCookie)) != null) {
                manager.setCookie(httpCookie.getDomain(), str);
              }
            }
          }
        }
      }

      // These are written after the stored list, so the dbm values replace a stored cookie of the
      // same name, domain and path.
      for (HttpCookie cookie : cookies) {
        String str;
        if((str = getCookieString(cookie)) != null) {
          manager.setCookie(cookie.getDomain(), str);
        }
      }

      // Writes the cookies to persistent storage: flush() on API 21 and above, CookieSyncManager
      // on older releases.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        manager.flush();
      } else {
        CookieSyncManager.createInstance(context).sync();
      }
    }
  }

  /**
   * On API 17 and above this uses the public default-agent call. Older releases build a
   * WebSettings through its hidden (Context, WebView) constructor by reflection. Any failure falls
   * back to the JVM http.agent property, which may be null; in that case Request adds no
   * User-Agent header.
   */
  public static String getDefaultAgent(Context context) {
    if (sUserAgent == null || sUserAgent.isEmpty()) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        sUserAgent = WebSettings.getDefaultUserAgent(context);
      } else {
        try {
          Constructor<WebSettings> constructor = WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
          constructor.setAccessible(true);
          try {
            WebSettings settings = constructor.newInstance(context, null);
            sUserAgent = settings.getUserAgentString();
          } finally {
            // Runs even when newInstance throws, so the constructor's accessibility is always
            // restored.
            constructor.setAccessible(false);
          }
        } catch (Exception e) {
          sUserAgent = System.getProperty("http.agent");
        }
      }
    }
    return sUserAgent;
  }

  /**
   * Builds "name=value; domain=D[; path=P][; secure]". For example, name dbm, value 42, domain
   * .host and path / give "dbm=42; domain=.host; path=/". Returns null when no domain is set, and
   * callers skip the cookie in that case.
   */
  private static String getCookieString(HttpCookie cookie) {
    String name = cookie.getName();
    String string = name + "=" + cookie.getValue();

    String domain = cookie.getDomain();
    if (domain == null) return null;

    string += "; domain=" + domain;

    String path = cookie.getPath();

    if (path != null) string += "; path=" + path;

    if (cookie.getSecure()) {
      string += "; secure";
    }

    return string;
  }

  /**
   * The first matching host wins, checked in this order. The leading dot lets the cookie cover
   * subdomains; a null url or any other host yields null.
   */
  public static String getDomain(String url) {
    String domain = null;
    if(url != null) {
      if (url.contains("offerwall.example")) {
        domain = ".offerwall.example";
      } else if (url.contains("filehost.example")) {
        domain = ".filehost.example";
      } else if (url.contains("rewardapp.example")) {
        domain = ".rewardapp.example";
      }
    }
    return domain;
  }

  /**
   * Holds the url and raw cookie header, and merges them into the stored cookie list when
   * executed.
   */
  private static class UpdateCookieTask extends AsyncTask<Void,Void,Void>{
    private String mUrl,mCookieString;
    private final Context mContext;
    public UpdateCookieTask(Context context,final String url,final String cookie){
      this.mUrl = url;
      this.mCookieString = cookie;
      this.mContext = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
      // An empty header leaves the stored list untouched.
      if(!this.mCookieString.isEmpty()){
        try {
          if (mPrefUtil == null) {
            mPrefUtil = new PrefsStore(mContext);
          }
          // Existing entries are indexed by cookie name, so a new cookie replaces the old one with
          // the same name and all other names are kept.
          String cookies = mPrefUtil.getString(COOKIES, "");
          Map<String, String> prevCookies = new HashMap<>();

          if (!cookies.isEmpty()) {
            if (cookies.contains("||")) {
              String[] _cookies = cookies.split("\\|\\|");
              for (String c : _cookies) {

                HttpCookie cookie;
                cookie = App.gson().fromJson(c, HttpCookie.class);
                String name = cookie.getName();
                prevCookies.put(name, c);
              }
            } else if (cookies.contains("|")) {
              String[] _cookies = cookies.split("\\|");
              for (String c : _cookies) {
                HttpCookie cookie;
                cookie = App.gson().fromJson(c, HttpCookie.class);
                String name = cookie.getName();
                prevCookies.put(name, c);
              }
            }
          }

          // Splits the header on ";" and then at the first "=", so values may contain "=". For
          // example, "a=1; b=x=y" gives a → "1" and b → "x=y". Parts without "=" are skipped.
          String[] set_cookies = this.mCookieString.split(";");
          for (String c : set_cookies) {
            String[] cookie = c.split("=", 2);
            if (cookie.length >= 2) {
              String domain;
              // If the url matches no known host, no new cookie is added, but the existing list is
              // still rewritten below.
              if((domain = Http.getDomain(this.mUrl)) != null) {
                String cookieName = cookie[0].trim();
                String cookieValue = cookie[1].trim();
                // HttpCookie rejects illegal or reserved names with IllegalArgumentException. The
                // catch below then only prints it, and nothing is saved for the whole call.
                HttpCookie httpCookie = new HttpCookie(cookieName, cookieValue);

                //updating cookie timestamp
                httpCookie.setDomain(domain);
                httpCookie.setPath("/");
                // Sets the lifetime to one year in seconds: 86400 × 365 = 31,536,000.
                httpCookie.setMaxAge(86400 * 365);

                if (prevCookies.containsKey(cookieName)) {
                  prevCookies.remove(cookieName);
                }
                prevCookies.put(cookieName, App.gson().toJson(httpCookie, HttpCookie.class));
              }
            }
          }

          // Every entry is followed by "||", so the stored string always ends with the separator,
          // as in "{a}||{b}||". Entry order follows HashMap iteration order, not arrival order.
          StringBuilder sb = new StringBuilder();

          for(Map.Entry<String,String> entry: prevCookies.entrySet()){
            sb.append(entry.getValue()).append("||");
          }

          mPrefUtil.putString(COOKIES,sb.toString());

        }
        catch (IllegalArgumentException e){
          e.printStackTrace();
        }
      }
      return null;
    }
  }

  /**
   * Collects headers at construction, then the url and body through chained calls, and keeps a log
   * that send() prints.
   */
  public static class Request {
    private okhttp3.Request.Builder mBuilder;
    private List<String> mLog = new ArrayList<>();

    /**
     * This is a per-request store that shadows the outer static one. It is null for a null
     * context, in which case post() adds no dbm parameters.
     */
    private PrefsStore mPrefUtil;
    private Context mContext;

    private String mUrl ;

    Request(Context context) {
      mBuilder = new okhttp3.Request.Builder();

      if (context != null) {
        mPrefUtil = new PrefsStore(context);
      }

      // The App-Key header is added only after a key has been set. A key in the notice response
      // overrides it and is also saved to the static field.
      if (mAppKey != null) {
        final NoticeResponse nr = NoticeApi.getNoticeResponse(context);
        if (nr != null && nr.credential.app_key != null) {
          mAppKey = nr.credential.app_key;
        }

        mBuilder.addHeader("App-Key", mAppKey);
        mLog.add("App-Key: " + mAppKey);
      }

      String user_agent = Http.getDefaultAgent(context);

      if (user_agent != null) {
        mBuilder.addHeader("User-Agent", user_agent);
        mLog.add("User Agent: " + user_agent);
      }
      mContext = context;
    }

    public Request url(String url) {
      mUrl = url;
      mBuilder.url(url);
      // Inserted at index 0 so the URL heads the log, even though the header lines were added
      // earlier.
      mLog.add(0, "URL: " + url);
      return this;
    }

    public Request tag(String tag) {
      mBuilder.tag(tag);
      return this;
    }

    /**
     * Adds the stored dbm values directly into the caller's map. url() must be called first when a
     * context was given, because mUrl is read here. With null params the request keeps OkHttp's
     * default GET.
     */
    public Request post(Map<String, String> params) {
      if (params != null) {
        FormBody.Builder builder = new FormBody.Builder();

        if (mPrefUtil != null) {
          if (!mPrefUtil.getString("dbm", "").isEmpty()) {
            params.put("dbm", mPrefUtil.getString("dbm", ""));
          }

          if (mUrl.contains("offerwall.example") && !mPrefUtil.getString("az_dbm", "").isEmpty()) {
            params.put("dbm_key", this.mPrefUtil.getString("az_dbm", ""));
          }

          if (mUrl.contains("rewardapp.example") && !mPrefUtil.getString("moo_dbm", "").isEmpty()) {
            params.put("dbm_key", this.mPrefUtil.getString("moo_dbm", ""));
          }
        }

        for (Map.Entry<String, String> entry : params.entrySet()) {
          String value = entry.getValue();
          // A null value is sent as an empty string instead of failing the form build.
          if (value == null) {
            Logger.d("Http post(), value is null, key=" + entry.getKey());
            value = "";
          }
          builder.add(entry.getKey(), value);
        }
        mLog.add("PARAM: " + params.toString());

        mBuilder.post(builder.build());
      }
      return this;
    }

    /**
     * Blocks on the network. A 2xx response returns its body string as the result; a non-2xx code
     * or an IOException gives NETWORK; no connectivity or no client gives OFFLINE. The log is
     * printed in every case.
     */
    public Result send() {
      Result result;
      if (NetworkUtils.isNetworkConnected(mContext) && sClient != null) {
        String response = null;
        try {
          okhttp3.Request request = mBuilder.build();
          Call call = sClient.newCall(request);

          Response res = call.execute();
          mLog.add("Code: " + res.code() + " " + res.message());

          if (res.isSuccessful()) {
            response = res.body().string();
          } else {
            // Closes the failed response to free its connection; on success, string() reads and
            // closes the body.
            res.close();
          }
        } catch (IOException ex) {
          mLog.add("Error: " + ex.getMessage());
        }

        if (response != null) {
          mLog.add("Response: " + response);
          result = new Result(null, response);
        } else {
          result = new Result(Error.NETWORK);
        }
      } else {
        result = new Result(Error.OFFLINE);
      }

      for (String m : mLog) {
        // The hash code tags every line from one request so they can be grouped.
        Logger.d("HTTP[" + Integer.toHexString(hashCode()) + "] " + m);
      }
      return result;
    }

    /**
     * Returns an unexecuted Call for the caller to run. It skips the connectivity check and the
     * logging done by send().
     */
    public Call call(){
      return sClient.newCall(this.mBuilder.build());
    }
  }
}
