/*
 * Shows either the offer list or a single sub page in a WebView, chosen in onCreate. onCreate
 * parses the PARAMS query into mParams and takes the first page URL key present; a null mPageUrl
 * means offer-list mode. That mode gets the History and Help menu, a background init task that
 * checks app key and user id and requests the notice credentials, and a start URL from a saved
 * filter link or GigsApi. onActivityCreated forwards any pending gigs link to a SubActivity item
 * page. A local refresh broadcast only sets a flag, and the refresh itself runs at the next
 * onResume.
 */
package com.torvito.sdk.offerwall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torvito.sdk.Offerwall;
import com.torvito.sdk.R;
import com.torvito.sdk.backend.GigsApi;
import com.torvito.sdk.backend.NoticeApi;
import com.torvito.sdk.common.ExtendWebViewFragment;
import com.torvito.sdk.core.Error;
import com.torvito.sdk.core.Result;
import com.torvito.util.NetworkUtils;
import com.torvito.util.PrefsStore;
import com.screenshot.ScreenshotManager;

import java.util.HashMap;

/**
 * The offer list, or a sub page when a page URL is handed in (category page, other page, image
 * viewer).
 */
public class OfferwallFragment extends ExtendWebViewFragment {

    public static final String OFFERWALL_REFRESH_RECEIVER = "offerwall_refresh_receiver";

    private static final String TASK_INIT = "offerwall_fragment.init";
    /**
     * Order sets priority: once a key supplies mPageUrl, the later keys are not read.
     */
    private static final String[] PAGE_URL_KEYS = {"gigs_cat_link", "webview.url", "image_url"};

    private View mView;
    private WebView mWebView;
    private PrefsStore mSharedPref;
    private HashMap<String, String> mParams;
    private String mQuery;
    private String mPageUrl;
    private String mTitle;
    /**
     * Set by mRefreshReceiver and cleared in onResume, so several broadcasts while paused still
     * give one refresh.
     */
    private boolean mNeedRefresh = false;

    public static OfferwallFragment newInstance(Bundle bundle) {
        OfferwallFragment fragment = new OfferwallFragment();
        // A null bundle becomes an empty one, so getArguments() in onCreate is never null for
        // fragments made here.
        if (bundle == null) {
            bundle = new Bundle();
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // A missing PARAMS entry reads as an empty string rather than null.
        mQuery = arguments.getString(Offerwall.PARAMS, "");
        mParams = NetworkUtils.parseQuery(mQuery);
        mTitle = arguments.getString("webview.title");
        // Example: arguments holding both webview.url and image_url load the webview.url page,
        // since the null check stops image_url from overwriting it.
        for (String key : PAGE_URL_KEYS) {
            if (mPageUrl == null) {
                mPageUrl = arguments.getString(key);
            }
        }
        // Only the offer list, with no page URL, adds the History and Help items.
        setHasOptionsMenu(mPageUrl == null);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_offerwall_webview, container, false);
        mWebView = mView.findViewById(R.id.web);
        mSharedPref = new PrefsStore(getContext());
        // Sub pages show their title, or an empty title when none was passed, plus the up arrow,
        // which SubActivity turns into a back press.
        if (mPageUrl != null && getActivity() instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(mTitle != null ? mTitle : "");
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
            }
        }
        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getUrl runs here, once per view, so a saved filter link is consumed when the view is
        // created; TASK_INIT is the task name executeTaskInBackground checks for.
        mWebView.setWebViewClient(new OfferwallWebViewClient(mView, getUrl(), TASK_INIT));
        mWebView.setWebChromeClient(new CustomWebChromeClient());
        mWebView.addJavascriptInterface(new OfferwallJavascriptInterface(), "gigs");
    }

    /**
     * The page handed in, else the filter link saved by a channel or a screenshot (used once),
     * else the offer list of the user.
     */
    private String getUrl() {
        if (mPageUrl != null) {
            return mPageUrl;
        }
        String filterLink = mSharedPref.getString(OfferwallFragmentGigsItem.GIGS_FILTER_LINK, null);
        if (filterLink != null) {
            mSharedPref.remove(OfferwallFragmentGigsItem.GIGS_FILTER_LINK);
            return filterLink;
        }
        // The raw PARAMS query is appended after '&', so every key the host passed also reaches
        // the page.
        return GigsApi.getCategoryUrl(getContext(), mParams) + "&" + mQuery;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The argument wins over the stored link; both copies are removed before starting, so the
        // item page opens once and not again on a later creation.
        String gigsLink = getArguments().getString(OfferwallFragmentGigsItem.GIGS_LINK);
        if (gigsLink == null) {
            gigsLink = mSharedPref.getString(OfferwallFragmentGigsItem.GIGS_LINK, null);
        }
        if (gigsLink != null) {
            Intent subActivity = new Intent(getContext(), SubActivity.class);
            subActivity.putExtra("page_type", "gigs_item_page");
            subActivity.putExtra(OfferwallFragmentGigsItem.GIGS_FILTER_LINK, mUrl);
            subActivity.putExtra(OfferwallFragmentGigsItem.GIGS_LINK, gigsLink);
            getArguments().remove(OfferwallFragmentGigsItem.GIGS_LINK);
            mSharedPref.remove(OfferwallFragmentGigsItem.GIGS_LINK);
            startActivity(subActivity);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registered with the attaching context and unregistered in onDetach, so broadcasts only
        // reach an attached fragment.
        LocalBroadcastManager.getInstance(context).registerReceiver(mRefreshReceiver, new IntentFilter(OFFERWALL_REFRESH_RECEIVER));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // getContext() is checked because it can already be null once super.onDetach() has run.
        if (getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mRefreshReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before onRefresh, so each batch of broadcasts gives exactly one
        // refresh.
        if (mNeedRefresh) {
            mNeedRefresh = false;
            onRefresh();
        }
    }

    BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mNeedRefresh = true;
        }
    };

    /**
     * Before the offer list loads, the app key and user id are checked and the credentials are
     * fetched, so the page request carries the App-Key header.
     */
    @Override
    public Result executeTaskInBackground(String task, Bundle param) {
        // Only the init task in offer-list mode is checked; sub pages and other tasks go straight
        // to the superclass.
        if (task.equals(TASK_INIT) && mPageUrl == null) {
            // An empty or missing app key or user id returns Error.EMPTY without calling the
            // superclass, so no credentials request is sent and no page load follows, as
            // BackendTest checks.
            if (TextUtils.isEmpty(mParams.get(Offerwall.APP_KEY)) || TextUtils.isEmpty(mParams.get(Offerwall.USER_ID))) {
                return new Result(Error.EMPTY);
            }
            // A failed fetch keeps any cached credentials, and the page still loads.
            new NoticeApi(getContext()).request(new HashMap<>(mParams));
        }
        return super.executeTaskInBackground(task, param);
    }

    @Override
    public void onBackgroundTaskCompleted(String task, Result result) {
        super.onBackgroundTaskCompleted(task, result);
        // Only an init failure writes its message to error_label, for example "App Key or User Id
        // cannot be empty" when the user id is blank.
        if (task.equals(TASK_INIT) && !result.isSuccess()) {
            ((TextView) mView.findViewById(R.id.error_label)).setText(result.getErrorMessage());
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // The string resource ids double as the menu item ids that onOptionsItemSelected compares
        // against.
        menu.add(Menu.NONE, R.string.history, Menu.NONE, R.string.history);
        menu.add(Menu.NONE, R.string.help, Menu.NONE, R.string.help);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        Intent intent = new Intent(getContext(), SubActivity.class);
        if (item.getItemId() == R.string.history) {
            intent.putExtra("page_type", "history_page");
        } else if (item.getItemId() == R.string.help) {
            intent.putExtra("page_type", "help_page");
            // The help page receives two booleans: whether the network type is "vpn" and whether
            // ScreenshotManager finds its permissions granted.
            intent.putExtra(OfferwallFragmentHelp.ARG_VPN, NetworkUtils.getNetworkType().equals("vpn"));
            intent.putExtra(OfferwallFragmentHelp.ARG_GIG, ScreenshotManager.checkRequiredPermissions(getContext()));
        } else {
            // Any other item, the up arrow included, falls through to the default handling and
            // starts nothing.
            return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    /**
     * Goes back in the page history; false when there is none, so the caller closes.
     */
    public boolean onBackPressed() {
        // mWebView is null before onCreateView, so an early back press returns false and the
        // activity handles it.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }

    private class OfferwallWebViewClient extends CustomWebViewClient {

        OfferwallWebViewClient(View view, String startUrl, String startTaskId) {
            super(view, startUrl, startTaskId);
        }
    }

    private class OfferwallJavascriptInterface extends CustomJavascriptInterface {
    }
}
