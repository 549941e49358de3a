/*
 * Builds the start screen: the toolbar becomes the action bar, and a ViewPager shows three tabs in
 * the order Folders, Videos, Music. The Videos fragment is kept in a field so that the contextual
 * action mode can send share and delete to it and clear its selection when the mode ends. Callers
 * enter multi-select through startSelectionMode, which shows the action mode and hides the toolbar
 * until the mode is destroyed. The options menu opens the search screen or the all-videos screen.
 */
package com.rallerel.video.player.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.rallerel.video.player.R;
import com.rallerel.video.player.activities.adapters.TabsPagerAdapter;
import com.rallerel.video.player.activities.videos.AllVideosFragment;
import com.rallerel.video.player.activities.videos.FolderListFragment;
import com.rallerel.video.player.activities.videos.VideoListFragment;
import com.rallerel.video.player.d.AdManager;

/**
 * The app's start: tabs of folders, all videos and music, and Search and All Videos entries in the
 * toolbar.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The toolbar is hidden while the action mode is shown and made visible again when the mode
     * ends.
     */
    Toolbar toolbar;
    ViewPager viewPager;
    AdManager adManager;
    AllVideosFragment allVideosFragment;
    /**
     * This is non-null only between startSelectionMode and onDestroyActionMode, so it also tells
     * whether multi-select is on.
     */
    public ActionMode actionMode;

    /**
     * Multi-select mode of the Videos tab, the same as VideoListActivity's. While it is active the
     * toolbar is hidden, and ending it in any way clears the tab's selection.
     */
    public ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The menu is built once, here, because onPrepareActionMode below never changes it.
            mode.getMenuInflater().inflate(R.menu.videos_multiselection_light_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not updated.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Share and delete act on the rows selected in the Videos tab, and other ids are
            // ignored. Neither of them ends the mode here.
            switch (item.getItemId()) {
                case R.id.action_share:
                    allVideosFragment.shareSelected();
                    break;
                case R.id.action_delete:
                    allVideosFragment.deleteSelected();
                    break;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // This is cleared first so that a later startSelectionMode can open a new mode.
            actionMode = null;
            toolbar.setVisibility(View.VISIBLE);
            allVideosFragment.clearSelection();
        }
    };

    /**
     * Starts a mode only when none is active, so further long presses while selecting neither
     * stack modes nor hide the toolbar again.
     */
    public void startSelectionMode() {
        if (actionMode == null) {
            actionMode = startActionMode(actionModeCallback);
            toolbar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        adManager = new AdManager(this);

        // After re-creation the pager shows the Videos tab that the FragmentManager restored.
        allVideosFragment = (AllVideosFragment) getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":1");
        // On a first launch no fragment carries that tag, so a new one is made. The same instance
        // is both the pager's page and the field the action mode calls, so share, delete and clear
        // reach the tab that is on screen.
        if (allVideosFragment == null) allVideosFragment = new AllVideosFragment();
        // The order of addFragment is the tab order: 0 Folders, 1 Videos, 2 Music. The ":1" in the
        // tag lookup above depends on Videos staying second.
        TabsPagerAdapter adapter = new TabsPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new FolderListFragment(), "Folders");
        adapter.addFragment(allVideosFragment, "Videos");
        adapter.addFragment(new VideoListFragment(), "Music");
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Search stays in the toolbar when there is room. All Videos has no show-as-action flag,
        // so it goes to the overflow menu.
        menu.add(Menu.NONE, R.id.action_search, Menu.NONE, "Search")
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(Menu.NONE, R.id.action_all_videos, Menu.NONE, "All Videos");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            startActivity(new Intent(this, VideoSearchResultsActivity.class));
            return true;
        }
        if (item.getItemId() == R.id.action_all_videos) {
            startActivity(new Intent(this, AllVideoListActivity.class));
            return true;
        }
        // Items this screen does not handle go to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
