/*
 * Plays one video from the app's shared list in a draggable overlay window drawn above other apps,
 * with play/pause, seeking, close, and a button that hands playback to the full-screen activity.
 * onStartCommand reads the list index and start position from the intent, and createFloatingView
 * inflates the overlay, starts the VideoView and wires the listeners. A runnable that reposts
 * itself refreshes the seek bar and time label every 100 ms. A tap toggles the controls, and a
 * second runnable hides them five seconds later. Stopping the service by close, completion or
 * hand-off removes the overlay in onDestroy.
 */
package com.rallerel.video.player.services;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.rallerel.video.player.MyApplication;
import com.rallerel.video.player.R;
import com.rallerel.video.player.models.VideoItem;
import com.rallerel.video.player.activities.VideoViewActivity;
import com.rallerel.video.player.c.MediaUtils;

import java.util.ArrayList;

public class FloatingViewService extends Service {

    View musicControls;
    TextView leftTimeView;
    TextView currentPositionView;
    SeekBar seekBar;
    ImageView playPauseButton;

    VideoItem mediaItem;
    /**
     * Milliseconds to seek to after playback starts; it is -1 when the extras lack START_FROM.
     */
    int startPosition;
    ArrayList<VideoItem> mediaItems = new ArrayList<>();
    /**
     * Index into MyApplication.videoList; it is passed back to the full-screen activity so that it
     * opens the same item.
     */
    int itemPosition;
    private View floatingView;
    private WindowManager windowManager;
    VideoView videoView;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The overlay belongs to the window manager, not to the service, so it must be removed
        // here or it stays on screen after the service stops.
        if(floatingView != null) windowManager.removeView(floatingView);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        try{
            // A failure in these steps, such as an index outside the list or an intent without
            // extras, is caught below and stops the service before anything is shown.
            mediaItems = MyApplication.videoList;
            itemPosition = intent.getIntExtra("ITEM_POSITION",0);
            mediaItem = mediaItems.get(itemPosition);
            startPosition = intent.getExtras().getInt("START_FROM", -1);

            createFloatingView();

        }catch (Exception e){
            e.printStackTrace();
            Log.e("FloatingVideo","Error:"+e.getMessage());
            stopSelf();
        }

        // START_STICKY asks the system to recreate the service after it is killed. Such a restart
        // can deliver a null intent, which the catch above turns into stopSelf.
        return START_STICKY;
    }

    private void createFloatingView(){
        // A new start replaces the overlay that is already shown, and with it its video.
        if (floatingView != null) windowManager.removeView(floatingView);
        floatingView = LayoutInflater.from(this).inflate(R.layout.layout_floating_widget, null);

        final int windowType;
        // Android O and later accept only TYPE_APPLICATION_OVERLAY for app windows drawn over
        // other apps; older versions use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            windowType = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // The window is full width and as tall as its content. It is not focusable, so the
        // keyboard and key events stay with the app underneath.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );

        // Anchoring at the top makes params.y count downward from the top edge, which the drag
        // handler below adjusts directly.
        params.gravity = Gravity.TOP;
        params.x = 0;
        params.y = 0;

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        windowManager.addView(floatingView, params);

        final View expandedContainer = floatingView.findViewById(R.id.expanded_container);
        playPauseButton = (ImageView)floatingView.findViewById(R.id.play_pause_btn);

        leftTimeView = (TextView) floatingView.findViewById(R.id.left_time);
        leftTimeView.setText(MediaUtils.formatTime(mediaItem.getDuration()));

        currentPositionView = (TextView) floatingView.findViewById(R.id.current_position);
        musicControls = floatingView.findViewById(R.id.music_controls);

        seekBar = (SeekBar) floatingView.findViewById(R.id.video_seekbar);

        videoView = (VideoView)floatingView.findViewById(R.id.pop_up_video);
        videoView.setVideoPath(mediaItem.getPath());
        videoView.start();
        videoView.seekTo(startPosition);
        // Starts the progress loop; updateProgressRunnable reposts itself from then on.
        videoView.postDelayed(updateProgressRunnable,100);

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (videoView.isPlaying()){
                    videoView.pause();
                    playPauseButton.setImageDrawable(getApplicationContext().getResources().
                            getDrawable(R.drawable.ic_action_play));
                }else {
                    videoView.start();
                    playPauseButton.setImageDrawable(getApplicationContext().getResources().
                            getDrawable(R.drawable.ic_action_pause));
                }
            }
        });

        // Reaching the end stops the service, and onDestroy then removes the overlay; playback
        // does not move to the next item.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                stopSelf();
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Seeks only on user drags. The progress loop's own setProgress calls arrive with
                // fromUser false and must not seek back.
                if (videoView != null && fromUser) {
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

        videoView.setKeepScreenOn(true);

        ImageView closeButtonCollapsed = (ImageView) floatingView.findViewById(R.id.close_btn);
        closeButtonCollapsed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopSelf();
            }
        });

        ImageView openFullVideo = (ImageView)floatingView.findViewById(R.id.open_full_video);
        openFullVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    Intent intent = new Intent(FloatingViewService.this, VideoViewActivity.class);
                    intent.putExtra("ITEM_POSITION", itemPosition);
                    // Passes the current position so the activity resumes where the overlay left
                    // off. The service then stops, so only one player runs.
                    intent.putExtra("START_FROM", videoView.getCurrentPosition());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    stopSelf();
                }catch (Exception e){
                    Toast.makeText(FloatingViewService.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                    stopSelf();
                }

            }
        });

        floatingView.findViewById(R.id.root_container).setOnTouchListener(new View.OnTouchListener() {
            private int startX;
            private int startY;
            private float touchX;
            private float touchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every event goes to the gesture detector first, so single taps still toggle the
                // controls even though this listener consumes the events.
                gestureDetector.onTouchEvent(event);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        //remember the initial position.
                        startX = params.x;
                        startY = params.y;
                        //get the touch location
                        touchX = event.getRawX();
                        touchY = event.getRawY();
                        return true;

                    case MotionEvent.ACTION_UP:
                        int movedX = (int) (event.getRawX() - touchX);
                        int movedY = (int) (event.getRawY() - touchY);

                        //a small movement counts as a click
                        if (movedX < 10 && movedY < 10 && !isFloatingViewNull()) {
                            expandedContainer.setVisibility(View.VISIBLE);
                        }

                        return true;

                    case MotionEvent.ACTION_MOVE:

                        //Calculate the X and Y coordinates of the view.
                        params.x = startX + (int) (event.getRawX() - touchX);
                        params.y = startY + (int) (event.getRawY() - touchY);

                        //Update the layout with new X & Y coordinate
                        windowManager.updateViewLayout(floatingView, params);

                        return true;

                }
                // Other actions, such as cancel, are left unhandled.
                return false;
            }
        });
    }

    private boolean isFloatingViewNull(){
        if(floatingView == null){
            return true;
        }else return false;
    }

    /**
     * Posted five seconds after each tap. It hides both controls only if they are still shown, so
     * it does nothing when a tap has already hidden them.
     */
    private Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() { //to hide controls after some time
            try{
                if (musicControls.getVisibility() == View.VISIBLE){
                    playPauseButton.setVisibility(View.GONE);
                    musicControls.setVisibility(View.GONE);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    private Runnable updateProgressRunnable = new Runnable() {
        @SuppressLint("NewApi")
        @Override
        public void run() {

            double currentPosition;
            try{
                // Removing pending copies first keeps a single chain of updates even if the
                // runnable was posted more than once.
                videoView.removeCallbacks(updateProgressRunnable);
                currentPosition = videoView.getCurrentPosition();

                if (currentPosition >0){
                    // Setting the maximum from the duration keeps the bar in milliseconds,
                    // matching the seekTo calls in the seek bar listener.
                    seekBar.setMax(videoView.getDuration());
                    seekBar.setProgress((int) currentPosition);
                }

            }catch (Exception e){
                // If reading the view fails, the loop ends here without reposting.
                e.printStackTrace();
                return;
            }

            // Uses the same hour, minute and second split as MediaUtils.formatTime; for example
            // 65,000 ms shows "01:05".
            int hours = (int) (currentPosition/3600000);
            currentPosition= currentPosition % 3600000;

            try{
                int min = (int) (currentPosition/60000);
                currentPosition = currentPosition % 60000;

                int sec = (int) (currentPosition / 1000);

                String time;
                if (hours > 0)
                    time = String.format("%02d:%02d:%02d", hours, min, sec);
                else
                    time = String.format("%02d:%02d", min, sec);

                currentPositionView.setText(time);
                videoView.postDelayed(this,100);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * Fires only for a confirmed single tap, not the first tap of a double tap. It flips the
     * visibility of both controls and restarts the five-second hide timer.
     */
    GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener(){

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            musicControls.removeCallbacks(hideControlsRunnable);//stop the hiding process
            int state = musicControls.getVisibility()==View.GONE ? View.VISIBLE : View.GONE;
            musicControls.setVisibility(state);
            playPauseButton.setVisibility(state);

            musicControls.postDelayed(hideControlsRunnable,5000);
            return super.onSingleTapConfirmed(e);
        }


    };
    /**
     * The one-argument constructor uses the looper of the thread that creates the service.
     */
    GestureDetector gestureDetector = new GestureDetector(gestureListener);
}
