/*
 * Checks how the offer list's WebView hands picked files, popups and app usage data to the page. A
 * helper answers the pick the SDK starts for a result. After it, the test reads the script the
 * WebView loads or the ValueCallback it is given. The usage test changes the app-op mode and
 * pauses and resumes the activity, as a return from system settings would. Its checkAppUsage
 * checks rely on the mode left behind by that loop.
 */
package com.torvito.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowUsageStatsManager;

@RunWith(RobolectricTestRunner.class)
public class UploadsUsageTest {

    /**
     * Answers the pick the SDK just started for a result by returning OK with the picked uri as
     * data. If the intent is a chooser, the inner EXTRA_INTENT is what must be ACTION_GET_CONTENT.
     */
    private static void answer(Activity activity, Uri picked) {
        ShadowActivity shadow = shadowOf(activity);
        Intent asked = shadow.getNextStartedActivityForResult().intent;
        // the file chooser asks through a chooser that also offers the camera
        Intent picker = asked.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, (picker != null ? picker : asked).getAction());
        shadow.receiveResult(asked, Activity.RESULT_OK, new Intent().setData(picked));
    }

    @Test
    public void galleryChooserAndPopupHandTheirResultsToThePage() throws Exception {
        Activity activity = Pages.offerList().get();
        WebView web = Pages.web(activity);
        File image = new File(activity.getCacheDir(), "proof.png");
        // A seeded Random fills every pixel, so the same 160 by 160 image is written on each run.
        Bitmap bitmap = Bitmap.createBitmap(new Random(1).ints(160 * 160).toArray(), 160, 160, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Pages.call(web, "gigs", "openGallery", "onPicked");
        answer(activity, Uri.fromFile(image));
        String script = shadowOf(web).getLastLoadedUrl();
        // The page gets a base64 JPEG (hence the "/9j/" start) and the PNG file's size in whole KB
        // as a double. For example, a 77000-byte file gives 77000 / 1024 = 75, written as "75.0".
        assertTrue(script, script.startsWith("javascript:onPicked(\"/9j/") && script.endsWith("\"," + image.length() / 1024 + ".0)"));

        // A one-slot holder, because the lambda can only write through an effectively final
        // variable.
        Uri[][] chosen = new Uri[1][];
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // A null FileChooserParams is passed, and the content uri must come back unchanged as a
        // one-element array.
        chrome.onShowFileChooser(web, uris -> chosen[0] = uris, null);
        answer(activity, Uri.parse("content://media/external/images/5"));
        assertArrayEquals(new Uri[] {Uri.parse("content://media/external/images/5")}, chosen[0]);

        // The message targets a main-looper Handler and carries the transport into which the
        // popup's WebView is placed.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = web.new WebViewTransport();
        chrome.onCreateWindow(web, false, true, message);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        // Closing the WebView taken back from the transport must dismiss the dialog that
        // onCreateWindow showed.
        chrome.onCloseWindow(((WebView.WebViewTransport) message.obj).getWebView());
        assertFalse(popup.isShowing());
    }

    @Test
    public void appUsageAccessRunsTheCallbackOnceGrantedAndReportsUsage() throws Exception {
        ActivityController<Activity> controller = Pages.offerList();
        Activity activity = controller.get();
        WebView web = Pages.web(activity);
        String page = shadowOf(web).getLastLoadedUrl();
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        // IGNORED runs first, so a callback must not fire then. That leaves the loaded url still
        // the page's own, which ALLOWED then replaces.
        for (int mode : new int[] {AppOpsManager.MODE_IGNORED, AppOpsManager.MODE_ALLOWED}) {
            Pages.call(web, "gigs", "enableAppUsagePermission", "granted()");
            assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
            shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), activity.getPackageName(), mode);
            // Pausing and resuming stands in for coming back from the settings screen, and that is
            // when the SDK checks the mode again.
            controller.pause().resume();
            assertEquals(mode == AppOpsManager.MODE_ALLOWED ? "javascript:granted()" : page, shadowOf(web).getLastLoadedUrl());
        }

        PackageInfo game = new PackageInfo();
        game.packageName = "com.game";
        game.firstInstallTime = 1000;
        shadowOf(activity.getPackageManager()).installPackage(game);
        UsageStatsManager usage = (UsageStatsManager) activity.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_YEARLY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName("com.game").setFirstTimeStamp(1000).setLastTimeStamp(9000).setLastTimeUsed(5000).setTotalTimeInForeground(600).build());
        // Install time 1000 and 600 of foreground time come from the installed package and its
        // yearly stats.
        assertEquals("{\"enabled\":true,\"appInstalledTime\":1000,\"appUsageTime\":600}", Pages.call(web, "gigs", "checkAppUsage", "com.game"));
        // An unknown package gets zeros, yet enabled stays true because the loop left the mode at
        // MODE_ALLOWED.
        assertEquals("{\"enabled\":true,\"appInstalledTime\":0,\"appUsageTime\":0}", Pages.call(web, "gigs", "checkAppUsage", "com.other"));
    }
}
