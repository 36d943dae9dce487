/*
 * Reads how long a given app has spent in the foreground through the platform usage-stats service,
 * gated by the usage-access app op and a stored flag. The preferences store and context are static
 * and shared by every instance and the static helpers; each constructor replaces the context and
 * creates the store once. openAppUsagePermission sends the user to the usage-access settings
 * screen. If that screen cannot be opened, it stores a false flag, and from then on
 * checkAppUsagePermission reports true and getAppUsageTime returns 0. getAppUsageTime uses the
 * install time from getAppInstalledTime as the start of its query window.
 */
package com.torvito.sdk.common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.torvito.util.NetworkUtils;
import com.torvito.util.PrefsStore;

import java.util.HashMap;
import java.util.List;

public class AppUsageStateManager {

    private static PrefsStore mSharedPref;
    private static AlertDialog mGigsPermissionDialog;
    private static Context mContext;
    /**
     * Preference key recording whether the usage-access settings screen could be opened; it is
     * read with true as the fallback argument.
     */
    private static final String IS_ACTIVITY_FOUND = "is_activity_found";
    private UsageStatsManager mUsageStatsManager;
    private HashMap<String, UsageStats> mFinalList;

    @SuppressWarnings("ResourceType")
    @SuppressLint("WrongConstant")
    public AppUsageStateManager(Context context) {
        // Static, so this context is the one getAppUsageTime uses for every instance, including
        // instances built earlier.
        mContext = context;

        // Both branches fetch the same usage-stats service by its string name; below API level 21
        // the manager stays null and getAppUsageTime returns 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            mUsageStatsManager = (UsageStatsManager) context.getSystemService("usagestats");
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mUsageStatsManager = (UsageStatsManager) context.getSystemService("usagestats");
        }

        if (mSharedPref == null && mContext != null) {
            mSharedPref = new PrefsStore(mContext);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean checkAppUsagePermission(Context context) {
        if (context != null) {

            // Created here too because this static method can run before any constructor.
            if (mSharedPref == null)
                mSharedPref = new PrefsStore(context);

            if (isAllowedGigsAppUsage()) {
                AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                int mode = appOps.checkOpNoThrow("android:get_usage_stats", android.os.Process.myUid(), context.getPackageName());

                if (mode == AppOpsManager.MODE_ALLOWED) {
                    return true;
                } else {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Needs mSharedPref to be set already; every caller in this class creates it first.
     */
    private static boolean isAllowedGigsAppUsage() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mSharedPref.getBoolean(IS_ACTIVITY_FOUND, true);
    }

    public static void openAppUsagePermission(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            // The NEW_TASK flag lets this start from a context that is not an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            if (context != null) {
                if (mSharedPref == null)
                    mSharedPref = new PrefsStore(context);

                mSharedPref.putBoolean(IS_ACTIVITY_FOUND, false);
            }
        } catch (SecurityException e) {
            // The same handling applies when starting the screen throws a SecurityException.
            if (context != null) {
                if (mSharedPref == null)
                    mSharedPref = new PrefsStore(context);

                mSharedPref.putBoolean(IS_ACTIVITY_FOUND, false);
            }
        }
    }

    @SuppressLint("InlinedApi")
    private static boolean checkPermissionAdded(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(NetworkUtils.getPackageName(context), PackageManager.GET_PERMISSIONS);
            for (String permInfo : packageInfo.requestedPermissions) {
                if (permInfo.contains("PACKAGE_USAGE_STATS")) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return false;
    }



    /**
     * True only with the permission declared and API level 21 or above; it does not check whether
     * the user has granted access.
     */
    public static boolean isUsagePermissionExist(Context context) {
        if (checkPermissionAdded(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the package's first install time in epoch milliseconds, or 0 when the package is not
     * installed.
     */
    public long getAppInstalledTime(Context context, String appPackageName) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(appPackageName, PackageManager.GET_CONFIGURATIONS);
            return pi.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public long getAppUsageTime(String appPackageName) {

        long usageTime = 0;
        if (mUsageStatsManager != null && mContext != null) {

            if (isAllowedGigsAppUsage() && checkAppUsagePermission(mContext)) {
                long appInstalledTime = getAppInstalledTime(mContext, appPackageName);
                if (appInstalledTime > 0) {
                    // Yearly buckets are queried from install time to now, so the window always
                    // starts at install.
                    List<UsageStats> usageStats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_YEARLY, appInstalledTime, System.currentTimeMillis());

                    // Each matching bucket overwrites usageTime rather than adding to it. For
                    // buckets of 3000 ms then 5000 ms, the result is 5000, the last in list order.
                    // Buckets last used at or before the install time are skipped.
                    for (UsageStats stats : usageStats) {
                        if (stats.getPackageName().equals(appPackageName) && stats.getLastTimeUsed() > appInstalledTime) {
                            usageTime = stats.getTotalTimeInForeground();
                        }
                    }
                }
            }
        }

        return usageTime;
    }

}
