/*
 * Shows the videos of one folder, received as the "FOLDER_ITEMS" parcelable list, and lets the
 * user play, inspect, rename, delete or share them. Two lists hold the same VideoItem objects:
 * folderItems is handed to the player through MyApplication.videoList, and items is a shallow
 * clone that backs the adapter. Because they share objects, a rename through items shows in both,
 * but a removal has to be done on each list. Taps reach the activity through the
 * ItemActionListener callbacks: a tap plays, the options button opens a popup, and a long press
 * starts a contextual action mode for multi-select share and delete.
 */
package com.rallerel.video.player.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallerel.video.player.MyApplication;
import com.rallerel.video.player.R;
import com.rallerel.video.player.activities.adapters.VideoListAdapter;
import com.rallerel.video.player.d.AdManager;
import com.rallerel.video.player.dialogs.MediaPropertiesDialog;
import com.rallerel.video.player.models.VideoInfo;
import com.rallerel.video.player.models.VideoItem;
import com.rallerel.video.player.c.MediaUtils;
import com.rallerel.video.player.view_controllers.ItemActionListener;

import java.io.File;
import java.util.ArrayList;

public class VideoListActivity extends AppCompatActivity implements ItemActionListener {

	VideoListAdapter adapter;
	Toolbar toolbar;
	AdManager adManager;
	/**
	 * Adapter's backing list, typed as Object and filled in onCreate by cloning folderItems, so
	 * indexes here are the adapter positions the callbacks receive.
	 */
	ArrayList<Object> items = new ArrayList<>();
	/**
	 * List whose order the player sees; positions passed in onItemClick index into it, so removals
	 * must mirror those made on items.
	 */
	ArrayList<VideoItem> folderItems = new ArrayList<>();
	/**
	 * Non-null only while the multi-select action mode is open; enterSelectionMode checks it so a
	 * second long press does not start another mode.
	 */
	public ActionMode actionMode;
	RecyclerView recyclerView;
	String title = "";
	
	public ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.videos_multiselection_light_menu, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Both actions are forced visible each time the mode is prepared, whatever the menu
			// resource declares.
			MenuItem deleteItem = menu.findItem(R.id.action_delete);
			MenuItem shareItem = menu.findItem(R.id.action_share);
			deleteItem.setVisible(true);
			shareItem.setVisible(true);
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, final MenuItem item) {
			int action = item.getItemId();
			switch (action) {
				case R.id.action_share:
					shareSelected();
					break;
				case R.id.action_delete:
					deleteSelected();
					break;
			}
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing the field lets the next long press start a new mode, and the toolbar hidden
			// by enterSelectionMode comes back before the selection is cleared.
			actionMode = null;
			toolbar.setVisibility(View.VISIBLE);
			exitSelectionMode();
		}

	};

	/**
	 * Builds the single-video confirmation without showing it; the popup handler calls show(). The
	 * lists change only when the MediaStore delete reports at least one row removed, so a failed
	 * delete leaves the row on screen.
	 */
	private AlertDialog showDeleteDialog(final VideoItem item, final int position){
		AlertDialog deleteDialog = new AlertDialog.Builder(this)
				.setTitle("Delete")
				.setMessage("Do you want to delete following video?\n " + item.getName())
				.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The row is matched by its DATA column, the absolute file path, not by
						// the item's id.
						int count = getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "=?", new String[]{item.getPath()});
						if(count>0) {
							// The player's list loses the video too, and its rows are numbered again.
							items.remove(position);
							folderItems.remove(item);
							VideoItem.renumber(folderItems);
							adapter.notifyDataSetChanged();
							Toast.makeText(VideoListActivity.this, "Deleted: " + item.getName(), Toast.LENGTH_SHORT).show();
						}
						dialog.dismiss();
					}
				})
				.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create();

		return deleteDialog;

	}

	/**
	 * Same path-matched MediaStore delete as the single-item dialog, without UI; true when one or
	 * more rows were removed, and deleteSelected stores this result as the item's deleted flag.
	 */
	private boolean deleteFile(VideoItem item) {
		int count = getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "=?", new String[]{item.getPath()});
		if(count>0)
			return true;
		else return false;
	}

	/**
	 * With an empty list no adapter is built; the activity reports RESULT_OK and goes back
	 * instead.
	 */
	private void setupRecyclerView() {
		if (items.size() > 0) {
			adapter = new VideoListAdapter(this, items, this);
			LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
			recyclerView.setLayoutManager(mLayoutManager);
			recyclerView.setItemAnimator(new DefaultItemAnimator());
			recyclerView.setAdapter(adapter);
		} else {
			setResult(RESULT_OK);
			onBackPressed();
		}
	}

	private void showRenameDialog(final VideoItem item, final int position) {
		final EditText input = new EditText(this);
		final String baseName = MediaUtils.baseName(item.getName());
		AlertDialog alertDialog = new MediaUtils().createRenameDialog(this, baseName, input);
		// Puts the cursor at the end of whatever text createRenameDialog placed in the field.
		input.setSelection(input.getText().length());

		alertDialog.show();

		// The positive button's listener is replaced after show(), so the dialog stays open unless
		// closeDialog is set. Errors can then be shown on the input field.
		Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean closeDialog = false;
				final String newFileName = input.getText().toString().trim();
				File from = new File(item.getFolderPath(), item.getName());
				from.setWritable(true);
				// The extension stays. For "ab.ab" with base "ab" renamed to "x", the result is
				// "x.ab".
				File to = new File(item.getFolderPath(), newFileName + item.getName().substring(baseName.length()));

				// Checks run in order: blank name is an error, an unchanged base name closes
				// without touching the file, an existing target is an error, and a failed renameTo
				// is reported as "Invalid format".
				if (newFileName.isEmpty()) {
					input.setError("Invalid input");
				} else if (newFileName.equals(baseName)) {
					closeDialog = true;
				} else if (to.exists()) {
					input.setError("File name already exists");
				} else if (from.renameTo(to)) {
					closeDialog = true;
					((VideoItem) items.get(position)).setName(to.getName());
					((VideoItem) items.get(position)).setPath(to.getPath());

					// Asks the media scanner to rescan both paths, so the index can drop the old
					// file and pick up the renamed one.
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(from)));
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(to)));
					adapter.notifyDataSetChanged();
					Toast.makeText(VideoListActivity.this, "Renamed file to: " + newFileName, Toast.LENGTH_SHORT).show();
				} else {
					input.setError("Invalid format");
				}
				if (closeDialog) {
					alertDialog.dismiss();
				}
			}
		});

	}

	/**
	 * Popup rows are taken by index: 0 shows properties, 1 renames, 2 deletes. Rename and delete
	 * first need storage permission; when it is missing the request is made and the choice is
	 * dropped, so the user has to pick again after granting.
	 */
	private void showPopupMenu(final View view, final int position) {
        final ListPopupWindow popup = new MediaUtils().createPopupMenu(this, view);
        final VideoItem item = (VideoItem) items.get(position);
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentAdapter, View itemView, int viewPosition, long id) {
                switch (viewPosition) {
                    case 0:
                        showVideoInfo(view, item, position);
                        break;
                    case 1:
                        if (!checkStoragePermission()) {
                            break;
                        }
                        showRenameDialog(item, position);
                        break;
                    case 2:
                        if (!checkStoragePermission()) {
                            break;
                        }
                        showDeleteDialog(item, position).show();
                        break;
                }
                popup.dismiss();
            }
        });
        popup.show();
    }

	/**
	 * Two passes: the first tries to delete every selected video and records each result on the
	 * item, the second removes the marked items from both lists. Failed deletions stay listed.
	 */
	public void deleteSelected() {
		final ArrayList<VideoItem> selected = adapter.getSelectedItems();
		if (selected.size() > 0) {
			AlertDialog deleteDialog = new AlertDialog.Builder(this)
					.setTitle("Delete")
					.setMessage("Do you want to delete selected videos?")
					.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

							for (int i = 0; i < selected.size(); i++) {
								selected.get(i).setDeleted(deleteFile(selected.get(i)));
							}

							// Example: items [A, B, C] with A and B deleted: at i=0 A goes and i
							// returns to 0, B now at 0 goes, C stays.
							for (int i = 0; i < items.size(); i++) {
								if(items.get(i) instanceof VideoItem) {
									if (((VideoItem) items.get(i)).isDeleted()) {
										folderItems.remove(items.get(i));
										// The next element moved into index i, so i steps back.
										items.remove(i);
										i--;
									}
								}
							}
							VideoItem.renumber(folderItems);
							// Finishing the mode runs onDestroyActionMode, which restores the
							// toolbar and clears the adapter's selection.
							actionMode.finish();
							adapter.notifyDataSetChanged();
							Toast.makeText(VideoListActivity.this, "Deleted selected videos ", Toast.LENGTH_SHORT).show();
							dialog.dismiss();
						}
					})
					.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.create();
			// Showing Alert Message
			deleteDialog.show();
		}

	}

	public void exitSelectionMode() {
		adapter.clearSelection();
	}

	/**
	 * Returns false both when permission is denied and while the request is pending;
	 * onRequestPermissionsResult only calls super, so nothing retries the action.
	 */
	public boolean checkStoragePermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Below API 23 permissions are granted at install time, so it returns true.
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				return true;
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Each file is wrapped in a content URI from the app's FileProvider authority, and the read
	 * grant flag lets the receiving app open them; with nothing selected no intent is sent.
	 */
	public void shareSelected() {
		ArrayList<Uri> fileUris = new ArrayList<>();
		ArrayList<VideoItem> selected = adapter.getSelectedItems();
		if (selected.size() > 0) {
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			shareIntent.setType("video/*");

			for (VideoItem item : selected) {
				fileUris.add(FileProvider.getUriForFile(this, "com.rallerel.video.player.provider", new File(item.getPath())));
			}
			shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
			startActivity(shareIntent);
		}
	}

	public void enterSelectionMode() {
		if (actionMode == null)
		{
			actionMode = startActionMode(actionModeCallback);
			toolbar.setVisibility(View.GONE);
		}
	}

	public void setupToolbar() {
		this.toolbar = (Toolbar) findViewById(R.id.my_toolbar);
		this.setSupportActionBar(this.toolbar);
		ActionBar supportActionBar = this.getSupportActionBar();
		supportActionBar.setDisplayHomeAsUpEnabled(true);
		supportActionBar.setDisplayShowHomeEnabled(true);
	}

	public void showVideoInfo(View v, VideoItem item, int position) {
		VideoInfo videoInfo = new VideoInfo();
		videoInfo.setResolution(MediaUtils.readResolution(item.getPath()));

		videoInfo.setFileName(item.getName());
		videoInfo.setLocation(item.getPath());
		videoInfo.setDuration(MediaUtils.formatTime(item.getDuration()));
		videoInfo.setSize(MediaUtils.formatFileSize(item.getSize()));

		new MediaPropertiesDialog(this, videoInfo);

	}

	public void _onBackPressed(View v)
	{
		onBackPressed();
	}

	@Override
	public void onOptionsClick(int position, View view) {
		showPopupMenu(view, position);
	}

	@Override
	public void onItemClick(int position, View view) {
		final Intent intent = new Intent(this, VideoViewActivity.class);
		// The player gets the list through a static field rather than the intent; the adapter
		// position matches folderItems because both lists are kept in step.
		MyApplication.videoList = folderItems;

		intent.putExtra("ITEM_POSITION", position);
		startActivityForResult(intent, 100);
	}

	@Override
	public void onItemLongClick(int position, View view) {
		enterSelectionMode();
	}

	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		// When the player returns RESULT_OK for request 100 the whole task is sent to the
		// background; any other return shows an interstitial.
		if(reqCode==100 && resultCode==RESULT_OK)
		{
			moveTaskToBack(true);
		}
		else
		{
			AdManager.showInterstitialAd();
		}
	}

	@Override
	public void onBackPressed() {
		AdManager.showInterstitialAd();
		finish();

		super.onBackPressed();
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_list);
		setupToolbar();

		adManager = new AdManager(this);
		AdManager.showInterstitialAd();


		// Assumes the extras and list are present; the title comes from the first item's folder
		// name.
		folderItems = getIntent().getExtras().getParcelableArrayList("FOLDER_ITEMS");
		// The clone is shallow, so both lists point at the same VideoItem objects.
		items  = (ArrayList<Object>) folderItems.clone();
		title = ((VideoItem)items.get(0)).getFolderName();

		this.toolbar.setTitle(title);
		recyclerView = findViewById(R.id.PhoneVideoList);
		setupRecyclerView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				onBackPressed();
				return true;
			}
			default: {
				return super.onOptionsItemSelected(item);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reapplies the title when the activity returns to the foreground.
		this.toolbar.setTitle(title);
	}
}
