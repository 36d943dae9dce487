/*
 * Shows one gig page in a WebView, using the link and title passed in the fragment arguments.
 * onCreate reads the arguments, onCreateView sets the action bar title and finds the views, and
 * onViewCreated installs the web client, which loads getUrl(): the gig link plus an app_sc flag.
 * On each page start the client hides the page and shows an error if the network type is "vpn".
 * After each page load it reads the page's gigs_result value, then either broadcasts the submitted
 * task and closes the activity, or asks the offerwall to refresh. Page scripts reach the fragment
 * through the "gigs" bridge, which shows alert dialogs and reports completed actions.
 */
package com.torvito.sdk.offerwall;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torvito.sdk.R;
import com.torvito.sdk.backend.model.GigsCreatedResponse;
import com.torvito.sdk.common.ExtendWebViewFragment;
import com.torvito.sdk.core.App;
import com.torvito.sdk.core.BackgroundWorker;
import com.torvito.sdk.core.Logger;
import com.torvito.util.NetworkUtils;
import com.screenshot.ScreenshotManager;
import com.google.gson.JsonSyntaxException;

import java.util.Arrays;
import java.util.List;

public class OfferwallFragmentGigsItem extends ExtendWebViewFragment implements BackgroundWorker.Callbacks {

    public static final String GIGS_LINK = "gigs_link";
    public static final String GIGS_TITLE = "gigs_title";
    public static final String GIGS_FILTER_LINK = "gigs_filter_link";

    private View mView;
    private WebView mWebView;
    private View mErrorContainer;
    private TextView mErrorMessage;
    private boolean mNoBackHistory;

    private String mGigsUrl;
    private String mGigsTitle;
    private SwipeRefreshLayout mSwipeContainer;

    private static final String TASK_INIT = "gigs_webview_fragment.init";

    /**
     * A null bundle is replaced by an empty one, so onCreate always finds non-null arguments and
     * simply leaves the fields unset.
     */
    protected static OfferwallFragmentGigsItem newInstance(Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        OfferwallFragmentGigsItem fragment = new OfferwallFragmentGigsItem();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Appends the app_sc query parameter to the stored gig link: "1" when ScreenshotManager
     * reports that a usage-access check is needed, otherwise "0". For example, "…/gig?id=5"
     * becomes "…/gig?id=5&app_sc=1". The "&" assumes the link already carries a query string.
     */
    private String getUrl() {
        String usageAccessCheck = (ScreenshotManager.needsUsageAccessCheck(getContext())) ? "1" : "0";
        return mGigsUrl + "&app_sc=" +  usageAccessCheck;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These fields are read later by onCreateView, getUrl and the base class, so they must be
        // filled here, before the view lifecycle begins.
        Bundle arguments = getArguments();
        if (arguments != null) {
            mGigsUrl = arguments.getString(GIGS_LINK);
            mGigsTitle = arguments.getString(GIGS_TITLE);
            mGigsFilterUrl =  arguments.getString(GIGS_FILTER_LINK);
        }

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_offerwall_webview, container, false);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                // A null or empty title sets an empty string, so the action bar shows no title
                // instead of keeping the one from the previous screen.
                if (mGigsTitle != null && !mGigsTitle.isEmpty()) {
                    actionBar.setTitle(mGigsTitle);
                } else {
                    actionBar.setTitle("");
                }
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
            }
        }

        mErrorContainer = mView.findViewById(R.id.error);
        mErrorMessage = mView.findViewById(R.id.error_label);
        mSwipeContainer = mView.findViewById(R.id.swipeContainer);

        mWebView = mView.findViewById(R.id.web);

        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getUrl() is evaluated once here, so the app_sc flag reflects the state at view creation
        // and is not rechecked on later loads.
        mWebView.setWebViewClient(new GigsCustomWebViewClient(mView, getUrl(), TASK_INIT));
        mWebView.setWebChromeClient(new CustomWebChromeClient());
        // Exposes GigsJavascriptInterface to page scripts as the global object "gigs".
        mWebView.addJavascriptInterface(new GigsJavascriptInterface(), "gigs");
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAppCacheEnabled(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    }
    /**
     * Returns true when it used the back press to step back in WebView history, and false when the
     * caller should handle it. After the page reports an action through onActionComplete,
     * mNoBackHistory stays true, so back always falls through to the caller.
     */
    public boolean onBackPressed() {
        if (mWebView != null && mWebView.canGoBack() && !mNoBackHistory) {
            mWebView.goBack();
            return true;
        }
        return false;
    }

    private class GigsCustomWebViewClient extends CustomWebViewClient {
        /**
         * Set on each page start and read at page finish, so that a page started on VPN is hidden
         * again after the base class finishes handling the load.
         */
        private boolean isVpn = false;

        GigsCustomWebViewClient(View view, String startUrl, String startTaskId) {
            super(view, startUrl, startTaskId);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // check VPN connection
            if (NetworkUtils.getNetworkType().equals("vpn") && getContext() != null) {
                mErrorMessage.setText(R.string.no_offer_not_allowed_vpn);
                mErrorContainer.setVisibility(View.VISIBLE);
                if (mSwipeContainer != null) {
                    mSwipeContainer.setRefreshing(false);
                }
                mWebView.setVisibility(View.GONE);
                isVpn = true;
            } else {
                isVpn = false;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if (isVpn) {
                mWebView.setVisibility(View.GONE);
            }

            // Asks the page for its gigs_result value. A null or empty result leaves everything
            // unchanged.
            evalJS("gigs_result", new EvalCallback() {
                @Override
                public void onComplete(String value) {
                    if (value == null || value.isEmpty()) return;

                    try {
                        GigsCreatedResponse response = App.gson().fromJson(value, GigsCreatedResponse.class);
                        if (response == null || getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }

                        // A non-empty submitted_id is broadcast on offerwall_callback_receiver,
                        // and then the host activity finishes. For example, id "42" with automated
                        // true is sent as "42-1"; with automated false it is sent as "42".
                        if (response.submitted_id != null && !response.submitted_id.isEmpty()) {
                            StringBuilder offerwallCallbackReceiverId = new StringBuilder();
                            offerwallCallbackReceiverId.append(String.valueOf(response.submitted_id));
                            if (response.automated) {
                                offerwallCallbackReceiverId.append("-1");
                            }

                            Intent offerwallDialogActionCompleterIntent = new Intent("offerwall_callback_receiver");
                            offerwallDialogActionCompleterIntent.putExtra("offerwall_submitted_task_id", offerwallCallbackReceiverId.toString());
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(offerwallDialogActionCompleterIntent);
                            getActivity().finish();
                        } else if (mWebView != null) {
                            // Without a submitted id, the offerwall refresh is broadcast only when
                            // the WebView has back history and the response is automated.
                            if (mWebView.canGoBack() && response.automated) {
                                Intent refreshReceiverIntent = new Intent("offerwall_refresh_receiver");
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(refreshReceiverIntent);
                            }
                        }
                    } catch (IllegalStateException | JsonSyntaxException ex) {
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    }
                }
            });
        }
    }

    private class GigsJavascriptInterface extends CustomJavascriptInterface {
        @Override
        @JavascriptInterface
        public void popUp(final String message) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(message);
                        builder.setPositiveButton("ok", null);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                });
            }
        }

        @JavascriptInterface
        public void onActionComplete(String actionsString) {
            mNoBackHistory = true;
            List<String> actions = Arrays.asList(actionsString.split(","));
            if (getContext() == null) return;

            for (String action : actions) {
                switch (action.toLowerCase()) {
                    case "open":
                        Logger.e("onActionComplete:gigitem");
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("offerwall_refresh_receiver"));
                        break;
                    case "submitted":
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(OfferwallFragmentHistory.OFFERWALL_GIGS_HISTORY_REFRESH_RECEIVER));
                        break;
                }
            }
        }
    }
}
