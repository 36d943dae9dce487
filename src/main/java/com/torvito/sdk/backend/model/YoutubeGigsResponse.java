/*
 * Carries a success flag, a gid, a ts value and the nested video details.
 */
package com.torvito.sdk.backend.model;

public class YoutubeGigsResponse {
    public boolean success;
    public String gid;
    public int ts;
    public YoutubeVideoInfo video_info;
}
