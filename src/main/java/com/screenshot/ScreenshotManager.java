/*
 * Runs a screenshot flow for a host Activity and Fragment. start stores the caller's objects and
 * argument bundle and picks a notification style or an overlay style. If grants are missing it
 * shows a dialog. requestRequiredPermissions then asks for one missing grant per pass: overlay
 * access, then usage access, then storage. The host must forward onActivityResult,
 * onRequestPermissionsResult and resumeAfterUsageAccess so that each result re-enters that chain.
 * When everything is granted, startCapture may show a one-time tutorial, opens the app or URL
 * named in the bundle, and starts ScreenshotService five seconds later with the same bundle.
 */
package com.screenshot;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Process;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torvito.sdk.R;
import com.torvito.util.NetworkUtils;
import com.torvito.util.PrefsStore;

import java.io.File;
import java.util.List;

/**
 * The instance fields hold the activity, fragment and bundle from the last start call, so start
 * must run before any callback method. The force flag and the result intent are static and shared
 * by every instance.
 */
public class ScreenshotManager {

    /**
     * Built once at class load from the public Pictures directory, and findScreenshot looks for
     * files here. Because the field is public and non-final, other code can reassign it.
     */
    public static String screenshotDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/Screenshot/";
    private static boolean forceNotification;
    /**
     * Written only when request 1004 returns RESULT_OK, with the result code added as an extra
     * before capture starts.
     */
    private static Intent resultIntent;
    private RefreshListener refreshListener;
    private Activity activity;
    private Fragment fragment;
    private Bundle args;
    /**
     * Set just before the usage-access settings screen opens. That screen is started without a
     * request code, so no result comes back, and resumeAfterUsageAccess uses this flag to pick the
     * flow up again.
     */
    private boolean awaitingUsageAccess;

    public static ScreenshotManager newInstance() {
        return new ScreenshotManager();
    }

    /**
     * Counts the manifest's requested-permission strings that contain any of the three names, each
     * string counting once. True needs exactly three matching entries: declaring all three gives
     * 3, storage alone gives 1. A failed lookup leaves the count at 0 and yields false.
     */
    public static boolean hasRequiredPermissions(Context ctx) {
        int neededPermission = 0;
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(NetworkUtils.getPackageName(ctx), PackageManager.GET_PERMISSIONS);
            for (String p : info.requestedPermissions) {
                if (p.contains("PACKAGE_USAGE_STATS") || p.contains("WRITE_EXTERNAL_STORAGE") || p.contains("SYSTEM_ALERT_WINDOW")) {
                    neededPermission++;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return neededPermission == 3;
    }

    /**
     * Returns true at the first requested permission containing the storage name, and false if
     * none matches or the lookup fails.
     */
    public static boolean declaresStoragePermission(Context ctx) {
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(NetworkUtils.getPackageName(ctx), PackageManager.GET_PERMISSIONS);
            for (String p : info.requestedPermissions) {
                if (p.contains("WRITE_EXTERNAL_STORAGE")) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns an empty string instead of throwing when the context is null.
     */
    public static String getPackageName(Context context) {
        if (context == null) return "";
        return context.getPackageName();
    }

    /**
     * Picks the overlay window type by API level: KitKat and below get TYPE_SYSTEM_ALERT, Oreo and
     * above get TYPE_APPLICATION_OVERLAY, and the versions between keep TYPE_PHONE.
     */
    public static int getOverlayWindowType() {
        int t = WindowManager.LayoutParams.TYPE_PHONE;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            t = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            t = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        return t;
    }

    private void startCapture() {
        PrefsStore prefsStore = new PrefsStore(activity);
        // In notification style the tutorial is shown only once. The flag is saved before
        // launching, so when result 1003 calls startCapture again, this branch is skipped and
        // capture proceeds.
        if (isNotificationStyle(activity.getApplicationContext()) && !prefsStore.getBoolean("pref_screenshot_tutorial", false)) {
            prefsStore.putBoolean("pref_screenshot_tutorial", true);
            Intent intent = new Intent(activity, ScreenshotTutorialActivity.class);
            fragment.startActivityForResult(intent, 1003);
            return;
        }
        String openedApp = args.getString("opened_app");
        String topApp = args.getString("top_most_app");
        if (openedApp != null && !openedApp.isEmpty()) {
            //if openedApp is httpUrl, launch it
            if(URLUtil.isNetworkUrl(openedApp)){
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW);
                launchBrowser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                launchBrowser.setData(Uri.parse(openedApp));
                fragment.startActivity(launchBrowser);
            }else{
                // Falls back to the store page when no launch intent exists, or when the top-most
                // app is the store package and the opened app is something else. Because && binds
                // tighter than ||, a null launch intent always leads to the store.
                Intent launchApp = activity.getPackageManager().getLaunchIntentForPackage(openedApp);
                if (launchApp == null || "com.android.vending".equals(topApp) && !openedApp.equals("com.android.vending")) {
                    Intent launchStore = new Intent(Intent.ACTION_VIEW);
                    launchStore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    launchStore.setData(Uri.parse("market://details" + "?id=" + openedApp));
                    fragment.startActivity(launchStore);
                } else {
                    launchApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    fragment.startActivity(launchApp);
                }
            }

        }
        // Posted on a Handler tied to the calling thread's Looper. The service starts 5000 ms
        // later whether or not anything was launched, and it receives the whole argument bundle.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent screenshotIntent = new Intent(activity, ScreenshotService.class);
                screenshotIntent.putExtras(args);
                activity.startService(screenshotIntent);
            }
        }, 5000L);
    }

    /**
     * Advances one step per call and returns after opening a settings screen or a permission
     * request, relying on the matching callback to call it again. In overlay style, overlay access
     * (1001) comes first, then usage access. In both styles storage (1002) follows, and capture
     * starts only when every check passes.
     */
    private void requestRequiredPermissions(Context context) {
        if (!isNotificationStyle(context)) {
            if (!canDrawOverlay(context)) {
                Intent setting = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName(context)));
                fragment.startActivityForResult(setting, 1001);
                return;
            } else if (!hasUsageStatsAccess(context)) {
                awaitingUsageAccess = true;
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                // Started through the context rather than the fragment, so no result arrives. The
                // flag set above is what lets the flow continue on return.
                context.startActivity(intent);
                return;
            }
        }
        if (!hasStoragePermission(context)) {
            fragment.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1002);
        } else {
            startCapture();
        }
    }

    /**
     * Below Marshmallow there are no runtime permission checks, so the install-time grant is
     * treated as enough.
     */
    public static boolean hasStoragePermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Needs both an allowed usage-stats app-op and a non-empty daily query over the last 1,000,000
     * ms (about 16.7 minutes). Below Lollipop it is always false.
     */
    private boolean hasUsageStatsAccess(Context context) {
        Log.d("usagestate", "VERSION_CODES.LOLLIPOP):" + (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return false;

        Log.d("usagestate", "VERSION_CODES.LOLLIPOP)2:");
        AppOpsManager aom = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        if (aom == null) return false;
        if (aom.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName()) != AppOpsManager.MODE_ALLOWED) {
            return false;
        }

        long time = System.currentTimeMillis();
        List<UsageStats> list = ((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE))
                .queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000000, time);
        return list != null && !list.isEmpty();
    }

    private boolean canDrawOverlay(Context context) {
        // Above Marshmallow a positive canDrawOverlays answer wins. Otherwise, from Marshmallow
        // on, the app-op result is returned directly unless the manager is null or checkOp throws.
        // Only in those cases, or below Marshmallow, does the window probe below run.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && Settings.canDrawOverlays(context))
            return true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            if (manager != null) {
                try {
                    return manager.checkOp(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Binder.getCallingUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            WindowManager mgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (mgr == null) return false;
            View viewToAdd = new View(context);
            // A 0x0, transparent, non-focusable and non-touchable window shows nothing. addView
            // throws if this window type isn't permitted, which the catch turns into false.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(0, 0, getOverlayWindowType(), WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSPARENT);
            viewToAdd.setLayoutParams(params);
            mgr.addView(viewToAdd, params);
            mgr.removeView(viewToAdd);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True when the last start call forced it, or when the manifest declares storage but not all
     * three names. For example, storage alone gives true, while all three give false unless
     * forced.
     */
    public static boolean isNotificationStyle(Context context) {
        return forceNotification || (declaresStoragePermission(context) && !hasRequiredPermissions(context));
    }

    /**
     * Same count as hasRequiredPermissions with the names tested in a different order. It returns
     * false directly when the package lookup fails.
     */
    public static boolean checkRequiredPermissions(Context context) {
        PackageManager packageManager = context.getPackageManager();
        int neededPermission = 0;
        try {
            PackageInfo info = packageManager.getPackageInfo(NetworkUtils.getPackageName(context), PackageManager.GET_PERMISSIONS);
            for (String p : info.requestedPermissions) {
                if (p.contains("PACKAGE_USAGE_STATS") || p.contains("SYSTEM_ALERT_WINDOW") || p.contains("WRITE_EXTERNAL_STORAGE")) {
                    neededPermission++;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        if (neededPermission == 3) return true;
        return false;
    }

    public static boolean needsUsageAccessCheck(Context context) {
        // True from Lollipop on when the manifest matches all three names or declares storage.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && (hasRequiredPermissions(context) || declaresStoragePermission(context));
    }

    public void setRefreshListener(RefreshListener listener) {
        refreshListener = listener;
    }

    /**
     * Routes results by request code. 1001 re-enters the chain only if overlay access is now
     * granted. 1003 continues after the tutorial whatever its result. 1004 keeps the returned
     * intent or shows a denial toast. Other codes are ignored. The toast uses the activity stored
     * by start, not the parameter.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity) {
        switch (requestCode) {
            case 1001:
                if (canDrawOverlay(activity)) requestRequiredPermissions(activity);
                break;
            case 1003:
                startCapture();
                break;
            case 1004:
                if (resultCode == Activity.RESULT_OK) {
                    resultIntent = data;
                    resultIntent.putExtra("screenshot_result_code", resultCode);
                    startCapture();
                } else {
                    Toast.makeText(this.activity, R.string.screenshot_denied_permission, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, FragmentActivity activity) {
        // Acts only when the first result of request 1002 is a grant. An existing screenshot for
        // the bundle's file_name triggers a refresh instead of a new capture, which needs
        // setRefreshListener to have been called. Otherwise the chain resumes.
        if (requestCode == 1002 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (args != null && args.getString("file_name") != null && findScreenshot(args.getString("file_name")) != null) {
                refreshListener.onRefresh();
            } else {
                requestRequiredPermissions(activity);
            }
        }
    }

    public void resumeAfterUsageAccess(Context context) {
        // Continues only if usage access was requested here and is now granted. Clearing the flag
        // stops later resumes from repeating the step.
        if (awaitingUsageAccess && hasUsageStatsAccess(context)) {
            awaitingUsageAccess = false;
            requestRequiredPermissions(activity);
        }
    }

    /**
     * args must not be null. forceNotification is static, so this call changes the style that
     * every instance and every isNotificationStyle caller sees.
     */
    public void start(Activity activity, Fragment fragment, Bundle args) {
        this.activity = activity;
        this.fragment = fragment;

        this.args = args;
        forceNotification = args.getBoolean("force_notification_screenshot");

        if (!isNotificationStyle(activity.getApplicationContext())) {
            // In overlay style, any missing grant shows a single dialog whose button starts the
            // chain. In notification style, only a storage permission that is declared but not
            // granted shows one.
            if (!canDrawOverlay(activity) || !hasUsageStatsAccess(activity) || !hasStoragePermission(activity.getApplicationContext())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog);
                builder.setMessage(R.string.screenshot_permission);
                builder.setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestRequiredPermissions(ScreenshotManager.this.activity);
                    }
                });
                builder.create().show();
                return;
            }
        } else if (declaresStoragePermission(activity.getApplicationContext()) && !hasStoragePermission(activity.getApplicationContext())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog);
            builder.setMessage(R.string.screenshot_storage_permission);
            builder.setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestRequiredPermissions(ScreenshotManager.this.activity);
                }
            });
            builder.create().show();
            return;
        }
        // Reached when no dialog was needed. The chain still runs its own checks and requests any
        // grant that remains missing, then reaches startCapture.
        requestRequiredPermissions(activity.getApplicationContext());
    }

    /**
     * Creates the directory if it is absent, then looks for screenshot_<filename>.jpg in it.
     * Returns the file's absolute path, or null when the file doesn't exist.
     */
    public String findScreenshot(String filename) {
        File file = new File(screenshotDirectory);
        file.mkdirs();
        file = new File(file.toString(), "screenshot_" + filename + ".jpg");
        return file.exists() ? file.getAbsolutePath() : null;
    }

    /**
     * Called after storage is granted when the bundle's screenshot file already exists, in place
     * of a new capture.
     */
    public interface RefreshListener {
        void onRefresh();
    }
}
