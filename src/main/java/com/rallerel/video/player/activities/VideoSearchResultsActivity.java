/*
 * Searches every video known to MediaStore by file name. On creation all video rows are read once
 * and grouped by containing folder into folderGroups, with a parallel static folders list holding
 * per-folder totals. Submitting a query fills searchResults with matching items, stamped with
 * their group and position, and a tap opens the player with that item's whole folder group and its
 * index within it. Collapsing the search field closes the activity.
 */
package com.rallerel.video.player.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import com.rallerel.video.player.R;
import com.rallerel.video.player.models.FolderItem;
import com.rallerel.video.player.models.VideoItem;
import com.rallerel.video.player.view_controllers.VideoItemAdapter;

import java.util.ArrayList;

public class VideoSearchResultsActivity extends AppCompatActivity{

	ListView listView;
	VideoItemAdapter adapter = null;
	Toolbar toolbar;
	SearchView searchView;
	TextView emptyMessage;

	/**
	 * One list instance is kept and cleared on each search, so the adapter bound to it only needs
	 * notifyDataSetChanged.
	 */
	ArrayList<VideoItem> searchResults = new ArrayList<VideoItem>();
	private Cursor cursor;
	int count;

	/**
	 * Rebuilt on each load; entry k describes the folder whose videos are in folderGroups entry k.
	 */
	public static ArrayList<FolderItem> folders;
	ArrayList<ArrayList<VideoItem>> folderGroups = new ArrayList<>();


	/**
	 * Relies on the folder and item indexes written during the search to find the group to pass
	 * and the start position in it.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView parent, View v, int position, long id) {

			final Intent intent = new Intent(VideoSearchResultsActivity.this, VideoViewActivity.class);

			intent.putExtra("ITEM_POSITION", searchResults.get(position).getItemIndex());
			intent.putExtra("FOLDER_ITEMS", folderGroups.get(searchResults.get(position).getFolderIndex()));
			startActivityForResult(intent, 100);
		}
	};

	private void loadVideos() {
		System.gc();
		String[] proj = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DURATION};
		// No selection or sort order, so every video row comes back in the provider's default
		// order.
		cursor = managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, null, null, null);
		count = cursor.getCount();

		groupVideosByFolder();
	}

	private void groupVideosByFolder() {
		String path, fileName;
		folderGroups = new ArrayList<ArrayList<VideoItem>>();
		folders = new ArrayList<FolderItem>();

		boolean foundFolder;
		if (cursor != null && count > 0) {
			int groupCount = 0;

			while (cursor.moveToNext()) {
				FolderItem tempFolderItem = new FolderItem();
				VideoItem tempVideoItem = new VideoItem();

				// Columns are looked up by name on every row from the projection requested in
				// loadVideos.
				path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
				fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
				tempVideoItem.setId(cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID)));
				tempVideoItem.setSize(cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.SIZE)));
				tempVideoItem.setDuration(cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.DURATION)));
				tempVideoItem.setName(fileName);
				tempVideoItem.setPath(path);


				// Folder path is the file path with "/" plus the display name removed;
				// "/sdcard/Movies/a.mp4" with name "a.mp4" gives "/sdcard/Movies" and folder name
				// "Movies".
				tempFolderItem.setPath(path.replace("/" + fileName, ""));
				tempVideoItem.setFolderPath(tempFolderItem.getPath());
				tempFolderItem.setName(tempFolderItem.getPath().substring(tempFolderItem.getPath().lastIndexOf("/") + 1));
				tempVideoItem.setFolderName(tempFolderItem.getName());
				int index = 0;
				foundFolder = false;
				// Linear scan; index counts positions in folders, which line up with folderGroups
				// because both grow only together below.
				for (FolderItem folderItem : folders) {
					if (folderItem.getPath().equals(tempFolderItem.getPath())) {
						// An existing folder gets its count, size and duration totals raised by
						// this video.
						folderItem.setCount(folderItem.getCount() + 1);
						folderItem.setTotalSize(folderItem.getTotalSize() + tempVideoItem.getSize());
						folderItem.setTotalDuration(folderItem.getTotalDuration() + tempVideoItem.getDuration());
						folderGroups.get(index).add(tempVideoItem);
						foundFolder = true;
						break;
					}
					index++;
				}
				if (!foundFolder) {
					folderGroups.add(new ArrayList<VideoItem>());
					// groupCount equals folderGroups.size() before the add, so it indexes the group
					// just created.
					folderGroups.get(groupCount).add(tempVideoItem);
					groupCount++;
					// A new folder starts its totals from this first video before being added.
					tempFolderItem.setTotalSize(tempFolderItem.getTotalSize() + tempVideoItem.getSize());
					tempFolderItem.setTotalDuration(tempFolderItem.getTotalDuration() + tempVideoItem.getDuration());
					folders.add(tempFolderItem);
				}
			}

		}
	}

	public void setupToolbar() {
		this.toolbar = (Toolbar) findViewById(R.id.my_toolbar);
		this.setSupportActionBar(this.toolbar);
		ActionBar supportActionBar = this.getSupportActionBar();
		supportActionBar.setDisplayHomeAsUpEnabled(true);
		supportActionBar.setDisplayShowHomeEnabled(true);
		supportActionBar.setDisplayShowTitleEnabled(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_results);
		listView = (ListView) findViewById(R.id.PhoneVideoList);
		emptyMessage = (TextView)findViewById(R.id.empty_message);

		loadVideos();

		setupToolbar();


	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {


		getMenuInflater().inflate(R.menu.search_menu, menu);
		MenuItem searchItem = menu.findItem(R.id.action_search);
		// The search field is expanded, focused and de-iconified at once, so the screen opens
		// ready for typing.
		searchItem.expandActionView();
		searchView = (SearchView) searchItem.getActionView();
		searchView.setFocusable(true);
		searchView.setIconified(false);
		searchView.requestFocusFromTouch();
		searchView.setActivated(true);
		searchView.setQueryHint("Search");

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				// Cleared first so each search replaces, rather than extends, the previous
				// results.
				searchResults.clear();
				String trimmedQuery = query.trim();

				if (!(trimmedQuery.isEmpty())) {
					for(int j=0; j<folderGroups.size(); j++) {
						for (int i = 0; i < folderGroups.get(j).size(); i++)
						{
							// Case-insensitive substring match on the file name; query "mp4"
							// matches "Trip.MP4".
							if (folderGroups.get(j).get(i).getName().toLowerCase().contains(trimmedQuery.toLowerCase())) {

								// Group index j and in-group index i are written back onto the
								// shared item for the click handler to use.
								folderGroups.get(j).get(i).setFolderIndex(j);
								folderGroups.get(j).get(i).setItemIndex(i);

								searchResults.add(folderGroups.get(j).get(i));
							}
						}
					}

					if (searchResults.size() > 0) {
						// The adapter is created and the click listener attached on the first
						// non-empty result; later searches only refresh it.
						if (adapter == null) {
							adapter = new VideoItemAdapter(VideoSearchResultsActivity.this, R.layout.video_list_item, searchResults);
							listView.setAdapter(adapter);
							listView.setOnItemClickListener(itemClickListener);
						} else {
							adapter.notifyDataSetChanged();
						}

						listView.setVisibility(View.VISIBLE);
						emptyMessage.setVisibility(View.GONE);

					} else {
						if(adapter!=null) {
							adapter.notifyDataSetChanged();
						}
						listView.setVisibility(View.GONE);
						emptyMessage.setVisibility(View.VISIBLE);
						Toast.makeText(VideoSearchResultsActivity.this, "Nothing" , Toast.LENGTH_SHORT).show();
					}
				} else {
					// A blank query hides the list and shows the empty message, after refreshing
					// the now cleared results.
					if(adapter!=null) {
						adapter.notifyDataSetChanged();
					}
					emptyMessage.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				}
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// SearchView never submits a blank query, so a cleared box ends the search here.
				if (newText.trim().isEmpty()) {
					onQueryTextSubmit(newText);
				}
				return false;
			}
		});



		MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				return true;  // Return true to expand action view
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				// Closing the search field ends the activity, since the screen has no other
				// content.
				VideoSearchResultsActivity.this.finish();
				return true;  // Return true to collapse action view
			}
		});


		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				onBackPressed();
				return true;
			}
			case R.id.action_search: {
				Toast.makeText(getApplicationContext(), "Search", Toast.LENGTH_SHORT).show();
				return true;
			}

			default: {
				return super.onOptionsItemSelected(item);
			}
		}

	}

}
