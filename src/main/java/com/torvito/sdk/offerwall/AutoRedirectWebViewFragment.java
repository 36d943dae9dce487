/*
 * Shows a series of pages in a web view and makes the user stay on each one for a minimum time
 * before the backend is told. onActivityCreated fetches the first page through a background
 * worker. onBackgroundTaskCompleted then either starts the countdown at once or, if the user
 * touched the page, waits for a button press. The countdown starts when the page finishes loading
 * and ticks once a second on the main looper while the fragment is not paused. When it reaches the
 * page's min_watch_time it requests verification, whose response supplies the next page. A
 * response marked unsuccessful ends in a dialog that closes the activity.
 */
package com.torvito.sdk.offerwall;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.torvito.sdk.R;
import com.torvito.sdk.backend.GigsApi;
import com.torvito.sdk.backend.model.AutoRedirectGigsResponse;
import com.torvito.sdk.backend.model.YoutubeVideoInfo;
import com.torvito.sdk.common.ExtendWebViewFragment;
import com.torvito.sdk.core.BackgroundWorker;
import com.torvito.sdk.core.Result;
import com.torvito.util.AppResources;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Locale;

/**
 * A {@link Fragment} use to manage internal web view.
 *
 * Use {@link AutoRedirectWebViewFragment#newInstance(Bundle)} factory method to
 * create an instance of this fragment.
 */
public class AutoRedirectWebViewFragment extends ExtendWebViewFragment
        implements BackgroundWorker.Callbacks, View.OnTouchListener {

    /**
     * executeTaskInBackground and onBackgroundTaskCompleted switch on the two page task names; the
     * worker stores the backend object under OBJ_GIGS_BACKEND.
     */
    private static final String TASK_INIT = "autoRedirectWebview_fragment.init";
    private static final String OBJ_GIGS_BACKEND = "gigs_backend.getPage";
    private static final String TASK_GET_REDIRECT_PAGE = "gigs_backend.getRedirectPage";
    private static final String TASK_VERIFIED_REDIRECT_PAGE = "gigs_backend.verifyRedirectPage";

    private WebView mWebView;
    private FloatingActionButton mFab;
    private TextView mFabCountDown;
    private ProgressBar mFabProgress;
    private ActionBar mActionBar;
    private BackgroundWorker mWorker;
    private GigsApi mGigsBackend;
    private Handler mHandler;
    /**
     * Both the fetch and the verification replace this. startCountDown reads the page URL and
     * min_watch_time from it, and the verification request reads gid and ts.
     */
    private AutoRedirectGigsResponse mResponse;
    private View mView;

    /**
     * Set by onPause and cleared by onResume; a tick that runs while it is true returns without
     * rescheduling.
     */
    private boolean mIsPause;
    /**
     * Null before the first page finishes loading and after verification is sent, so onResume then
     * has nothing to re-post.
     */
    private UpdateTimerRunnable mUpdateRunnable;
    /**
     * True after any touch-down in the web view since the last startCountDown or dialog; it
     * decides whether the next page starts by itself.
     */
    private boolean mIsTouch;
    private AlertDialog mNoPageDialog;
    /**
     * Set when an unsuccessful response arrives after a touch, so the next button press shows the
     * no-page dialog instead of loading a page.
     */
    private boolean mIsNoPageAvailable;
    /**
     * Counts elapsed ticks rather than remaining ones: 0 at countdown start, and -1 when a touched
     * page waits for the button, which stops the timer.
     */
    private int mTimeLeft;
    private int mMinWatchTime;

    //region fragment lifecycle
    public static AutoRedirectWebViewFragment newInstance(Bundle args) {
        AutoRedirectWebViewFragment fragment = new AutoRedirectWebViewFragment();
        // A null argument becomes an empty bundle, so getArguments is not null for instances made
        // here.
        if (args == null) {
            args = new Bundle();
        }
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint({"InflateParams", "ClickableViewAccessibility"})
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_auto_redirect_webview, container, false);
        mWebView = mView.findViewById(R.id.web);
        // The listener only records touches; onTouch returns false so the page still scrolls and
        // clicks.
        mWebView.setOnTouchListener(this);

        mFab = mView.findViewById(R.id.fab);
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The deferred no-page dialog is shown once and the flag cleared; otherwise the
                // press loads the next page from mResponse.
                if (mIsNoPageAvailable) {
                    pageNotAvailable();
                    mIsNoPageAvailable = false;
                } else {
                    startCountDown();
                }
            }
        });
        mFabCountDown = mView.findViewById(R.id.fab_countdown);
        mFabProgress = mView.findViewById(R.id.fab_progress);
        mFabProgress.getIndeterminateDrawable().setColorFilter(
                getResources().getColor(R.color.primary), PorterDuff.Mode.SRC_IN);

        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The client's onPageFinished override is what starts the countdown timer.
        mWebView.setWebViewClient(new AutoRedirectCustomWebViewClient(mView, mUrl, TASK_INIT));
        mWebView.addJavascriptInterface(new AutoRedirectWebViewJavascriptInterface(), "webview");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Setup action bar
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            mActionBar = activity.getSupportActionBar();
            if (mActionBar != null) {
                mActionBar.setTitle("");
                mActionBar.setSubtitle("");
                mActionBar.setBackgroundDrawable(
                        new ColorDrawable(AppResources.getColor(R.color.primary))
                );
                mActionBar.setDisplayHomeAsUpEnabled(true);
                mActionBar.setDisplayShowHomeEnabled(true);
            }
        }

        // The worker and backend are built once per fragment instance, and an existing GigsApi
        // stored in the worker is reused.
        if (mWorker == null) {
            // Init work
            mWorker = new BackgroundWorker(getActivity());

            // Init backend
            mGigsBackend = (GigsApi) mWorker.get(OBJ_GIGS_BACKEND);
            if (mGigsBackend == null) {
                mGigsBackend = new GigsApi(getContext());
                mWorker.put(OBJ_GIGS_BACKEND, mGigsBackend);
            }
        }

        // The first page is fetched on every call, including when the worker already existed.
        mWorker.executeNewTask(TASK_GET_REDIRECT_PAGE, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsPause = false;
        if (mHandler != null && mUpdateRunnable != null) {
            // With no delay a tick runs as soon as the fragment resumes and counts as one elapsed
            // second.
            mHandler.postDelayed(mUpdateRunnable, 0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsPause = true;
        if (mHandler != null && mUpdateRunnable != null) {
            // Removing the pending tick freezes the countdown while paused; onResume posts it
            // again.
            mHandler.removeCallbacks(mUpdateRunnable);
        }
    }
    //endregion

    //region core function

    private void startCountDown() {
        // Needs mResponse with page_info set. Clearing the touch flag keeps a touch on the
        // previous page from carrying over, and mTimeLeft 0 lets onPageFinished start a fresh
        // timer. The button stays grey and unclickable until the next result.
        mIsTouch = false;
        mTimeLeft = 0;
        mMinWatchTime = mResponse.page_info.min_watch_time;
        setUrl(mResponse.page_info.url);
        mFab.setBackgroundTintList(
                ColorStateList.valueOf(AppResources.getColor(R.color.text_grey)));
        mFab.setClickable(false);
        mFabCountDown.setVisibility(View.VISIBLE);
        mFab.setImageResource(0);
    }

    public class AutoRedirectCustomWebViewClient extends CustomWebViewClient {

        AutoRedirectCustomWebViewClient(View view, String url, String task) {
            super(view, url, task);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (mActionBar != null) {
                // Blank pages neither set the title nor start the timer.
                if (!view.getTitle().equals("about:blank")) {
                    mActionBar.setTitle(view.getTitle());
                    // Only a load before the first tick starts a timer, so later loads on the same
                    // page after ticking has begun, or after the timer was stopped at -1, do not
                    // start a second one.
                    if (mTimeLeft == 0) {
                        mHandler = new Handler(Looper.getMainLooper());
                        mUpdateRunnable = new UpdateTimerRunnable();
                        mHandler.postDelayed(mUpdateRunnable, 0);
                        mFabProgress.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    class UpdateTimerRunnable implements Runnable {
        @Override
        public void run() {
            // -1 means the user touched the page and the button now waits; the tick ends without
            // reposting.
            if (mIsPause || mTimeLeft == -1) {
                return;
            }
            // Verification is sent once the tick count reaches min_watch_time, and the timer is
            // dropped, so a resume doesn't send it again. If min_watch_time is 30, the first tick
            // runs at once and shows "29s", and "0s" shows about 29 s later. The tick after that
            // verifies. A value of 0 verifies on the first tick.
            if (mTimeLeft >= mMinWatchTime) {
                mFab.setImageResource(R.drawable.ic_next);
                mFabCountDown.setVisibility(View.INVISIBLE);
                mFabProgress.setVisibility(View.VISIBLE);
                Bundle params = new Bundle();
                params.putString("tid", mResponse.gid);
                params.putInt("ts", mResponse.ts);
                mUpdateRunnable = null;
                mWorker.executeNewTask(TASK_VERIFIED_REDIRECT_PAGE, params, AutoRedirectWebViewFragment.this);
                return;
            }
            mTimeLeft++;
            mFabCountDown.setText(String.format(Locale.US, "%ds", mMinWatchTime - mTimeLeft));
            // The runnable reschedules itself every second; pausing, a -1 value or sending the
            // verification are its only exits.
            mHandler.postDelayed(this, 1000);
        }
    }

    //endregion

    //region JavascriptInterface inner class
    private class AutoRedirectWebViewJavascriptInterface
            extends CustomJavascriptInterface {

        private AutoRedirectWebViewJavascriptInterface() {
            super();
        }
    }
    // endregion

    //region background task
    @Override
    public Result executeTaskInBackground(String taskName, Bundle params) {
        // Every request carries is_featured from the fragment arguments, defaulting to false.
        if (params == null) {
            params = new Bundle();
        }
        if (getArguments() != null) {
            params.putBoolean("is_featured", getArguments().getBoolean("is_featured", false));
        }
        switch (taskName) {
            case TASK_GET_REDIRECT_PAGE:
                return mGigsBackend.getRedirectPage(params);
            case TASK_VERIFIED_REDIRECT_PAGE:
                return mGigsBackend.verifyRedirectPage(params);
            default:
                // Other task names fall through to the base fragment.
                return super.executeTaskInBackground(taskName, params);
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onBackgroundTaskCompleted(String taskName, Result result) {
        super.onBackgroundTaskCompleted(taskName, result);
        // A result that is not a success for these tasks changes nothing here beyond what super
        // does.
        if ((taskName.equals(TASK_GET_REDIRECT_PAGE) || taskName.equals(TASK_VERIFIED_REDIRECT_PAGE))
                && result.isSuccess()) {
            mResponse = (AutoRedirectGigsResponse) result.getResult();
            // If the user touched the page, the timer stops and the button becomes the only way
            // on. Otherwise the next page loads at once, chaining page after page.
            if (mResponse.success) {
                mFab.setVisibility(View.VISIBLE);
                if (mIsTouch) {
                    mTimeLeft = -1;
                    mFab.setClickable(true);
                    mFab.setBackgroundTintList(ColorStateList.
                            valueOf(AppResources.getColor(R.color.primary)));
                    mFabProgress.setVisibility(View.INVISIBLE);
                } else {
                    startCountDown();
                }
            } else {
                // With no page, the dialog shows now unless the user touched the page, in which
                // case the button press shows it.
                mFab.setVisibility(View.GONE);
                mFabProgress.setVisibility(View.INVISIBLE);
                if (!mIsTouch) {
                    pageNotAvailable();
                } else {
                    mIsNoPageAvailable = true;
                }

            }
        }
    }
    //endregion

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mIsTouch = true;
        }
        return false;
    }

    public void pageNotAvailable() {
        // Skips the dialog when the activity is gone or finishing, or one is already showing, so
        // repeated calls do not stack dialogs.
        if (!(getActivity() == null || getActivity().isFinishing()) &&
                (mNoPageDialog == null || !mNoPageDialog.isShowing())) {
            mNoPageDialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Dialog))
                    .setCancelable(false)
                    .setMessage(R.string.no_page_retry)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog cannot be cancelled, so this button is its only way out
                            // and it closes the hosting activity.
                            getActivity().finish();
                        }
                    })
                    .show();
        }
        // The touch flag is cleared even when no dialog was shown.
        mIsTouch = false;
    }

}
