/*
 * Runs a floating overlay button or, in notification style, a high-priority notification that
 * leads the user to a screenshot screen, and reacts when that screen reports a saved screenshot.
 * Launch extras supply the screenshot file name, an expected package list, the opened URL or
 * package and two links. onCreate builds the overlay windows unless notification style is chosen,
 * and onStartCommand stores the extras and posts the notification. Dragging the button moves it, a
 * long press reveals a drop target that closes the service, and a short tap uses usage stats to
 * check that the most recent foreground app is the expected one before opening the screenshot
 * screen. When onScreenshotSaved fires, the notification is cleared, the links are saved to
 * preferences, a launcher activity is started and the service stops itself.
 */
package com.screenshot;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.torvito.sdk.Offerwall;
import com.torvito.sdk.R;
import com.torvito.util.AppResources;
import com.torvito.util.NetworkUtils;
import com.torvito.util.PrefsStore;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Acts as its own touch listener for the overlay button and as the screenshot callback that
 * onCreate registers with ScreenshotActivity.
 */
public class ScreenshotService extends Service implements View.OnTouchListener, ScreenshotActivity.ScreenshotCallback {

    /**
     * Returns true only on Lollipop or later, when the usage-stats app op is MODE_ALLOWED for this
     * uid and package and a daily query over the last 1,000,000 ms (about 16.7 minutes) returns at
     * least one entry; an allowed op with no recorded usage in that window still yields false.
     */
    public static boolean hasUsageStatsPermission(@NonNull Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }

        AppOpsManager appOps = (AppOpsManager)
                context.getSystemService(Context.APP_OPS_SERVICE);
        if (appOps == null) {
            return false;
        }
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), context.getPackageName());
        if (mode != AppOpsManager.MODE_ALLOWED) {
            return false;
        }

        long time = System.currentTimeMillis();
        UsageStatsManager usageStatsManager = (UsageStatsManager)context.getSystemService(USAGE_STATS_SERVICE);
        List<UsageStats> usageStats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000*1000, time);

        return (usageStats != null && !usageStats.isEmpty());
    }

    /**
     * Animates the overlay's x from the given value to 0 over 300 ms; each frame writes the
     * rounded value into the view's own layout params and pushes them with updateViewLayout.
     */
    private void animateXToLeft(int x) {
        // Animate X to left of screen

        ValueAnimator animator = ValueAnimator.ofFloat(x, 0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Frames that arrive after onDestroy are dropped, since the view has then been
                // removed from the window manager and updating a detached view throws.
                if (!destroyed) {
                    WindowManager.LayoutParams lp = (WindowManager.LayoutParams) floatingView.getLayoutParams();
                    float xVal = (float) animation.getAnimatedValue();
                    lp.x = Math.round(xVal);
                    windowManager.updateViewLayout(floatingView, lp);
                }
            }
        });
        animator.setDuration(300);
        animator.start();
    }

    /**
     * Same as animateXToLeft, but it ends at the screen width stored in screenSize.
     */
    private void animateXToRight(int x) {
        ValueAnimator animator = ValueAnimator.ofFloat(x, screenSize.x);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (!destroyed) {
                    WindowManager.LayoutParams lp = (WindowManager.LayoutParams) floatingView.getLayoutParams();
                    float xVal = (float) animation.getAnimatedValue();
                    lp.x = Math.round(xVal);
                    windowManager.updateViewLayout(floatingView, lp);
                }
            }
        });
        animator.setDuration(300);
        animator.start();
    }

    /**
     * Chooses the side by the raw touch x: on a 1080 px wide screen, x of 540 or less snaps left
     * and 541 or more snaps right; snappedLeft records the choice.
     */
    private void snapToEdge(int x) {
        // Move to edge

        if (x <= screenSize.x / 2) {
            snappedLeft = true;
            animateXToLeft(x);
        } else {
            snappedLeft = false;
            animateXToRight(x);
        }
    }


    /**
     * Places the remove view centred horizontally and just below the bottom edge, then animates
     * its y up to the resting row over 300 ms; that row is the screen height minus 1.5 icon
     * widths, half of dpToPx(50) and getOffsetPx.
     */
    private void showRemoveView() {
        // Slide the remove view up from below the screen

        if (!destroyed) {
            int targetX = (screenSize.x - removeView.getWidth()) / 2;
            int targetY = (int) (screenSize.y - (buttonWidth * 1.5) - NetworkUtils.dpToPx(50) / 2 - getOffsetPx());

            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) removeView.getLayoutParams();
            lp.x = targetX;
            // Starting below the bottom edge relies on FLAG_LAYOUT_NO_LIMITS, set on removeParams
            // in onCreate, which lets the window sit outside the screen.
            lp.y = screenSize.y + removeView.getHeight();
            windowManager.updateViewLayout(removeView, lp);

            ValueAnimator animator = ValueAnimator.ofFloat(lp.y, targetY);
            animator.addUpdateListener(animation -> {
                if (!destroyed) {
                    WindowManager.LayoutParams lp1 = (WindowManager.LayoutParams) removeView.getLayoutParams();
                    float yVal = (float) animation.getAnimatedValue();
                    lp1.y = Math.round(yVal);
                    windowManager.updateViewLayout(removeView, lp1);
                }
            });
            animator.setDuration(300);
            animator.start();
        }
    }

    /**
     * Animates the remove view's y down past the bottom edge over 500 ms. With isClosed true the
     * button is hidden at once and the service is stopped when the animation ends, which runs
     * onDestroy and removes both overlay windows; with false only the remove view leaves.
     */
    private void hideRemoveView(boolean isClosed) {
        // Slide the remove view out below the screen, stopping the service when closed

        if (!destroyed) {
            if (isClosed) {
                floatingView.setVisibility(View.GONE);
            }
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) removeView.getLayoutParams();
            windowManager.updateViewLayout(removeView, lp);
            ValueAnimator animator = ValueAnimator.ofFloat(lp.y, (screenSize.y + removeView.getHeight()));
            animator.addUpdateListener(animation -> {
                if (!destroyed) {
                    WindowManager.LayoutParams lp1 = (WindowManager.LayoutParams) removeView.getLayoutParams();
                    float yVal = (float) animation.getAnimatedValue();
                    lp1.y = Math.round(yVal);
                    windowManager.updateViewLayout(removeView, lp1);
                }
            });

            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if(isClosed)
                        stopService(new Intent(getApplicationContext(), ScreenshotService.class));
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });

            animator.setDuration(500);
            animator.start();
        }
    }

    /**
     * Runs on a short tap. Without usage access it opens the usage-access settings; otherwise it
     * finds the package with the latest last-used time in the last 100,000 ms (100 s), ignoring
     * the "android" package. It opens the screenshot screen when the opened item is a web URL and
     * that package is a browser or an expected app, or when the package equals topMostApp exactly;
     * in any other case it shows a dialog whose button reopens the expected URL or app.
     */
    private void promptForTopApp() {
        if (!hasUsageStatsPermission(getApplicationContext())) {
            // Ask the user to grant usage access
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            // NEW_TASK is required to start an activity from a service context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);
                long currentTime = System.currentTimeMillis();
                List<UsageStats> usageStatsList = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,
                        currentTime - 1000 * 100, currentTime);

                if (usageStatsList != null && !usageStatsList.isEmpty()) {
                    // Keys are last-used times, so lastKey gives the most recent app; two packages
                    // with the same time keep only the one put last.
                    SortedMap<Long, UsageStats> appsByLastUse = new TreeMap<Long, UsageStats>();
                    for (UsageStats usageStats : usageStatsList) {
                        if (!usageStats.getPackageName().equals("android")) {
                            appsByLastUse.put(usageStats.getLastTimeUsed(), usageStats);
                        }
                    }

                    if (!appsByLastUse.isEmpty()) {
                        String topMostPackageName = appsByLastUse.get(appsByLastUse.lastKey()).getPackageName();

                        // installedApp stays null when the check fails, and the dialog handler
                        // then falls through to the market link.
                        String installedApp = null;
                        if (getApplicationContext() != null) {
                            if (NetworkUtils.isPackageInstalled(getApplicationContext(), topMostApp)) {
                                installedApp = topMostApp;
                            }
                        }
                        final String finalPackage = installedApp;

                        boolean validUrl = URLUtil.isNetworkUrl(openedApp);
                        if (validUrl) {
                            if (isBrowserOrTopApp(getApplicationContext(), openedApp, topMostPackageName)) {
                                openScreenshotActivity();
                                return;
                            }
                        }

                        // Compares the whole topMostApp string, so a comma-separated list matches
                        // here only if it holds a single package; lists are split only by
                        // isBrowserOrTopApp in the URL branch.
                        if (topMostApp != null && topMostPackageName != null && topMostApp.equals(topMostPackageName)) {
                            openScreenshotActivity();
                        } else {
                            // The dialog is built on the application context, so its window is
                            // given the overlay window type below to let it appear without an
                            // activity.
                            AlertDialog.Builder builder = new AlertDialog.Builder(getApplicationContext(), R.style.Theme_AppCompat_Light_Dialog);
                            builder.setMessage(R.string.screenshot_error);
                            builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // A URL is reopened in whichever app handles ACTION_VIEW for
                                    // it.
                                    if (URLUtil.isNetworkUrl(openedApp)) {
                                        Intent i = new Intent(Intent.ACTION_VIEW);
                                        i.setData(Uri.parse(openedApp));
                                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(i);
                                    } else {
                                        Intent intent = null;
                                        // Launches the expected package directly if it has a
                                        // launcher intent, skipping the one excluded package;
                                        // otherwise it falls through to a market details link
                                        // built from openedApp.
                                        if (finalPackage != null && !finalPackage.equals("com.android.vending")) {
                                            intent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(finalPackage);
                                            if (intent != null) {
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(intent);
                                                return;
                                            }
                                        }

                                        intent = new Intent(Intent.ACTION_VIEW);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.setData(Uri.parse("market://details?id=" + openedApp));
                                        startActivity(intent);
                                    }
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.getWindow().setType(ScreenshotManager.getOverlayWindowType());
                            dialog.show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Converts 25 dp to pixels, rounding up: at density 2.75 this is ceil(68.75) = 69 px. It
     * serves as a bottom margin for the remove view and for the button's release clamp.
     */
    private int getOffsetPx() {
        float density = getApplicationContext().getResources().getDisplayMetrics().density;
        return (int) Math.ceil(25 * density);
    }

    /**
     * Starts ScreenshotActivity in a new task with CLEAR_TOP, passing the file name from the last
     * start command; requestStoragePermission is called with this service just before the launch.
     */
    final void openScreenshotActivity() {
        Intent intent = new Intent(ScreenshotService.this, ScreenshotActivity.class);
        intent.putExtra("file_name", screenshotFileName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ScreenshotActivity.requestStoragePermission(this);
        startActivity(intent);
    }

    /**
     * Binding is not supported; the service is only started.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Registers this service as the screenshot callback. Unless notification style is chosen, it
     * then adds two overlay windows, the 52 dp button near the bottom-right corner and the hidden
     * remove target, and sets overlayAdded so onDestroy knows to remove them.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        AppResources.init(getApplicationContext());
        ScreenshotActivity.setListener(this);

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        if (!ScreenshotManager.isNotificationStyle(getApplicationContext())) {

            // screenSize is filled only on this path, and the animation and touch code that reads
            // it runs only for the overlay.
            windowManager.getDefaultDisplay().getSize(screenSize);

            // Inflate main overlay
            floatingView = LayoutInflater.from(this).inflate(R.layout.layout_fab_screenshot, null);

            // Define main overlay parameters

            floatingParams = new WindowManager.LayoutParams(
                    NetworkUtils.dpToPx(52),
                    NetworkUtils.dpToPx(52),
                    ScreenshotManager.getOverlayWindowType(),
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
            // With START|TOP gravity, x and y are offsets from the top-left corner, which the drag
            // and snap code relies on; NOT_TOUCH_MODAL lets touches outside the button reach other
            // windows, and NOT_FOCUSABLE keeps key input with the app beneath.
            floatingParams.gravity = Gravity.START | Gravity.TOP;
            // Starts the button dpToPx(32)+dpToPx(30) from the right edge and
            // dpToPx(32)+dpToPx(50) from the bottom, measured to its top-left corner.
            floatingParams.x = screenSize.x  - NetworkUtils.dpToPx(32) - NetworkUtils.dpToPx(30);
            floatingParams.y = screenSize.y - NetworkUtils.dpToPx(32) - NetworkUtils.dpToPx(50);

            windowManager.addView(floatingView, floatingParams);

            // The service itself handles every touch on the button.
            floatingView.setOnTouchListener(this);

            //Remove View
            removeView = LayoutInflater.from(this).inflate(R.layout.layout_fab_remove, null);

            // FLAG_LAYOUT_NO_LIMITS lets this window be placed below the screen edge for the slide
            // animations.
            removeParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    ScreenshotManager.getOverlayWindowType(),
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            removeParams.gravity = Gravity.START | Gravity.TOP;
            // The remove view stays GONE until a long press makes it visible.
            removeView.setVisibility(View.GONE);
            removeIcon = removeView.findViewById(R.id.btn_remove_floating_view);
            windowManager.addView(removeView, removeParams);
            overlayAdded = true;
        }
    }

    /**
     * True once both overlay windows are added; it guards their removal in onDestroy.
     */
    private boolean overlayAdded;
    private WindowManager windowManager;
    private View floatingView;
    private WindowManager.LayoutParams floatingParams;
    private WindowManager.LayoutParams removeParams;

    /**
     * Raw screen coordinates and the button's layout position captured at ACTION_DOWN; moves and
     * the release clamp are computed as offsets from them.
     */
    private int touchStartX, touchStartY, paramStartX, paramStartY;

    /**
     * Screen size in pixels from the default display, filled in onCreate on the overlay path.
     */
    private Point screenSize = new Point();
    /**
     * Side chosen by the last snap; only snapToEdge writes it.
     */
    private boolean snappedLeft = true;

    /**
     * Each extra overwrites its field only when present, so values from earlier starts persist
     * across later ones. In notification style it creates the channel on Android O and later and
     * posts notification id 1, whose tap opens ScreenshotActivity; START_NOT_STICKY means the
     * system does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (intent.hasExtra("file_name"))
                screenshotFileName = intent.getStringExtra("file_name");
            if (intent.hasExtra("gig_link"))
                gigLink = intent.getStringExtra("gig_link");
            if (intent.hasExtra("gig_filter_link"))
                gigFilterLink = intent.getStringExtra("gig_filter_link");
            if (intent.hasExtra("top_most_app"))
                topMostApp = intent.getStringExtra("top_most_app");
            if (intent.hasExtra("opened_app"))
                openedApp = intent.getStringExtra("opened_app");
            if (intent.hasExtra("screenshot_result_code")) {
                resultCode = intent.getIntExtra("screenshot_result_code", 0);
                // The whole launching intent is kept as the result data alongside the code.
                resultData = intent;
            }
        }

        if (ScreenshotManager.isNotificationStyle(getApplicationContext())) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String channelId = "screenshot_channel_1";

            // Notification channels exist only from Android O; on older versions the builder's
            // priority setting governs how the alert is shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence channelName = "Screenshot Notifications";
                NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription("Screenshot related app/browser to prevent spam");
                channel.enableLights(true);
                channel.setLightColor(Color.RED);
                long[] pattern = {500};
                channel.setVibrationPattern(pattern);
                channel.enableVibration(true);
                notificationManager.createNotificationChannel(channel);
            }

            Intent screenshotIntent = new Intent(ScreenshotService.this, ScreenshotActivity.class);
            screenshotIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            screenshotIntent.putExtra("file_name", screenshotFileName);
            ScreenshotActivity.requestStoragePermission(this);
            // FLAG_ONE_SHOT lets the notification's intent fire only once, and FLAG_IMMUTABLE
            // stops the extras from being changed when it is sent.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    screenshotIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId);
            notificationBuilder
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(R.drawable.az_small_icon)
                    .setTicker("QX Screenshot")
                    .setPriority(Notification.PRIORITY_MAX)
                    .setContentTitle(AppResources.getString(R.string.screenshot_notification_title))
                    .setContentText(AppResources.getString(R.string.screenshot_notification_content))
                    .setColor(ContextCompat.getColor(getApplicationContext(), R.color.primary))
                    .setContentIntent(pendingIntent)
                    .setContentInfo("Info");

            if (notificationManager != null) {
                // Id 1 is the same id that onScreenshotSaved cancels.
                notificationManager.notify(1, notificationBuilder.build());
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Removes both overlay windows only if onCreate added them, and sets destroyed so pending
     * animation frames stop touching the removed views; in notification style neither happens and
     * destroyed stays false.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Remove FAB from screen on destroy

        if (overlayAdded) {
            windowManager.removeView(floatingView);
            windowManager.removeView(removeView);
            overlayAdded = false;
            destroyed = true;
        }
    }

    /**
     * longPressed is set by longPressRunnable after 500 ms of holding and enables the remove-area
     * check during moves; inRemoveArea tells whether the last move ended over the remove target.
     */
    boolean longPressed = false;
    boolean inRemoveArea = false;

    /**
     * Icon size taken from removeIcon's layout params at each ACTION_DOWN; it serves as the normal
     * size and as the base for the 1.5x enlarged size.
     */
    int buttonWidth = 0, buttonHeight = 0;

    /**
     * Created while the service is constructed on the main thread, so it posts to the main looper.
     */
    Handler handler = new Handler();

    /**
     * Posted 500 ms after ACTION_DOWN and removed on UP or CANCEL, so it runs only if the finger
     * stays down that long; it marks the long press and slides the remove view in.
     */
    Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            longPressed = true;
            removeView.setVisibility(View.VISIBLE);
            showRemoveView();
        }
    };
    /**
     * Values copied from start-command extras: the screenshot file name, two links saved to
     * preferences after a screenshot, the expected package list, and the opened URL or package.
     */
    private String screenshotFileName;
    private String gigLink;
    private String topMostApp;
    private String openedApp;
    private String gigFilterLink;
    /**
     * Set in onDestroy; animation listeners check it before updating views.
     */
    private boolean destroyed;

    private int resultCode;
    private Intent resultData;

    /**
     * DOWN records start points and arms the long press; MOVE follows the finger and, after a long
     * press, tests the remove area; UP either closes the service, treats a short small movement as
     * a tap, or clamps and snaps the button; CANCEL resets the long-press state. It always returns
     * false.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {

        // Listen to touch actions

        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) floatingView.getLayoutParams();

        // Get X/Y positions

        int x = (int) event.getRawX();
        int y = (int) event.getRawY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownTime = System.currentTimeMillis();
                handler.postDelayed(longPressRunnable, 500);
                buttonWidth = removeIcon.getLayoutParams().width;
                buttonHeight = removeIcon.getLayoutParams().height;
                // On touch start

                touchStartX = x;
                touchStartY = y;

                paramStartX = lp.x;
                paramStartY = lp.y;
                break;
            case MotionEvent.ACTION_MOVE:

                // Calculate distance

                int deltaX = x - touchStartX;
                int deltaY = y - touchStartY;

                // Move view

                int newX = paramStartX + deltaX;
                // The position is the start position plus the finger's travel: a DOWN at layout x
                // 900 followed by a finger moved 40 px left gives x 860.
                int newY = paramStartY + deltaY;

                if (longPressed) {
                    // Check intersects

                    int centerX = screenSize.x / 2;
                    // The remove area spans three icon widths either side of the screen's
                    // horizontal centre and three icon heights up from the bottom: with a
                    // 1080x2000 screen and a 60x60 icon, that is raw x from 360 to 720 and raw y
                    // of 1820 or more.
                    int rangeX = buttonWidth * 3;

                    int centerY = screenSize.y;
                    int rangeY = buttonHeight * 3;

                    int startX = centerX - rangeX;
                    int endX = centerX + rangeX;

                    int startY = centerY - rangeY;

                    if (x >= startX && x <= endX && y >= startY) {
                        // Inside remove view
                        inRemoveArea = true;
                        // Resting position for the remove view while the finger is over it.
                        int targetX = (int) ((screenSize.x - buttonHeight * 1.5) / 2);
                        int targetY = (int) (screenSize.y - (buttonWidth * 1.5) - NetworkUtils.dpToPx(50) / 2 - getOffsetPx());
                        // The icon is enlarged to 1.5x only while it is still at normal size, so
                        // repeated moves inside the area apply the change once.
                        if (removeIcon.getLayoutParams().height == buttonHeight) {
                            removeIcon.getLayoutParams().height = (int) (buttonHeight * 1.5);
                            removeIcon.getLayoutParams().width = (int) (buttonWidth * 1.5);
                            removeParams.x = targetX;
                            removeParams.y = targetY;
                            windowManager.updateViewLayout(removeView, removeParams);
                        }

                        // Centres the button over the remove view by adding half the size
                        // difference; returning here skips the normal follow-the-finger update, so
                        // the button stays locked to the target.
                        lp.x = targetX + (Math.abs(removeView.getWidth() - floatingView.getWidth())) / 2;
                        lp.y = targetY + (Math.abs(removeView.getHeight() - floatingView.getHeight())) / 2;
                        windowManager.updateViewLayout(floatingView, lp);
                        return false;
                    } else {
                        // Leaving the area restores the icon size and moves the remove view back
                        // to its centred rest row, the same position showRemoveView animates to.
                        inRemoveArea = false;
                        removeIcon.getLayoutParams().height = buttonHeight;
                        removeIcon.getLayoutParams().width = buttonWidth;

                        int targetX = (screenSize.x - removeView.getWidth()) / 2;
                        int targetY = (int) (screenSize.y - (buttonWidth * 1.5) - NetworkUtils.dpToPx(50) / 2 - getOffsetPx());

                        removeParams.x = targetX;
                        removeParams.y = targetY;
                        windowManager.updateViewLayout(removeView, removeParams);
                    }
                }

                lp.x = newX;
                lp.y = newY;
                windowManager.updateViewLayout(floatingView, lp);
                break;
            case MotionEvent.ACTION_UP:
                // Clears the long-press state and cancels any pending long-press runnable, so a
                // quick release never shows the remove view.
                longPressed = false;
                removeIcon.getLayoutParams().height = buttonHeight;
                removeIcon.getLayoutParams().width = buttonWidth;
                handler.removeCallbacks(longPressRunnable);

                if (inRemoveArea) {
                    // Dropped on the remove view: close the overlay
                    hideRemoveView(true);
                    inRemoveArea = false;
                } else {
                    // On touch end

                    int deltaX2 = x - touchStartX;
                    int deltaY2 = y - touchStartY;

                    // Test for a touch

                    if (Math.abs(deltaX2) < 10 && Math.abs(deltaY2) < 10) {
                        // This is a touch, not a drag

                        touchUpTime = System.currentTimeMillis();
                        // A tap needs under 10 px of travel on both axes and under 600 ms between
                        // DOWN and UP; only then does promptForTopApp run, and the button still
                        // snaps afterwards.
                        long interval = touchUpTime - touchDownTime;
                        if (interval < 600) {
                            promptForTopApp();
                        }
                    }

                    // Keep the button within the vertical screen bounds

                    int realY = paramStartY + deltaY2;
                    int viewHeight = floatingView.getHeight();
                    int offset = getOffsetPx();
                    // Clamps y between 0 and the screen height minus the button height and
                    // getOffsetPx: with a 2000 px screen, a 143 px button and a 69 px offset, a
                    // release at y 1900 becomes 1788.
                    if (realY < 0) {
                        realY = 0;
                    } else if (realY + (viewHeight + offset) > screenSize.y) {
                        realY = screenSize.y - (viewHeight + offset);
                    }

                    // This y is not pushed here; it takes effect when the snap animation updates
                    // the layout with these same params.
                    lp.y = realY;

                    inRemoveArea = false;
                    snapToEdge(x);
                    hideRemoveView(false);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // The gesture was taken away: no long press, and the remove view goes
                longPressed = false;
                inRemoveArea = false;
                removeIcon.getLayoutParams().height = buttonHeight;
                removeIcon.getLayoutParams().width = buttonWidth;
                handler.removeCallbacks(longPressRunnable);
                // Unlike UP, no snap or clamp happens, so the button stays where the last move put
                // it.
                hideRemoveView(false);
                break;
        }

        return false;
    }

    /**
     * Times of the last DOWN and tap-UP in milliseconds, used only for the 600 ms tap limit.
     */
    private long touchDownTime = 0, touchUpTime = 0;

    /**
     * The drop target overlay and its icon; the icon's layout params are resized directly to show
     * the enlarged state.
     */
    private View removeView;
    private ImageView removeIcon;

    /**
     * Opens the screenshot screen 500 ms after any broadcast it receives, using a new handler on
     * the receiver's thread.
     */
    private final BroadcastReceiver screenshotReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openScreenshotActivity();
                }
            }, 500);
        }
    };

    /**
     * Called through the screenshot callback registered in onCreate. It cancels notification 1
     * and, if a launcher class is available, saves both links under preference keys and starts
     * that class with the az_screenshot extra inside its parent task stack; the service stops in
     * either case, which removes any overlay.
     */
    @Override
    public void onScreenshotSaved(String localPath) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null)
            notificationManager.cancel(1);

        Class<?> launcherActivity = Offerwall.getChildClass();
        if (launcherActivity != null) {
            Intent intent = new Intent(ScreenshotService.this, launcherActivity);
            PrefsStore store = new PrefsStore(ScreenshotService.this);
            store.putString("gigs_filter_link", gigFilterLink);
            store.putString("gigs_link", gigLink);

            intent.putExtra("az_screenshot", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // TaskStackBuilder places the activity's declared parent activities beneath it, so
            // back navigation leads into the app.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(ScreenshotService.this);
            stackBuilder.addNextIntentWithParentStack(intent);
            stackBuilder.startActivities();
        }

        stopService(new Intent(ScreenshotService.this, ScreenshotService.class));
    }

    /**
     * Returns true when topApp is among the activities that handle a VIEW intent for an https web
     * address with MATCH_DEFAULT_ONLY, or when it equals one entry of the comma-separated
     * topMostApp list. Any exception, including one from a null topApp, yields false.
     */
    public boolean isBrowserOrTopApp(Context context, String browserUrl, String topApp) {

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://www.google.com"));
            PackageManager manager = context.getPackageManager();
            List<ResolveInfo> infos = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo info : infos) {
                String name = info.activityInfo.packageName;
                if (topApp.equals(name)) {
                    // top app is actually a browser
                    return true;
                }
            }

            if (topMostApp != null) {
                // The trim writes back into the field and removes only outer whitespace, so
                // entries are compared exactly as written between commas: "a,b" matches both a and
                // b, but "a, b" does not match b.
                topMostApp = topMostApp.trim();
                String[] packages = topMostApp.split(",");
                for (String str : packages) {
                    if (str.equals(topApp)) {
                        // top app is one of the expected apps
                        return true;
                    }
                }
            }

            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
}
