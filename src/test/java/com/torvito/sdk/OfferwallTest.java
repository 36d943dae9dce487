/*
 * Checks that Offerwall.show() starts nothing before initApp. After initApp it starts
 * OfferwallActivity, whose page loads the task list with the key and user as app_key and
 * sub_pubid.
 */
package com.torvito.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.Field;

import androidx.appcompat.app.AppCompatActivity;

import com.torvito.sdk.offerwall.OfferwallActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfferwallTest {

    @Test
    public void showOpensTheOfferListOfTheUser() throws Exception {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // mIsReady is forced false by reflection so show() runs in the not-initialised state
        // whatever ran earlier in this JVM.
        Field ready = Offerwall.class.getDeclaredField("mIsReady");
        ready.setAccessible(true);
        ready.set(null, false);
        Offerwall.show();
        assertNull(shadowOf(host).getNextStartedActivity());

        Offerwall.initApp(host, "key", "user");
        Offerwall.show();

        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(OfferwallActivity.class.getName(), started.getComponent().getClassName());
        // The started intent is replayed into a fresh OfferwallActivity so its loaded URL can be
        // read.
        Activity offerwall = Robolectric.buildActivity(OfferwallActivity.class, started).setup().get();
        String url = Pages.url(offerwall);
        assertTrue(url, url.startsWith("https://www.offers.example/tasks/?"));
        assertTrue(url, url.contains("&app_key=key") && url.contains("&sub_pubid=user"));
    }
}
