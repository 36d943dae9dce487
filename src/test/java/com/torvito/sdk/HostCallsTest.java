/*
 * Covers the host-facing static calls on Offerwall. These hand new intents to the offerwall
 * fragment inside the host activity, read saved params back after the statics are cleared, and
 * turn channel extras into an offerwall opened at a category, history, FAQ or single gig page.
 * Each test starts from Pages.host(), which clears prefs and runs initApp with "key" and "user".
 */
package com.torvito.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.torvito.sdk.offerwall.SubActivity;
import com.torvito.util.PrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class HostCallsTest {

    private static final String TASK = "https://app.rewards.example/task/?tid=7&";

    @Test
    public void fragmentInHostActivityTakesStashedExtrasOnce() throws Exception {
        AppCompatActivity host = Pages.host();
        // An older link left in prefs; the started task page must carry the intent's TASK instead.
        new PrefsStore(host).putString("gigs_link", "https://app.rewards.example/task/?tid=1&");
        Intent intent = new Intent().putExtra("gigs_link", TASK).putExtra(Offerwall.AZ_SCREENSHOT, true);
        Offerwall.onNewFragmentIntent(host, intent);
        // The link is taken out of the intent itself once stashed.
        assertFalse(intent.hasExtra("gigs_link"));

        Fragment fragment = Offerwall.getFragmentInstance();
        // The first getFragmentInstance call took the stashed extras, so a second call gets
        // arguments without gigs_link.
        assertFalse(Offerwall.getFragmentInstance().getArguments().containsKey("gigs_link"));
        // commitNow attaches the fragment at once, so the task page it starts and the list it
        // loads are in place for the checks below.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        Intent task = shadowOf(host).getNextStartedActivity();
        assertEquals(SubActivity.class.getName(), task.getComponent().getClassName());
        assertEquals(TASK, task.getStringExtra("gigs_link"));
        String url = Pages.url(host);
        assertTrue(url, url.startsWith("https://www.offers.example/tasks/?app_use=") && url.contains("app_key=key"));
    }

    @Test
    public void fragmentChannelLinkAfterARestartKeepsTheSavedParams() throws Exception {
        AppCompatActivity host = Pages.host();
        HashMap<String, String> params = new HashMap<>();
        params.put("dbg", "1");
        Offerwall.initApp(host, "key", "user", params);
        // a new process: the statics are empty until the saved params are read back
        ReflectionHelpers.setStaticField(Offerwall.class, "mParams", null);
        // The channel value category::12 splits into op=category&cid=12, and dbg=1 from the saved
        // params map must follow app_use and app_sc.
        Offerwall.onNewFragmentIntent(host, new Intent().putExtra(Offerwall.OFFERWALL_CHANNEL, "category::12"));
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, Offerwall.getFragmentInstance()).commitNow();
        String url = Pages.url(host);
        assertTrue(url, url.startsWith("https://www.offers.example/tasks/?op=category&cid=12&app_use=0&app_sc=0&dbg=1"));
    }

    @Test
    public void channelLinksOpenTheOfferwallAtTheirPage() throws Exception {
        AppCompatActivity host = Pages.host();
        Offerwall.onNewIntent(host, new Intent().putExtra("other", "1"));
        assertNull(shadowOf(host).getNextStartedActivity());

        Offerwall.onNewIntent(host, new Intent().putExtra(Offerwall.OFFERWALL_CHANNEL, "category::"));
        assertNull(new PrefsStore(host).getString("gigs_filter_link", null));
        // Each channel value is paired with the part of the URL it must produce, for example
        // history giving tasks/?ty=3.
        String[][] links = {{"category::12", "tasks/?op=category&cid=12&app_use=0"}, {"history", "tasks/?ty=3&app_use="}, {"faq", "profile/?ty=faq&app_use="}};
        for (String[] link : links) {
            // Clearing first makes Pages.open take the activity this channel started, not one
            // queued by an earlier step.
            shadowOf(host).clearNextStartedActivities();
            Offerwall.onNewIntent(host, new Intent().putExtra(Offerwall.OFFERWALL_CHANNEL, link[0]));
            String url = Pages.url(Pages.open(host).get());
            assertTrue(url, url.contains(link[1]));
        }

        // A gig channel takes two hops: the host starts the offerwall, and the offerwall starts
        // the task page for tid=42.
        Offerwall.onNewIntent(host, new Intent().putExtra(Offerwall.OFFERWALL_CHANNEL, "gig::42"));
        Activity offerwall = Pages.open(host).get();
        String url = Pages.url(Pages.open(offerwall).get());
        assertTrue(url, url.startsWith("https://app.rewards.example/task/?tid=42&app_use=0"));
    }
}
