/*
 * Plays videos in a VideoView. The list comes from the intent, or else from
 * MyApplication.videoList. play(startFrom) sets the file path, seeks to startFrom or to the
 * position saved for that file, starts playback and starts a 100 ms progress loop. When a video
 * completes, the next item plays from its own saved position, and the screen finishes after the
 * last item. onPause writes the current position into the item and through PrefUtils, so leaving
 * and returning resumes at that point. The pop-up button puts the list in MyApplication.videoList
 * and hands the index and position to FloatingViewService.
 */
package com.rallerel.video.player.activities;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.rallerel.video.player.MyApplication;
import com.rallerel.video.player.R;
import com.rallerel.video.player.c.MediaUtils;
import com.rallerel.video.player.d.PrefUtils;
import com.rallerel.video.player.models.VideoItem;
import com.rallerel.video.player.services.FloatingViewService;

import java.util.ArrayList;

/**
 * Plays the ITEM_POSITION item of the "FOLDER_ITEMS" list, or of MyApplication.videoList when none
 * is handed in, from START_FROM or else from the saved position, and moves on through the list.
 */
public class VideoViewActivity extends AppCompatActivity {

    /**
     * When no list is passed, this is the shared MyApplication.videoList object itself, not a
     * copy.
     */
    ArrayList<VideoItem> items;
    int position;
    /**
     * This is the item that is playing; onPause saves its position, and play() sets it before the
     * first pause can happen.
     */
    VideoItem item;
    VideoView videoView;
    TextView titleView;
    TextView currentPositionView;
    SeekBar seekBar;
    ImageView playPauseButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_view);
        videoView = (VideoView) findViewById(R.id.video_view);
        titleView = (TextView) findViewById(R.id.video_title);
        currentPositionView = (TextView) findViewById(R.id.current_position);
        seekBar = (SeekBar) findViewById(R.id.video_seekbar);
        playPauseButton = (ImageView) findViewById(R.id.play_pause_btn);

        items = (ArrayList<VideoItem>) getIntent().getSerializableExtra("FOLDER_ITEMS");
        if (items == null) {
            items = MyApplication.videoList;
        }
        position = getIntent().getIntExtra("ITEM_POSITION", 0);

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                    playPauseButton.setImageResource(R.drawable.ic_action_play);
                } else {
                    videoView.start();
                    playPauseButton.setImageResource(R.drawable.ic_action_pause);
                }
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    videoView.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                position++;
                if (position < items.size()) {
                    // -1 makes the next item start from its saved position.
                    play(-1);
                } else {
                    finish();
                }
            }
        });
        findViewById(R.id.popup_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPopup();
            }
        });

        // Without START_FROM the value is -1, so the first item resumes at its saved position.
        play(getIntent().getIntExtra("START_FROM", -1));
    }

    /**
     * Plays the current item from startFrom; a negative startFrom resumes at its saved position.
     */
    private void play(int startFrom) {
        item = items.get(position);
        titleView.setText(item.getName());
        videoView.setVideoPath(item.getPath());
        if (startFrom < 0) {
            // The saved position is looked up under the file's path, with the item's duration
            // passed in as well.
            startFrom = PrefUtils.getIntPreferenceIfBelow(this, item.getPath(), item.getDuration());
        }
        // Seeking before start makes playback begin at startFrom; 0 starts from the beginning.
        videoView.seekTo(startFrom);
        videoView.start();
        videoView.postDelayed(updateProgressRunnable, 100);
    }

    /**
     * Hands playback to the pop-up player at the current position, once drawing over other apps
     * is allowed; the list screens answer RESULT_OK by moving the task to the back.
     */
    private void openPopup() {
        // Without the overlay permission this opens the system settings page for this package and
        // keeps playing here; the user taps again after granting it.
        if (!Settings.canDrawOverlays(this)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
            return;
        }
        // The service gets only an index and a position, so the list goes into the shared field,
        // where the player reads it by index.
        MyApplication.videoList = items;
        Intent intent = new Intent(this, FloatingViewService.class);
        intent.putExtra("ITEM_POSITION", position);
        // The position in milliseconds, so the pop-up continues from where this screen stopped.
        intent.putExtra("START_FROM", videoView.getCurrentPosition());
        startService(intent);
        setResult(RESULT_OK);
        finish();
    }

    private Runnable updateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            videoView.removeCallbacks(this);
            // The range is set on every tick because VideoView reports a duration only after the
            // video is prepared, which may be after play() returns.
            seekBar.setMax(videoView.getDuration());
            seekBar.setProgress(videoView.getCurrentPosition());
            currentPositionView.setText(MediaUtils.formatTime(videoView.getCurrentPosition()));
            videoView.postDelayed(this, 100);
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // onPause also runs on the finish() after opening the pop-up, so the position handed over
        // is saved as well.
        item.setLastPosition(videoView.getCurrentPosition());
        PrefUtils.saveItemPosition(getApplicationContext(), item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the callbacks stops the loop, which would otherwise keep reposting itself on
        // the view.
        videoView.removeCallbacks(updateProgressRunnable);
    }
}
