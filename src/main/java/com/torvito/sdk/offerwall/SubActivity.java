/*
 * Picks the page fragment from the page_type extra, passes every extra on as its arguments, and
 * places it in fragment_placeholder. Back and up first step through the hosted page's own history
 * before the activity closes.
 */
package com.torvito.sdk.offerwall;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.torvito.sdk.R;

/**
 * Hosts the page named by the page_type extra, with all the extras as its arguments.
 */
public class SubActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offerwall);
        // A recreated activity keeps the page the system restored.
        if (savedInstanceState != null) {
            return;
        }

        // Copying into a fresh bundle means the arguments exist even when the intent has no
        // extras; page_type then reads as "" and the default page is chosen.
        Bundle arguments = new Bundle();
        if (getIntent().getExtras() != null) {
            arguments.putAll(getIntent().getExtras());
        }
        Fragment fragment;
        String tag = null;
        switch (arguments.getString("page_type", "")) {
            case "gigs_item_page":
                fragment = OfferwallFragmentGigsItem.newInstance(arguments);
                break;
            case "auto_redirect_page":
                fragment = AutoRedirectWebViewFragment.newInstance(arguments);
                break;
            case "history_page":
                fragment = OfferwallFragmentHistory.newInstance(arguments);
                // Only the history page gets a tag, so only it can be found by
                // OfferwallFragmentHistory.TAG.
                tag = OfferwallFragmentHistory.TAG;
                break;
            case "help_page":
                fragment = OfferwallFragmentHelp.newInstance(arguments);
                break;
            default:
                // gigs_category_page, other_page and image_viewer_page
                fragment = OfferwallFragment.newInstance(arguments);
                break;
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_placeholder, fragment, tag)
                .commit();
    }

    @Override
    public void onBackPressed() {
        // The page goes back in its own history first, as in OfferwallActivity.
        boolean isIntercepted = false;
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
        // Only OfferwallFragment and OfferwallFragmentGigsItem can intercept back; every other
        // page closes the activity at once.
        if (fragment instanceof OfferwallFragment) {
            isIntercepted = ((OfferwallFragment) fragment).onBackPressed();
        } else if (fragment instanceof OfferwallFragmentGigsItem) {
            isIntercepted = ((OfferwallFragmentGigsItem) fragment).onBackPressed();
        }
        if (!isIntercepted) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Up goes through onBackPressed, so it also steps back in the page's history before
        // finishing.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
