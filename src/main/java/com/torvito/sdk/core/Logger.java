/*
 * Writes debug and error messages under one fixed tag, and only while App.isDebug is true.
 */
package com.torvito.sdk.core;

import android.util.Log;

public class Logger {
  private static String TAG = "AzOfferWall";

  public static void d(String message) {
    if (App.isDebug) Log.d(TAG, message);
  }

  public static void e(String message) {
    if (App.isDebug) Log.e(TAG, message);
  }
}
