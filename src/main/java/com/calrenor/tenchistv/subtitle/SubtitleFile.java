package com.calrenor.tenchistv.subtitle;

import java.util.TreeMap;

/**
 * The cues of one subtitle file, keyed by start time in milliseconds, so they iterate in time
 * order.
 */
public class SubtitleFile {
    public TreeMap<Integer, SubtitleCue> captions = new TreeMap<Integer, SubtitleCue>();
}
