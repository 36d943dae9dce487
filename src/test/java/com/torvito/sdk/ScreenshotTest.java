/*
 * Runs the screenshot flow. A task page asks through its gigs bridge for a screenshot of a target
 * app, collects the overlay, usage-access and storage grants in turn, opens the target, and starts
 * ScreenshotService five seconds later. The service offers a floating button or a notification,
 * ScreenshotActivity captures and saves a JPEG, and the saved file leads the host back to the task
 * page. With usage, storage and overlay declared the overlay style runs. With storage alone, or a
 * manufacturer named in force_notification_screenshot, the notification style and its one-time
 * tutorial run. Each test starts with reset.
 */
package com.torvito.sdk;

import static com.torvito.sdk.ScreenshotSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.screenshot.ScreenshotActivity;
import com.screenshot.ScreenshotService;
import com.screenshot.ScreenshotTutorialActivity;
import com.torvito.sdk.offerwall.OfferwallActivity;
import com.torvito.sdk.offerwall.SubActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotTest {

    private static Intent serviceIntent() {
        // The extras match those checked in assertServiceStartsLater, with the target named as
        // both top_most_app and opened_app.
        return new Intent(app(), ScreenshotService.class).putExtra("file_name", "n1").putExtra("gig_link", TASK)
                .putExtra("gig_filter_link", FILTER).putExtra("top_most_app", "com.target.app").putExtra("opened_app", "com.target.app");
    }

    private static ScreenshotService startService() {
        // Runs onCreate and then onStartCommand, as for a first start.
        return Robolectric.buildService(ScreenshotService.class, serviceIntent()).create().startCommand(0, 1).get();
    }

    private static List<View> windows(ScreenshotService service) {
        // The views the service added through WindowManager, read from its shadow.
        return ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(WindowManager.class))).getViews();
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf(app().getSystemService(NotificationManager.class));
    }

    /** The task page asks for a screenshot of its target app. */
    private static void askForScreenshot(Activity page) throws Exception {
        // The call runs on a thread named JavaBridge, as a page's script makes it, so handling a
        // request that arrives off the main thread is exercised.
        Pages.callFromScript(page.findViewById(R.id.web), "gigs", "openScreenshotService", "n1", "com.target.app");
    }

    private static void assertStarted(Activity from, String expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // toUri(0) puts action, data and component into one string, so one contains check fits a
        // market link, a component or a browser URL.
        assertTrue(next.toUri(0), next.toUri(0).contains(expected));
    }

    private static void assertServiceStartsLater(Activity page) {
        // The service start is delayed: none at 4900 ms, one at 5000 ms.
        idle(4900);
        assertNull(shadowOf(page).getNextStartedService());
        idle(100);
        Intent service = shadowOf(page).getNextStartedService();
        assertEquals(ScreenshotService.class.getName(), service.getComponent().getClassName());
        assertEquals("n1", service.getStringExtra("file_name"));
        // The task link is checked only as a prefix.
        assertTrue(service.getStringExtra("gig_link").startsWith(TASK));
        assertEquals(FILTER, service.getStringExtra("gig_filter_link"));
    }

    @Test
    public void overlayStyleAsksForEachGrantInTurnThenOpensTheStoreAndStartsTheService() throws Exception {
        reset(USAGE, STORAGE, OVERLAY);
        ActivityController<SubActivity> page = taskPage();
        Activity activity = page.get();
        askForScreenshot(activity);
        // A dialog explains the grants first; its OK starts the chain.
        assertEquals(app().getString(R.string.screenshot_permission), dialogMessage());
        clickOk();

        Intent overlay = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // With overlays now allowed and the settings screen returning, the next step opens usage
        // access settings.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(overlay, Activity.RESULT_OK, null);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        usage("com.target.app");
        // Usage access is granted while the page is away; resuming it moves on to the storage
        // request.
        page.pause().resume();
        assertEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answerStorage(activity, true);

        // The target is not installed, so its store link opens, and the service follows five
        // seconds later.
        assertStarted(activity, "market://details?id=com.target.app");
        assertServiceStartsLater(activity);
    }

    @Test
    public void notificationStyleShowsTheTutorialOnceThenOpensTheApp() throws Exception {
        reset(STORAGE);
        Activity activity = taskPage().get();
        askForScreenshot(activity);
        // With only storage declared, the dialog asks just for storage.
        assertEquals(app().getString(R.string.screenshot_storage_permission), dialogMessage());
        clickOk();
        answerStorage(activity, true);

        // The tutorial is started for a result; its button finishes it, and its result code and
        // intent are fed back to the page.
        IntentForResult tutorial = shadowOf(activity).getNextStartedActivityForResult();
        Activity shown = Robolectric.buildActivity(ScreenshotTutorialActivity.class, tutorial.intent).setup().get();
        shown.findViewById(R.id.tutorial_button).performClick();
        assertTrue(shown.isFinishing());
        shadowOf(activity).receiveResult(tutorial.intent, shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
        assertStarted(activity, "market://details?id=com.target.app");
        assertServiceStartsLater(activity);

        // Asked again, the page goes straight to the store: no dialog and no tutorial.
        askForScreenshot(activity);
        assertStarted(activity, "market://details?id=com.target.app");
    }

    @Test
    public void targetsRefusalsAndTheManufacturerRule() throws Exception {
        reset(USAGE, STORAGE, OVERLAY);
        Activity activity = taskPage().get();
        // Refused overlay: the chain stops there.
        askForScreenshot(activity);
        clickOk();
        // A cancelled overlay screen ends the chain with nothing started.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Refused storage: nothing opens.
        ShadowSettings.setCanDrawOverlays(true);
        usage("com.target.app");
        askForScreenshot(activity);
        clickOk();
        // Overlay and usage are now granted but storage is refused, so nothing opens.
        answerStorage(activity, false);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Granted with the screenshot already saved: the page reloads instead.
        new File(com.screenshot.ScreenshotManager.screenshotDirectory, "screenshot_n1.jpg").createNewFile();
        askForScreenshot(activity);
        clickOk();
        answerStorage(activity, true);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, shadowOf((android.webkit.WebView) activity.findViewById(R.id.web)).getReloadInvocations());

        // All granted: an installed app opens itself, a link the browser, the store variant the store.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(new android.content.ComponentName("com.target.app", "com.target.app.Main"));
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(new android.content.ComponentName("com.target.app", "com.target.app.Main"),
                new android.content.IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        askForScreenshot(activity);
        assertStarted(activity, "component=com.target.app/.Main");
        // The three-argument form with a null third argument opens the same; Pages matches null to
        // a String parameter.
        bridge(activity, "openScreenshotService", "n1", "com.target.app", null);
        assertStarted(activity, "component=com.target.app/.Main");
        // A web link in place of a package opens that URL, which toUri writes before #Intent;.
        bridge(activity, "openScreenshotService", "n1", "https://shop.example/item");
        assertStarted(activity, "https://shop.example/item#Intent;");
        // openPlaystoreScreenshotService opens the store even though the target is installed.
        bridge(activity, "openPlaystoreScreenshotService", "n1", "com.target.app");
        assertStarted(activity, "market://details?id=com.target.app");

        // force_notification_screenshot naming this manufacturer: notification style, so the tutorial.
        app().getSharedPreferences("torvito_offer_wall", 0).edit()
                .putString("notice_response", "{\"force_notification_screenshot\":[\"" + Build.MANUFACTURER + "\"]}").commit();
        // The manufacturer rule in notice_response switches to notification style despite the
        // declared overlay, so the unseen tutorial is started for a result.
        askForScreenshot(activity);
        assertEquals(ScreenshotTutorialActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void floatingButtonTapsDragsAndCloses() throws Exception {
        reset(USAGE, STORAGE, OVERLAY);
        ScreenshotService service = startService();
        List<View> windows = windows(service);
        // The overlay style adds two windows: the button, and a remove target hidden until a long
        // press.
        assertEquals(2, windows.size());
        View button = windows.get(0), remove = windows.get(1);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(View.GONE, remove.getVisibility());

        // A tap without usage access opens its settings from the application context.
        touch(button, MotionEvent.ACTION_DOWN, 100, 100);
        touch(button, MotionEvent.ACTION_UP, 100, 100);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());

        usage("com.target.app");
        // With the target newest in usage stats, a tap starts the capture for file n1.
        touch(button, MotionEvent.ACTION_DOWN, 100, 100);
        touch(button, MotionEvent.ACTION_UP, 100, 100);
        Intent capture = shadowOf(app()).getNextStartedActivity();
        assertEquals(ScreenshotActivity.class.getName(), capture.getComponent().getClassName());
        assertEquals("n1", capture.getStringExtra("file_name"));

        // With another app now in front, the tap starts nothing and shows an error, whose OK opens
        // the target's store page.
        usage("com.other.app");
        touch(button, MotionEvent.ACTION_DOWN, 100, 100);
        touch(button, MotionEvent.ACTION_UP, 100, 100);
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals(app().getString(R.string.screenshot_error), dialogMessage());
        clickOk();
        assertEquals("market://details?id=com.target.app", shadowOf(app()).getNextStartedActivity().getDataString());

        // After a drag from x 200 to 120 and 400 ms, the button's window sits at x 0.
        touch(button, MotionEvent.ACTION_DOWN, 200, 100);
        touch(button, MotionEvent.ACTION_MOVE, 120, 100);
        touch(button, MotionEvent.ACTION_UP, 120, 100);
        idle(400);
        assertEquals(0, ((WindowManager.LayoutParams) button.getLayoutParams()).x);

        // Held down 500 ms, the button shows the remove target.
        touch(button, MotionEvent.ACTION_DOWN, 30, 100);
        idle(500);
        assertEquals(View.VISIBLE, remove.getVisibility());
        // Released at (160, 460), the button hides and the service stops itself 600 ms on.
        touch(button, MotionEvent.ACTION_MOVE, 160, 460);
        touch(button, MotionEvent.ACTION_UP, 160, 460);
        assertEquals(View.GONE, button.getVisibility());
        idle(600);
        assertEquals(ScreenshotService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    private static void touch(View view, int action, int x, int y) {
        // Both event times are 0, so any hold is timed by the looper's clock advanced in idle, not
        // by the events.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        idle(0);
    }

    @Test
    public void notificationStyleServicePostsTheNotificationThatOpensTheCapture() throws Exception {
        reset(STORAGE);
        ScreenshotService service = startService();
        // The notification style adds no windows and posts notification 1 with an immutable
        // content intent that opens the capture.
        assertEquals(0, windows(service).size());
        android.app.Notification notification = notifications().getNotification(1);
        assertEquals(app().getString(R.string.screenshot_notification_title), shadowOf(notification).getContentTitle());
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        notification.contentIntent.send();
        Intent capture = shadowOf(app()).getNextStartedActivity();
        assertEquals(ScreenshotActivity.class.getName(), capture.getComponent().getClassName());
        assertEquals("n1", capture.getStringExtra("file_name"));
    }

    @Test
    @Config(shadows = {ScreenshotSupport.Screen.class, ScreenshotSupport.Frame.class})
    public void captureIsSavedAsJpegAndReportedToTheService() throws Exception {
        reset(STORAGE);
        startService();
        Intent intent = new Intent(app(), ScreenshotActivity.class).putExtra("file_name", "n1");

        Activity refused = Robolectric.buildActivity(ScreenshotActivity.class, intent).setup().get();
        // The consent request is looked for after 500 ms of looper time.
        idle(500);
        // Refused consent shows a toast and finishes the activity.
        shadowOf(refused).receiveResult(shadowOf(refused).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(app().getString(R.string.screenshot_denied_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());

        Activity given = Robolectric.buildActivity(ScreenshotActivity.class, intent).setup().get();
        idle(500);
        IntentForResult ask = shadowOf(given).getNextStartedActivityForResult();
        assertEquals(1, ask.requestCode);
        // Granted consent leaves the activity open until a frame arrives.
        shadowOf(given).receiveResult(ask.intent, Activity.RESULT_OK, consent());
        assertFalse(given.isFinishing());
        showFrame();

        Bitmap saved = BitmapFactory.decodeFile(com.screenshot.ScreenshotManager.screenshotDirectory + "screenshot_n1.jpg");
        WindowManager windows = app().getSystemService(WindowManager.class);
        assertEquals(windows.getDefaultDisplay().getWidth(), saved.getWidth());
        assertEquals(windows.getDefaultDisplay().getHeight(), saved.getHeight());
        int edge = saved.getPixel(saved.getWidth() - 1, saved.getHeight() / 2);
        // At mid-height in the rightmost column, the byte SCREEN_PIXEL holds as 0xC0 must be
        // within 8 of it. The byte shifted by 16 must be below 8, where padding would give 0xFF;
        // the margin of 8 allows for JPEG loss.
        assertTrue(Integer.toHexString(edge), Math.abs(((edge >> 8) & 0xFF) - 0xC0) < 8 && ((edge >> 16) & 0xFF) < 8);
        // Once the file is saved, the activity finishes and notification 1 is gone.
        assertTrue(given.isFinishing());
        assertNull(notifications().getNotification(1));
    }

    @Test
    public void savedScreenshotReopensTheTaskPageThroughTheHost() throws Exception {
        reset(STORAGE);
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Offerwall.initApp(host, "key", "user");
        // Reporting a saved file posts no notification and stops the service.
        startService().onScreenshotSaved("/any/screenshot_n1.jpg");
        assertEquals(0, notifications().size());
        assertEquals(ScreenshotService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());

        // The relaunch targets the host's own class and sets AZ_SCREENSHOT.
        Intent relaunch = shadowOf(app()).getNextStartedActivity();
        assertEquals(AppCompatActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(relaunch.getBooleanExtra(Offerwall.AZ_SCREENSHOT, false));
        // Passed to onNewIntent, it opens the offerwall at FILTER, which then opens the task page
        // at TASK.
        Offerwall.onNewIntent(host, relaunch);
        Activity offerwall = Robolectric.buildActivity(OfferwallActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        assertEquals(FILTER, Pages.url(offerwall));
        Intent task = shadowOf(offerwall).getNextStartedActivity();
        assertEquals(TASK, task.getStringExtra("gigs_link"));
        assertTrue(Pages.url(Robolectric.buildActivity(SubActivity.class, task).setup().get()).startsWith(TASK));
    }

    @Test
    public void screenshotBase64AndDelete() throws Exception {
        reset(STORAGE);
        shadowOf(app()).grantPermissions(STORAGE);
        Activity page = taskPage().get();
        // With no file yet, the call gives null.
        assertNull(bridge(page, "getScreenshotBase64", "n1"));
        File file = new File(com.screenshot.ScreenshotManager.screenshotDirectory, "screenshot_n1.jpg");
        Bitmap image = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.JPEG, 70, out);
        }
        // The JSON holds the JPEG as Base64 under image and the size in whole kilobytes: a
        // 5500-byte file gives 5, matching the integer division.
        org.json.JSONObject json = new org.json.JSONObject((String) bridge(page, "getScreenshotBase64", "n1"));
        byte[] jpeg = android.util.Base64.decode(json.getString("image"), 0);
        assertEquals(300, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
        assertEquals(file.length() / 1024, json.getDouble("size"), 0);
        // Deleting removes the file, after which the call returns null again.
        bridge(page, "deleteScreenshot", "n1");
        assertFalse(file.exists());
        assertNull(bridge(page, "getScreenshotBase64", "n1"));
    }
}
