/*
 * Starts TempActivity and checks its radio player. The ExoPlayer and Visualizer are read through
 * the field helper because no view exposes them. The buttons are clicked and the current media
 * item's URI is compared.
 */
package com.calrenor.tenchistv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.audiofx.Visualizer;

import com.google.android.exoplayer2.ExoPlayer;

import org.junit.Test;

import java.time.Duration;

public class TempActivityTest extends HostTest {

    /**
     * Each stream is this prefix plus a number and the "_mf_p" suffix.
     */
    static final String RADIO = "http://bbcmedia.ic.llnwd.net/stream/bbcmedia_radio";

    @Test
    public void theRadioPlaysTheFirstStreamStopsStartsAndNextWrapsToTheSecond() throws Exception {
        host.start(new Intent(host.app, TempActivity.class));
        PlayerFragment radio = shown(PlayerFragment.class);
        ExoPlayer player = (ExoPlayer) field(radio, "player");
        // Playback counts as started only once playWhenReady is set and the position has moved
        // past 0.
        assertTrue(host.until(() -> player.getPlayWhenReady() && player.getCurrentPosition() > 0, Duration.ofSeconds(10)));
        assertEquals(RADIO + "1_mf_p", uri(player));
        Visualizer visualizer = (Visualizer) field(radio.getView().findViewById(R.id.visualizer), "visualizer");
        assertTrue(visualizer.getEnabled());

        radio.getView().findViewById(R.id.stopButton).performClick();
        host.step(100);
        assertFalse(player.getPlayWhenReady());
        radio.getView().findViewById(R.id.startButton).performClick();
        host.step(100);
        assertTrue(player.getPlayWhenReady());

        radio.getView().findViewById(R.id.nextButton).performClick();
        assertEquals(RADIO + "2_mf_p", uri(player));
        // Seven more presses bring the player back to the second stream. Eight presses in all land
        // where one did, so the list wraps round.
        for (int i = 0; i < 7; i++) radio.getView().findViewById(R.id.nextButton).performClick();
        assertEquals(RADIO + "2_mf_p", uri(player));
        assertTrue(host.until(() -> player.getCurrentPosition() > 0, Duration.ofSeconds(10)));
    }

    static String uri(ExoPlayer player) {
        return player.getCurrentMediaItem().localConfiguration.uri.toString();
    }
}
