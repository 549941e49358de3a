/*
 * Lists each video in the external media store and handles the actions on a row. When the view is
 * created, setupList queries the store, and loadVideos turns each row into a VideoItem. Each
 * VideoItem goes into both items, which the adapter shows by row position, and videos, which the
 * player receives. Rename, delete and multi-delete first change the file or the media store, then
 * patch both lists so they stay in step, and then notify the adapter. Tapping a row passes videos
 * to the player through a static field and starts it for result with code 100.
 */
package com.rallerel.video.player.activities.videos;

import android.Manifest;
import android.app.Activity;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallerel.video.player.MyApplication;
import com.rallerel.video.player.R;
import com.rallerel.video.player.activities.MainActivity;
import com.rallerel.video.player.activities.VideoViewActivity;
import com.rallerel.video.player.activities.adapters.VideoListAdapter;
import com.rallerel.video.player.models.VideoInfo;
import com.rallerel.video.player.models.VideoItem;
import com.rallerel.video.player.c.MediaUtils;
import com.rallerel.video.player.d.AdManager;
import com.rallerel.video.player.dialogs.MediaPropertiesDialog;
import com.rallerel.video.player.view_controllers.ItemActionListener;

import java.io.File;
import java.util.ArrayList;

public class AllVideosFragment extends Fragment implements ItemActionListener {


    /**
     * Row count of the last query. loadVideos reads nothing when it is zero.
     */
    int count = 0;
    /**
     * Rows given to the adapter. The list is typed Object, so each use casts entries to VideoItem,
     * and the multi-delete checks the type first.
     */
    ArrayList<Object> items = new ArrayList<>();
    /**
     * Holds the same VideoItem objects as items, in load order. It is handed to the player, and
     * each item's index points into this list.
     */
    ArrayList<VideoItem> videos = new ArrayList<>();
    RecyclerView recyclerView;
    VideoListAdapter adapter;
    AdManager adManager;
    /**
     * Cursor from the last query. loadVideos consumes it by stepping through it once, and
     * managedQuery leaves its lifecycle to the activity.
     */
    private Cursor cursor;

    /**
     * Runs the query, rebuilds both lists and creates a new adapter only when at least one video
     * was found. With no rows it shows a toast and sets no adapter on the RecyclerView.
     */
    private void setupList() {

        System.gc();

        // These five columns are the only ones fetched, and loadVideos reads each of them by name.
        String[] projection = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.VideoColumns.SIZE, MediaStore.Video.VideoColumns.DURATION};

        // No selection, arguments or sort order are given, so every video row comes back in the
        // provider's default order.
        cursor = getActivity().managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                null);

        count = cursor.getCount();

        loadVideos();

        // loadVideos has just rebuilt items, so an empty list here means the query returned no
        // usable rows.
        if (items.size() <= 0) {
            Toast.makeText(getActivity(), "No videos found", Toast.LENGTH_LONG).show();
        } else {
            adapter = new VideoListAdapter(getActivity(), items, this);
            LinearLayoutManager llm = new LinearLayoutManager(getActivity().getApplicationContext());
            recyclerView.setLayoutManager(llm);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(adapter);

        }
    }


    /**
     * Deletes the media store row whose DATA column equals the item's path. It returns true only
     * when at least one row was removed, and callers change their lists only on true.
     */
    private boolean deleteVideo(VideoItem item) {
        ContentResolver cr = getActivity().getContentResolver();
        return cr.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "=?", new String[]{item.getPath()}) > 0;
    }

    /**
     * Shows a rename dialog filled with the name minus its extension and renames the file on disk
     * when confirmed. It then updates the entry at position in items and the matching entry in
     * videos, so position must be the item's current index in items.
     */
    private void renameVideo(VideoItem item, int position) {

        EditText editText = new EditText(getActivity());
        final String oldName = MediaUtils.baseName(item.getName());
        final AlertDialog dialog = new MediaUtils().createRenameDialog(getActivity(), oldName, editText);
        // Moves the caret to the end of whatever text the dialog placed in the field.
        editText.setSelection(editText.getText().length());
        dialog.show();

        // The listener is set on the shown dialog's button, not through the builder, so the dialog
        // stays open on invalid input. It closes only when closeDialog is set.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {

                // The input is trimmed, so a blank entry counts as empty.
                String newName = editText.getText().toString().trim();

                // The source file is built from the folder path and the current name rather than
                // from getPath.
                File from = new File(item.getFolderPath(), item.getName());
                from.setWritable(true);
                // The typed name takes the old name's extension. For example, "a.avi" renamed to
                // "b" gives "b.avi".
                File to = new File(item.getFolderPath(), newName + item.getName().substring(oldName.length()));
                // Stays false on every error branch, so the dialog remains open for another try.
                boolean closeDialog = false;

                if (newName.isEmpty()) {
                    editText.setError("Invalid input");
                } else if (newName.equals(oldName)) {
                    closeDialog = true;
                } else if (to.exists()) {
                    editText.setError("File name already exists");
                } else {
                    // renameTo reports failure by returning false rather than throwing, which
                    // leads to the else branch.
                    boolean result = from.renameTo(to);
                    if (result) {
                        closeDialog = true;
                        ((VideoItem) items.get(position)).setName(to.getName());
                        ((VideoItem) items.get(position)).setPath(to.getPath());
                        VideoItem newItem = (VideoItem) items.get(position);
                        // newItem.getIndex() is its place in videos, renumbered after each delete.
                        videos.get(newItem.getIndex()).setName(newItem.getName());
                        videos.get(newItem.getIndex()).setPath(newItem.getPath());

                        // The media scanner is asked to rescan both the old path and the new one,
                        // so the store can catch up with the rename.
                        getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(from)));
                        getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(to)));
                        adapter.notifyDataSetChanged();

                        Toast.makeText(getContext(), "Renamed file to: " + newName, Toast.LENGTH_SHORT).show();
                    } else {
                        editText.setError("Invalid format");
                    }
                }

                if (closeDialog) {
                    dialog.dismiss();
                }
            }
        });


    }

    /**
     * Rebuilds items and videos from the cursor on each call. position i records each entry's
     * index in load order.
     */
    private void loadVideos() {

        // New list objects are created on each call. setupList builds the adapter afterwards, so
        // the adapter gets the new items.
        items = new ArrayList<>();
        videos = new ArrayList<>();

        // A null cursor or zero rows leaves both lists empty.
        if (cursor != null && count > 0) {
            int i = 0;
            while (cursor.moveToNext()) {
                VideoItem vi = new VideoItem();
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                String name = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
                vi.setId(cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID)));
                vi.setSize(cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.SIZE)));
                vi.setDuration(cursor.getInt(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION)));
                vi.setIndex(i);
                vi.setName(name);
                vi.setPath(path);


                // Derives the folder by removing "/" + name from the path. For example,
                // /sdcard/Movies/a.mp4 with name a.mp4 gives /sdcard/Movies.
                String folder = path.replace("/" + name, "");
                vi.setFolderPath(folder);
                // The file name is the text after the last '/' of the path, taken from the path
                // rather than from DISPLAY_NAME.
                vi.setFileName(vi.getPath().substring(vi.getPath().lastIndexOf("/") + 1));
                items.add(vi);
                videos.add(vi);
                i++;
            }
        }
    }

    /**
     * Inflates the layout without attaching it. The list is set up in onViewCreated, once the
     * RecyclerView exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_all_videos, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The RecyclerView is looked up before setupList, which attaches the adapter to it. The
        // AdManager is created only after the list.
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.PhoneVideoList);
        setupList();

        adManager = new AdManager(getActivity());

    }

    /**
     * A long press starts selection mode in the host and ignores position. The cast requires the
     * host to be MainActivity.
     */
    @Override
    public void onItemLongClick(int position, View v) {
        ((MainActivity) getActivity()).startSelectionMode();
    }

    /**
     * index is the row's position in items, as used by showItemMenu.
     */
    @Override
    public void onOptionsClick(int index, View anchor) {
        showItemMenu(anchor, index);

    }

    /**
     * Menu positions 0, 1 and 2 map to properties, rename and delete. Rename and delete run only
     * if storage permission is already granted; otherwise the request is started and the tap does
     * nothing more. The popup closes after every choice.
     */
    private void showItemMenu(View anchor, int index) {
        ListPopupWindow popup = new MediaUtils().createPopupMenu(getActivity(), anchor);
        // The item is captured when the menu opens, so the chosen action works on that object.
        final VideoItem item = (VideoItem) items.get(index);
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                switch (pos) {
                    case 0:
                        showProperties(anchor, item, index);
                        break;

                    case 1:

                        if (checkStoragePermission()) {
                            renameVideo(item, index);
                        }
                        break;

                    case 2:

                        if (checkStoragePermission()) {
                            AlertDialog dialog = createDeleteDialog(item, index);
                            dialog.show();
                        }
                        break;
                }

                popup.dismiss();
            }
        });
        popup.show();
    }

    /**
     * Builds a confirm dialog but does not show it. On confirm, a successful delete removes the
     * item from videos and the entry at position from items, then renumbers videos. A failed
     * delete leaves both lists alone and shows no message.
     */
    private AlertDialog createDeleteDialog(final VideoItem item, final int position) {
        AlertDialog dialogBox = new AlertDialog.Builder(getActivity())
                .setTitle("Delete")
                .setMessage("Do you want to delete following video?\n " + item.getName())
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (deleteVideo(item)) {
                            videos.remove(item);
                            items.remove(position);
                            VideoItem.renumber(videos);
                            adapter.notifyDataSetChanged();
                            Toast.makeText(getActivity(), "Deleted: " + item.getName(), Toast.LENGTH_SHORT).show();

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
        return dialogBox;
    }

    /**
     * Asks once before deleting every selected item. Only rows whose own delete call succeeded
     * are removed from the lists.
     */
    public void deleteSelected() {
        final ArrayList<VideoItem> selected = adapter.getSelectedItems();
        // Nothing happens when no row is selected.
        if (selected.size() > 0) {
            AlertDialog dialogBox = new AlertDialog.Builder(getActivity())
                    .setTitle("Delete")
                    .setMessage("Do you want to delete selected videos?")
                    .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The first pass marks each selected item with its own delete result.
                            // The second pass walks items and drops every marked entry from both
                            // lists.
                            for (int i = 0; i < selected.size(); i++) {
                                selected.get(i).setDeleted(deleteVideo(selected.get(i)));
                            }

                            for (int i = 0; i < items.size(); i++) {
                                Object o = items.get(i);
                                if (o instanceof VideoItem) {
                                    if (((VideoItem) o).isDeleted()) {
                                        videos.remove(o);
                                        items.remove(i);
                                        // the next element moved into index i
                                        i--;
                                    }
                                }
                            }
                            VideoItem.renumber(videos);
                            ((MainActivity) getActivity()).actionMode.finish();
                            adapter.notifyDataSetChanged();
                            // This toast is shown whether or not every single delete succeeded.
                            Toast.makeText(getActivity(), "Deleted selected videos ", Toast.LENGTH_SHORT).show();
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
            dialogBox.show();
        }

    }

    /**
     * Any exception from the adapter, including none having been created, is printed and ignored.
     */
    public void clearSelection() {
        try {
            adapter.clearSelection();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns true below API 23, where the permission is granted at install. On newer versions it
     * returns true only if the permission is already held. Otherwise it starts the request with
     * code 1 and returns false, so the caller's action is dropped and must be chosen again after
     * the user answers.
     */
    public boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED) return true;

            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Sends every selected file in one ACTION_SEND_MULTIPLE intent, each as a FileProvider content
     * URI, and grants the receiver read access. The authority string must match a provider
     * configured for the app, or getUriForFile throws.
     */
    public void shareSelected() {
        ArrayList<VideoItem> selected = adapter.getSelectedItems();
        if (selected.size() > 0) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("video/*");
            ArrayList<Uri> arrayListUri = new ArrayList<>();
            for (VideoItem item : selected) {
                File f = new File(item.getPath());
                Uri u = FileProvider.getUriForFile(getActivity(), "com.rallerel.video.player.provider", f);
                arrayListUri.add(u);
            }
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListUri);
            startActivity(intent);
        }
    }

    /**
     * Gathers the item's resolution, name, path, formatted duration and formatted size into a
     * VideoInfo for the properties dialog.
     */
    public void showProperties(View anchor, VideoItem item, int index) {

        VideoInfo info = new VideoInfo();
        info.setResolution(MediaUtils.readResolution(item.getPath()));

        info.setFileName(item.getName());
        info.setLocation(item.getPath());

        info.setDuration(MediaUtils.formatTime(item.getDuration()));
        info.setSize(MediaUtils.formatFileSize(item.getSize()));

        // No show call is needed here, since the dialog's constructor calls show itself.
        new MediaPropertiesDialog(getActivity(), info);
    }


    /**
     * Only forwards the result, so the rename or delete that triggered the request is not retried.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The code 100 matches the player launch in onItemClick. An OK result sends the task to the
        // background, and any other result leads to an interstitial ad.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            getActivity().moveTaskToBack(true);
        } else {
            AdManager.showInterstitialAd();
        }


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Publishes videos through a static field and passes only the position, which the player uses
     * to look up the item there. items and videos are filled in the same order and pruned
     * together, so a row position matches an index in videos.
     */
    @Override
    public void onItemClick(int position, View view) {

        Intent intent = new Intent(getActivity(), VideoViewActivity.class);

        MyApplication.videoList = videos;

        intent.putExtra("ITEM_POSITION", position);
        startActivityForResult(intent, 100);

    }

}
