/*
 * Keeps SDK-wide static state for an offer wall screen. initApp records the host activity, merges
 * caller params with the app key, user id, package name, app version and module version, and saves
 * the merged map as JSON in PrefsStore. show, onNewIntent and getFragmentInstance turn that map
 * into a query string with NetworkUtils.buildQuery and pass it to OfferwallActivity or
 * OfferwallFragment under the PARAMS key. Incoming intents that carry a channel extra go through
 * GigsApi.setupCategoryUrl, which stores a target link in preferences. initApp must run before
 * show and getFragmentInstance can act, while the Context-taking getters reload params from
 * preferences when memory is empty.
 */
package com.torvito.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.torvito.sdk.backend.GigsApi;
import com.torvito.sdk.core.App;
import com.torvito.sdk.offerwall.OfferwallActivity;
import com.torvito.sdk.offerwall.OfferwallFragment;
import com.torvito.util.NetworkUtils;
import com.torvito.util.PrefsStore;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.HashMap;

public class Offerwall {

    /**
     * Intent extra holding a channel link of the form "<type>::<id>", which is passed unchanged to
     * GigsApi.setupCategoryUrl.
     */
    public static final String OFFERWALL_CHANNEL = "chn";
    public static final String USER_ID = "sub_pubid";
    /**
     * Serves two roles: the preference key for the JSON-saved param map, and the extra key for the
     * query string handed to the offer wall activity and fragment.
     */
    public static final String PARAMS = "offerwall_params";
    public static final String SUB_ID = "sb";
    public static final String SUB_ID2 = "sb2";
    public static final String SUB_ID3 = "sb3";
    public static final String SUB_ID4 = "sb4";
    public static final String SUB_ID5 = "sb5";
    public static final String APP_KEY = "app_key";
    public static final String AZ_SCREENSHOT = "az_screenshot";
    private static final String APP_ID = "app";
    private static final String APP_VERSION = "ver";
    private static final String MODULE_VERSION = "v";

    /**
     * Held weakly so the SDK does not keep the host activity alive. Once it is cleared, show does
     * nothing and getFragmentInstance returns null.
     */
    private static WeakReference<Activity> mActivity;
    private static HashMap<String, String> mParams;
    private static Class<? extends Activity> sChildClass;
    private static PrefsStore mSharedPref;
    /**
     * Set to true only at the end of a successful initApp. Any exception during init sets it to
     * false, and show then refuses to open the wall.
     */
    private static boolean mIsReady;
    /**
     * Extras saved by onNewFragmentIntent for the next getFragmentInstance call. That call uses
     * them once and then sets this field to null.
     */
    private static Bundle mIntentExtras = new Bundle();

    public synchronized static void initApp(@NonNull Activity activity, @NonNull String appKey, @NonNull String userId) {
        initApp(activity, appKey, userId, null);
    }

    /**
     * Each call replaces the whole param map, so values from an earlier initApp are not merged in.
     */
    public synchronized static void initApp(@NonNull Activity activity, @NonNull String appKey, @NonNull String userId, HashMap<String, String> params) {
        try {
            // Web content debugging is turned on only for debuggable host apps on API 19 and up,
            // where WebView.setWebContentsDebuggingEnabled exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && NetworkUtils.isDebuggable(activity)) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
            App.init(activity.getApplicationContext());
            Offerwall.mActivity = new WeakReference<>(activity);
            Offerwall.mParams = new HashMap<>();
            mSharedPref = new PrefsStore(activity);
            // Caller params go in first, so the fixed keys written below override any caller entry
            // with the same name; for example, a caller "app_key" is replaced by appKey. The debug
            // keys are also copied to preferences, and NoticeApi.processNotice reads
            // force_notification_manufacturer back from there.
            if (params != null) {
                mParams.putAll(params);
                if (params.containsKey("dbm")) {
                    mSharedPref.putString("dbm",params.get("dbm"));
                }
                if (params.containsKey("az_dbm")) {
                    mSharedPref.putString("az_dbm",params.get("az_dbm"));
                }
                if (params.containsKey("moo_dbm")) {
                    mSharedPref.putString("moo_dbm",params.get("moo_dbm"));
                }
                if (params.containsKey("force_notification_manufacturer")) {
                    // Boolean.parseBoolean gives true only for "true" in any letter case, so any
                    // other text, including null, stores false.
                    mSharedPref.putBoolean("force_notification_manufacturer",Boolean.parseBoolean(params.get("force_notification_manufacturer")));
                }
            }
            mParams.put(APP_KEY, appKey);
            mParams.put(USER_ID, userId);
            mParams.put(APP_ID, activity.getApplicationContext().getPackageName());
            mParams.put(APP_VERSION, NetworkUtils.getAppVersionName(activity));
            mParams.put(MODULE_VERSION, "1.3.10.1");
            // Saving the map lets getParams, getAppKey and getUserId rebuild it after the process
            // restarts and the static fields are empty.
            saveParams(activity.getApplicationContext(), mParams);
            // Stores the host activity's class, which getChildClass returns.
            sChildClass = activity.getClass();
            mIsReady = true;
        } catch (Exception e) {
            e.printStackTrace();
            mIsReady = false;
        }
    }

    private static void saveParams(Context context, HashMap<String, String> params) {
        if (mSharedPref == null) {
            mSharedPref = new PrefsStore(context);
        }
        mSharedPref.putString(PARAMS, App.gson().toJson(params));
    }

    /**
     * When preferences hold a saved map, it replaces the in-memory one. Otherwise the current
     * mParams is returned unchanged and may be null.
     */
    public static HashMap<String, String> getParams(Context context) {
        if (mSharedPref == null) {
            mSharedPref = new PrefsStore(context);
        }
        String hashString;
        if ((hashString = mSharedPref.getString(PARAMS, null)) != null) {
            Type type = new TypeToken<HashMap<String, String>>() {}.getType();
            mParams = App.gson().fromJson(hashString, type);
        }
        return mParams;
    }


    public static String getAppKey(Context context) {
        if (mParams == null) {
            mParams = getParams(context);
        }
        // An empty map is handled the same as a missing one and gives null.
        if (mParams != null && mParams.size()>0) {
            return mParams.get(APP_KEY);
        } else {
            return null;
        }
    }

    public static String getUserId(Context context) {
        if (mParams == null) {
            mParams = getParams(context);
        }
        if (mParams != null && mParams.size()>0) {
            return mParams.get(USER_ID);
        } else {
            return null;
        }

    }


    public static void show() {
        Activity activity;
        // All the checks must pass before the wall opens: init finished, the reference is set, and
        // the activity still exists and is not finishing. This way startActivity runs only on a
        // live activity.
        if (mActivity != null && mIsReady && (activity = mActivity.get()) != null && !activity.isFinishing()) {
            Intent intent = new Intent(mActivity.get(), OfferwallActivity.class);
            intent.putExtra(PARAMS, NetworkUtils.buildQuery(mParams));
            activity.startActivity(intent);
        } else {
            if (Offerwall.mActivity == null) {
                Log.d("Offerwall", "Activity is null. Please check if you called the initApp before calling show function.");
            } else if (!mIsReady) {
                Log.d("Offerwall", "Offerwall not ready. Please check if you called the initApp before calling show function. ");
            }
        }
    }

    /**
     * Opens the offer wall in a new task when the intent has extras and either a gig link was
     * stored earlier or the intent carries a channel. A channel is first turned into a stored
     * link.
     */
    public static void onNewIntent(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (mSharedPref == null) {
            mSharedPref = new PrefsStore(context);
        }
        if (Offerwall.mParams == null) {
            Offerwall.mParams = getParams(context);
        }
        if (bundle != null && (mSharedPref.getString("gigs_link", null) != null || bundle.getString(OFFERWALL_CHANNEL, null) != null)) {
            if (bundle.getString(OFFERWALL_CHANNEL, null) != null) {
                GigsApi.setupCategoryUrl(context, bundle.getString(OFFERWALL_CHANNEL, null), mParams);
            }
            Intent offerwallIntent = new Intent(context, OfferwallActivity.class);
            offerwallIntent.putExtra(PARAMS, NetworkUtils.buildQuery(mParams));
            offerwallIntent.putExtras(bundle);
            // The new-task flag is needed because context may not be an Activity, and starting an
            // activity from a non-Activity context requires it.
            offerwallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(offerwallIntent);
            // Removed only from the incoming intent. offerwallIntent already holds its own copy of the
            // extras.
            intent.removeExtra(AZ_SCREENSHOT);
        }
    }

    /**
     * Fragment counterpart of onNewIntent. Instead of starting an activity, it saves the extras
     * for getFragmentInstance.
     */
    public static void onNewFragmentIntent(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (mSharedPref == null) {
            mSharedPref = new PrefsStore(context);
        }
        if (Offerwall.mParams == null) {
            Offerwall.mParams = getParams(context);
        }
        // A stored gig link takes priority: the extras are kept, and gigs_link and the screenshot
        // flag are removed from the incoming intent. The channel is resolved only when no gig link
        // is stored.
        if (bundle != null && mSharedPref.getString("gigs_link", null) != null) {
                mIntentExtras = intent.getExtras();
                intent.removeExtra("gigs_link");
                intent.removeExtra(AZ_SCREENSHOT);
        } else if (bundle != null && bundle.getString(OFFERWALL_CHANNEL, null) != null) {
            GigsApi.setupCategoryUrl(context, bundle.getString(OFFERWALL_CHANNEL, null), mParams);
        }
    }

    public static Class<? extends Activity> getChildClass() {
        return sChildClass;
    }

    /**
     * Builds the fragment from any extras saved by onNewFragmentIntent plus the params query. The
     * saved extras are used only once, so a second call carries just PARAMS.
     */
    public static Fragment getFragmentInstance() {
        if (((AppCompatActivity) mActivity.get()) != null) {
            Bundle bundle = new Bundle();
            if (mIntentExtras != null) {
                bundle.putAll(mIntentExtras);
                mIntentExtras = null;
            }
            // Put after the saved extras, so this value replaces any PARAMS entry those extras
            // held.
            bundle.putString(PARAMS, NetworkUtils.buildQuery(mParams));
            return OfferwallFragment.newInstance(bundle);
        }
        return null;
    }
}
