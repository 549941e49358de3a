/*
 * Plays audio files from a list handed in by the intent, using one MediaPlayer. play() loads the
 * item at position, shows its title, artist, album and duration, prepares the player synchronously
 * and starts it. The completion listener advances position and plays the next item, or finishes
 * the screen after the last one. A runnable posted on the seek bar every 500 ms copies the
 * playback position to the bar and to the time label. Dragging the bar seeks the player. onDestroy
 * stops the runnable and releases the player.
 */
package com.rallerel.video.player.activities;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.rallerel.video.player.R;
import com.rallerel.video.player.c.MediaUtils;
import com.rallerel.video.player.models.VideoItem;

import java.util.ArrayList;

import lombok.SneakyThrows;

/**
 * Plays the ITEM_POSITION track of the "FOLDER_ITEMS" list and moves on through the list.
 */
public class MusicPlayerActivity extends AppCompatActivity {

    ArrayList<VideoItem> items;
    /**
     * This is the index into items of the track that is playing; only the completion listener
     * advances it.
     */
    int position;
    MediaPlayer mediaPlayer;
    TextView titleView;
    TextView infoView;
    TextView currentPositionView;
    TextView durationView;
    SeekBar seekBar;
    ImageView playPauseButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_player);
        titleView = (TextView) findViewById(R.id.music_title);
        infoView = (TextView) findViewById(R.id.music_info);
        currentPositionView = (TextView) findViewById(R.id.current_position);
        durationView = (TextView) findViewById(R.id.total_duration);
        seekBar = (SeekBar) findViewById(R.id.music_seekbar);
        playPauseButton = (ImageView) findViewById(R.id.play_pause_btn);

        items = (ArrayList<VideoItem>) getIntent().getSerializableExtra("FOLDER_ITEMS");
        // With no extra the first track plays.
        position = getIntent().getIntExtra("ITEM_POSITION", 0);

        // One player serves every track; play() resets it before each new source.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Example: with 3 items, finishing the track at index 2 makes position 3, which is
                // not below 3, so the screen closes.
                position++;
                if (position < items.size()) {
                    play();
                } else {
                    finish();
                }
            }
        });
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The icon shows what the next tap will do: play while paused, pause while
                // playing.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playPauseButton.setImageResource(R.drawable.ic_action_play);
                } else {
                    mediaPlayer.start();
                    playPauseButton.setImageResource(R.drawable.ic_action_pause);
                }
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The runnable's setProgress also calls this listener, with fromUser false.
                // Without this check the player would seek to its own position on every tick.
                if (fromUser) {
                    mediaPlayer.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        play();
    }

    @SneakyThrows
    private void play() {
        VideoItem item = items.get(position);
        titleView.setText(item.getTitle());
        infoView.setText(item.getArtist() + " | " + item.getAlbum());
        durationView.setText(MediaUtils.formatTime(item.getDuration()));
        // The bar's range is the item's duration in milliseconds, the same unit as
        // getCurrentPosition and seekTo, so progress can be passed straight to the player.
        seekBar.setMax(item.getDuration());
        // reset returns the player to its idle state, which setDataSource needs when a finished
        // track is replaced.
        mediaPlayer.reset();
        mediaPlayer.setDataSource(item.getPath());
        mediaPlayer.prepare();
        mediaPlayer.start();
        // Each track posts the runnable again. The runnable removes its pending copies before
        // reposting, so only one loop of ticks is ever left running.
        seekBar.postDelayed(updateProgressRunnable, 500);
    }

    private Runnable updateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            // Drops any other pending copy, so the extra post made by play() for each track does
            // not start a second loop.
            seekBar.removeCallbacks(this);
            seekBar.setProgress(mediaPlayer.getCurrentPosition());
            currentPositionView.setText(MediaUtils.formatTime(mediaPlayer.getCurrentPosition()));
            seekBar.postDelayed(this, 500);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ticks stop before release, so no tick reads a released player.
        seekBar.removeCallbacks(updateProgressRunnable);
        mediaPlayer.release();
    }
}
