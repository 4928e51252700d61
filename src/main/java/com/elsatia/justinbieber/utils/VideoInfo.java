/*
 * Mutable holder for one video or song entry, covering ids, titles, content, lyrics, thumbnail,
 * counts, duration and link. The YouTube lookup and the lyrics parser fill it through setters.
 * Equality and hashing use only songName, channelTitle and thumbnail. So two entries that differ
 * only in videoId, lyrics or any other field count as equal.
 */
package com.elsatia.justinbieber.utils;

public class VideoInfo {

    private String videoId;
    private String songContent;
    private String songLyrics;
    private String channelTitle;
    private String thumbnail;
    private String artistName;
    private String songName;
    private String date;
    private String viewsCount;
    private String duration;
    private String linkPath;
    private String format;

    /**
     * Numeric id, 0 until setID is called; it is separate from the string videoId.
     */
    private int id;

    public VideoInfo()  {
        this.id = 0;
    }

    /**
     * Sets only these four fields and leaves the others null.
     */
    public VideoInfo(final String songName, final String songContent, final String date, final String thumbnail)  {
        this.id = 0;
        this.songName = songName;
        this.songContent = songContent;
        this.thumbnail = thumbnail;
        this.date = date;
    }

    public void setID(int id) {
        this.id = id;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public void setSongName(String songName) {
        this.songName = songName;
    }

    public void setLinkPath(String linkPath) {
        this.linkPath = linkPath;
    }

    public void setSongLyrics(String songLyrics) {
        this.songLyrics = songLyrics;
    }

    public void setSongContent(String songContent) {
        this.songContent = songContent;
    }

    public void setChannelTitle(String channelTitle) {
        this.channelTitle = channelTitle;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setViewsCount(String viewsCount) {
        this.viewsCount = viewsCount;
    }

    public int getID() {
        return id;
    }

    public String getVideoId() {
        return videoId;
    }

    /**
     * Returns artistName, which the YouTube lookup fills with the video title.
     */
    public String getArtist() {
        return artistName;
    }

    public String getSongName() {
        return songName;
    }

    public String getSongContent() {
        return songContent;
    }

    public String getSongLyrics() {
        return this.songLyrics;
    }

    public String getChannelTitle() {
        return this.channelTitle;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getDate() {
        return date;
    }

    public String getDuration() {
        return duration;
    }

    public String getViewsCount() {
        return viewsCount;
    }

    public String getLink() {
        return linkPath;
    }

    public String getFormat() {
        return format;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        VideoInfo item = (VideoInfo) obj;
        // Compares the same three fields that hashCode combines, so equal objects share a hash.
        return songName.equals(item.songName) && channelTitle.equals(item.channelTitle) && thumbnail.equals(item.thumbnail);
    }

    @Override
    public int hashCode() {
        // Combines the three fields compared in equals with the usual multiplier of 31.
        int result = songName.hashCode();
        result = 31 * result + channelTitle.hashCode();
        result = 31 * result + thumbnail.hashCode();
        return result;
    }
}
