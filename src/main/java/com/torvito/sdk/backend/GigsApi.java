/*
 * Builds offer and gig URLs and makes the gig backend calls for redirect pages. Static helpers add
 * status flags to a base URL through setupUrl. setupCategoryUrl turns a channel link into such a
 * URL and stores it in PrefsStore under gigs_filter_link or gigs_link; Offerwall checks gigs_link
 * when it handles intents. Instances hold a Context and read the app key from the cached notice
 * response. getRedirectPage and verifyRedirectPage post form params built by getParams and return
 * a Result holding either an AutoRedirectGigsResponse or an Error. The live or staging host set is
 * chosen once, from App.getIsLive, when the class initializes.
 */
package com.torvito.sdk.backend;

import android.content.Context;
import android.os.Bundle;

import com.torvito.sdk.backend.model.AutoRedirectGigsResponse;
import com.torvito.sdk.backend.model.NoticeResponse;
import com.torvito.sdk.common.AppUsageStateManager;
import com.torvito.sdk.core.App;
import com.torvito.sdk.core.Error;
import com.torvito.sdk.core.Http;
import com.torvito.sdk.core.Result;
import com.torvito.util.NetworkUtils;
import com.torvito.util.PrefsStore;
import com.google.gson.JsonSyntaxException;
import com.screenshot.ScreenshotManager;

import java.util.HashMap;
import java.util.Map;

public class GigsApi {

    /**
     * These values are computed when the class loads, so later changes to App.getIsLive do not
     * switch the URLs.
     */
    private static final String BASE_URL = App.getIsLive() ? "https://www.offers.example/tasks/?" : "https://www.staging.example/offers/tasks/?";
    private static final String GIGS_PROFILE_URL = App.getIsLive() ? "https://app.rewards.example/profile/?" : "https://www.staging.example/rewards/profile/?";
    private static final String GIGS_TASK_URL = App.getIsLive() ? "https://app.rewards.example/task/?" : "https://www.staging.example/rewards/task/?";

    /**
     * These are compile-time constants, so they can serve as switch labels in getParams as well as
     * request tags.
     */
    private final String TASK_GET_TASKS = "GigsBackend.getTasks";
    private final String TASK_GET_YOUTUBE = "GigsBackend.getYoutube";
    private final String TASK_VERIFY_YOUTUBE = "GigsBackend.verifiyYoutube";
    private final String TASK_VERIFY_REDIRECT_PAGE = "GigsBackend.verifyRedirectPage";
    private final String TASK_GET_REDIRECT_PAGE = "GigsBackend.getRedirectPage";
    private final String TASK_REPORT_YOUTUBE = "GigsBackend.reportYoutube";

    /**
     * Created on first use by setupCategoryUrl and reused after that.
     */
    private static PrefsStore mSharedPref;

    public static final String YOUTUBE_GIGS_ID = "tid";
    public static final String YOUTUBE_TIMESTAMP = "ts";
    public static final String YOUTUBE_ERROR = "sid";
    public static final String IS_FEATURED = "is_featured";


    private Context mContext;
    private String mAppKey;

    /**
     * mAppKey stays null when no notice response is cached.
     */
    public GigsApi(Context context) {
        mContext = context;
        NoticeResponse noticeResponse;
        if ((noticeResponse = NoticeApi.getNoticeResponse(context)) != null) {
            mAppKey = noticeResponse.credential.app_key;
        }
    }

    /**
     * Appends "app_use=X&app_sc=Y" and, on live only, "&dbg=...". urlString must already end in
     * "?" or "&", because the first pair has no separator. Example: BASE_URL +
     * "app_use=1&app_sc=0".
     */
    private static String setupUrl(Context context, String urlString, HashMap<String, String> params) {
        // checkPermissionAdded returns only "1" or "0", so app_use always carries one of those two
        // values.
        String appUseUrl = String.format("app_use=%s" , checkPermissionAdded(context) );
        String appScUrl = String.format("&app_sc=%s" , ScreenshotManager.needsUsageAccessCheck(context) ? 1 : 0);
        String debugString = "";
        // dbg is forwarded only on live builds, and only when the caller's map contains it.
        if (params != null && params.containsKey("dbg") && App.getIsLive()) {
            debugString = "&dbg=" + params.get("dbg");
        }
        return urlString  + appUseUrl + appScUrl + debugString;
    }

    /**
     * The result is BASE_URL followed by ty=3. setupCategoryUrl adds "&" to it so the setupUrl
     * flags can follow.
     */
    public static String getHistoryUrl() {
        return String.format("%s%s", BASE_URL, "ty=3");
    }

    public static String getFaqUrl() {
        return String.format("%s%s", GIGS_PROFILE_URL, "ty=faq");
    }

    public static String getCategoryUrl(Context context, HashMap<String, String> params) {
        return setupUrl(context, BASE_URL, params);
    }

    /**
     * Substrings are checked in this order and the first match wins: category, gig, history, faq.
     * Example: "category::12" stores BASE_URL + "op=category&cid=12&" plus the setupUrl flags.
     * Category and gig links must split into exactly two parts. Anything else, or an unmatched
     * link, stores nothing.
     */
    public static void setupCategoryUrl(Context context, String link, HashMap<String, String> params) {
        String url = null;
        // Channel links have the form "<type>::<id>"
        String[] links = link.split("::");
        // Category, history and faq links use this default key. Only gig links switch to
        // gigs_link, which is the key Offerwall looks for.
        String linkKey = "gigs_filter_link";
        if (mSharedPref == null) {
            mSharedPref = new PrefsStore(context);
        }
        // Matching is by substring, so a link such as "gigcategory::5" is treated as a category
        // because category is tested first.
        if (link.contains("category")) {
            if (links.length == 2) {
                url = String.format("%s%s", BASE_URL, "op=category&cid=" + links[1] + "&");
            }
        } else if (link.contains("gig")) {
            linkKey = "gigs_link";
            if (links.length == 2){
                url = String.format("%s%s", GIGS_TASK_URL, YOUTUBE_GIGS_ID + "=" + links[1] + "&");
            }
        } else if (link.contains("history")) {
            // History and faq links ignore any id after "::".
            url = getHistoryUrl() + "&";
        } else if (link.contains("faq")) {
            url = getFaqUrl() + "&";
        }
        // Nothing is written for an unmatched link, so any value already stored under that key is
        // kept.
        if (url != null) {
            mSharedPref.putString(linkKey, setupUrl(context, url , params));
        }
    }

    /**
     * Returns "1" only when both the usage-stats permission and the screenshot permissions are
     * present.
     */
    private static String checkPermissionAdded(Context context) {
        String permission = "0";
        if ( AppUsageStateManager.isUsagePermissionExist(context) && ScreenshotManager.checkRequiredPermissions(context)) {
            permission = "1";
        }
        return permission;
    }

    /**
     * Every map starts with view=json and gets ft=1 for featured gigs, then the task-specific
     * fields. A task not listed in the switch gets only these defaults.
     */
    private Map<String, String> getParams(String task, Bundle bundle) {
        Map<String, String> params = new HashMap<>();
        params.put("view", "json");
        if (bundle.containsKey(IS_FEATURED) && bundle.getBoolean(IS_FEATURED, false)) {
            params.put("ft", "1");
        }
        switch (task) {
            case TASK_GET_TASKS:
                break;
            case TASK_GET_YOUTUBE:
                params.put("op", "get_video");
                break;
            case TASK_GET_REDIRECT_PAGE:
                params.put("op", "get_page");
                break;
            // This case has no break, so verifying a YouTube gig also runs the redirect-page
            // branch below and sends op=watched.
            case TASK_VERIFY_YOUTUBE:
                if (task.equals(TASK_VERIFY_YOUTUBE)) {
                    params.remove("dbg");
                }
            case TASK_VERIFY_REDIRECT_PAGE:
                    params.put("op", "watched");
                // Without tid, op=watched is sent with no gig id and no hash. hsh is
                // NetworkUtils.encryptToHex of "<tid>,<ts>". For tid "42" and ts 1700 the input is
                // "42,1700", and a missing ts reads as 0.
                if (bundle.containsKey(YOUTUBE_GIGS_ID)) {
                    params.put(YOUTUBE_GIGS_ID, bundle.getString(YOUTUBE_GIGS_ID));
                    params.put("hsh", NetworkUtils.encryptToHex(bundle.getString(YOUTUBE_GIGS_ID) + "," + bundle.getInt(YOUTUBE_TIMESTAMP)));
                }
                break;
            case TASK_REPORT_YOUTUBE:
                params.put("op", "report_prob");
                if (bundle.containsKey(YOUTUBE_ERROR)) {
                    params.put(YOUTUBE_ERROR, bundle.getString(YOUTUBE_ERROR));
                }
                // tid is added even when absent, in which case Bundle.getString returns null.
                params.put(YOUTUBE_GIGS_ID, bundle.getString(YOUTUBE_GIGS_ID));
                break;
        }
        return params;
    }

    /**
     * When offline, the method returns before any request is made. A successful reply that parses
     * gives the response, unparsable JSON gives Error.DATA, and a failed request or null body
     * gives Error.NETWORK.
     */
    public Result getRedirectPage(Bundle extras) {
        if (!NetworkUtils.isNetworkConnected(mContext)) {
            return new Result(Error.OFFLINE);
        }
        Result result = Http.request(mContext).url(GIGS_TASK_URL).post(getParams(TASK_GET_REDIRECT_PAGE, extras)).tag(TASK_GET_REDIRECT_PAGE).send();
        if (result.isSuccess()) {
            String body =  (String) result.getResult();
            if (body != null) {
                AutoRedirectGigsResponse gigsResponse;
                try {
                    gigsResponse = App.gson().fromJson(body, AutoRedirectGigsResponse.class);
                } catch (JsonSyntaxException e) {
                    gigsResponse = null;
                }
                if (gigsResponse != null) {
                    return new Result(null, gigsResponse);
                } else {
                    return new Result(Error.DATA);
                }
            }
        }
        return new Result(Error.NETWORK);
    }

    /**
     * Follows the same flow as getRedirectPage, but getParams adds op=watched with the gig id and
     * hash. The caller must therefore put tid and ts in extras for them to be sent.
     */
    public Result verifyRedirectPage(Bundle extras) {
        if (!NetworkUtils.isNetworkConnected(mContext)) {
            return new Result(Error.OFFLINE);
        }
        Result result = Http.request(mContext).url(GIGS_TASK_URL).post(getParams(TASK_VERIFY_REDIRECT_PAGE, extras)).tag(TASK_VERIFY_REDIRECT_PAGE).send();
        if (result.isSuccess()) {
            String body =  (String) result.getResult();
            if (body != null) {
                AutoRedirectGigsResponse gigsResponse;
                try {
                    gigsResponse = App.gson().fromJson(body, AutoRedirectGigsResponse.class);
                } catch (JsonSyntaxException e) {
                    gigsResponse = null;
                }
                if (gigsResponse != null) {
                    return new Result(null, gigsResponse);
                } else {
                    return new Result(Error.DATA);
                }
            }
        }
        return new Result(Error.NETWORK);
    }
}
