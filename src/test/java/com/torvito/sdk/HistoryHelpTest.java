/*
 * Drives the history and help pages opened from the offer list's menu. The history page's gigs
 * bridge opens only task links, as a gigs_item_page, and a refresh broadcast makes the page
 * reload. The help URL reports whether an HTTP proxy is set.
 */
package com.torvito.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HistoryHelpTest {

    private static final String TASK = "https://app.rewards.example/task/?tid=9&";

    @Test
    public void historyOpensWebTasksAndRefreshesOnItsBroadcast() throws Exception {
        Activity offerList = Pages.offerList().get();
        shadowOf(offerList).clickMenuItem(R.string.history);
        ActivityController<Activity> controller = Pages.open(offerList);
        Activity history = controller.get();
        WebView web = Pages.web(history);

        // A market link passed to performClick starts no activity.
        Pages.call(web, "gigs", "performClick", "market://details?id=x", 9);
        assertNull(shadowOf(history).getNextStartedActivity());
        Pages.call(web, "gigs", "performClick", TASK, 9);
        Intent task = shadowOf(history).getNextStartedActivity();
        assertEquals("gigs_item_page", task.getStringExtra("page_type"));
        assertEquals(TASK, task.getStringExtra("gigs_link"));

        // The broadcast is delivered on the next idle; the single reload is checked after a pause
        // and resume.
        LocalBroadcastManager.getInstance(history).sendBroadcast(new Intent("offerwall_gigs_history_refresh"));
        Pages.idle();
        controller.pause().resume();
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void helpPageCarriesTheVpnAndGigFlags() throws Exception {
        Activity offerList = Pages.offerList().get();
        // The proxy property is set only around the click, so the help URL built then carries
        // vpn=1; it is cleared in finally so later tests see no proxy.
        System.setProperty("http.proxyHost", "proxy.example");
        try {
            shadowOf(offerList).clickMenuItem(R.string.help);
        } finally {
            System.clearProperty("http.proxyHost");
        }
        String url = Pages.url(Pages.open(offerList).get());
        assertTrue(url, url.startsWith("https://app.rewards.example/profile/?ty=faq&vpn=1&gig=0"));
    }
}
