/*
 * Tests VideoViewActivity playback. It checks resuming at a saved position, moving on when a video
 * completes, and saving the position on leave so that the Videos tab shows it as a percent. It
 * also checks handing playback to FloatingViewService and back. openSecond sets the fields b and
 * c, so each test calls it before reading them. Every video is 10000 ms long, which makes
 * positions easy to turn into percentages.
 */
package com.rallerel.video.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.rallerel.video.player.activities.MainActivity;
import com.rallerel.video.player.activities.VideoViewActivity;
import com.rallerel.video.player.services.FloatingViewService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

public class PlayerTest extends MediaTestBase {

    /**
     * Paths of b.mp4 and c.mp4, set by openSecond.
     */
    private String b, c;

    /** Opens b.mp4, the second of three rows of the Videos tab, with 2 s of it saved. */
    private ActivityController<VideoViewActivity> openSecond() {
        addVideo("Movies", "a.mp4", 10000);
        b = addVideo("Movies", "b.mp4", 10000).getPath();
        c = addVideo("Movies", "c.mp4", 10000).getPath();
        // The saved position is kept in the default shared preferences under the file's path: 2000
        // ms of 10000.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(b, 2000).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Row 1 of the Videos tab is b.mp4.
        videosTab(main).getChildAt(1).findViewById(R.id.video_item_row).performClick();
        // The intent started by the row click is used to build the player.
        return Robolectric.buildActivity(VideoViewActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    private RecyclerView videosTab(MainActivity main) {
        RecyclerView list = tabList(main, 1);
        layOut(list);
        return list;
    }

    @Test
    public void secondVideoResumesAtSavedPositionThenNextPlaysAndLastCloses() {
        VideoViewActivity player = openSecond().get();
        VideoView video = player.findViewById(R.id.video_view);
        assertEquals(b, shadowOf(video).getVideoPath());
        // Playback resumes at the saved 2000 ms.
        assertEquals(2000, video.getCurrentPosition());

        // The completion listener is called with a null player; it must move on to c.mp4, and a
        // second completion on the last video finishes the screen.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals(c, shadowOf(video).getVideoPath());
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
    }

    @Test
    public void leavingSavesPositionThatTheListShowsAsPercent() {
        ActivityController<VideoViewActivity> player = openSecond();
        // After seeking to 6000 ms, pausing must save the position, so a new start screen shows
        // 6000 / 10000 = 60% on row 1.
        player.get().<VideoView>findViewById(R.id.video_view).seekTo(6000);
        player.pause();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("60%", texts(videosTab(main), R.id.progress_percent).get(1));
    }

    @Test
    public void popupContinuesPlaybackAndHandsItBackToThePlayer() {
        // Overlay permission is granted first, and the popup button is expected to start the
        // service.
        ShadowSettings.setCanDrawOverlays(true);
        VideoViewActivity player = openSecond().get();
        player.<VideoView>findViewById(R.id.video_view).seekTo(3000);
        player.findViewById(R.id.popup_btn).performClick();
        Intent popup = shadowOf(app).getNextStartedService();
        assertEquals(FloatingViewService.class.getName(), popup.getComponent().getClassName());
        // The extras carry b.mp4's index 1 in the list and the 3000 ms position; the player
        // returns RESULT_OK and finishes.
        assertEquals(1, popup.getIntExtra("ITEM_POSITION", -1));
        assertEquals(3000, popup.getIntExtra("START_FROM", -1));
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        assertTrue(player.isFinishing());

        // The service is built from the same intent and started with flags 0 and start id 1.
        ServiceController<FloatingViewService> popupService = Robolectric.buildService(FloatingViewService.class, popup)
                .create().startCommand(0, 1);
        ShadowWindowManagerImpl windowManager = Shadow.extract(popupService.get().getSystemService(Context.WINDOW_SERVICE));
        // The count of overlay windows after the first start; starting again with id 2 must leave
        // the count unchanged.
        int shown = windowManager.getViews().size();
        // popping out again replaces the overlay
        popupService.startCommand(0, 2);
        List<View> windows = windowManager.getViews();
        assertEquals(shown, windows.size());
        // The newest window is the popup, whose video must carry on with b.mp4 at 3000 ms.
        View window = windows.get(windows.size() - 1);
        VideoView video = window.findViewById(R.id.pop_up_video);
        assertEquals(b, shadowOf(video).getVideoPath());
        assertEquals(3000, video.getCurrentPosition());

        video.seekTo(4000);
        // After the popup seeks to 4000 ms, opening full screen starts VideoViewActivity. Starting
        // an activity from a service context needs FLAG_ACTIVITY_NEW_TASK, and the new player must
        // resume b.mp4 at 4000 ms.
        window.findViewById(R.id.open_full_video).performClick();
        Intent full = shadowOf(app).getNextStartedActivity();
        assertTrue((full.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        video = Robolectric.buildActivity(VideoViewActivity.class, full).setup().get().findViewById(R.id.video_view);
        assertEquals(b, shadowOf(video).getVideoPath());
        assertEquals(4000, video.getCurrentPosition());
    }
}
