/*
 * Runs the SDK's backend calls and offerwall screens under Robolectric against StandIn, which
 * starts before each test and stops once after the class. The tests check that the offer list
 * needs an app key and user id before it fetches and caches credentials, and that auto-redirect
 * pages advance on their timer or by the FAB. They also check that cookies move between the HTTP
 * client and the WebView cookie store, and that each kind of backend failure maps to its Error.
 */
package com.torvito.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.torvito.sdk.backend.GigsApi;
import com.torvito.sdk.backend.NoticeApi;
import com.torvito.sdk.backend.model.NoticeCredential;
import com.torvito.sdk.backend.model.NoticeResponse;
import com.torvito.sdk.core.Error;
import com.torvito.sdk.core.Http;
import com.torvito.sdk.offerwall.OfferwallActivity;
import com.torvito.sdk.offerwall.SubActivity;
import com.torvito.util.PrefsStore;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;

/**
 * The jobs that talk to the backend, against its stand-in stubs/Backend.java.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {
    /**
     * The address whose cookies the cookie test reads and sets; the backend's session cookie lands
     * there.
     */
    private static final String TASK = "https://app.rewards.example/task/?";
    /**
     * Auto-redirect pages are addressed by appending a number, so PAGE + 1 through PAGE + 3 are
     * the first three pages.
     */
    private static final String PAGE = "https://www.media-share.example/watch/";
    private static final String SITE = "https://www.offerwall.example/";

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() throws Exception {
        StandIn.start();
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        StandIn.stop();
    }

    /**
     * Pairs alternate key and value: params("app_key", "key-1") gives {app_key=key-1}, params()
     * gives an empty map, and an odd count throws on the last key.
     */
    private static HashMap<String, String> params(String... pairs) {
        HashMap<String, String> params = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            params.put(pairs[i], pairs[i + 1]);
        }
        return params;
    }

    /**
     * Builds a bare host, runs initApp and show, then builds OfferwallActivity from the intent
     * show() recorded, so each call gets a fresh screen.
     */
    private Activity showOfferwall(String appKey, String userId) {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Offerwall.initApp(host, appKey, userId);
        Offerwall.show();
        return Robolectric.buildActivity(OfferwallActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    @Test
    public void offerListFetchesTheCredentialsAndSendsTheirAppKey() throws Exception {
        // A blank user id must stop the init task, so the error label fills while no URL is
        // loaded.
        Activity empty = showOfferwall("key-1", "");
        TextView label = empty.findViewById(R.id.error_label);
        StandIn.await(() -> label.length() > 0);
        assertEquals("App Key or User Id cannot be empty", label.getText().toString());
        assertNull(shadowOf((WebView) empty.findViewById(R.id.web)).getLastLoadedUrl());
        // Had it posted, the backend's credential for key-1 would be cached.
        assertNull(NoticeApi.getNoticeResponse(mContext));

        Activity offerwall = showOfferwall("key-1", "user-1");
        Pages.url(offerwall);
        // By now the credentials are cached, and their app_key is the value sent as the page
        // request's App-Key header.
        NoticeCredential credential = NoticeApi.getNoticeResponse(mContext).credential;
        assertTrue(credential.success);
        assertEquals("key-1", credential.app_key);
        WebView web = offerwall.findViewById(R.id.web);
        assertEquals("key-1", shadowOf(web).getLastAdditionalHttpHeaders().get("App-Key"));
    }

    /** Waits for the page to be loaded, then lets the WebView tell it has loaded. */
    private static void loadPage(WebView web, String url) throws InterruptedException {
        // The load follows a background task, so the URL is polled before it is asserted.
        StandIn.await(() -> url.equals(shadowOf(web).getLastLoadedUrl()));
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Robolectric's WebView only records URLs and never calls the client, so the start and
        // finish callbacks the auto-redirect code reacts to are run by hand.
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
    }

    @Test
    public void autoRedirectPagesAdvanceAfterTheirWatchTime() throws Exception {
        // the offer list's page opens the auto-redirect pages through its bridge
        Activity offerwall = showOfferwall("key-1", "user-1");
        Pages.url(offerwall);
        Object bridge = shadowOf((WebView) offerwall.findViewById(R.id.web)).getJavascriptInterface("gigs");
        // setAccessible is needed because the bridge object's class is private inside
        // OfferwallFragment.
        Method open = bridge.getClass().getMethod("openAutoRedirectPage", boolean.class);
        open.setAccessible(true);
        open.invoke(bridge, false);
        Intent intent = shadowOf(offerwall).getNextStartedActivity();
        ActivityController<SubActivity> controller = Robolectric.buildActivity(SubActivity.class, intent).setup();
        Activity activity = controller.get();
        WebView web = activity.findViewById(R.id.web);
        View fab = activity.findViewById(R.id.fab);

        loadPage(web, PAGE + 1);
        // the countdown starts, and after min_watch_time (1 s) watched is verified and the next
        // page loads by itself
        shadowOf(Looper.getMainLooper()).idle();
        // idle() runs the posted start of the countdown, and idleFor moves the main looper's clock
        // by the 1 s min_watch_time so the timer fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        loadPage(web, PAGE + 2);
        // a touch before the answer stops the auto advance, and the FAB takes over
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The FAB becomes clickable once the touch stops the auto advance, while the page stays on
        // PAGE + 2.
        StandIn.await(fab::isClickable);
        assertEquals(PAGE + 2, shadowOf(web).getLastLoadedUrl());
        fab.performClick();
        loadPage(web, PAGE + 3);
        // the list is used up
        StandIn.await(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.no_page_retry), message.getText().toString());
        // a pause and resume then sends no verification again
        controller.pause().resume();
        // idle() runs whatever resume posted; fab_progress staying INVISIBLE shows that no
        // verification was sent again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.fab_progress).getVisibility());
    }

    @Test
    public void cookiesAreSharedBetweenTheHttpClientAndTheWebViews() throws Exception {
        CookieManager cookies = CookieManager.getInstance();
        // With app_key set the credentials are cached, so the GigsApi calls below succeed, unlike
        // in assertFails where no App-Key goes out.
        new NoticeApi(mContext).request(params("app_key", "key-1"));
        GigsApi gigs = new GigsApi(mContext);
        // the backend's Set-Cookie reaches the WebViews' cookie store
        assertTrue(gigs.getRedirectPage(new Bundle()).isSuccess());
        // A cookie starting with sid= proves the backend's Set-Cookie was copied into the WebView
        // store.
        String sid = cookies.getCookie(TASK);
        assertTrue(sid, sid.startsWith("sid="));
        // a cookie the page set goes with the next request: the backend makes a new session
        // only for a request that brings none
        cookies.setCookie(TASK, "sid=set-by-the-page");
        assertTrue(gigs.getRedirectPage(new Bundle()).isSuccess());
        assertEquals("sid=set-by-the-page", cookies.getCookie(TASK));

        // a page's cookie whose value holds '=' comes back whole in the WebViews of a later start
        Http.updateWebViewCookies(mContext, SITE, "tok=YWJj==");
        // The save to the set-cookie preference is awaited instead of being assumed done when the
        // call returns.
        StandIn.await(() -> new PrefsStore(mContext).getString("set-cookie", "").contains("tok"));
        // Clearing the store and calling setupWebViewCookies repeats a later start that only has
        // the saved preference to go on.
        cookies.removeAllCookies(null);
        Http.setupWebViewCookies(mContext, SITE);
        // Example: "tok=YWJj==" comes back with its trailing "==", so the saved cookie is not
        // split at each '='.
        assertEquals("tok=YWJj==", cookies.getCookie(Http.getDomain(SITE)));
    }

    /** The NoticeApi request sends no App-Key, so the GigsApi requests get the sign-in page. */
    private void assertFails(Error error, String view) {
        // All three calls must give the same Error for the backend's given view mode.
        assertEquals(error, new NoticeApi(mContext).request(params("view", view)).getError());
        GigsApi gigs = new GigsApi(mContext);
        assertEquals(error, gigs.getRedirectPage(new Bundle()).getError());
        assertEquals(error, gigs.verifyRedirectPage(new Bundle()).getError());
    }

    @Test
    public void backendFailuresGiveTheirErrors() throws Exception {
        // With no params no App-Key goes out; the refusal arrives as a credential with success
        // false and is not cached.
        NoticeCredential refused = ((NoticeResponse) new NoticeApi(mContext).request(params()).getResult()).credential;
        assertFalse(refused.success);
        assertEquals("App-Key header missing", refused.msg);
        assertNull(NoticeApi.getNoticeResponse(mContext));

        assertFails(Error.DATA, "page");
        ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network every call reports OFFLINE; the saved NetworkInfo is put back so
        // the next case gets past that check.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFails(Error.OFFLINE, "json");
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Stopping the server leaves the network up but unanswered, which gives NETWORK.
        StandIn.stop();
        assertFails(Error.NETWORK, "json");
    }
}
