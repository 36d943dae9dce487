package com.torvito.sdk.video;

import android.app.Activity;
import android.content.Intent;

import com.torvito.sdk.Offerwall;
import com.torvito.sdk.offerwall.OfferwallActivity;
import com.torvito.util.NetworkUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Opens the offerwall on the video offers. It keeps its own copy of the params, so the state of
 * Offerwall is left as it is.
 */
public class TorvitoVideo {

    private static WeakReference<Activity> mActivity;
    private static HashMap<String, String> mParams;

    public static void initApp(Activity activity, String appKey, String userId, HashMap<String, String> params) {
        mActivity = new WeakReference<>(activity);
        mParams = new HashMap<>(params);
        mParams.put(Offerwall.APP_KEY, appKey);
        mParams.put(Offerwall.USER_ID, userId);
    }

    public static void show() {
        Activity activity;
        if (mActivity != null && (activity = mActivity.get()) != null && !activity.isFinishing()) {
            Intent intent = new Intent(activity, OfferwallActivity.class);
            intent.putExtra(Offerwall.PARAMS, NetworkUtils.buildQuery(mParams));
            activity.startActivity(intent);
        }
    }
}
