/*
 * Shows the gig history page from GigsApi.getHistoryUrl() in a WebView and opens single gigs in
 * SubActivity as "gigs_item_page". A gig is opened either from a link the page passes to
 * performClick, or from a link left in preferences under "gigs_link". The refresh receiver is
 * registered on attach and removed on detach. It only sets mNeedRefresh, which onResume consumes
 * by calling onRefresh. OfferwallFragmentGigsItem sends this broadcast when a page reports
 * "submitted".
 */
package com.torvito.sdk.offerwall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torvito.sdk.R;
import com.torvito.sdk.backend.GigsApi;
import com.torvito.sdk.common.ExtendWebViewFragment;
import com.torvito.util.PrefsStore;

public class OfferwallFragmentHistory extends ExtendWebViewFragment {

    public static final String OFFERWALL_GIGS_HISTORY_TASK_INIT = "offerwall_gigs_history_task_init";

    public static final String OFFERWALL_GIGS_HISTORY_REFRESH_RECEIVER = "offerwall_gigs_history_refresh";

    private View mView;
    private WebView mWebView;

    private PrefsStore mSharedPref;

    static final String TAG = "offerwall_fragment_history_tag";

    protected static OfferwallFragmentHistory newInstance(Bundle bundle) {
        OfferwallFragmentHistory offerwallFragment = new OfferwallFragmentHistory();
        offerwallFragment.setArguments(bundle);
        return offerwallFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_offerwall_webview, container, false);
        if (getActivity() != null) {
            AppCompatActivity activity= (AppCompatActivity) getActivity();
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(R.string.history);
            }
        }
        mWebView = mView.findViewById(R.id.web);
        mSharedPref = new PrefsStore(getContext());
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is cleared before onRefresh, so a broadcast arriving during the refresh marks
        // the next resume for another refresh.
        if (mNeedRefresh) {
            mNeedRefresh = false;
            onRefresh();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A pending gig link stored in preferences is opened once, then removed so that a later
        // onActivityCreated does not reopen it. mUrl comes from the base class and is passed as
        // the filter link.
        String gigsLink = mSharedPref.getString("gigs_link", null);
        if (gigsLink != null) {
            Intent subActivity = new Intent(getContext(), SubActivity.class);
            subActivity.putExtra("page_type", "gigs_item_page");
            subActivity.putExtra(OfferwallFragmentGigsItem.GIGS_FILTER_LINK, mUrl);
            subActivity.putExtra(OfferwallFragmentGigsItem.GIGS_LINK, gigsLink);
            mSharedPref.remove("gigs_link");
            startActivity(subActivity);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setAppCacheEnabled(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Starts from the history URL with its own task id, so the base client can tell this
        // initial load apart.
        mWebView.setWebViewClient(new GigsHistoryCustomWebViewClient(mView, GigsApi.getHistoryUrl(), OFFERWALL_GIGS_HISTORY_TASK_INIT));
        mWebView.addJavascriptInterface(new GigsHistoryJavascriptInterface(), "gigs");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The receiver stays registered for the whole attached lifetime, including while the
        // fragment is stopped, so a broadcast sent from the gig screen is not lost before
        // returning here.
        if (getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mHistoryRefreshReceiver, new IntentFilter(OFFERWALL_GIGS_HISTORY_REFRESH_RECEIVER));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (mHistoryRefreshReceiver != null && getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mHistoryRefreshReceiver);
        }
    }

    /**
     * Written by the receiver and read in onResume, so refreshing waits until the fragment is
     * visible again.
     */
    private boolean mNeedRefresh = false;

    BroadcastReceiver mHistoryRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mNeedRefresh = true;
        }
    };

    private class GigsHistoryCustomWebViewClient extends CustomWebViewClient {

        GigsHistoryCustomWebViewClient(View view, String startUrl, String startTaskId) {
            super(view, startUrl, startTaskId);
        }
    }

    private class GigsHistoryJavascriptInterface extends CustomJavascriptInterface {
        @JavascriptInterface
        public void performClick(final String link, int id) {
            // Only http and https links open a gig screen; anything else passed from the page is
            // ignored.
            if (!isWebLink(link)) {
                return;
            }
            // Posted to the main looper because bridge calls arrive off the UI thread, and both
            // mWebView.getUrl() and startActivity need the UI thread. The current page URL is
            // passed as the filter link.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Intent subActivity = new Intent(getContext(), SubActivity.class);
                    subActivity.putExtra("page_type", "gigs_item_page");
                    subActivity.putExtra(OfferwallFragmentGigsItem.GIGS_FILTER_LINK, mWebView.getUrl());
                    subActivity.putExtra(OfferwallFragmentGigsItem.GIGS_LINK, link);
                    startActivity(subActivity);
                }
            });
        }

        private boolean isWebLink(String link) {
            if (link == null) {
                return false;
            }
            String scheme = Uri.parse(link.trim()).getScheme();
            return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
        }
    }
}
