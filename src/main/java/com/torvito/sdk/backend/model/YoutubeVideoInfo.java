/*
 * Describes one video by its ids, urls, type, titles and a minimum watch time.
 */
package com.torvito.sdk.backend.model;

public class YoutubeVideoInfo {
    public String id;
    public String url;
    public String type;
    public String ourl;
    public String title;
    public String channel_title;
    public int min_watch_time;
}
