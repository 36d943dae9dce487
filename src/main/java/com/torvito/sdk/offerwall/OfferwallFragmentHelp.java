/*
 * Shows the help/FAQ page in a WebView. Its address comes from GigsApi.getFaqUrl() plus vpn and
 * gig flags taken from the fragment arguments. onCreate reads the flags, onCreateView sets the
 * action bar title and builds the URL, and onViewCreated turns off caching and installs the FAQ
 * web client and an extra-free "faq" JavaScript bridge.
 */
package com.torvito.sdk.offerwall;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torvito.sdk.R;
import com.torvito.sdk.backend.GigsApi;
import com.torvito.sdk.common.ExtendWebViewFragment;
import com.torvito.sdk.core.BackgroundWorker;

public class OfferwallFragmentHelp extends ExtendWebViewFragment implements View.OnClickListener, BackgroundWorker.Callbacks,  SwipeRefreshLayout.OnRefreshListener {

    public static final String ARG_VPN = "vpn";
    public static final String ARG_GIG = "gig";
    private View mView;
    private WebView mWebView;

    private String mUrl;
    private boolean mIsVpn;
    private boolean mIsGigAvailable;

    private static final String TASK_INIT = "faq_webview.init";

    /**
     * A null bundle is replaced by an empty one, so both flags fall back to false.
     */
    protected static OfferwallFragmentHelp newInstance(Bundle bundle) {
        OfferwallFragmentHelp fragment = new OfferwallFragmentHelp();
        if (bundle == null) {
            bundle = new Bundle();
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    private String getUrl() {
        // Encodes both flags as 1 or 0. For example, vpn true and gig false gives the FAQ URL
        // followed by "&vpn=1&gig=0".
        return GigsApi.getFaqUrl() + "&vpn=" + (mIsVpn ? 1 : 0) + "&gig=" + (mIsGigAvailable ? 1 : 0);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            // Missing keys default to false, so a bundle without them requests vpn=0 and gig=0.
            mIsVpn = arguments.getBoolean(ARG_VPN, false);
            mIsGigAvailable = arguments.getBoolean(ARG_GIG, false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_offerwall_webview, container, false);

        AppCompatActivity activity= (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.help);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        mWebView = mView.findViewById(R.id.web);
        // The URL is built only while mUrl is null, so a value that is already set is kept when
        // the view is recreated for the same fragment instance.
        if (mUrl == null) {
            mUrl = getUrl();
        }
        return mView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Caching is disabled, so each load fetches the FAQ from the network.
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setAppCacheEnabled(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.setWebViewClient(new FaqCustomWebViewClient(mView, mUrl, TASK_INIT));
        // The "faq" bridge adds no methods, so pages see only what CustomJavascriptInterface
        // exposes.
        mWebView.addJavascriptInterface(new FaqCustomJavascriptInterface(), "faq");
    }

    private class FaqCustomJavascriptInterface extends CustomJavascriptInterface {

    }

    private class FaqCustomWebViewClient extends CustomWebViewClient {

        public FaqCustomWebViewClient(View view, String startUrl, String startTaskId) {
            super(view, startUrl, startTaskId);
        }


    }
}
