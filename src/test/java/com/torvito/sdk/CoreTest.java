/*
 * Checks two core pieces. A BackgroundWorker task must still be interrupted when its activity is
 * destroyed, even after a second task with the same id was started. MCrypt must turn text with
 * non-ASCII characters into whole blocks and decrypt the hex form back to the same text.
 */
package com.torvito.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.torvito.sdk.core.BackgroundWorker;
import com.torvito.sdk.core.MCrypt;
import com.torvito.sdk.core.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The background tasks and the encryption that the pages' jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    @Test
    public void aTaskStartedAnewIsStillCancelledWithItsScreen() throws Exception {
        ActivityController<AppCompatActivity> screen = Robolectric.buildActivity(AppCompatActivity.class).setup();
        BackgroundWorker worker = new BackgroundWorker(screen.get());
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        BackgroundWorker.Callbacks page = new BackgroundWorker.Callbacks() {
            @Override
            public Result executeTaskInBackground(String id, Bundle args) {
                events.add("started");
                try {
                    // Sleeping a minute keeps the task busy far past each 5-second poll, so only
                    // an interrupt ends it early and records "cancelled".
                    Thread.sleep(60000);
                } catch (InterruptedException e) {
                    events.add("cancelled");
                }
                return null;
            }

            @Override
            public void onBackgroundTaskCompleted(String id, Result result) {
            }
        };
        worker.executeNewTask("verify", null, page);
        assertEquals("started", events.poll(5, TimeUnit.SECONDS));
        worker.executeNewTask("verify", null, page);
        // Two more events must arrive; only their arrival is checked, not which comes first.
        assertNotNull(events.poll(5, TimeUnit.SECONDS));
        assertNotNull(events.poll(5, TimeUnit.SECONDS));
        // the first task's end is told on the main thread, then the screen closes
        Pages.idle();
        screen.pause().stop().destroy();
        // Destroying the screen must interrupt the task still running within the 5-second wait.
        assertEquals("cancelled", events.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void textBeyondAsciiEncryptsToWholeBlocks() throws Exception {
        String text = "Aufgabe-Grüße,1700";
        byte[] encrypted = new MCrypt().encrypt(text);
        // The 18 characters make 20 UTF-8 bytes, since ü and ß take two each; the result is padded
        // out to 32.
        assertEquals(32, encrypted.length);
        assertEquals(text, new String(new MCrypt().decrypt(MCrypt.bytesToHex(encrypted)), StandardCharsets.UTF_8));
    }
}
