package com.torvito.sdk;

import android.webkit.CookieSyncManager;

import com.torvito.sdk.core.Http;

import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/**
 * Runs stubs/Backend.java as its own process for the tests and the example.
 */
public final class StandIn {
    private static Process sProcess;

    /**
     * Starts the backend stand-in unless it runs, and gives the SDK a fresh HTTP client for this
     * test's cookie store (a device's WebView also allows CookieSyncManager.getInstance()).
     */
    public static void start() throws IOException {
        Http.destroy();
        CookieSyncManager.createInstance(RuntimeEnvironment.getApplication());
        if (sProcess == null) {
            sProcess = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "stubs/Backend.java").redirectError(ProcessBuilder.Redirect.INHERIT).start();
            String line = new BufferedReader(new InputStreamReader(sProcess.getInputStream())).readLine();
            if (line == null || !line.contains("ready")) {
                sProcess.destroy();
                sProcess = null;
                throw new IOException("stubs/Backend.java did not start: " + line);
            }
        }
    }

    /** Closes the stand-in's standard input, so it exits, and waits for it. */
    public static void stop() throws InterruptedException, IOException {
        if (sProcess != null) {
            sProcess.getOutputStream().close();
            sProcess.waitFor();
            sProcess = null;
        }
    }

    /** Lets background tasks finish and the main looper run their results until done holds. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Pages.idle();
        }
    }
}
