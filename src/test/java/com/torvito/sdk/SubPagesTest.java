/*
 * Drives the "gigs" bridge of the offer list's WebView and checks what each call starts. Each call
 * is followed by Pages.open on the offer list, and the test checks the started page's loaded url,
 * title, extras or fragment. For the video calls, it reads the started OfferwallActivity intent's
 * params instead. It then checks that the offerwall's own launch doesn't keep a video's params.
 */
package com.torvito.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.torvito.sdk.offerwall.AutoRedirectWebViewFragment;
import com.torvito.sdk.offerwall.OfferwallActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubPagesTest {

    @Test
    public void bridgesOpenCategoryOtherImageAndAutoRedirectPages() throws Exception {
        Activity offerList = Pages.offerList().get();
        WebView web = Pages.web(offerList);
        String category = "https://www.offers.example/tasks/?op=category&cid=3";
        Pages.call(web, "gigs", "performClick", category);
        // With only a url, performClick opens a page that loads that exact url.
        assertEquals(category, Pages.url(Pages.open(offerList).get()));

        // With a title before the url, the opened page also puts that title in its action bar, as
        // checked below.
        Pages.call(web, "gigs", "performClick", "Rules", "https://www.offers.example/rules");
        AppCompatActivity other = (AppCompatActivity) Pages.open(offerList).get();
        assertEquals("https://www.offers.example/rules", Pages.url(other));
        assertEquals("Rules", other.getSupportActionBar().getTitle().toString());

        Pages.call(web, "gigs", "viewImage", "https://www.offers.example/proof.jpg");
        assertEquals("https://www.offers.example/proof.jpg", Pages.url(Pages.open(offerList).get()));

        // The boolean reaches the started page as its is_featured extra, and that page holds an
        // AutoRedirectWebViewFragment in fragment_placeholder.
        Pages.call(web, "gigs", "openAutoRedirectPage", true);
        AppCompatActivity redirect = (AppCompatActivity) Pages.open(offerList).get();
        assertTrue(redirect.getIntent().getBooleanExtra("is_featured", false));
        assertTrue(redirect.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder) instanceof AutoRedirectWebViewFragment);
    }

    @Test
    public void videoOffersOpenTheListWithTheirParamsAndLeaveTheOfferwallsOwn() throws Exception {
        Activity offerList = Pages.offerList().get();
        WebView web = Pages.web(offerList);
        // Here the arguments true and 5 become is_featured=true and video_category=5, next to
        // ty=full, in the url the opened offerwall loads.
        Pages.call(web, "gigs", "openGenericVideo", true, 5);
        Intent video = shadowOf(offerList).getNextStartedActivity();
        assertEquals(OfferwallActivity.class.getName(), video.getComponent().getClassName());
        String url = Pages.url(Pages.open(video).get());
        assertTrue(url, url.contains("ty=full") && url.contains("is_featured=true") && url.contains("video_category=5"));

        // Without arguments, the params carry is_featured=false and no video_category at all.
        Pages.call(web, "gigs", "openYoutubeVideo");
        String params = shadowOf(offerList).getNextStartedActivity().getStringExtra(Offerwall.PARAMS);
        assertTrue(params, params.contains("is_featured=false") && !params.contains("video_category"));

        // Run after the video calls, so a ty=full left over from them would show up in this plain
        // launch.
        Offerwall.show();
        assertFalse(shadowOf(offerList).getNextStartedActivity().getStringExtra(Offerwall.PARAMS).contains("ty=full"));
    }
}
