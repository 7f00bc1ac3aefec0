package com.calrenor.tenchistv.subtitle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads SRT subtitles: entries separated by blank lines, each an index line, a
 * "hh:mm:ss,mmm --> hh:mm:ss,mmm" line and one or more lines of text.
 */
public class SubtitleParser {

    /**
     * The stream is read in the platform's default charset, the one VideoActivity writes its copy
     * in. A cue that starts at the same time as an earlier one is keyed one millisecond later, so
     * neither is lost.
     */
    public SubtitleFile parseFile(String fileName, InputStream is) throws IOException {
        SubtitleFile file = new SubtitleFile();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String line;
        SubtitleCue cue = null;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                cue = null;
            } else if (cue == null && line.contains("-->")) {
                String[] stamps = line.split("-->");
                cue = new SubtitleCue();
                cue.start = new SubtitleTime(stamps[0]);
                cue.end = new SubtitleTime(stamps[1].trim().split("\\s+")[0]);
                int key = cue.start.milliseconds;
                while (file.captions.containsKey(key)) {
                    key++;
                }
                file.captions.put(key, cue);
            } else if (cue != null) {
                cue.content = cue.content.isEmpty() ? line : cue.content + "<br />" + line;
            }
        }
        reader.close();
        return file;
    }
}
