/*
 * Exercises the offer list opened by Offerwall.show(). It covers the offline error panel and the
 * three ways the list reloads: retry, swipe and refresh broadcast. It also checks which links stay
 * in the WebView and which go to other apps, and the history menu item and back key.
 */
package com.torvito.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OfferListTest {

    @Test
    public void offlineRetrySwipeAndRefreshBroadcastReloadTheList() throws Exception {
        ActivityController<Activity> controller = Pages.offerList();
        Activity activity = controller.get();
        WebView web = Pages.web(activity);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored before the retry.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no active network, replaying the page-finished callback swaps the WebView for the
        // error panel.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertEquals("No internet connection", ((TextView) activity.findViewById(R.id.error_label)).getText().toString());
        assertEquals(View.GONE, web.getVisibility());
        View error = activity.findViewById(R.id.error);
        assertEquals(View.VISIBLE, error.getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Retry with the network back hides the panel and is the first reload.
        activity.findViewById(R.id.retry).performClick();
        assertEquals(View.GONE, error.getVisibility());
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeContainer);
        // The swipe listener is read from the layout's mListener field and called as a pull-down
        // would, giving the second reload.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        assertEquals(2, shadowOf(web).getReloadInvocations());

        // The refresh broadcast brings the count to three, checked after a pause and resume.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("offerwall_refresh_receiver"));
        Pages.idle();
        controller.pause().resume();
        assertEquals(3, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void linksToOtherSitesOpenOutsideTheOfferList() throws Exception {
        Activity activity = Pages.offerList().get();
        WebView web = Pages.web(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String category = "https://www.offers.example/tasks/?op=category&cid=3";
        // A category link on the offers host is overridden but loaded in the same WebView.
        assertTrue(client.shouldOverrideUrlLoading(web, category));
        assertEquals(category, shadowOf(web).getLastLoadedUrl());
        // A link to another host is also overridden, leaves the WebView on the category page and
        // is started as an activity with that URL as its data.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://tracker.example/click?id=9"));
        assertEquals(category, shadowOf(web).getLastLoadedUrl());
        assertEquals("https://tracker.example/click?id=9", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void menuOpensHistoryAndBackWalksThePageHistoryThenCloses() throws Exception {
        Activity activity = Pages.offerList().get();
        assertTrue(shadowOf(activity).clickMenuItem(R.string.history));
        String url = Pages.url(Pages.open(activity).get());
        assertTrue(url, url.startsWith("https://www.offers.example/tasks/?ty=3"));

        WebView web = Pages.web(activity);
        // Two history entries give one step back: the first back press calls goBack and keeps the
        // activity, the second finishes it.
        shadowOf(web).pushEntryToHistory("https://www.offers.example/tasks/?op=category&cid=3");
        shadowOf(web).pushEntryToHistory("https://www.offers.example/tasks/?op=category&cid=4");
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
