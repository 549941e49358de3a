/*
 * Lists the device's video folders. Each resume re-queries the video MediaStore table, groups the
 * rows by parent directory into FolderItem objects and hands them to a FolderListAdapter on the
 * RecyclerView, or shows the empty view when no folders are built. The adapter reports taps
 * through the ItemActionListener callbacks: a row tap opens VideoListActivity with that folder's
 * videos, and the options button opens a popup with info, rename and delete. Rename moves the
 * directory on disk and rewrites the cached paths, while delete removes the folder's rows from the
 * media store; both first pass checkStoragePermission. The views must be bound in onViewCreated
 * before any query, since buildFolders writes to them.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallerel.video.player.R;
import com.rallerel.video.player.activities.VideoListActivity;
import com.rallerel.video.player.activities.adapters.FolderListAdapter;
import com.rallerel.video.player.d.AdManager;
import com.rallerel.video.player.dialogs.FolderPropertiesDialog;
import com.rallerel.video.player.models.FolderItem;
import com.rallerel.video.player.models.VideoItem;
import com.rallerel.video.player.c.MediaUtils;
import com.rallerel.video.player.view_controllers.ItemActionListener;

import java.io.File;
import java.util.ArrayList;

public class FolderListFragment extends Fragment implements ItemActionListener {
    /**
     * Rebuilt on every query. Rename and delete call notifyDataSetChanged on it after changing
     * folders in place.
     */
    FolderListAdapter adapter;
    RecyclerView recyclerView;
    View emptyView;
    /**
     * Holds only FolderItem objects, which are cast back on every access. Positions here are the
     * positions the adapter reports in its callbacks.
     */
    ArrayList<Object> folders;
    /**
     * Selects the column set buildFolders reads. Any value containing "video" uses the video
     * columns; anything else uses the audio ones, including artist and album. onViewCreated sets
     * it to "video".
     */
    String mediaType;

    /**
     * Row count of the latest query. When it is zero, buildFolders skips the cursor and shows the
     * empty view.
     */
    int folderCount;
    private Cursor cursor;

    /**
     * Queries all external videos with no selection or sort order, then rebuilds the folder list
     * from the result. managedQuery ties the cursor to the host activity's lifecycle, and each
     * call replaces the cursor field.
     */
    private void queryVideoCursor() {
        System.gc();

        String[] projection = new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DURATION};
        cursor = getActivity().managedQuery(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                null);


        folderCount = cursor.getCount();
        buildFolders();

    }

    /**
     * Shows a rename dialog prefilled with the folder name. The positive button's listener is
     * replaced after show() because getButton only returns the button once the dialog is shown.
     * This listener, unlike one set on the builder, does not close the dialog by itself, so
     * rejected input leaves the dialog open for another try.
     */
    private void renameFolder(final FolderItem folder, final int position) {
        final EditText input = new EditText(getActivity());
        // Parent directory of the folder. For "/sdcard/Movies" this is "/sdcard".
        final String currentPath = folder.getPath().substring(0, folder.getPath().lastIndexOf("/"));
        AlertDialog dialog = (new MediaUtils()).createRenameDialog(getActivity(), folder.getName(), input);

        dialog.show();
        input.setSelection(input.getText().length());// set selection text at the end of input field

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean closeDialog = false;
                String text = input.getText().toString().trim();

                File from = new File(currentPath, folder.getName());
                from.setWritable(true);
                File to = new File(currentPath, text);

                // The checks run in order: empty text is rejected, an unchanged name just closes,
                // an existing target is rejected, and only then is the rename tried. A false
                // return from renameTo shows "Invalid format".
                if (text.isEmpty()) {
                    input.setError("Invalid input");
                } else if (text.equals(folder.getName())) {
                    closeDialog = true;
                } else if (to.exists()) {
                    input.setError("File name already exists");
                } else if (from.renameTo(to)) {
                    closeDialog = true;
                    // The scanner is told about both the old and the new directory, so the store
                    // can drop the stale entries and index the moved ones.
                    getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(from)));
                    getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(to)));

                    folder.setPath(currentPath + "/" + text);
                    folder.setName(text);
                    // Each cached video is rescanned at its old path, moved in memory to the new
                    // folder path plus its own name, and rescanned there. Example:
                    // "/sdcard/Movies/a.mp4" with the folder renamed to "Clips" becomes
                    // "/sdcard/Clips/a.mp4".
                    for (VideoItem video : folder.getVideos()) {
                        getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(video.getPath()))));
                        video.setPath(folder.getPath() + "/" + video.getName());
                        video.setFolderPath(folder.getPath());
                        video.setFolderName(text);
                        getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(video.getPath()))));
                    }
                    adapter.notifyDataSetChanged();
                    Toast.makeText(getActivity(), "Renamed folder to: " + text, Toast.LENGTH_SHORT).show();

                } else {
                    input.setError("Invalid format");
                }
                if (closeDialog) {
                    dialog.dismiss();
                }
            }
        });
    }


    /**
     * Walks the cursor once from the start and groups rows by parent directory, keeping folders in
     * the order their first video appears. Each row is matched against the known folders by a
     * linear search on path, so the cost grows with rows times folders. It ends by binding a fresh
     * adapter, or by showing the empty view, so recyclerView and emptyView must already be set.
     */
    private void buildFolders() {
        folders = new ArrayList<>();

        if (cursor != null && folderCount > 0) {
            int i = 0;
            while (cursor.moveToNext()) {
                FolderItem folder = new FolderItem();
                VideoItem videoItem = new VideoItem();

                String folderPath;
                String videoName;
                if (mediaType.contains("video")) {

                    folderPath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                    videoName = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
                    videoItem.setId(cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID)));
                    videoItem.setSize(cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.SIZE)));
                    videoItem.setDuration(cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.DURATION)));

                } else {
                    folderPath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    videoName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
                    videoItem.setId(cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID)));
                    videoItem.setSize(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE)));
                    videoItem.setDuration(cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)));
                    videoItem.setArtist(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST)));
                    videoItem.setAlbum(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM)));
                }

                videoItem.setName(videoName);
                videoItem.setPath(folderPath);

                // The folder path is the file path with "/" plus the display name removed, and the
                // folder name is what follows its last slash. Example: "/sdcard/Movies/a.mp4" with
                // name "a.mp4" gives path "/sdcard/Movies" and name "Movies".
                folder.setPath(folderPath.replace(("/" + videoName), ""));
                videoItem.setFolderPath(folder.getPath());
                folder.setName(folder.getPath().substring(folder.getPath().lastIndexOf("/") + 1));
                videoItem.setFolderName(folder.getName());

                // add the item to an already known folder, otherwise start a new folder
                boolean foundFolder = false;
                for (int j = 0; j < folders.size(); j++) {
                    FolderItem folderItem = (FolderItem) folders.get(j);
                    if (folderItem.getPath().equals(folder.getPath())) {
                        // A known folder gains one to its count and the video's size and duration
                        // to its totals. The video's index is the count after the increment minus
                        // one.
                        folderItem.setCount(folderItem.getCount() + 1);
                        folderItem.setTotalSize(folderItem.getTotalSize() + videoItem.getSize());
                        folderItem.setTotalDuration(folderItem.getTotalDuration() + videoItem.getDuration());
                        videoItem.setIndex(folderItem.getCount() - 1);
                        folderItem.getVideos().add(videoItem);
                        foundFolder = true;
                        break;
                    }
                }

                // A new folder takes the current row's video at index 0. Its own index is i, which
                // counts folders in the order they were created.
                if (!foundFolder) {
                    videoItem.setIndex(0);
                    folder.getVideos().add(videoItem);
                    folder.setTotalSize(folder.getTotalSize() + videoItem.getSize());
                    folder.setTotalDuration(folder.getTotalDuration() + videoItem.getDuration());
                    folder.setIndex(i);
                    folders.add(folder);
                    i++;
                }
            }
        }

        if (folders != null && folders.size() > 0) {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            adapter = new FolderListAdapter(getActivity(), mediaType, folders, this);
            LinearLayoutManager layoutmanager = new LinearLayoutManager(getActivity().getApplicationContext());
            recyclerView.setLayoutManager(layoutmanager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(adapter);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Popup positions 0, 1 and 2 map to info, rename and delete, and the popup closes after any
     * pick. The folder and position are captured when the menu opens. Rename and delete run only
     * when checkStoragePermission returns true, so after a permission prompt the user must pick
     * the action again.
     */
    private void showFolderMenu(View anchor, final int position) {
        final FolderItem folder = (FolderItem) folders.get(position);
        final ListPopupWindow popup = (new MediaUtils()).createPopupMenu(getActivity(), anchor);

        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

                switch (pos) {
                    case 0: // info
                        showFolderInfo(anchor, folder, position);
                        break;

                    case 1: // Rename
                        if (checkStoragePermission()) renameFolder(folder, position);
                        break;

                    case 2: // Delete
                        if (checkStoragePermission())
                            createFolderDeleteDialog(folder, position).show();
                        break;
                }

                popup.dismiss();
            }
        });
        popup.show();
    }


    /**
     * Builds a confirmation dialog without showing it. On confirm it deletes each video's row from
     * the audio or the video store, chosen by whether mediaType contains "audio", matching each
     * row on the stored file path.
     */
    private androidx.appcompat.app.AlertDialog createFolderDeleteDialog(final FolderItem folder, final int position) {

        return new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                .setTitle("Delete")
                .setMessage("Do you want to delete all " + mediaType + " in this folder?\n " + folder.getName())
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {


                        // r keeps the smallest count any delete returned, so the folder leaves the
                        // list only when every item's row was deleted.
                        int r = 1;
                        for (VideoItem video : folder.getVideos()) {
                            ContentResolver contentResolver = getActivity().getContentResolver();
                            if (mediaType.contains("audio")) {
                                r = Math.min(r, contentResolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA + "=?", new String[]{video.getPath()}));
                            } else
                                r = Math.min(r, contentResolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "=?", new String[]{video.getPath()}));

                        }
                        // On success the folder's video list is emptied and the entry at the
                        // captured position is removed before the adapter refresh.
                        if (r > 0) {
                            folder.getVideos().clear();
                            folders.remove(position);
                            adapter.notifyDataSetChanged();
                            String msgDone = "Deleted All " + mediaType + " in: " + folder.getName();
                            Toast.makeText(getActivity(), msgDone, Toast.LENGTH_SHORT).show();
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
    }

    /**
     * Returns true when writing to external storage is allowed. From API 23, a missing grant
     * triggers a request with code 1 and returns false at once, without waiting for the answer.
     * Below API 23 the permission is granted at install, so the result is always true.
     */
    public boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else {
            return true;
        }
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // AdManager is constructed with the activity, but the instance is not kept.
        new AdManager(getActivity());
        // mediaType and the two views are set here, before onResume triggers the first query that
        // reads them.
        mediaType = "video";
        recyclerView = view.findViewById(R.id.folderListView);
        emptyView = view.findViewById(R.id.empty_message);
    }

    public void showFolderInfo(View anchor, FolderItem folder, int position) {
        // The properties dialog is built from the activity and the folder; anchor and position are
        // not read.
        new FolderPropertiesDialog(getActivity(), folder);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1002 matches the list screen launched in onItemClick. On RESULT_OK the
        // folders are re-queried, and onResume does the same again.
        if (requestCode == 1002 && resultCode == Activity.RESULT_OK) {
            queryVideoCursor();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onOptionsClick(int position, View view) {
        showFolderMenu(view, position);
    }

    @Override
    public void onItemClick(int position, View view) {
        // Opens the folder's video list for a result with code 1002, passing the FolderItem's
        // videos as a parcelable list under "FOLDER_ITEMS".
        Intent intent = new Intent(getActivity(), VideoListActivity.class);
        Bundle args = new Bundle();
        args.putParcelableArrayList("FOLDER_ITEMS", ((FolderItem) folders.get(position)).getVideos());
        intent.putExtras(args);
        startActivityForResult(intent, 1002);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_all_folders, container, false);
    }

    @Override
    public void onItemLongClick(int position, View view) {

    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume rebuilds the list from the media store, so changes made elsewhere show up
        // when the fragment returns.
        reload();
    }

    public void reload() {
        queryVideoCursor();
    }
}
