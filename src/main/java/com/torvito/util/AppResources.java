/*
 * Keeps an application Context and its Resources in static fields so code without a Context can
 * read strings and colors. init must run first: getString returns an empty string before init,
 * while getColor has no such guard.
 */
package com.torvito.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

public class AppResources {
    private static Resources resources;
    private static Context context;

    public static void init(Context context) {
        AppResources.context = context;
        AppResources.resources = context.getResources();
    }

    public static String getString(int id) {
        return context != null ? context.getString(id) : "";
    }

    public static int getColor(int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return resources.getColor(id, context.getTheme());
        } else {
            return resources.getColor(id);
        }
    }
}
