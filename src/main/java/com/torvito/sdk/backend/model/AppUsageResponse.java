/*
 * Carries an enabled flag with an app's install time and usage time.
 */
package com.torvito.sdk.backend.model;

public class AppUsageResponse {

    public boolean enabled;
    public long appInstalledTime;
    public long appUsageTime;

}
