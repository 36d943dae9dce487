/*
 * Hosts the offerwall screen. It passes the launch intent's extras to an OfferwallFragment, marks
 * the window secure and lets that fragment handle back presses first.
 */
package com.torvito.sdk.offerwall;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.torvito.sdk.R;

public class OfferwallActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offerwall);

        Intent activityIntent = getIntent();
        Bundle arguments = new Bundle();
        // The extras are copied into a new bundle that becomes the fragment's arguments.
        arguments.putAll(activityIntent.getExtras());

        // The fragment tag must match the lookup in onBackPressed. A recreated activity keeps the
        // fragment the system restored.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_placeholder, OfferwallFragment.newInstance(arguments), "offerwall_fragment_tag")
                    .commit();
        }

        Window window = getWindow();
        if (window != null) {
            // FLAG_SECURE keeps the window contents out of screenshots and off non-secure
            // displays.
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls return the newest intent; the existing fragment is not given its
        // extras here.
        setIntent(intent);
    }

    @Override
    public void onBackPressed() {
        // try to detect if we intercept onBackPressed of fragment or not
        boolean isIntercepted = false;
        if (getSupportFragmentManager() != null) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("offerwall_fragment_tag");

            if (fragment != null && fragment instanceof OfferwallFragment) {
                // A true return means the fragment consumed the press, and the activity's default
                // back handling is skipped.
                isIntercepted = ((OfferwallFragment) fragment).onBackPressed();
            }
        }

        if (!isIntercepted) {
            super.onBackPressed();
        }
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // Override configuration is skipped on API 21 to 25
        int currentApiVersion = Build.VERSION.SDK_INT;

        // On all other API levels the configuration goes to the superclass unchanged.
        if (currentApiVersion < Build.VERSION_CODES.LOLLIPOP || currentApiVersion > Build.VERSION_CODES.N_MR1) {
            super.applyOverrideConfiguration(overrideConfiguration);
        }
    }
}
