/*
 * Holds process-wide SDK state: init stores the context and initialises Http and AppResources with
 * it, and one shared Gson instance serves every caller.
 */
package com.torvito.sdk.core;

import android.content.Context;

import com.torvito.util.AppResources;
import com.google.gson.Gson;

public class App {
  public static boolean isDebug = false;

  private static Context sContext;
  private static final Gson sGson = new Gson();

  public static void init(Context context) {
    sContext = context;
    Http.init(context);
    AppResources.init(context);
  }

  public static Gson gson() {
    return sGson;
  }

  public static boolean getIsLive() {
    return true;
  }
}
