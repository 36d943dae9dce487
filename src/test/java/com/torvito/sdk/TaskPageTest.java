/*
 * Opens a task page from the offer list and plays its page side by hand. A test fires the WebView
 * client's callbacks and answers the SDK's gigs_result script through onJsAlert. The tests then
 * check what the SDK broadcasts, shows or finishes. Local broadcasts for the chosen actions are
 * gathered in mBroadcasts in arrival order, so the assertions depend on the order of the steps.
 */
package com.torvito.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TaskPageTest {

    /**
     * Broadcasts that the receiver from taskPage caught, in arrival order; the tests index them by
     * position, so each test registers only the actions it checks.
     */
    private final List<Intent> mBroadcasts = new ArrayList<>();

    /**
     * The receiver is registered before the click, so no broadcast from the task page can be
     * missed.
     */
    private Activity taskPage(String... actions) throws Exception {
        Activity offerList = Pages.offerList().get();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(offerList).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mBroadcasts.add(intent);
            }
        }, filter);
        Pages.call(Pages.web(offerList), "gigs", "performClick", "https://app.rewards.example/task/?tid=7&");
        return Pages.open(offerList).get();
    }

    /** The page answers the gigs_result its load asked for; true when the SDK took the answer. */
    private static boolean answer(WebView web, String json) throws InterruptedException {
        // Finishing the load makes the SDK load a script holding "return '<id>|…"; the id starts 8
        // characters after the index of "return '" (that text's length) and runs to the first '|'.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://app.rewards.example/task/?tid=7&");
        String script = shadowOf(web).getLastLoadedUrl();
        String id = script.substring(script.indexOf("return '") + 8, script.indexOf('|'));
        // The alert text "id|json" stands for the page's reply; the JsResult callback does
        // nothing, and the return value tells whether the SDK handled the alert.
        boolean taken = shadowOf(web).getWebChromeClient().onJsAlert(web, "", id + "|" + json, new JsResult(done -> { }));
        // Runs the work the answer queued, so broadcasts and finishing have happened before the
        // caller checks them.
        Pages.idle();
        return taken;
    }

    @Test
    public void gigsResultBroadcastsTheSubmittedTaskAndCloses() throws Exception {
        Activity task = taskPage("offerwall_callback_receiver", "offerwall_refresh_receiver");
        WebView web = Pages.web(task);
        // The clicked url already ends in '&', so adding "&app_sc=0" yields "&&".
        assertEquals("https://app.rewards.example/task/?tid=7&&app_sc=0", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).pushEntryToHistory("https://app.rewards.example/task/?tid=7&step=1");
        shadowOf(web).pushEntryToHistory("https://app.rewards.example/task/?tid=7&step=2");
        // The answer "null" is still taken, but it sends no broadcast.
        assertTrue(answer(web, "null"));
        assertTrue(mBroadcasts.isEmpty());
        // Without submitted_id, automated only sends the refresh broadcast, and the page stays
        // open.
        answer(web, "{\"automated\":true}");
        assertEquals("offerwall_refresh_receiver", mBroadcasts.get(0).getAction());
        assertFalse(task.isFinishing());

        answer(web, "{\"submitted_id\":\"7\",\"automated\":true}");
        // For submitted_id "7", the callback broadcast carries "7-1", and the page then finishes.
        assertEquals("7-1", mBroadcasts.get(1).getStringExtra("offerwall_submitted_task_id"));
        assertTrue(task.isFinishing());
    }

    @Test
    public void vpnHidesThePageAndActionsSendTheirBroadcasts() throws Exception {
        Activity task = taskPage("offerwall_refresh_receiver", "offerwall_gigs_history_refresh");
        WebView web = Pages.web(task);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A proxy is set only around onPageStarted, and the finally clears it so later tests see
        // none.
        System.setProperty("http.proxyHost", "proxy.example");
        try {
            client.onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        } finally {
            System.clearProperty("http.proxyHost");
        }
        client.onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertEquals(task.getString(R.string.no_offer_not_allowed_vpn), ((TextView) task.findViewById(R.id.error_label)).getText().toString());
        assertEquals(View.VISIBLE, task.findViewById(R.id.error).getVisibility());
        assertEquals(View.GONE, web.getVisibility());

        Pages.callFromScript(web, "gigs", "popUp", "Step done");
        assertEquals("Step done", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // "open,Submitted" sends both broadcasts, the refresh before the history refresh.
        Pages.call(web, "gigs", "onActionComplete", "open,Submitted");
        assertEquals("offerwall_refresh_receiver", mBroadcasts.get(0).getAction());
        assertEquals("offerwall_gigs_history_refresh", mBroadcasts.get(1).getAction());

        // a gigs_result that is not JSON ends the page
        answer(web, "{\"submitted_id\":");
        assertTrue(task.isFinishing());
    }
}
