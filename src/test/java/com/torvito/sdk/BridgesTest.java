/*
 * Calls the offer list's "gigs" bridge methods and checks how the app responds: the activity each
 * one starts, toasts, dialogs, the snackbar, the refresh spinner, history clearing and callbacks
 * between pages. open() builds the offer list and its WebView. call() returns the next started
 * activity after the bridge call, so each check reads the intent that call produced.
 */
package com.torvito.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BridgesTest {

    private Activity mOfferList;
    private WebView mWeb;

    /**
     * getNextStartedActivity removes the intent it returns and gives null when none was started,
     * so each result belongs to this call alone.
     */
    private Intent call(String name, Object... args) throws Exception {
        Pages.call(mWeb, "gigs", name, args);
        return shadowOf(mOfferList).getNextStartedActivity();
    }

    private void open() throws Exception {
        mOfferList = Pages.offerList().get();
        mWeb = Pages.web(mOfferList);
    }

    @Test
    public void navigationOpensPagesAppsAndLinks() throws Exception {
        open();
        // A task link opens the item page with the custom user agent; with a title passed first,
        // the link opens other_page instead.
        Intent task = call("performClickCustomUA", "https://app.rewards.example/task/?tid=5&");
        assertEquals("gigs_item_page", task.getStringExtra("page_type"));
        assertTrue(task.getBooleanExtra("is_webview_custom_ua", false));
        Intent other = call("performClickCustomUA", "Rules", "https://www.offers.example/rules");
        assertEquals("other_page", other.getStringExtra("page_type"));
        assertTrue(other.getBooleanExtra("is_webview_custom_ua", false));
        // performClick on a plain link starts a VIEW intent with that data and no custom-UA extra.
        Intent web = call("performClick", "https://www.example.com/a");
        assertEquals(Uri.parse("https://www.example.com/a"), web.getData());
        assertFalse(web.hasExtra("is_webview_custom_ua"));

        // With no handler for the web link, openExternalApp opens the app URI; once a browser
        // resolves the links below, the web link is opened instead.
        assertEquals("game://open", call("openExternalApp", "https://game.example/", "game://open").getDataString());
        // checkActivities(true) makes Robolectric reject intents nothing resolves, so resolution
        // starts to matter from here on.
        shadowOf(mOfferList.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.browser";
        browser.activityInfo.name = "Browser";
        for (String link : new String[] {"https://game.example/", "market://details?id=com.game", "https://www.example.com/b"}) {
            shadowOf(mOfferList.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), browser);
        }
        assertEquals("https://game.example/", call("openExternalApp", "https://game.example/", "game://open").getDataString());
        // A store web link is opened in its market: form once that form resolves.
        assertEquals("market://details?id=com.game", call("openLink", "https://play.google.com/store/apps/details?id=com.game").getDataString());
        // A market link is started with exactly FLAG_ACTIVITY_NEW_TASK.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, call("openLink", "market://details?id=com.game").getFlags());
        assertEquals("https://www.example.com/b", call("openLink", "https://www.example.com/b").getDataString());
    }

    @Test
    public void pageHelpersShowTellAndCallBack() throws Exception {
        open();
        Pages.callFromScript(mWeb, "gigs", "popUp", "Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        Pages.callFromScript(mWeb, "gigs", "confirmDialog", "Leave?", "Progress is lost", "leave()");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button queues the script passed to confirmDialog; idling lets it load as
        // javascript:leave().
        Pages.idle();
        assertEquals("javascript:leave()", shadowOf(mWeb).getLastLoadedUrl());
        call("showSnackbar", "Task sent");
        assertEquals("Task sent", ((TextView) mOfferList.findViewById(R.id.snackbar_text)).getText().toString());

        SwipeRefreshLayout swipe = mOfferList.findViewById(R.id.swipeContainer);
        call("setLoading", true);
        assertTrue(swipe.isRefreshing());
        call("showProgress", false);
        assertFalse(swipe.isRefreshing());
        call("setLoading", true);
        // onUploadComplete also stops the spinner that setLoading started.
        Pages.callFromScript(mWeb, "gigs", "onUploadComplete");
        assertFalse(swipe.isRefreshing());

        // The pushed entry is dropped only when onPageFinished runs after clearHistory, so
        // canGoBack turns false.
        shadowOf(mWeb).pushEntryToHistory("https://www.offers.example/tasks/?op=category&cid=3");
        call("clearHistory");
        shadowOf(mWeb).getWebViewClient().onPageFinished(mWeb, "https://www.offers.example/tasks/?op=category&cid=3");
        assertFalse(mWeb.canGoBack());

        assertEquals("http://www.facebook.com/YOUR_FACEBOOK_PAGE_ID", call("callSupport").getDataString());

        // A listener registered on the offer list under a name is fired from the rules page: its
        // script runs in the offer list's WebView, and the rules page finishes.
        call("createCallbackListener", "rules_done");
        Activity rules = Pages.open(call("performClick", "Rules", "https://www.offers.example/rules")).get();
        Pages.call(Pages.web(rules), "gigs", "triggerCallbackListener", "reload()", "rules_done");
        assertEquals("javascript:reload()", shadowOf(mWeb).getLastLoadedUrl());
        assertTrue(rules.isFinishing());
    }
}
