/*
 * Groups notice settings: a flag, nested enable and credential objects, a video interval and a
 * screenshot list.
 */
package com.torvito.sdk.backend.model;

public class NoticeResponse {
    public boolean is_police;
    public NoticeEnable enable;
    public NoticeCredential credential;
    public int passive_video_interval;
    public String[] force_notification_screenshot;
}
