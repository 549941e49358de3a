/*
 * Tests AllVideoListActivity and VideoSearchResultsActivity, which show their results in a
 * ListView. rows() reads the row texts straight from the adapter. allVideos opens All Videos
 * through the start screen's menu, so the screen gets the intent the app itself builds. The tests
 * check listing, duration format, case-insensitive search, the intent that opens a result with its
 * folder, and the empty message for unmatched or blank queries.
 */
package com.rallerel.video.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.rallerel.video.player.activities.AllVideoListActivity;
import com.rallerel.video.player.activities.MainActivity;
import com.rallerel.video.player.activities.VideoSearchResultsActivity;
import com.rallerel.video.player.activities.VideoViewActivity;
import com.rallerel.video.player.models.VideoItem;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class SearchAndAllVideosTest extends MediaTestBase {

    /**
     * getView is asked for every adapter position with no view to reuse, so each item gets a fresh
     * row whether or not it would be on screen.
     */
    private static List<String> rows(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /**
     * The SearchView is the action view of the search item in the toolbar's menu.
     */
    private static SearchView searchView(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        return (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
    }

    /** Opens All Videos from the start screen's menu. */
    private static AllVideoListActivity allVideos() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_all_videos);
        return Robolectric.buildActivity(AllVideoListActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
    }

    @Test
    public void allVideosListsMediaStoreVideosAndClosesWhenNone() {
        // With an empty media store, All Videos finishes at once with RESULT_OK.
        AllVideoListActivity none = allVideos();
        assertTrue(none.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(none).getResultCode());

        addVideo("Movies", "a.mp4", 61000);
        addVideo("Clips", "b.mp4", 2000);
        AllVideoListActivity all = allVideos();
        assertEquals("All Videos", ((Toolbar) all.findViewById(R.id.my_toolbar)).getTitle());
        ListView list = all.findViewById(R.id.PhoneVideoList);
        assertEquals(Arrays.asList("a.mp4", "b.mp4"), rows(list, R.id.txtTitle));
        // Durations are shown as minutes:seconds, for example 61000 ms gives 01:01 and 2000 ms
        // gives 00:02.
        assertEquals(Arrays.asList("01:01", "00:02"), rows(list, R.id.txtduration));

        // Clicking position 1 opens b.mp4, so the player's path must be root/Clips/b.mp4.
        list.performItemClick(null, 1, 1);
        VideoView video = Robolectric.buildActivity(VideoViewActivity.class, shadowOf(all).getNextStartedActivity())
                .setup().get().findViewById(R.id.video_view);
        assertEquals(root + "/Clips/b.mp4", shadowOf(video).getVideoPath());
    }

    @Test
    public void searchListsMatchesInAnyCaseAndOpensOneInItsFolder() {
        addVideo("Movies", "a.mp4", 1000);
        addVideo("Clips", "Trip One.mp4", 1000);
        addVideo("Movies", "trip two.mp4", 1000);
        VideoSearchResultsActivity search = Robolectric.buildActivity(VideoSearchResultsActivity.class).setup().get();
        // The query is submitted; "TRIP" matches both trip files whatever their case, leaves out
        // a.mp4, and the results are expected with trip two.mp4 first.
        searchView(search).setQuery("TRIP", true);
        ListView list = search.findViewById(R.id.PhoneVideoList);
        assertEquals(Arrays.asList("trip two.mp4", "Trip One.mp4"), rows(list, R.id.txtTitle));

        list.performItemClick(null, 0, 0);
        Intent intent = shadowOf(search).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), intent.getComponent().getClassName());
        // FOLDER_ITEMS holds the videos of the chosen file's folder, Movies: a.mp4 and trip
        // two.mp4. ITEM_POSITION is the file's index in that folder (1), not in the results (0).
        List<VideoItem> folder = (List<VideoItem>) intent.getSerializableExtra("FOLDER_ITEMS");
        assertEquals(Arrays.asList("a.mp4", "trip two.mp4"), folder.stream().map(VideoItem::getName).collect(Collectors.toList()));
        assertEquals(1, intent.getIntExtra("ITEM_POSITION", -1));
    }

    @Test
    public void unmatchedOrBlankSearchShowsEmptyMessage() {
        addVideo("Movies", "a.mp4", 1000);
        VideoSearchResultsActivity search = Robolectric.buildActivity(VideoSearchResultsActivity.class).setup().get();
        View empty = search.findViewById(R.id.empty_message);
        SearchView searchView = searchView(search);
        // The empty message is hidden before any query, shown when nothing matches, hidden again
        // when "a" matches a.mp4, and shown for a query made only of spaces.
        assertEquals(View.GONE, empty.getVisibility());
        searchView.setQuery("zzz", true);
        assertEquals(View.VISIBLE, empty.getVisibility());

        searchView.setQuery("a", true);
        assertEquals(View.GONE, empty.getVisibility());
        searchView.setQuery("  ", true);
        assertEquals(View.VISIBLE, empty.getVisibility());
    }
}
