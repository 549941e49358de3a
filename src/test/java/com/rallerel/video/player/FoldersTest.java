/*
 * Checks that the Folders tab lists one row per folder with its video count in singular or plural
 * form. It also checks that tapping the first folder opens VideoListActivity, titled with the
 * folder name and listing only that folder's files.
 */
package com.rallerel.video.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.rallerel.video.player.activities.MainActivity;
import com.rallerel.video.player.activities.VideoListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

public class FoldersTest extends MediaTestBase {

    @Test
    public void foldersTabListsFoldersWithCountsAndOpensOne() {
        // Three files are added, two in Movies, so the Movies count should read 2 and the Clips
        // count 1.
        addVideo("Movies", "a.mp4", 1000);
        addVideo("Clips", "c.mp4", 3000);
        addVideo("Movies", "b.mp4", 2000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        RecyclerView folders = main.findViewById(R.id.folderListView);
        assertEquals(Arrays.asList("Movies", "Clips"), texts(folders, R.id.folder_name));
        assertEquals(Arrays.asList("2 videos", "1 video"), texts(folders, R.id.no_of_videos));

        // Robolectric records the intent instead of starting the activity. That intent is used to
        // build the list screen the tap would open.
        folders.getChildAt(0).findViewById(R.id.folder_item_row).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        VideoListActivity list = Robolectric.buildActivity(VideoListActivity.class, intent).setup().get();
        assertEquals("Movies", ((Toolbar) list.findViewById(R.id.my_toolbar)).getTitle());
        assertEquals(Arrays.asList("a.mp4", "b.mp4"),
                texts(list.findViewById(R.id.PhoneVideoList), R.id.txtTitle));
    }
}
