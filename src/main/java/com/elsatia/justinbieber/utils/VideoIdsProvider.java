/*
 * Keeps a shared 1-based cursor over a list of video ids and steps it forward or back with
 * wrap-around, and also picks a random id from a fixed live list. setVideoIds resets the cursor to
 * 0, so the next getNextVideoId returns the first id.
 */
package com.elsatia.justinbieber.utils;

import java.util.Random;

public class VideoIdsProvider {

    private static String[] liveVideoIds = {
            "hHW1oY26kxQ",
    };

    private static Random random = new Random();

    public static String[] videoIds;

    /**
     * 1-based position of the current id; 0 means none chosen yet.
     */
    public static int currentVideoIndex;

    /**
     * With 3 ids at position 1 or 0, this moves to 3 and returns the last id; otherwise it steps
     * down one.
     */
    public static String getPrevVideoId() {
        if(videoIds == null) {
            return null;
        }
        String prevVideoId;
        try {
            if (currentVideoIndex > 1) {
                currentVideoIndex = currentVideoIndex - 1;
                prevVideoId = videoIds[currentVideoIndex - 1];
            } else {
                currentVideoIndex = videoIds.length;
                prevVideoId = videoIds[currentVideoIndex - 1];
            }
        } catch (Exception e) {
            return null;
        }
        return prevVideoId;
    }

    /**
     * Position 3 of 3 wraps to 1 and returns ids[0]; an empty array throws on ids[0] and yields
     * null.
     */
    public static String getNextVideoId() {
        if(videoIds == null) {
            return null;
        }
        String nextVideoId;
        try {
            currentVideoIndex = currentVideoIndex + 1;
            if (currentVideoIndex > videoIds.length) {
                currentVideoIndex = 1;
                nextVideoId = videoIds[currentVideoIndex - 1];
            } else {
                nextVideoId = videoIds[currentVideoIndex - 1];
            }
        } catch (Exception e) {
            return null;
        }
        return nextVideoId;
    }

    public static String getNextLiveVideoId() {
        int index = random.nextInt(liveVideoIds.length);
        return liveVideoIds[index];
    }

    public static void setVideoIds(String[] items) {
        videoIds = items;
        currentVideoIndex = 0;
    }

}
