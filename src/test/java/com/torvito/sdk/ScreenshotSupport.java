/*
 * Plays the setup the screenshot tests need: declared and held permissions, app-op modes, and
 * usage stats that decide which app counts as in front. It also answers permission requests and
 * dialogs, supplies a media projection consent, and feeds frames to an ImageReader. reset must run
 * first in a test, as it clears prefs and the ScreenshotManager statics, points the screenshot
 * directory into the cache and refuses drawing over other apps. Screen keeps the surface a capture
 * draws into, showFrame posts one frame on it, and Frame fills that frame with pixels.
 */
package com.torvito.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.view.Surface;

import androidx.appcompat.app.AlertDialog;

import com.screenshot.ScreenshotActivity;
import com.screenshot.ScreenshotManager;
import com.torvito.sdk.offerwall.SubActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.time.Duration;

/** Plays the system, the display and the person around the screenshot flow. */
class ScreenshotSupport {
    static final String TASK = "https://www.offers.example/gig/?id=7";
    static final String FILTER = "https://www.offers.example/tasks/?cat=2";
    static final String USAGE = "android.permission.PACKAGE_USAGE_STATS";
    static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    static final String OVERLAY = "android.permission.SYSTEM_ALERT_WINDOW";
    static final int SCREEN_PIXEL = 0xFF00C000;
    /**
     * Added to each lastTimeUsed so a later entry always ranks as more recent, even within one
     * millisecond; it is static and never reset, so it keeps rising across tests.
     */
    private static int sUsed;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Fresh prefs and statics; the host declares these permissions and has none granted. */
    static void reset(String... declared) throws Exception {
        Application app = app();
        Pages.reset();
        // Cleared so a forced notification setting does not carry over from an earlier test.
        ReflectionHelpers.setStaticField(ScreenshotManager.class, "forceNotification", false);
        ScreenshotActivity.setListener(null);
        ScreenshotManager.screenshotDirectory = app.getCacheDir() + "/Screenshot/";
        // Created so tests can place or look for screenshot files in it.
        new java.io.File(ScreenshotManager.screenshotDirectory).mkdirs();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 4096);
        // The package's requested permissions are replaced with the declared list before the info
        // is installed again.
        info.requestedPermissions = declared;
        shadowOf(app.getPackageManager()).installPackage(info);
        // Drawing over other apps starts out refused; tests allow it through ShadowSettings.
        appOp(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, AppOpsManager.MODE_ERRORED);
    }

    static void appOp(String op, int mode) {
        shadowOf(app().getSystemService(AppOpsManager.class)).setMode(op, Process.myUid(), app().getPackageName(), mode);
    }

    /** Usage access granted, the apps used in this order: the last one is in front. */
    static void usage(String... apps) {
        appOp(AppOpsManager.OPSTR_GET_USAGE_STATS, AppOpsManager.MODE_ALLOWED);
        long now = System.currentTimeMillis();
        for (int i = 0; i < apps.length; i++) {
            // Each app gets a daily entry; lastTimeUsed rises with the argument order, so the last
            // app is the newest.
            shadowOf(app().getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                    UsageStatsBuilder.newBuilder().setPackageName(apps[i]).setFirstTimeStamp(now - 1000)
                            .setLastTimeStamp(now).setLastTimeUsed(now + sUsed++).build());
        }
    }

    static ActivityController<SubActivity> taskPage() throws Exception {
        Intent intent = new Intent(app(), SubActivity.class).putExtra("page_type", "gigs_item_page")
                .putExtra("gigs_link", TASK).putExtra("gigs_filter_link", FILTER);
        ActivityController<SubActivity> page = Robolectric.buildActivity(SubActivity.class, intent).setup();
        // Waits until the task page's WebView has loaded its URL.
        Pages.url(page.get());
        return page;
    }

    /** The page calls its bridge. */
    static Object bridge(Activity page, String method, Object... args) throws Exception {
        // Called on the test thread, unlike the script-style calls made from a JavaBridge thread.
        return Pages.call(page.findViewById(R.id.web), "gigs", method, args);
    }

    /** The person answers the storage permission request that the page made last. */
    static void answerStorage(Activity page, boolean granted) {
        if (granted) {
            // Granting before the result is delivered makes permission checks made while handling
            // it agree with the answer.
            shadowOf(app()).grantPermissions(STORAGE);
        }
        Intent request = shadowOf(page).getNextStartedActivity();
        // The request shows up as a started activity; its result carries the names and results
        // arrays, 0 for granted and -1 for denied.
        shadowOf(page).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{granted ? 0 : -1}));
    }

    static void idle(long millis) {
        // Advances the main looper's clock, running every task posted to be due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String dialogMessage() {
        return ((android.widget.TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    static void clickOk() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    /** The system's answer to the screen-capture consent: a media projection token. */
    static Intent consent() {
        Binder token = new Binder();
        // The Binder answers as an IMediaProjection whose calls do nothing, so the projection
        // manager can build a projection from the returned extras.
        token.attachInterface(ReflectionHelpers.createNullProxy(IMediaProjection.class), "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        return new Intent().putExtras(extras);
    }

    /** The display mirrored into the capture's ImageReader shows one frame. */
    static void showFrame() {
        // Locking and posting an empty canvas on the captured surface hands the reader one frame;
        // idle(0) delivers it. Screen must be among the test's shadows for the surface to be
        // recorded.
        Screen.surface.unlockCanvasAndPost(Screen.surface.lockCanvas(null));
        idle(0);
    }

    @Implements(ImageReader.class)
    public static class Screen extends ShadowImageReader {
        /**
         * Replaced each time a reader creates its surface, so it holds the latest one.
         */
        static Surface surface;

        @Override
        @Implementation
        protected Surface nativeGetSurface() {
            return surface = super.nativeGetSurface();
        }
    }

    /** The frame's pixels: the screen in SCREEN_PIXEL, rows padded with other pixels. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class Frame extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation
        protected Image.Plane[] getPlanes() {
            // Each row holds width screen pixels then 8 padding pixels, 4 bytes each. For width
            // 1080 the stride is 1088 × 4 = 4352 bytes, and i % 1088 below 1080 picks a screen
            // column. Reading rows at width × 4 instead of the stride would pull padding into the
            // right edge.
            final int width = getWidth(), stride = (width + 8) * 4;
            final ByteBuffer pixels = ByteBuffer.allocate(stride * getHeight());
            for (int i = 0; i < pixels.capacity() / 4; i++) {
                pixels.putInt(i % (width + 8) < width ? SCREEN_PIXEL : 0xFFFF0000);
            }
            // putInt left the position at the end; rewinding lets the reader start at byte 0.
            pixels.rewind();
            return new Image.Plane[]{new Image.Plane() {
                public int getRowStride() {
                    return stride;
                }

                public int getPixelStride() {
                    return 4;
                }

                public ByteBuffer getBuffer() {
                    return pixels;
                }
            }};
        }
    }
}
