/*
 * Parses an SRT file from bytes and checks that the cues are keyed by their start time in
 * milliseconds and come out in time order whatever the file order. The test also checks the end
 * times, trimmed text, joined lines, and the key a cue gets when its start time is already taken.
 */
package com.calrenor.tenchistv.subtitle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

public class SubtitleParserTest {

    @Test
    public void cuesAreTimedToTheMillisecondInTimeOrderWithTheirLinesJoined() throws Exception {
        // As VideoActivity writes its copy: the first line replaced by "1", every line ending in CRLF.
        String srt = "1\r\n01:02:03,456 --> 01:02:05,007\r\n- Are we there yet?\r\n- Not yet.  \r\n\r\n"
                + "2\r\n00:00:01,000 --> 00:00:04,000 X1:10\r\nWhere does the road go?\r\n\r\n"
                + "3\r\n00:00:01,000 --> 00:00:02,500\r\nTwo at once.\r\n\r\n";
        // The file name and the stream are all the parser is given.
        SubtitleFile file = new SubtitleParser().parseFile("sample.srt", new ByteArrayInputStream(srt.getBytes(StandardCharsets.UTF_8)));

        // 01:02:03,456 is 3600000 + 120000 + 3000 + 456 = 3723456 ms. Two cues start at 1000, so
        // the second is keyed 1001.
        assertArrayEquals(new Integer[]{1000, 1001, 3723456}, file.captions.keySet().toArray(new Integer[0]));
        SubtitleCue[] cues = file.captions.values().toArray(new SubtitleCue[0]);
        assertEquals("Where does the road go?", cues[0].content);
        // The "X1:10" after the end time is ignored, and the end stays 4000.
        assertEquals(4000, cues[0].end.milliseconds);
        assertEquals("Two at once.", cues[1].content);
        assertEquals(2500, cues[1].end.milliseconds);
        assertEquals(3723456, cues[2].start.milliseconds);
        // 01:02:05,007 gives 3725007 ms.
        assertEquals(3725007, cues[2].end.milliseconds);
        // The lines are joined with "<br />", and the trailing spaces of the last line are
        // dropped.
        assertEquals("- Are we there yet?<br />- Not yet.", cues[2].content);
    }
}
