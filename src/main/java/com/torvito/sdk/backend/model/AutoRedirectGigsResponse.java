package com.torvito.sdk.backend.model;

/**
 * Plain field holder; page_info stays null unless it is set.
 */
public class AutoRedirectGigsResponse {
    public boolean success;
    public String gid;
    public int ts;
    public YoutubeVideoInfo page_info;
}
