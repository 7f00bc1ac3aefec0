package com.calrenor.tenchistv.subtitle;

/**
 * One point in a subtitle's timeline, as read from an SRT time stamp "hh:mm:ss,mmm".
 */
public class SubtitleTime {
    public int milliseconds;

    public SubtitleTime(String stamp) {
        String[] parts = stamp.trim().split("[:,.]");
        milliseconds = ((Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1])) * 60
                + Integer.parseInt(parts[2])) * 1000 + Integer.parseInt(parts[3]);
    }
}
