package com.chibde.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the BarVisualizer of the com.chibde audio-visualizer library the app was built
 * with, which no registry serves. It attaches an android.media.audiofx.Visualizer to an audio
 * session, captures its waveform and draws it as a row of vertical bars, one per density step.
 */
public class BarVisualizer extends View {

    private final Paint paint = new Paint();
    private float density = 50;
    private byte[] bytes;
    private Visualizer visualizer;

    public BarVisualizer(Context context) {
        this(context, null);
    }

    public BarVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    /** The number of bars drawn across the view's width. */
    public void setDensity(float density) {
        this.density = density;
    }

    /** Starts capturing the waveform of the given audio session; each capture redraws the bars. */
    public void setPlayer(int audioSessionId) {
        visualizer = new Visualizer(audioSessionId);
        visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer v, byte[] waveform, int samplingRate) {
                bytes = waveform;
                invalidate();
            }

            @Override
            public void onFftDataCapture(Visualizer v, byte[] fft, int samplingRate) {
            }
        }, Visualizer.getMaxCaptureRate() / 2, true, false);
        visualizer.setEnabled(true);
    }

    /**
     * Waveform samples are unsigned 8-bit values centred on 128; each bar is as tall as its
     * sample's distance from the centre, measured up from the bottom edge.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bytes == null || bytes.length == 0) {
            return;
        }
        int bars = (int) density;
        float barWidth = getWidth() / (float) bars;
        for (int i = 0; i < bars; i++) {
            int amplitude = Math.abs((bytes[i * bytes.length / bars] & 0xFF) - 128);
            float top = getHeight() - getHeight() * amplitude / 128f;
            canvas.drawRect(i * barWidth + 1, top, (i + 1) * barWidth - 1, getHeight(), paint);
        }
    }
}
