/*
 * Plays a fixed list of internet audio streams in landscape with ExoPlayer and draws a bar
 * visualizer from the player's audio session. onCreateView builds the player, wires the start,
 * stop and next buttons, and loads the first stream. playStream swaps in a new progressive source
 * for each stream. The session-id callback binds the visualizer and sets the player to play, and
 * pausing the fragment pauses output.
 */
package com.calrenor.tenchistv;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.chibde.visualizer.BarVisualizer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;

public class PlayerFragment extends Fragment {
    private View rootView;

    private Button startButton;
    private Button stopButton;
    private Button nextButton;

    private ExoPlayer player;
    private DataSource.Factory dataSourceFactory;
    private BandwidthMeter bandwidthMeter;
    private ExtractorsFactory extractorsFactory;
    private ExoTrackSelection.Factory trackSelectionFactory;
    private TrackSelector trackSelector;
    private DefaultBandwidthMeter transferListener;
    private BarVisualizer visualizer;
    /**
     * Stream addresses indexed by currentIndex; filled in onCreateView.
     */
    private ArrayList<String> streamUrls = new ArrayList<>();


    /**
     * Index into streamUrls of the stream now loaded; starts at the first entry.
     */
    int currentIndex = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        rootView = inflater.inflate(R.layout.temp_fragment, container, false);
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();


        startButton = rootView.findViewById(R.id.startButton);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts or resumes output of the prepared source without reloading it.
                player.setPlayWhenReady(true);
            }
        });

        stopButton = rootView.findViewById(R.id.stopButton);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                player.setPlayWhenReady(false);
            }
        });


        streamUrls.add("http://bbcmedia.ic.llnwd.net/stream/bbcmedia_radio1_mf_p");
        streamUrls.add("http://bbcmedia.ic.llnwd.net/stream/bbcmedia_radio2_mf_p");
        streamUrls.add("http://bbcmedia.ic.llnwd.net/stream/bbcmedia_radio3_mf_p");
        streamUrls.add("http://bbcmedia.ic.llnwd.net/stream/bbcmedia_radio4fm_mf_p");
        streamUrls.add("http://bbcmedia.ic.llnwd.net/stream/bbcmedia_radio5live_mf_p");
        streamUrls.add("http://bbcmedia.ic.llnwd.net/stream/bbcmedia_6music_mf_p");
        streamUrls.add("http://bbcmedia.ic.llnwd.net/stream/bbcmedia_asianet_mf_p");
        streamUrls.add("http://bbcwssc.ic.llnwd.net/stream/bbcwssc_mp1_ws-eieuk");


        visualizer = rootView.findViewById(R.id.visualizer);
        visualizer.setColor(getResources().getColor(R.color.color1));
        visualizer.setDensity(70);


        // One bandwidth meter goes to the player. A second one, built below, is the transfer
        // listener of the data sources, so the two are separate instances that measure separately.
        bandwidthMeter = new DefaultBandwidthMeter.Builder(getContext()).build();
        extractorsFactory = new DefaultExtractorsFactory();
        trackSelectionFactory = new AdaptiveTrackSelection.Factory();

        trackSelector = new DefaultTrackSelector(getContext(), trackSelectionFactory);

        transferListener = new DefaultBandwidthMeter.Builder(getContext()).build();
        // Each data source sends requests with a user agent built from the app's name and version
        // plus the given string.
        dataSourceFactory = new DefaultDataSourceFactory(getContext(), Util.getUserAgent(getContext(), "mediaplayersample"), transferListener);

        player = new ExoPlayer.Builder(getContext()).setTrackSelector(trackSelector).setBandwidthMeter(bandwidthMeter).build();
        player.addListener(new Player.Listener() {
            @Override
            public void onAudioSessionIdChanged(int audioSessionId){
                // Playback begins here rather than on prepare, because the player's play flag
                // starts out false.
                visualizer.setPlayer(audioSessionId);
                player.setPlayWhenReady(true);
            }

        });
        // The player reports a session id only when it changes, so a fresh one is asked for here.
        player.setAudioSessionId(C.AUDIO_SESSION_ID_UNSET);

        nextButton = rootView.findViewById(R.id.nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps forward through the list. Past the last entry it wraps to index 1: with
                // eight addresses, index 7 goes to 8, which equals the size, and becomes 1.
                currentIndex++;
                if (currentIndex == streamUrls.size()) {
                    currentIndex = 1;
                }
                playStream(streamUrls.get(currentIndex));
            }
        });

        // Loads the first stream; it plays once the session callback sets the play flag.
        playStream(streamUrls.get(currentIndex));


        return rootView;
    }

    /**
     * Replaces whatever the player held with a progressive source for the given address and
     * prepares it. Whether it plays depends on the play flag already set, so pressing next keeps
     * the current play or pause state.
     */
    public void playStream(String url) {
        // No event listener is added, so no load events are reported for this source.
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(Uri.parse(url)));
        player.setMediaSource(mediaSource);
        player.prepare();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses output when the fragment leaves the foreground. The player is kept, and nothing
        // here resumes it, so the start button or a new session id is needed.
        player.setPlayWhenReady(false);
    }

}
