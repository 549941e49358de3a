/*
 * Tests the music flow from the Music tab into MusicPlayerActivity with Robolectric's
 * ShadowMediaPlayer. Three tracks are added, the second row is clicked, and the started intent is
 * used to build the player screen. Completion callbacks are then fired by hand, to check that the
 * player moves to the next track, that the screen finishes after the last one, and that the player
 * reaches END once the screen is destroyed.
 */
package com.rallerel.video.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rallerel.video.player.activities.MainActivity;
import com.rallerel.video.player.activities.MusicPlayerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

public class MusicPlayerTest extends MediaTestBase {

    /**
     * Each track goes into the media store with artist and album built from its name, and is
     * registered with ShadowMediaPlayer as 5000 ms long with no preparation delay.
     */
    private String addTrack(String name) {
        String path = addAudio("Music", name, 5000, "Art " + name, "Alb " + name).getPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));
        return path;
    }

    @Test
    public void musicTabOpensSecondTrackThenPlaysOnAndClosesAfterLast() {
        addTrack("one.mp3");
        String two = addTrack("two.mp3");
        String three = addTrack("three.mp3");
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Registered before any activity is built, so the shadow of each MediaPlayer the screen
        // creates is captured in creation order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView tracks = tabList(main, 2);
        layOut(tracks);
        // The test expects row 1 to be two.mp4, the second track added.
        tracks.getChildAt(1).findViewById(R.id.music_item_row).performClick();

        ActivityController<MusicPlayerActivity> controller = Robolectric.buildActivity(
                MusicPlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        Activity screen = controller.get();
        assertEquals("two.mp3", ((TextView) screen.findViewById(R.id.music_title)).getText().toString());
        // The info line joins artist and album with " | ".
        assertEquals("Art two.mp3 | Alb two.mp3",
                ((TextView) screen.findViewById(R.id.music_info)).getText().toString());
        // The first player created plays two.mp4, and the same player is expected to carry on with
        // later tracks.
        ShadowMediaPlayer player = players.get(0);
        assertEquals(DataSource.toDataSource(two), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        // Completing two.mp4 must switch the same player to three.mp4 and start it.
        player.invokeCompletionListener();
        assertEquals(DataSource.toDataSource(three), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // Completing the last track finishes the screen; destroying it must then move the player
        // to END.
        player.invokeCompletionListener();
        assertTrue(screen.isFinishing());
        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }
}
