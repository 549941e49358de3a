/*
 * Lists every video in the external media store in a ListView and lets the user play, inspect,
 * rename or delete each one. loadVideos queries the store, buildVideoList turns the cursor rows
 * into VideoItem objects in the videos list, and a VideoItemAdapter shows that list. A tap hands
 * the whole list to VideoViewActivity. A long press opens a popup menu whose choices lead to
 * showVideoInfo, showRenameDialog or createDeleteDialog. Rename and delete change the file or
 * store row and the cached list in place, then refresh the adapter. onCreate must find listView
 * before loadVideos, which uses it.
 */
package com.rallerel.video.player.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.rallerel.video.player.MyApplication;
import com.rallerel.video.player.R;
import com.rallerel.video.player.models.VideoInfo;
import com.rallerel.video.player.models.VideoItem;
import com.rallerel.video.player.c.MediaUtils;
import com.rallerel.video.player.dialogs.MediaPropertiesDialog;
import com.rallerel.video.player.d.AdManager;
import com.rallerel.video.player.view_controllers.VideoItemAdapter;

import java.io.File;
import java.util.ArrayList;

public class AllVideoListActivity extends AppCompatActivity {

    ListView listView;
    Toolbar toolbar;
    AdManager adManager;
    /**
     * Scroll position saved just before a rename or delete. loadVideos restores it only when it is
     * above zero and below the list size.
     */
    int firstVisiblePosition = 0;
    /**
     * Comes from managedQuery, so the activity manages this cursor's lifecycle.
     */
    private Cursor cursor;
    /**
     * Row count of the last query. buildVideoList reads no rows when it is zero.
     */
    int videoCount = 0;
    /**
     * Adapter positions, menu positions and the player's ITEM_POSITION all index into this list.
     * buildVideoList replaces it with a new object.
     */
    ArrayList<VideoItem> videos = new ArrayList<>();
    VideoItemAdapter adapter;

    /**
     * Empty hook that onCreate calls last, after the list is loaded.
     */
    public void afterCreate() {

    }

    /**
     * Deletes the store row whose DATA column equals the item's path. The item is removed from the
     * list by position, so position must still point at v when the button is pressed.
     */
    private AlertDialog createDeleteDialog(final VideoItem v, final int position) {
        return new AlertDialog.Builder(this)
                .setTitle("Delete")
                .setMessage("Do you want to delete following video?\n " + v.getName())
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        firstVisiblePosition = listView.getFirstVisiblePosition();
                        ContentResolver cr = getContentResolver();
                        // Success is judged by the deleted row count. With zero rows the list
                        // stays as it is and no toast is shown.
                        if (cr.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                MediaStore.MediaColumns.DATA + "=?", new String[]{v.getPath()}) > 0) {
                            videos.remove(position);
                            adapter.notifyDataSetChanged();
                            Toast.makeText(AllVideoListActivity.this, "Deleted: " + v.getName(), Toast.LENGTH_SHORT).show();
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
    }

    // Loads the available videos from the external media store.
    private void loadVideos() {

        System.gc();
        // buildVideoList looks up each of these columns by name with getColumnIndex, so any column
        // it reads must be listed here.
        String[] PROJECTION = new String[]{
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA, // data is path to the file on SD card.
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DURATION
        };


        // A null selection and sort order return every video row in the provider's default order.
        this.cursor = managedQuery(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, PROJECTION, null, null, null
        );

        videoCount = cursor.getCount();
        buildVideoList();
        // With no videos, the screen sets RESULT_OK and closes through onBackPressed instead of
        // showing an empty list.
        if (this.videos.size() <= 0) {
            setResult(RESULT_OK);
            onBackPressed();
        } else {

            // The adapter is built after buildVideoList because that method swaps in a new list;
            // an adapter built earlier would hold the old one.
            adapter = new VideoItemAdapter(this, R.layout.video_list_item, videos);
            this.listView.setAdapter(adapter);
            this.listView.setOnItemClickListener(this.itemClickListener);
            this.listView.setOnItemLongClickListener(this.itemLongClickListener);

            // For example, a saved position of 12 with 20 videos scrolls to row 12, but with 10
            // videos it is skipped.
            if (this.firstVisiblePosition > 0) {
                if (this.firstVisiblePosition < this.videos.size()) {
                    listView.setSelection(firstVisiblePosition);
                }
            }

        }

    }

    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
            AllVideoListActivity.this.showItemMenu(v, position);
            // Returning true consumes the long press, so the normal click listener does not also
            // fire.
            return true;
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView parent, View v, int position, long id) {
            Intent intent = new Intent(AllVideoListActivity.this, VideoViewActivity.class);
            intent.putExtra("ITEM_POSITION", position);
            // The player reads the list from this static field, as a whole library could outgrow
            // an intent's limit.
            MyApplication.videoList = videos;
            // Request code 100 is what onActivityResult checks for the player's result.
            startActivityForResult(intent, 100);
        }
    };

    /**
     * Builds a rename dialog prefilled with the name without its extension. Its own
     * positive-button handler checks the input and keeps the dialog open on any error.
     */
    private void showRenameDialog(final VideoItem v, final int position) {

        final EditText input = new EditText(this);
        // baseName is the name up to the last dot, so "clip.v2.mp4" gives "clip.v2".
        final String baseName = MediaUtils.baseName(v.getName());
        final AlertDialog renameDialog = new MediaUtils().createRenameDialog(this, baseName, input);
        // Puts the cursor at the end of the prefilled name.
        input.setSelection(input.getText().length());
        renameDialog.show();
        // The handler is set after show() because AlertDialog.getButton returns null before the
        // dialog is shown. Replacing the default handler also stops the automatic dismiss.
        renameDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        boolean closeDialog = false;
                        String newName = input.getText().toString().trim();
                        File from = new File(v.getFolderPath(), v.getName());
                        from.setWritable(true);
                        // The new name takes the place of baseName, so the extension is kept.
                        // For example, "clip.mp4" with the new name "trip" gives "trip.mp4".
                        File to = new File(v.getFolderPath(), newName + v.getName()
                                .substring(baseName.length()));


                        // Checks run in order: empty input is an error, an unchanged name just
                        // closes, an existing target is an error, and only then is the rename
                        // tried.
                        if (newName.isEmpty()) {
                            input.setError("Invalid input");
                        } else if (newName.equals(baseName)) {
                            closeDialog = true;
                        } else if (to.exists()) {
                            input.setError("File name already exists");
                        } else if (from.renameTo(to)) {
                            closeDialog = true;
                            // The cached item takes the new name and the renamed file's path so the
                            // list matches the file on disk without a reload.
                            videos.get(position).setName(to.getName());
                            videos.get(position).setPath(to.getPath());
                            firstVisiblePosition = listView.getFirstVisiblePosition();
                            // Both paths are scanned so the media store drops the old entry and
                            // indexes the new file.
                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(from)));
                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(to)));
                            adapter.notifyDataSetChanged();
                            Toast.makeText(AllVideoListActivity.this,
                                    "Renamed file to: " + newName, Toast.LENGTH_SHORT).show();
                        } else {
                            input.setError("Invalid format");
                        }

                        if (closeDialog)
                            renameDialog.dismiss();
                    }
                });
    }


    // sets up the toolbar
    public void setUpToolbar() {
        toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        // The up arrow's presses arrive in onOptionsItemSelected as android.R.id.home.
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
    }

    // populate the videos arraylist with video
    private void buildVideoList() {
        // Each call starts a fresh list and reads the cursor from its current position to its end.
        // A null cursor or zero count leaves the list empty.
        videos = new ArrayList<>();
        if ((cursor != null) && (videoCount > 0)) {
            while (cursor.moveToNext()) {


                VideoItem ev = new VideoItem();
                String path = cursor.getString
                        (cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                String name = cursor.getString
                        (cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));

                int video_id = cursor.getInt
                        (cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                long size = cursor.getLong
                        (cursor.getColumnIndex(MediaStore.MediaColumns.SIZE));
                int duration = cursor.getInt
                        (cursor.getColumnIndex(MediaStore.Video.Media.DURATION));

                ev.setId(video_id);
                ev.setSize(size);
                ev.setDuration(duration);

                ev.setName(name);
                ev.setPath(path);
                // The folder path is the path with "/" plus the name removed. For example,
                // "/sdcard/Movies/a.mp4" named "a.mp4" gives "/sdcard/Movies", and the folder name
                // after the last slash is "Movies".
                ev.setFolderPath(path.replace("/" + name, ""));
                ev.setFolderName(ev.getFolderPath().substring(ev.getFolderPath().lastIndexOf("/") + 1));

                videos.add(ev);

            }
        }
    }

    /**
     * Shows the popup menu for the pressed row. The tapped menu index picks the action: 0 info, 1
     * rename, 2 delete, any other nothing.
     */
    private void showItemMenu(final View v, final int position) {

        final ListPopupWindow menu = new MediaUtils().createPopupMenu(this, v);
        final VideoItem video = videos.get(position);

        menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int which, long l) {

                switch (which) {
                    case 0:
                        showVideoInfo(v, video, position);
                        break;
                    case 1:
                        // Without permission the check only starts a request and the action is
                        // dropped, so the user must pick it again after granting.
                        if (checkStoragePermission()) {
                            showRenameDialog(video, position);
                        }
                        break;
                    case 2:
                        if (checkStoragePermission()) {
                            createDeleteDialog(video, position).show();
                        }
                        break;
                    default:
                        break;

                }
                // The popup closes after any choice, including unknown indexes.
                menu.dismiss();
            }
        });
        menu.show();
    }

    /**
     * Before API 23 storage permission is granted at install, so it returns true. From API 23 it
     * checks at runtime and, if denied, requests it with code 1 and returns false.
     */
    public boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Gathers resolution, name, path, formatted duration and formatted size into a VideoInfo for
     * the properties dialog.
     */
    public void showVideoInfo(View v, VideoItem video, int position) {

        final VideoInfo info = new VideoInfo();

        info.setResolution(MediaUtils.readResolution(video.getPath()));

        info.setFileName(video.getName());
        info.setLocation(video.getPath());
        info.setDuration(MediaUtils.formatTime(video.getDuration()));
        info.setSize(MediaUtils.formatFileSize(video.getSize()));

        // The dialog is only constructed here; no reference to it is kept.
        new MediaPropertiesDialog(this, info);
    }

    /**
     * The View parameter gives this method the signature of a view click handler that forwards to
     * onBackPressed.
     */
    public void _onBackPressed(View v) {
        onBackPressed();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK from the player (request 100) moves the whole task to the back. Any other
        // result or request shows an interstitial ad instead.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            moveTaskToBack(true);
        } else {
            AdManager.showInterstitialAd();
        }
    }

    @Override
    public void onBackPressed() {
        // The interstitial is requested before the activity finishes.
        AdManager.showInterstitialAd();
        finish();
        super.onBackPressed();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the toolbar and listView lookups, and listView must be
        // found before loadVideos runs.
        setContentView(R.layout.activity_search_results);

        setUpToolbar();
        this.adManager = new AdManager(this);

        // Called right after AdManager is constructed with this activity.
        AdManager.showInterstitialAd();

        setTitle("All Videos");

        this.listView = (ListView) findViewById(R.id.PhoneVideoList);
        loadVideos();

        afterCreate();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Treats the toolbar's up arrow like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Only passes to super, so a grant here does not resume the rename or delete that asked for
     * it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();


    }
}
