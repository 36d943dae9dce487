/*
 * Static helpers with no shared state: connectivity and VPN-or-proxy detection, flat query-string
 * building and parsing, a bottom snackbar, app metadata lookups, hex-encoded encryption, opening a
 * social page through an installed app or the browser, and dp-to-pixel conversion. getNetworkType
 * combines the private probes hasTunInterface and getProxyAddress, and openFacebookPage relies on
 * isPackageInstalled.
 */
package com.torvito.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.torvito.sdk.R;
import com.torvito.sdk.core.MCrypt;
import com.google.android.material.snackbar.Snackbar;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class NetworkUtils {

    public static boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // Null when there is no default network, which yields false.
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            return networkInfo != null && networkInfo.isConnected();
        } else {
            return false;
        }
    }

    /**
     * Joins entries as key=value pairs separated by "&" in the map's iteration order, which a
     * HashMap does not fix; keys and values must be non-null because toString is called on each.
     */
    public static String buildQuery(HashMap<?, ?> params) {
        StringBuilder query = new StringBuilder();

        for (Map.Entry<?, ?> entry : params.entrySet()) {
            if (query.length() > 0) {
                query.append("&");
            }

            // Nothing is URL-encoded, so {"q": "a b"} becomes "q=a b".
            query.append(String.format("%s=%s", entry.getKey().toString(), entry.getValue().toString()));
        }

        return query.toString();
    }

    /**
     * Keeps only pieces that split into exactly two parts: "a=1&b&c=2=3&d=" gives {a=1}, because
     * split drops the trailing empty part of "d=". "=1" yields an empty key, and a repeated key
     * keeps its last value. Values are not decoded.
     */
    public static HashMap<String, String> parseQuery(String query) {
        String[] tails = query.split("&");

        HashMap<String, String> params = new HashMap<>();
        for (String tail : tails) {
            if (tail.split("=").length == 2) {
                params.put(tail.split("=")[0], tail.split("=")[1]);
            }
        }

        return params;
    }

    @SuppressLint("RestrictedApi")
    public static void showSnackbar(String message, Activity activity) {
        if (message != null && activity != null) {
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(activity, android.R.color.white));
            SpannableStringBuilder snackbarText = new SpannableStringBuilder(message);
            // The white span covers the whole message so the text stays readable on the snackbar
            // background.
            snackbarText.setSpan(foregroundColorSpan, 0, snackbarText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            Snackbar snackbar = Snackbar.make(activity.getWindow().getDecorView().findViewById(android.R.id.content), snackbarText, Snackbar.LENGTH_LONG);
            View snackbarLayout = snackbar.getView();
            // The cast relies on the snackbar view's layout params being FrameLayout params;
            // bottom gravity pins it to the screen edge.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackbarLayout.getLayoutParams();
            params.gravity = Gravity.BOTTOM;
            snackbarLayout.setLayoutParams(params);
            // The text view comes from the snackbar's own layout; up to three lines are shown
            // before truncation.
            TextView tv = snackbarLayout.findViewById(R.id.snackbar_text);
            tv.setMaxLines(3);
            snackbar.show();
        }
    }

    /**
     * Nullable because versionName itself can be null; an unknown package falls back to "0.0.1".
     */
    @Nullable
    public static String getAppVersionName(@NonNull Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "0.0.1";
        }
    }

    /**
     * Hex-encodes whatever MCrypt.encrypt returns; any exception is logged and null is returned.
     */
    @Nullable
    public static String encryptToHex(String data) {
        MCrypt crypt = new MCrypt();
        String encrypted = null;

        try {
            encrypted = MCrypt.bytesToHex(crypt.encrypt(data));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return encrypted;
    }

    public static void openFacebookPage(Context context) {
        final String FACEBOOK_NATIVE_URL = "fb-messenger://user/";
        final String FACEBOOK_WEB_URL = "http://www.facebook.com/";
        final String FACEBOOK_PACKAGE = "com.facebook.katana";
        final String MESSENGER_PACKAGE = "com.facebook.orca";
        final String PAGE_ID = "YOUR_FACEBOOK_PAGE_ID";
        Intent facebookIntent;

        // Prefers the messenger app, then the main app's page deep link, and otherwise the web
        // URL.
        if (isPackageInstalled(context, MESSENGER_PACKAGE)) {
            try {
                facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(FACEBOOK_NATIVE_URL + PAGE_ID));
            } catch (ActivityNotFoundException e) {
                facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(FACEBOOK_WEB_URL + PAGE_ID))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        } else if (isPackageInstalled(context, FACEBOOK_PACKAGE)) {
            try {
                facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + PAGE_ID))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } catch (ActivityNotFoundException e) {
                facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(FACEBOOK_WEB_URL + PAGE_ID))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        } else {
            facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(FACEBOOK_WEB_URL + PAGE_ID))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            // The new-task flag is added to every branch's intent so startActivity works from a
            // non-activity context.
            facebookIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(facebookIntent);
        } catch (ActivityNotFoundException e) {
            // If no installed activity handles the chosen deep link, it retries with the web URL.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(FACEBOOK_WEB_URL + PAGE_ID))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for an absent package, which maps to false.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return false;
    }

    public static boolean isDebuggable(Context c) {
        // True only when the FLAG_DEBUGGABLE bit is set in the app's flags; a null context gives
        // false.
        return c != null && (0 != (c.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }

    public static String getPackageName(Context c) {
        if (c != null) {
            return c.getPackageName();
        } else {
            return "";
        }
    }

    /**
     * Uses the system display density and truncates, e.g. 10 dp at density 2.75 gives 27.5, which
     * becomes 27 px.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (dp * displayMetrics.density);
    }

    /**
     * Reports "vpn" when a tun0 interface is up or an HTTP proxy is configured, otherwise "none";
     * it never reports Wi-Fi or mobile types.
     */
    public static String getNetworkType() {
        if (hasTunInterface() || getProxyAddress() != null)
            return "vpn";

        return "none";
    }

    private static boolean hasTunInterface() {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Only interfaces that are up and have at least one address count; the first one
                // named tun0, ignoring case, returns true.
                if (intf.isUp() && intf.getInterfaceAddresses().size() != 0) {
                    if (!intf.getName().equalsIgnoreCase("tun0"))
                        continue;
                    return true;
                }
            }
        } catch (SocketException e) {
        }
        return false;
    }

    // Reads the HTTP proxy system properties; a missing host property yields null.
    private static String getProxyAddress() {
        String proxyAddress = null;
        String proxyHost;
        String proxyPort;
        try {
            proxyHost = System.getProperty("http.proxyHost");
            proxyPort = System.getProperty("http.proxyPort");

            // The literal string "null" is treated the same as no host.
            if (!proxyHost.equalsIgnoreCase("null") && !proxyHost.isEmpty()) {
                proxyAddress = proxyHost;
            }
        } catch (Exception e) {
            return null;
        }

        try {
            // Appends the port only when it is set and is neither "null" nor "0": host "h" with
            // port "8080" gives "h:8080". A missing port throws inside the try and returns the
            // bare host.
            if (proxyAddress != null && !proxyPort.equalsIgnoreCase("null")
                    && !proxyPort.equalsIgnoreCase("0")) {
                return proxyAddress + ":" + proxyPort;
            }
        } catch (Exception e) {
            return proxyAddress;
        }

        return proxyAddress;
    }
}
