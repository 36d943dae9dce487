/*
 * Hosts a WebView inside pull-to-refresh and error views, loads a page with extra request headers,
 * and exposes native actions to the page's JavaScript through a bridge object. Constructing
 * CustomWebViewClient binds the views and sets mUrl and mInitTask, so it has to happen before
 * loading begins in onActivityCreated, startLoading, reloadWebView or setUrl. Loading goes from
 * initWebView to the BackgroundWorker's init task, which seeds cookies, and then to
 * onBackgroundTaskCompleted, which builds the headers and loads mUrl once, guarded by mHasInit.
 * The bridge methods start activities, dialogs, pickers and the screenshot flow, and results come
 * back through onActivityResult or onResume as "javascript:" URLs. evalJS and onJsAlert together
 * return script values to native callbacks, matched by numeric ids.
 */
package com.torvito.sdk.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torvito.sdk.Offerwall;
import com.torvito.sdk.R;
import com.torvito.sdk.backend.NoticeApi;
import com.torvito.sdk.backend.model.AppUsageResponse;
import com.torvito.sdk.backend.model.NoticeCredential;
import com.torvito.sdk.backend.model.NoticeResponse;
import com.torvito.sdk.core.App;
import com.torvito.sdk.core.BackgroundWorker;
import com.torvito.sdk.core.Http;
import com.torvito.sdk.core.Logger;
import com.torvito.sdk.core.Result;
import com.torvito.sdk.offerwall.SubActivity;
import com.torvito.sdk.video.TorvitoVideo;
import com.torvito.util.NetworkUtils;
import com.torvito.util.PrefsStore;
import com.screenshot.ScreenshotManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each implemented interface feeds one path: the worker callbacks run the init task, the click
 * listener handles the retry button, the refresh listener handles the swipe gesture, and the
 * screenshot listener is registered with ScreenshotManager in onCreate.
 */
public abstract class ExtendWebViewFragment extends Fragment implements BackgroundWorker.Callbacks, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, ScreenshotManager.RefreshListener {
    public static final String CHARSET_UTF8 = "UTF-8";
    public static final String HTML_TEMPLATE_ERROR = "template_webview_error.html";
    public static final String HTML_TEMPLATE_CONTENT = "##CONTENT##";
    /**
     * Request codes that choose the branch in onActivityResult: 1 for the WebView file chooser
     * (either API level), 2 for the gallery picker opened by openGallery.
     */
    private static final int FILECHOOSER_RESULTCODE = 1;
    /**
     * Extra key that triggerCallbackListener fills with a script and that mCallbackListener reads
     * back and runs in this WebView.
     */
    private static final String CALLBACK_PARAM = "callback_param";
    private static final int SELECT_PICTURE = 2;
    public final static String WEBVIEW_CALLBACK_RECEIVER = "extendWebViewFragment_callback_receiver";
    public final static String WEBVIEW_JS_CALLBACK = "extendWebViewFragment_js_callback";
    /**
     * Argument key that onCreate reads once and then removes from the arguments bundle.
     */
    final String SNACK_BAR_MESSAGE = "snack_bar_message";
    /**
     * When true, onActivityCreated does not load anything; the owner has to call startLoading or
     * reloadWebView when the tab is shown.
     */
    public boolean mIsTab;
    /**
     * Set by the CustomWebViewClient constructor and by setUrl; it is also the same-host reference
     * for link routing and the "gig_link" value in the screenshot bundle.
     */
    public String mUrl;
    /**
     * Only read here as the "gig_filter_link" value of the screenshot bundle.
     */
    protected String mGigsFilterUrl;
    /**
     * Used both as an argument key read in onCreate and as an intent extra added by the bridge
     * when a page asks for the custom user agent.
     */
    private final String IS_WEBVIEW_CUSTOM_UA = "is_webview_custom_ua";
    /**
     * Task name given to the CustomWebViewClient constructor; the two worker callbacks compare
     * against it with equals, so a null value matches no task.
     */
    private String mInitTask;
    /**
     * One-shot receiver: createCallbackListener registers it under an action name chosen by the
     * page, and on the first broadcast it runs the carried script and unregisters itself, so a
     * second broadcast on that action is not received.
     */
    BroadcastReceiver mCallbackListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context != null) {
                // A broadcast without the extra yields "javascript:null", because string
                // concatenation turns the missing value into the text "null".
                mWebView.loadUrl("javascript:" + intent.getStringExtra(CALLBACK_PARAM));
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            }
        }
    };
    private WebView mWebView;
    private TextView mErrorLabel;
    private View mErrorView;
    private Button mRetryBtn;
    private SwipeRefreshLayout mSwipeContainer;
    /**
     * Becomes true only after the first successful init task, after which reloadWebView calls
     * reload() instead of rerunning the task.
     */
    private boolean mHasInit;
    /**
     * Null until onBackgroundTaskCompleted builds it; shouldOverrideUrlLoading sends the same map
     * with every known-host navigation.
     */
    private HashMap<String, String> mExtraHeaders;
    private PrefsStore mPrefUtil;
    private BackgroundWorker mWorker;
    /**
     * One-time message taken from the arguments in onCreate and cleared again in onResume.
     */
    private String mSnackBarMessage;
    /**
     * Set when openLink clears FLAG_SECURE; onResume checks it to put the flag back and then
     * resets it.
     */
    private boolean mIsRemovedFlagSecure;
    /**
     * Read in the CustomWebViewClient constructor, so onCreate must have run before the client is
     * built for the argument to take effect.
     */
    private boolean mIsCustomUA;
    /**
     * Pending chooser callbacks, one for the Lollipop-and-later path and one for the older path;
     * each is handed exactly one value in onActivityResult and then nulled.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Camera output as a "file:" URI string, used when the chooser returns without data because
     * the photo was taken instead of picked.
     */
    private String mCameraPhotoPath;
    private PrefsStore mSharedPreferencesUtil;
    /**
     * Id source for evalJS; the atomic increment gives each call a distinct key into mCallbacks.
     */
    private AtomicInteger mCount = new AtomicInteger(0);
    private SparseArray<EvalCallback> mCallbacks = new SparseArray<>();
    /**
     * Set on a failed page or by the page's clearHistory bridge call, and consumed in the next
     * onPageFinished, which clears history and cache.
     */
    private boolean mIsClearHistory;
    private ScreenshotManager mScreenshot;
    /**
     * Name of the page function that receives the picked image; onActivityResult calls it with the
     * Base64 data and size.
     */
    private String mKitKatUploadFileCallback;
    /**
     * Script that onResume runs once when usage access is granted, after enableAppUsagePermission
     * sent the user to the settings screen.
     */
    private String mAppUsageCallback;
    /**
     * Camera output URI for the older file chooser path, used when the result intent carries no
     * data.
     */
    private Uri mCapturedImageURI = null;

    /**
     * Size in kilobytes from whole-number long division before widening, so 1536 bytes gives 1.0;
     * a missing file gives 0.0, because File.length returns 0 for it.
     */
    private double getImageSize(final String imagePath) {
        File file = new File(imagePath);
        return file.length() / 1024;
    }

    /**
     * Starts a load by turning on cookies and queuing the init task; the page itself is loaded
     * later in onBackgroundTaskCompleted. mWorker must already exist, so this only works once
     * onActivityCreated has run.
     */
    private void initWebView() {
        CookieManager cookieManager = CookieManager.getInstance();

        // Below Lollipop the sync manager has to be created before onPageFinished and onPause
        // fetch it with getInstance.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (getContext() != null) {
                CookieSyncManager.createInstance(getContext());
            }
        }
        cookieManager.setAcceptCookie(true);

        // An empty URL skips the task, so nothing loads and mHasInit stays false until setUrl
        // supplies a URL.
        if (!mUrl.isEmpty()) {
            mWorker.executeTask(mInitTask, null, this);
        }
    }

    /**
     * Besides handling page events, the constructor binds the fragment's views and settings, and
     * the fields running and error carry state from one page event to the next. The class is
     * abstract, so a subclass must create it and set it on the WebView.
     */
    protected abstract class CustomWebViewClient extends WebViewClient {

        /**
         * A flag used to help the implementations of onPageStarted() and onPageFinished()
         */
        private int running = 0;

        /**
         * A flag used to notify we have to show the error view
         */
        private boolean error = false;


        /**
         * Writes the outer fragment's view fields, mUrl and mInitTask, which onResume, onPause and
         * the loading methods all dereference later.
         */
        public CustomWebViewClient(View view, String url, String task) {
            mInitTask = task;

            mWebView = view.findViewById(R.id.web);
            mErrorView = view.findViewById(R.id.error);
            mErrorLabel = view.findViewById(R.id.error_label);
            mRetryBtn = view.findViewById(R.id.retry);
            mSwipeContainer = view.findViewById(R.id.swipeContainer);
            mSwipeContainer.setColorSchemeResources(new int[]{R.color.primary});
            // The spinner is shown before anything loads and is turned off by onPageFinished,
            // handleError or a failed init task.
            mSwipeContainer.setRefreshing(true);
            // Appending an empty string turns a null URL into the text "null", so mUrl is never
            // null here; initWebView treats that text as a non-empty URL.
            mUrl = url + "";

            WebSettings ws = mWebView.getSettings();

            // Allow media to play without a user gesture
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                ws.setMediaPlaybackRequiresUserGesture(false);
            } else {
                // Older releases have no user-gesture setting, so plugins are switched on there
                // instead.
                ws.setPluginState(WebSettings.PluginState.ON);
            }

            // Single-column layout together with overview mode fits page content to the view
            // width.
            ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

            ws.setLoadWithOverviewMode(true);

            //By default javascript is disabled - enable it
            ws.setJavaScriptEnabled(true);

            // DOM storage gives the page localStorage and sessionStorage, which are off by
            // default.
            ws.setDomStorageEnabled(true);

            ws.setAllowFileAccess(true);

            // Multiple-window support is what makes the WebView call onCreateWindow in
            // CustomWebChromeClient for window.open and target links.
            ws.setSupportMultipleWindows(true);

            //Hardware acceleration will be used
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Hardware layers from KitKat on, software layers below.
                mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

            } else {
                mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            // Adjust the user agent when a custom one is requested
            if (mIsCustomUA) {
                String userAgent = mWebView.getSettings().getUserAgentString();
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    // Drop the webview marker and pin the Chrome version
                    userAgent = userAgent.replace("; wv", "")
                            .replaceAll("Chrome\\/(\\d+\\.?)+", "Chrome/70.0.3538.80");
                } else {
                    // Remove the Version/x.y token from the user agent
                    userAgent = userAgent.replaceAll("(Version\\/\\S+)", "");
                }
                // This runs once when the client is built, so a later change to mIsCustomUA does
                // not affect this WebView.
                mWebView.getSettings().setUserAgentString(userAgent);
            }
        }

        /**
         * Updates the error view message
         *
         * @param view      the webview
         * @param errorCode the error code of the error
         * @param message   the detailed message of the error
         * @param url       the failing URL
         */
        private void handleError(WebView view, int errorCode, String message, String url) {
            // Errors with code 404, or on URLs outside the known hosts, are ignored. Otherwise the
            // error flag is set, and onPageFinished swaps in the error view. With an empty message
            // and code -2, the label reads "Web page error. Please try again later (-2)".
            boolean isValidUrl = isValidUrl(url);
            if (errorCode == 404 || !isValidUrl) {
                return;
            }
            // Only the label and the flag change here; the error view is shown later by
            // onPageFinished, which also resets the flag.
            error = true;
            mSwipeContainer.setRefreshing(false);
            if (message.isEmpty()) {
                message = String.format(Locale.US, "Web page error. Please try again later (%d)", errorCode);
            }
            mErrorLabel.setText(message);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Logger.d("onPageStarted");
            mWebView.setVisibility(View.VISIBLE);
            mSwipeContainer.setRefreshing(true);
            // Using max instead of an increment counts the first load, which does not pass through
            // shouldOverrideUrlLoading, as one. Link clicks have already raised the count there,
            // so the start does not count them twice.
            running = Math.max(running, 1);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Logger.d("onPageFinished" + ":" + error);
            // The network check comes first, so when offline the "No internet connection" view
            // replaces the page whether or not an error was recorded.
            if (NetworkUtils.isNetworkConnected(getContext())) {
                mSwipeContainer.setRefreshing(false);
                if (error) {
                    mWebView.setVisibility(View.GONE);
                    mErrorView.setVisibility(View.VISIBLE);
                    // Marks history for clearing, which the block below does in this same call.
                    mIsClearHistory = true;
                } else {
                    // The count drops only on success. Cookies are synced and copied when it
                    // reaches zero. Trace: first load 0→1 at start, 1→0 at finish; a link click
                    // goes 0→1 in shouldOverrideUrlLoading, stays 1 at start and returns to 0 at
                    // finish.
                    if (--running == 0) {
                        CookieSyncManager.getInstance().sync();
                        final String currentCookie = CookieManager.getInstance().getCookie(url);
                        if (currentCookie != null) {
                            // Hands the WebView's cookie string for this URL to Http.
                            Http.updateWebViewCookies(getContext(), url, CookieManager.getInstance().getCookie(url));
                        }
                        mWebView.setVisibility(View.VISIBLE);

                    }
                }
                // Also picks up a request made by the page's clearHistory bridge call, which takes
                // effect at the next finished page.
                if (mIsClearHistory) {
                    mWebView.clearHistory();
                    mWebView.clearCache(true);
                    mIsClearHistory = false;
                }
            } else {
                mSwipeContainer.setRefreshing(false);
                mWebView.setVisibility(View.GONE);
                mErrorLabel.setText("No internet connection");
                mErrorView.setVisibility(View.VISIBLE);
            }
            // The error flag applies to one page only and is cleared however the page ended.
            error = false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only the known hosts and the page's own host load here, where the bridges are
            if (url.contains("short-link.example/") || !isValidUrl(url) && !isSameHost(url, mUrl)) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException exception) {
                }
            } else {
                // Counted here, then paired with the decrement in onPageFinished.
                running++;
                mSwipeContainer.setRefreshing(true);
                // Known hosts get the App-Key and sdk headers; same-host pages outside the known
                // list load without them.
                if (isValidUrl(url)) {
                    mWebView.loadUrl(url, mExtraHeaders);
                } else {
                    mWebView.loadUrl(url);
                }
            }
            // Returning true in every case means the WebView never navigates by itself; each load
            // above goes through loadUrl.
            return true;
        }

        @RequiresApi(api = Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Only main-frame failures reach the error view; failed images or scripts inside a
            // page are ignored.
            if (request.isForMainFrame()) {
                handleError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            if (request.isForMainFrame()) {
                // The HTTP status becomes the error code, so a 404 response is dropped by
                // handleError while codes such as 500 show the error view.
                handleError(view, errorResponse.getStatusCode(), errorResponse.getReasonPhrase(), request.getUrl().toString());
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String error, String url) {
            super.onReceivedError(view, errorCode, error, url);
            // The older callback has no request object, so the main-frame check used above is not
            // applied here.
            handleError(view, errorCode, error, url);
        }
    }

    private boolean isSameHost(String url, String pageUrl) {
        String host = Uri.parse(url).getHost();
        // False when either URL has no host, since equalsIgnoreCase returns false for a null
        // argument.
        return host != null && host.equalsIgnoreCase(Uri.parse(pageUrl).getHost());
    }

    /**
     * Checks whether a given URL belongs to one of the app's known hosts.
     *
     * @param url the URL to be checked.
     * @return true or false.
     */
    private boolean isValidUrl(String url) {
        // Also returns false for host-less URLs such as "javascript:" or "about:blank". Matching
        // is exact and ignores case, so a subdomain of a listed host does not count.
        if (url == null) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        return host.equalsIgnoreCase("www.media-share.example") ||
                host.equalsIgnoreCase("www.offer-network.example") ||
                host.equalsIgnoreCase("portal.reward-site.example");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // The message is removed from the retained arguments so it is taken only once.
            if (args.containsKey(SNACK_BAR_MESSAGE)) {
                mSnackBarMessage = args.getString(SNACK_BAR_MESSAGE);
                args.remove(SNACK_BAR_MESSAGE);
            }
            if (args.containsKey(IS_WEBVIEW_CUSTOM_UA)) {
                mIsCustomUA = args.getBoolean(IS_WEBVIEW_CUSTOM_UA);
            }

        }
        if (getContext() != null) {
            mPrefUtil = new PrefsStore(getContext());
        }
        // Each fragment has its own screenshot manager, and this fragment is its refresh listener.
        mScreenshot = ScreenshotManager.newInstance();
        mScreenshot.setRefreshListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The worker needs the activity, so it is created here; until then initWebView cannot run
        // its task.
        mWorker = new BackgroundWorker(getActivity());
        // Tabs defer their first load until startLoading or reloadWebView is called.
        if (!mIsTab) {
            reloadWebView();
        }
    }

    /**
     * JPEG at quality 70, encoded with NO_WRAP so the text has no line breaks and can go inside a
     * JavaScript string literal. Any exception, such as a null bitmap failing in compress, is
     * caught and gives null.
     */
    public String bitMapToString(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        String bitMapToString = null;
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
            byte[] b = baos.toByteArray();
            bitMapToString = Base64.encodeToString(b, Base64.NO_WRAP);
        } catch (Exception e) {
        }
        return bitMapToString;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mScreenshot.onRequestPermissionsResult(requestCode, permissions, grantResults, getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The screenshot manager sees every result first, whichever branch below handles the
        // request code.
        mScreenshot.onActivityResult(requestCode, resultCode, data, getActivity());
        // A gallery pick started by openGallery; it is handled here only when it succeeded and
        // carries data.
        if (requestCode == SELECT_PICTURE && resultCode == Activity.RESULT_OK && data != null) {
            InputStream inputStream;
            Uri selectedImageUri = data.getData();
            String fileName;
            String selectedImagePath = selectedImageUri.getPath();
            String [] imagePath = selectedImagePath.split("/");
            fileName = imagePath[imagePath.length - 1];
            if (mSwipeContainer != null) {
                // The spinner stays on until the page calls onUploadComplete.
                mSwipeContainer.setRefreshing(true);
            }
            try {
                AssetFileDescriptor imageFile = getContext().getContentResolver().openAssetFileDescriptor(selectedImageUri, "r");
                inputStream = imageFile.createInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                // Kilobytes by whole-number division on the descriptor length, so 204800 bytes
                // gives 200.0.
                double imageSize = imageFile.getLength() / 1024;
                inputStream.close();
                final String base64 = bitMapToString(bitmap);
                // Calls the page function named in openGallery, for example
                // onPicked("<base64>",200.0); Base64 text has no quote characters, so it cannot
                // break the literal.
                mWebView.loadUrl("javascript:"+ mKitKatUploadFileCallback +
                        "(\"" + base64 + "\"," + imageSize + ")");
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode != FILECHOOSER_RESULTCODE || mFilePathCallback == null) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }

            Uri[] results = null;

            // Check that the response is a good one
            if (resultCode == Activity.RESULT_OK) {
                if (data == null) {
                    // If there is not data, then we may have taken a photo
                    if (mCameraPhotoPath != null) {
                        results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                    }
                } else {
                    String dataString = data.getDataString();
                    if (dataString == null) {
                        dataString = mCameraPhotoPath;
                    }
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }
            // The WebView gets exactly one answer per chooser request, null for a cancel; the
            // callback is then cleared so the next request starts fresh.
            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            if (requestCode != FILECHOOSER_RESULTCODE || mUploadMessage == null) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }

            if (requestCode == FILECHOOSER_RESULTCODE) {

                if (null == this.mUploadMessage) {
                    return;
                }

                Uri result = null;

                try {
                    if (resultCode != Activity.RESULT_OK) {
                        result = null;

                    } else {
                        // retrieve from the private variable if the intent is null
                        result = data == null ? mCapturedImageURI : data.getData();

                    }
                } catch (Exception e) {
                    // An exception here only shows a toast; the callback below still receives the
                    // current result, possibly null.
                    Toast.makeText(getContext(), "activity :" + e,
                            Toast.LENGTH_LONG).show();
                }

                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets the screenshot manager carry on after the user returns from the usage-access
        // settings screen.
        mScreenshot.resumeAfterUsageAccess(getContext());
        // Listeners are attached only while resumed and removed in onPause; the views must have
        // been bound by the CustomWebViewClient constructor.
        mSwipeContainer.setOnRefreshListener(this);
        mRetryBtn.setOnClickListener(this);
        if (mSnackBarMessage != null) {
            mSnackBarMessage = null;
        }
        // Puts back FLAG_SECURE after openLink cleared it to send the user to another app.
        if (mIsRemovedFlagSecure) {
            Window window = getActivity().getWindow();
            if (window != null) {
                window.setFlags(
                        WindowManager.LayoutParams.FLAG_SECURE,
                        WindowManager.LayoutParams.FLAG_SECURE
                );
            }
            mIsRemovedFlagSecure = false;
        }
        // The stored callback runs at most once and is dropped even when usage access is still not
        // granted.
        if (getContext() != null && mAppUsageCallback != null) {
            if (mWebView != null && AppUsageStateManager.checkAppUsagePermission(getContext())) {
                mWebView.loadUrl("javascript:" + mAppUsageCallback);
            }
            mAppUsageCallback = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mSwipeContainer.setOnRefreshListener(null);
        mRetryBtn.setOnClickListener(null);
        // Stops the pre-Lollipop cookie sync started by createInstance while the fragment is
        // paused.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getContext() != null) {
            // Removes a receiver the page registered but never triggered, so it does not outlive
            // the fragment.
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mCallbackListener);
        }
    }

    @Override
    public Result executeTaskInBackground(String task, Bundle param) {
        // The init task seeds the WebView cookie store for mUrl through Http; any other task name
        // yields null.
        if (task.equals(mInitTask)) {
            if (getContext() != null) {
                Http.setupWebViewCookies(getContext(), mUrl);
            }
            return new Result(null);
        }
        return null;
    }

    @Override
    public void onBackgroundTaskCompleted(String task, Result result) {
        if (task.equals(mInitTask)) {
            if (result.isSuccess() && getContext() != null) {
                // The headered load happens once per init cycle; setUrl resets mHasInit to start
                // another.
                if (!mHasInit) {
                    mHasInit = true;

                    mExtraHeaders = new HashMap<>();

                    if (getContext() != null) {
                        //Adding the app key header
                        NoticeResponse response = NoticeApi.getNoticeResponse(getContext());
                        if (response != null) {
                            NoticeCredential credential = response.credential;
                            if(credential != null && credential.app_key != null){
                                // The App-Key header comes from the cached notice credentials;
                                // without them only the "sdk" header is sent.
                                mExtraHeaders.put("App-Key", credential.app_key);
                            }
                        }

                        //Mark the request as coming from the SDK
                        mExtraHeaders.put("sdk", "1");

                        mErrorView.setVisibility(View.GONE);
                        // Hides any earlier error view before loading the start page with the
                        // headers.
                        mWebView.loadUrl(mUrl, mExtraHeaders);
                    }
                }
            } else {
                // On failure mHasInit stays false, so retry or refresh runs the init task again.
                mSwipeContainer.setRefreshing(false);
                mWebView.setVisibility(View.GONE);
                mErrorLabel.setText("No internet connection");
                mErrorView.setVisibility(View.VISIBLE);
            }


        }
    }

    @Override
    public void onClick(View v) {
        // Only the retry button is wired to this listener, in onResume.
        if (v.getId() == R.id.retry) {
            reloadWebView();
        }
    }

    /**
     * The page calls these annotated methods on a WebView background thread, not the main thread,
     * so the methods that touch views post their work with mWebView.post or runOnUiThread. The
     * class is abstract, so a subclass instance has to be added to the WebView.
     */
    protected abstract class CustomJavascriptInterface {
        /**
         * One-shot flag: the CustomUA variants set it, and the next openPage or performClick adds
         * the custom user-agent extra to its intent and clears it.
         */
        private boolean isMobileWebView = false;
        @JavascriptInterface
        public void performClickCustomUA(String url) {
            isMobileWebView = true;
            openPage(url, null);
        }

        @JavascriptInterface
        public void performClickCustomUA(String title, String url) {
            Logger.e("performClickCustomUA:" + url);
            isMobileWebView = true;
            performClick(title, url);
        }

        @JavascriptInterface
        public void performClick(String url) {
            openPage(url, null);
        }

        /**
         * Routes by path text: "/task/" opens the item page, "/tasks/" the category page, and
         * anything else a viewer. "/tasks/" does not contain "/task/", so ".../tasks/12" reaches
         * the category branch and ".../task/7" the item branch.
         */
        void openPage(String url, String title) {
            Intent intent;
            if (url.contains("/task/")) {
                intent = new Intent(getContext(), SubActivity.class);
                intent.putExtra("page_type", "gigs_item_page");
                intent.putExtra("gigs_link", url);
            } else if (url.contains("/tasks/")) {
                intent = new Intent(getContext(), SubActivity.class);
                intent.putExtra("page_type", "gigs_category_page");
                intent.putExtra("gigs_cat_link", url);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
            if (isMobileWebView) {
                isMobileWebView = false;
                intent.putExtra(IS_WEBVIEW_CUSTOM_UA, true);
            }
            startActivity(intent);
        }

        @JavascriptInterface
        public void performClick(String title, String url) {

            switch (title) {
                default:
                    break;
            }

            // Opens any URL in a sub-page, passing the title along with the URL.
            final Intent intent = new Intent(getActivity(), SubActivity.class);
            intent.putExtra("page_type", "other_page");
            intent.putExtra("webview.url", url);
            intent.putExtra("webview.title", title);
            if (isMobileWebView) {
                isMobileWebView = false;
                intent.putExtra(IS_WEBVIEW_CUSTOM_UA, true);
            }
            startActivity(intent);
        }

        @JavascriptInterface
        public void viewImage(final String url) {
            final Intent intent = new Intent(getContext(), SubActivity.class);
            intent.putExtra("page_type", "image_viewer_page");
            intent.putExtra("image_url", url);
            startActivity(intent);
        }

        /**
         * Tries the app URI first and falls back to the web URL when no app handles it.
         */
        @JavascriptInterface
        public void openExternalApp(String url, String appURL) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appURL)));
            } catch (ActivityNotFoundException exception) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        }

        @JavascriptInterface
        public void popUp(final String message) {
            // Toasts have to be shown on the main thread, so the call is posted instead of run on
            // the bridge thread.
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                }
            });
        }

        @JavascriptInterface
        public void confirmDialog(final String title, final String message, final String callback) {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    // The dialog cannot be dismissed by touching outside it; "yes" runs the page's
                    // callback script, and "no" only closes the dialog.
                    new AlertDialog.Builder(
                            new ContextThemeWrapper(getActivity(), android.R.style.Theme_Dialog))
                            .setCancelable(false)
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    mWebView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mWebView.loadUrl("javascript:" + callback);
                                        }
                                    });
                                }
                            }).setNegativeButton(android.R.string.no, null).show();
                }
            });
        }

        @JavascriptInterface
        public void openGallery(String fileUploadCallback) {
            // Stores the page function name, which onActivityResult calls once the pick returns
            // with request code 2.
            mKitKatUploadFileCallback = fileUploadCallback;

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(intent, SELECT_PICTURE);
        }

        @JavascriptInterface
        public void onUploadComplete() {
            // Ends the spinner that onActivityResult started for a gallery upload.
            if (mSwipeContainer != null) {
                mSwipeContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeContainer.setRefreshing(false);
                    }
                });
            }
        }

        @JavascriptInterface
        public void openLink(String link) {

            if (link != null) {
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing FLAG_SECURE here is undone in onResume when the user returns.
                        mIsRemovedFlagSecure = true;
                        Window window = getActivity().getWindow();
                        if (window != null) {
                            window.setFlags(
                                    0,
                                    WindowManager.LayoutParams.FLAG_SECURE
                            );
                        }
                    }
                });
                Uri uri = Uri.parse(link);
                if (uri != null) {
                    if (uri.getScheme().equals("http") || uri.getScheme().equals("https")) {
                        if (uri.getHost() != null && uri.getHost().equals("play.google.com")) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("market://details?" + uri.getQuery()));
                                startActivity(intent);
                            } catch (ActivityNotFoundException exception) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(link));
                                startActivity(intent);
                            }
                            } else {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(link));
                                startActivity(intent);
                        }
                        } else if (uri.getScheme().equals("market")) {
                            try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setData(Uri.parse(link));
                                getActivity().startActivity(intent);
                            } catch (ActivityNotFoundException exception) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(link));
                                startActivity(intent);
                            }

                        } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(link));
                            startActivity(intent);
                    }
                }
            }
        }

        @JavascriptInterface
        public void setLoading(final boolean visible) {
            if (mWebView != null) {
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mSwipeContainer != null) {
                            mSwipeContainer.setRefreshing(visible);
                        }
                    }
                });
            }
        }

        @JavascriptInterface
        public void showProgress(final boolean show) {
            if (mSwipeContainer != null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        mSwipeContainer.setRefreshing(show);
                    }
                });
            }
        }

        @JavascriptInterface
        public void showSnackbar(String message) {
            // Skipped while the activity is finishing, since the message would have nowhere to
            // appear.
            if (!getActivity().isFinishing()) {
                NetworkUtils.showSnackbar(message, getActivity());
            }
        }

        @JavascriptInterface
        public void callSupport() {
            NetworkUtils.openFacebookPage(getContext());
        }

        @JavascriptInterface
        public void createCallbackListener(String receiverName) {
            if (getContext() != null) {
                LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                        mCallbackListener, new IntentFilter(receiverName));
            }
        }

        @JavascriptInterface
        public void triggerCallbackListener(String param, String receiverName) {
            final Intent intent = new Intent(receiverName);
            intent.putExtra(CALLBACK_PARAM, param);
            if (getContext() != null) {
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }
            if (getActivity() != null && !getActivity().isFinishing()) {
                getActivity().finish();
            }
        }

        @JavascriptInterface
        public void enableAppUsagePermission(String callback) {
            // Opens the usage-access settings screen; onResume runs the callback if access was
            // granted by the time the user comes back.
            if (getActivity() != null && !getActivity().isFinishing()) {
                AppUsageStateManager.openAppUsagePermission(getActivity());
                mAppUsageCallback = callback;
            }
        }

        @JavascriptInterface
        public String checkAppUsage(String appPackage) {
            AppUsageResponse response = new AppUsageResponse();
            response.enabled = AppUsageStateManager.checkAppUsagePermission(getContext());
            AppUsageStateManager appUsage = new AppUsageStateManager(getContext());
            response.appUsageTime = appUsage.getAppUsageTime(appPackage);
            response.appInstalledTime = appUsage.getAppInstalledTime(getContext(), appPackage);
            return App.gson().toJson(response);
        }

        @JavascriptInterface
        public void openAutoRedirectPage(boolean isFeatured) {
            final Intent intent = new Intent(getActivity(), SubActivity.class);
            intent.putExtra("page_type", "auto_redirect_page");
            intent.putExtra("is_featured", isFeatured);
            startActivity(intent);
        }

        @JavascriptInterface
        public void openYoutubeVideo() {
            openYoutubeVideo(false);
        }

        @JavascriptInterface
        public void openYoutubeVideo(boolean isFeatured) {
            // Category 0 means no category filter.
            openGenericVideo(isFeatured, 0);
        }

        @JavascriptInterface
        public void openGenericVideo(boolean isFeatured, int category) {
            // Does nothing when the app key, user id or activity is missing. The offerwall
            // parameters are copied into a new map, so adding or removing entries does not change
            // the source; category 3 adds video_category=3, and 0 removes any inherited value.
            String appId = Offerwall.getAppKey(getContext());
            String uniqueId = Offerwall.getUserId(getContext());
            if (getActivity() != null && appId != null && uniqueId != null) {
                HashMap<String, String> urlParam = new HashMap<>(Offerwall.getParams(getContext()));
                urlParam.put("is_featured", String.valueOf(isFeatured));
                urlParam.put("ty", "full");
                if (category > 0) {
                    urlParam.put("video_category", String.valueOf(category));
                } else {
                    urlParam.remove("video_category");
                }
                TorvitoVideo.initApp(getActivity(), appId, uniqueId, urlParam);
                TorvitoVideo.show();
            }
        }

        @JavascriptInterface
        public void clearHistory() {
            // Only sets the flag; the clearing happens at the next onPageFinished.
            mIsClearHistory = true;
        }

        @JavascriptInterface
        public String getScreenshotBase64(String appPackage) {
            String screenImagePath = mScreenshot.findScreenshot(appPackage);
            if (screenImagePath != null && getContext() != null && ScreenshotManager.hasStoragePermission(getContext())) {
                File f = new File(screenImagePath);
                if (f.exists() && f.length() > 0) {
                    Bitmap bitmap = BitmapFactory.decodeFile(mScreenshot.findScreenshot(appPackage));
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("image", bitMapToString(bitmap));
                        obj.put("size", getImageSize(screenImagePath));
                        return obj.toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @JavascriptInterface
        public void openPlaystoreScreenshotService(String fileName, String appPackage) {
            // The top-most package is fixed to the store app's package name.
            openScreenshotService(fileName, appPackage, "com.android.vending");
        }

        @JavascriptInterface
        public void openScreenshotService(String fileName, String appPackage) {
            // When given a URL, the top-most package becomes the text "browser"; otherwise the
            // opened and top-most packages are the same.
            if (URLUtil.isValidUrl(appPackage)) {
                final String browserPackage = "browser"; // Use make-believe package name for browser app
                openScreenshotService(fileName, appPackage, browserPackage);
            } else {
                openScreenshotService(fileName, appPackage, appPackage);
            }
        }

        @JavascriptInterface
        public void deleteScreenshot(String storeFileName) {
            // Removes the screenshot file for the name, if ScreenshotManager finds one.
            String screenImagePath = mScreenshot.findScreenshot(storeFileName);
            if (screenImagePath != null) {
                File f = new File(screenImagePath);
                if (f.exists()) {
                    f.delete();
                }
            }
        }

        @JavascriptInterface
        public void openScreenshotService(String fileName, String openedPackage, String topMostPackage) {
            if (getContext() != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    final Bundle bundle = new Bundle();
                    bundle.putString("file_name", fileName);
                    bundle.putString("gig_filter_link", mGigsFilterUrl);
                    bundle.putString("gig_link", mUrl);
                    if (URLUtil.isValidUrl(topMostPackage)) {
                        bundle.putString("opened_app", topMostPackage);
                        bundle.putString("top_most_app", openedPackage);
                    } else {
                        bundle.putString("opened_app", openedPackage);
                        bundle.putString("top_most_app", topMostPackage);
                    }
                    final NoticeResponse noticeResponse = NoticeApi.getNoticeResponse(getContext());
                    // The force flag is added only when the notice lists manufacturers, and
                    // becomes true when one matches Build.MANUFACTURER ignoring case; otherwise
                    // the key is absent.
                    if (noticeResponse != null && noticeResponse.force_notification_screenshot != null
                            && noticeResponse.force_notification_screenshot.length > 0) {
                        boolean forceNotificationScreenshot = false;
                        for (String manufacturer : noticeResponse.force_notification_screenshot) {
                            if (manufacturer.equalsIgnoreCase(Build.MANUFACTURER)) {
                                forceNotificationScreenshot = true;
                                break;
                            }
                        }
                        bundle.putBoolean("force_notification_screenshot", forceNotificationScreenshot);
                    }
                    // Posted so ScreenshotManager.start runs on the main thread.
                    mWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            mScreenshot.start(getActivity(), ExtendWebViewFragment.this, bundle);
                        }
                    });
                }
            }
        }
    }

    /**
     * Wraps the script so its value is alerted as "<id>|<value>", and onJsAlert routes it back.
     * With id 5 and script "document.title", the alert "5|Home" calls the callback with "Home".
     * The script must be a JavaScript expression, and since this uses loadUrl, it has to run on
     * the main thread.
     */
    public void evalJS(String script, EvalCallback callback) {
        int current = mCount.incrementAndGet();

        mCallbacks.put(current, callback);
        mWebView.loadUrl("javascript:alert((function(){return '" + Integer.toString(current) + "|' + " + script + "})())");
    }

    /**
     * Hosts window.open popups in a dialog, answers file inputs and turns evalJS alerts into
     * callbacks. It reuses the fragment's pending-callback fields.
     */
    public class CustomWebChromeClient extends WebChromeClient {

        private WebView mWebviewPop;

        private ProgressBar pb;

        private AlertDialog mPopupDialog;

        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message msg) {
            Logger.e("onCreateWindow");
            // Create the popup webview
            mWebviewPop = new WebView(getContext());
            mWebviewPop.setVerticalScrollBarEnabled(false);
            mWebviewPop.setHorizontalScrollBarEnabled(false);

            // A plain client lets the popup navigate by itself, without the host routing of
            // CustomWebViewClient.
            mWebviewPop.setWebViewClient(new WebViewClient());
            // Reusing this chrome client routes the popup's close requests and alerts back here.
            mWebviewPop.setWebChromeClient(this);
            // Enable the javascript
            final WebSettings webSettings = mWebviewPop.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setSavePassword(true);
            webSettings.setSaveFormData(true);

            // Create popup dialog
            mPopupDialog = new AlertDialog.Builder(getContext(), R.style.AlertDialog).create();
            mPopupDialog.setTitle("");

            // Add the webview inside the dialog
            mPopupDialog.setView(mWebviewPop);
            mPopupDialog.show();
            // Let the popup take focus and show the keyboard
            mPopupDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

            // Enable the Cookies
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Third-party cookies are allowed for the popup view on Lollipop and later.
                cookieManager.setAcceptThirdPartyCookies(mWebviewPop, true);
            }
            // The popup only becomes live once the transport holds it and the message is sent.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) msg.obj;
            transport.setWebView(mWebviewPop);
            msg.sendToTarget();
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
            try {
                mWebviewPop.destroy();
            } catch (Exception e) {
                // Empty
            }
            try {
                mPopupDialog.dismiss();
            } catch (Exception e) {
                // Empty
            }
        }

        @SuppressWarnings("unused")
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {

            // A still-pending request is cancelled with null before the new callback replaces it.
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }
            mFilePathCallback = filePathCallback;

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera is offered with an output file only when some app can take a picture;
            // mCameraPhotoPath then points at that file for onActivityResult.
            if (takePictureIntent.resolveActivity(getContext().getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = createImageFile();

                // Continue only if the File was successfully created
                if (photoFile != null) {
                    mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                    takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(photoFile));
                }
            }

            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("image/*");

            // The camera is offered beside the picked files
            Intent chooserIntent = Intent.createChooser(contentSelectionIntent, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{takePictureIntent});
            startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
            // Returning true means this fragment owns the callback and must answer it in
            // onActivityResult.
            return true;
        }

        private File createImageFile() {
            // Builds Pictures/Gigs/IMG_<millis>.jpg under public storage, creating the folder when
            // needed. Only the path is built here, not the file, and a File is always returned.
            File photoStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File albumDir = new File(photoStorageDir, "Gigs");
            if (!albumDir.exists()) {
                albumDir.mkdirs();
            }
            String timeStamp = String.valueOf(System.currentTimeMillis());
            String fileName = "IMG_" + timeStamp;
            return new File(albumDir + File.separator + fileName + ".jpg");
        }

        /**
         * These overloads match the method names that older WebView versions call for file inputs;
         * none overrides a public method. The accept type is ignored and only images are offered.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            mUploadMessage = uploadMsg;

            // Create AndroidExampleFolder at sdcard
            File imageStorageDir = new File(
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES)
                    , "AndroidExampleFolder");

            if (!imageStorageDir.exists()) {
                // Create AndroidExampleFolder at sdcard
                imageStorageDir.mkdirs();
            }

            // Create camera captured image file path and name
            File file = new File(
                    imageStorageDir + File.separator + "IMG_"
                            + String.valueOf(System.currentTimeMillis())
                            + ".jpg");

            // Kept so onActivityResult can answer with the camera file when the result has no
            // data.
            mCapturedImageURI = Uri.fromFile(file);

            // Camera capture image intent
            final Intent captureIntent = new Intent(
                    MediaStore.ACTION_IMAGE_CAPTURE);

            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);

            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");

            // Create file chooser intent
            Intent chooserIntent = Intent.createChooser(i, "Image Chooser");

            // Set camera intent to file chooser
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS
                    , new Parcelable[]{captureIntent});

            // The selected image is handled in onActivityResult
            startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            // Shorter variants for other older WebView versions, all delegating to the
            // two-argument form.
            openFileChooser(uploadMsg, "");
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                    String acceptType,
                                    String capture) {
            openFileChooser(uploadMsg, acceptType);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // The alert is confirmed at once, so the page never waits on a dialog. The text before
            // the first "|" is read as an evalJS id, and the rest is rejoined. "7|a|b" gives
            // "a|b"; "7|" gives "", since split drops trailing empty parts. A non-numeric prefix
            // throws, and the alert falls back to default handling.
            result.confirm();
            String[] parts = message.split("\\|");
            try {
                int id = Integer.parseInt(parts[0]);

                EvalCallback callback = mCallbacks.get(id);
                if (callback != null) {
                    mCallbacks.remove(id);

                    StringBuilder b = new StringBuilder();
                    for (int i = 1; i < parts.length; ++i) {
                        if (i > 1) b.append("|");

                        b.append(parts[i]);
                    }

                    callback.onComplete(b.toString());
                    return true;
                }
            } catch (Exception e) {
                return super.onJsAlert(view, url, message, result);
            }

            // A numeric id with no pending callback is swallowed as well.
            return true;
        }

    }

    /**
     * Receives the string value of an evalJS script, already stripped of its id prefix.
     */
    public interface EvalCallback {
        void onComplete(String data);
    }

    @Override
    public void onRefresh() {
        reloadWebView();
    }

    public void startLoading() {
        // Lets a tab start its deferred load only once; later calls do nothing after init.
        if (!mHasInit) {
            initWebView();
        }
    }

    public void reloadWebView() {
        // Before the first init it reruns the whole init path, and afterwards it reloads the
        // current page. The page is reloaded only when mUrl is an http or https URL.
        if (mErrorView != null) {
            mErrorView.setVisibility(View.GONE);
        }
        if (mHasInit) {
            if (mWebView != null) {
                mSwipeContainer.setRefreshing(true);
                if (URLUtil.isNetworkUrl(mUrl)) {
                    Logger.e("mUrl:" + mUrl);
                    mWebView.reload();
                }
            }
        } else {
            initWebView();
        }
    }

    public void setUrl(String url) {
        // Resetting mHasInit makes the next completed init task load the new URL with fresh
        // headers; mWorker must already exist.
        mUrl = url;
        mHasInit = false;
        initWebView();
    }

}
