/*
 * Robolectric tests of the start screen. One test checks that it opens on the first of three tabs
 * and that the search action starts the search screen. The other drives multi-selection in the
 * Videos tab through sharing and deleting. Media files are added through the base class before the
 * activity is built, so the activity reads them from the media store during setup.
 */
package com.rallerel.video.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.rallerel.video.player.activities.MainActivity;
import com.rallerel.video.player.activities.VideoSearchResultsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;

public class MainActivityTest extends MediaTestBase {

    @Test
    public void startsOnFoldersTabOfThreeAndSearchOpensSearch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.view_pager);
        PagerAdapter tabs = pager.getAdapter();
        assertEquals(0, pager.getCurrentItem());
        // Three pages are expected, titled in this order, so page 1 is Videos and page 2 is Music
        // in the tests that pick tabs by index.
        assertEquals(3, tabs.getCount());
        assertEquals(Arrays.asList("Folders", "Videos", "Music"), Arrays.asList(
                tabs.getPageTitle(0).toString(), tabs.getPageTitle(1).toString(), tabs.getPageTitle(2).toString()));

        // The menu click goes through the activity's options-menu handling, and the next started
        // intent must name the search screen.
        shadowOf(main).clickMenuItem(R.id.action_search);
        assertEquals(VideoSearchResultsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void longPressInVideosTabSelectsSharesAndDeletesVideosAfterRecreation() {
        File a = addVideo("Movies", "a.mp4", 1000);
        File b = addVideo("Movies", "b.mp4", 1000);
        File c = addVideo("Clips", "c.mp4", 1000);
        // recreate() rebuilds the activity after setup, and get() then returns the new instance,
        // so selection is checked on the activity that exists after a configuration change.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        RecyclerView list = tabList(main, 1);
        // The Videos tab shows files from both folders in the order a, b, c, so child 0 is a.mp4
        // and child 2 is c.mp4.
        assertEquals(Arrays.asList("a.mp4", "b.mp4", "c.mp4"), texts(list, R.id.txtTitle));

        // A long press opens action mode with a.mp4 selected, and the toolbar must be hidden while
        // the mode is open.
        list.getChildAt(0).findViewById(R.id.video_item_row).performLongClick();
        assertNotNull(main.actionMode);
        assertEquals(View.GONE, main.findViewById(R.id.my_toolbar).getVisibility());
        // In action mode a plain click adds c.mp4 to the selection instead of opening it, which
        // leaves two items selected.
        list.getChildAt(2).findViewById(R.id.video_item_row).performClick();
        // The callback is called directly with the share item from the mode's own menu; the
        // started intent must carry both selected files in EXTRA_STREAM.
        main.actionModeCallback.onActionItemClicked(main.actionMode,
                main.actionMode.getMenu().findItem(R.id.action_share));
        assertEquals(2, shadowOf(main).getNextStartedActivity()
                .getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        main.actionModeCallback.onActionItemClicked(main.actionMode,
                main.actionMode.getMenu().findItem(R.id.action_delete));
        // Delete first asks for confirmation; the positive button confirms it, and idling the main
        // looper runs the work that was posted before the checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // After deletion only b.mp4 is left in the list, in the media store and on disk, action
        // mode is ended and the toolbar is shown again.
        assertEquals(Arrays.asList("b.mp4"), texts(list, R.id.txtTitle));
        assertEquals(1, count(MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
        assertFalse(a.exists() || c.exists());
        assertTrue(b.exists());
        assertNull(main.actionMode);
        assertEquals(View.VISIBLE, main.findViewById(R.id.my_toolbar).getVisibility());
    }
}
