/*
 * Wraps one MediaPlayer. playUrl prepares a file synchronously and sets the seek bar range to the
 * file's length. play starts playback and a main-thread tick every 500 ms that copies the position
 * to the bar and label. pause stops both. The tick ends itself when the player is no longer
 * playing, so the end of playback also stops the updates.
 */
package com.lornerel.util;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Plays a local audio file and moves a seek bar (in ms) and an optional time label while playing.
 */
public class AudioPlayer {

    public MediaPlayer mediaPlayer;
    private SeekBar seekBar;
    private TextView tvTime;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            try {
                // Returning without reposting ends the loop once playback has stopped. An
                // exception from the player also ends it.
                if (!mediaPlayer.isPlaying()) return;
                int pos = mediaPlayer.getCurrentPosition();
                if (seekBar != null) seekBar.setProgress(pos);
                // Position is in ms: 75400 ms gives 75 s, shown as 1分15秒.
                if (tvTime != null) tvTime.setText(Common.showAudLen(pos / 1000));
            } catch (Exception e) {
                return;
            }
            handler.postDelayed(this, 500);
        }
    };

    public AudioPlayer() {
        mediaPlayer = new MediaPlayer();
    }

    public void ShowView(SeekBar seekBar, TextView tvTime) {
        this.seekBar = seekBar;
        this.tvTime = tvTime;
    }

    /** Loads the file; the player may have been stopped directly before. */
    public void playUrl(String path) {
        try {
            // reset puts the player back in the idle state from any state, which setDataSource
            // requires.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            if (seekBar != null) {
                // The bar's max is the duration in ms, the same unit as the positions the tick
                // writes.
                seekBar.setMax(mediaPlayer.getDuration());
                seekBar.setProgress(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void play() {
        try {
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Removing the pending tick first keeps a single loop running even when play is called
        // repeatedly.
        handler.removeCallbacks(progress);
        handler.post(progress);
    }

    public void pause() {
        try {
            if (mediaPlayer.isPlaying()) mediaPlayer.pause();
        } catch (Exception e) {
            e.printStackTrace();
        }
        handler.removeCallbacks(progress);
    }
}
