/*
 * Fetches the SDK notice configuration from the backend and caches it as raw JSON in PrefsStore
 * under NOTICE_RESPONSE. request posts the defaults plus caller params, saves the body only when
 * its credential reports success, and returns the parsed response in a Result. getNoticeResponse
 * later reads that cache without using the network. Both paths pass the response through
 * processNotice. In debug builds, when Offerwall has stored force_notification_manufacturer,
 * processNotice puts the device manufacturer at the front of the screenshot notification list.
 */
package com.torvito.sdk.backend;

import android.content.Context;
import android.os.Build;

import com.torvito.sdk.backend.model.NoticeResponse;
import com.torvito.sdk.core.App;
import com.torvito.sdk.core.Error;
import com.torvito.sdk.core.Http;
import com.torvito.sdk.core.Result;
import com.torvito.util.NetworkUtils;
import com.torvito.util.PrefsStore;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class NoticeApi {
    private String baseUrl;

    private final String NOTICE_TAG = "notice_tag";

    public static final String NOTICE_RESPONSE = "notice_response";

    private Context mContext;

    /**
     * Each instance picks its URL from App.getIsLive when it is constructed.
     */
    public NoticeApi(Context context) {
        baseUrl = App.getIsLive() ? "https://www.offers.example/sdk_notice/?" : "https://www.staging.example/offers/sdk_notice/?";
        mContext = context;
    }

    /**
     * Returns null when nothing is cached or the cached JSON does not parse, because the parse
     * error is swallowed.
     */
    public static NoticeResponse getNoticeResponse(Context context) {
        PrefsStore sharedPref = new PrefsStore(context);
        String responseJson = sharedPref.getString(NOTICE_RESPONSE, null);
        NoticeResponse response = null;
        try {
            response = App.gson().fromJson(responseJson, NoticeResponse.class);
        } catch (JsonSyntaxException e) {}
        if (response != null) {
            return processNotice(context, response);
        } else {
            return null;
        }
    }

    private static NoticeResponse processNotice(Context context, NoticeResponse response) {
        // In debug builds the current device manufacturer can be forced into the screenshot notification list
        if (App.isDebug) {
            // The manufacturer goes first, followed by any entries from the server; for example, a
            // server list ["a"] becomes [MANUFACTURER, "a"]. The response object is changed in
            // place.
            if (new PrefsStore(context).getBoolean("force_notification_manufacturer", false)) {
                ArrayList<String> force_notification = new ArrayList<>();
                force_notification.add(Build.MANUFACTURER);
                if (response.force_notification_screenshot != null && response.force_notification_screenshot.length > 0) {
                    Collections.addAll(force_notification, response.force_notification_screenshot);
                }
                response.force_notification_screenshot = force_notification.toArray(new String[0]);
            }
        }
        return response;
    }

    private Map<String, String> getParams(String task) {
        Map<String, String> params = new HashMap<>();
        // dbg=1 is added for debuggable host apps, unless the SDK itself is a debug build.
        if (NetworkUtils.isDebuggable(mContext) && !App.isDebug) {
            params.put("dbg", "1");
        }
        switch (task) {
            case NOTICE_TAG:
                params.put("view", "json");
                break;
        }
        return params;
    }

    /**
     * Caller params go in after the defaults, so they can override view and dbg. A response
     * without a credential is returned but not cached.
     */
    public Result request(HashMap<String, String> params) {
        if (!NetworkUtils.isNetworkConnected(mContext)) {
            return new Result(Error.OFFLINE);
        }
        Map<String, String> mapParams = new HashMap<>();
        // app_key is removed from the caller's own map, so the caller sees the change. It is
        // passed to Http.request rather than posted, and it is null when the map lacks it.
        String appKey = params.get("app_key");
        params.remove("app_key");
        mapParams.putAll(getParams(NOTICE_TAG));
        mapParams.putAll(params);
        Result result = Http.request(mContext,appKey).url(baseUrl).post(mapParams).tag(NOTICE_TAG).send();
        if (result.isSuccess()) {
            PrefsStore sharedPref = new PrefsStore(mContext);
            String body =  (String) result.getResult();
            NoticeResponse response = null;
            try {
                response = App.gson().fromJson(body, NoticeResponse.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            // A null parse result from bad or empty JSON becomes Error.DATA, while a failed
            // request becomes Error.NETWORK.
            if (response != null) {
                if (response.credential != null && response.credential.success) {
                    sharedPref.putString(NOTICE_RESPONSE, body);
                }
                return new Result(null, processNotice(mContext, response));
            } else {
                return new Result(Error.DATA);
            }
        }
        return new Result(Error.NETWORK);
    }


}
