/*
 * Lists every row of the external audio MediaStore table in one flat RecyclerView through a
 * MusicListAdapter. loadVideos queries once when the view is created, and readCursor turns each
 * row into a VideoItem held in both videos and allVideos. The adapter's ItemActionListener
 * callbacks drive the rest: a tap opens MusicPlayerActivity at that position, the options button
 * opens info, rename and delete, and a long press starts selection mode in the host MainActivity.
 * Rename changes the file on disk and updates both lists, while delete removes the store row and
 * the list entries.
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
import com.rallerel.video.player.activities.MainActivity;
import com.rallerel.video.player.activities.MusicPlayerActivity;
import com.rallerel.video.player.activities.adapters.MusicListAdapter;
import com.rallerel.video.player.d.AdManager;
import com.rallerel.video.player.dialogs.MediaPropertiesDialog;
import com.rallerel.video.player.models.VideoInfo;
import com.rallerel.video.player.models.VideoItem;
import com.rallerel.video.player.c.MediaUtils;
import com.rallerel.video.player.view_controllers.ItemActionListener;

import java.io.File;
import java.util.ArrayList;

public class VideoListFragment extends Fragment implements ItemActionListener {
    RecyclerView recyclerView;
    AdManager adManager;
    MusicListAdapter adapter;
    /**
     * Row count of the latest query. readCursor reads nothing when it is zero.
     */
    int videoCount = 0;
    /**
     * videos backs the adapter and is what the player receives. allVideos holds the same items in
     * cursor order, and renameVideo reaches them by each item's index.
     */
    ArrayList<Object> videos = new ArrayList<>();
    ArrayList<Object> allVideos = new ArrayList<>();
    private Cursor cursor;

    /**
     * Deletes the audio store rows whose DATA column equals the item's path. Returns true when at
     * least one row was deleted and false when none matched.
     */
    private boolean deleteVideo(VideoItem video) {
        ContentResolver contentResolver = getActivity().getContentResolver();
        int r = contentResolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA + "=?", new String[]{video.getPath()});
        if (r > 0)
            return true;
        else return false;
    }

    /**
     * Queries all rows of the external audio table with no selection or sort order, reading the
     * video column names plus artist and album, then refills both lists. With no rows it only
     * shows a toast and attaches no new adapter to the RecyclerView.
     */
    private void loadVideos() {
        System.gc();

        String[] projection = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DURATION, MediaStore.Audio.AudioColumns.ARTIST, MediaStore.Audio.AudioColumns.ALBUM};
        cursor = getActivity().managedQuery(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                null);

        videoCount = cursor.getCount();
        readCursor();

        if (videos.size() <= 0) {
            Toast.makeText(getActivity(), "No videos found", Toast.LENGTH_LONG).show();
        } else {
            adapter = new MusicListAdapter(getActivity(), videos, this);
            LinearLayoutManager layoutmanager = new LinearLayoutManager(getActivity().getApplicationContext());
            recyclerView.setLayoutManager(layoutmanager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Prefills the dialog with the stem of the file name and keeps the extension. As on the folder
     * screen, the positive button's listener is set after show(), so rejected input leaves the
     * dialog open. The checks run in order: empty text, unchanged stem, existing target, then
     * renameTo.
     */
    private void renameVideo(final VideoItem video, final int position) {
        final EditText input = new EditText(getActivity());
        final String baseName = MediaUtils.baseName(video.getName());

        final AlertDialog dialog = (new MediaUtils()).createRenameDialog(getActivity(), baseName, input);
        input.setSelection(input.getText().length());
        dialog.show();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean closeDialog = false;

                String text = input.getText().toString().trim();


                File videoFile = new File(video.getFolderPath(), video.getName());
                videoFile.setWritable(true);
                // Only the stem is replaced. Example: "a.a.mp4" has stem "a.a", and renaming it to
                // "b" gives "b.mp4".
                File newFile = new File(video.getFolderPath(), text + video.getName().substring(baseName.length()));
                if (text.isEmpty()) {
                    input.setError("Invalid input");
                } else if (text.equals(baseName)) {
                    closeDialog = true;
                } else if (newFile.exists()) {
                    input.setError("File name already exists");
                } else if (videoFile.renameTo(newFile)) {

                    closeDialog = true;

                    ((VideoItem) videos.get(position)).setName(newFile.getName());
                    ((VideoItem) videos.get(position)).setPath(newFile.getPath());

                    // keep the matching entry of the full list in sync
                    VideoItem videoSelected = (VideoItem) videos.get(position);
                    ((VideoItem) allVideos.get(videoSelected.getIndex())).setName(videoSelected.getName());
                    ((VideoItem) allVideos.get(videoSelected.getIndex())).setPath(videoSelected.getPath());

                    // Both the old and the new path go to the media scanner, so the store can drop
                    // one and index the other.
                    getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(videoFile)));
                    getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(newFile)));
                    adapter.notifyDataSetChanged();
                    Toast.makeText(getContext(), "Renamed file to: " + text, Toast.LENGTH_SHORT).show();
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
     * Starts both lists fresh and walks the cursor from the start. Index i is each item's cursor
     * order, which is also its position in allVideos. Example: DATA "/sdcard/Music/s.mp3" with
     * name "s.mp3" gives folder path "/sdcard/Music" and folder name "Music".
     */
    private void readCursor() {
        videos = new ArrayList<>();
        allVideos = new ArrayList<>();
        if (cursor != null && videoCount > 0) {
            int i = 0;
            while (cursor.moveToNext()) {

                VideoItem videoItem = new VideoItem();

                String data = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                String title = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
                videoItem.setId(cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID)));
                videoItem.setSize(cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.SIZE)));
                videoItem.setDuration(cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.DURATION)));
                videoItem.setArtist(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST)));
                videoItem.setAlbum(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM)));
                videoItem.setIndex(i);
                videoItem.setName(title);
                videoItem.setPath(data);
                videoItem.setFolderPath(data.replace(("/" + title), ""));
                // The folder's name is the text after the last "/" of the folder path.
                videoItem.setFolderName(videoItem.getFolderPath().substring(videoItem.getFolderPath().lastIndexOf("/") + 1));
                videos.add(videoItem);
                allVideos.add(videoItem);
                i++;
            }
        }
    }

    /**
     * Uses the same three-entry popup as the folder screen: 0 is info, 1 is rename and 2 is
     * delete, and each write action is gated by checkStoragePermission. The item and position are
     * fixed when the menu opens.
     */
    private void showItemMenu(final View anchor, final int position) {
        final ListPopupWindow popup = (new MediaUtils()).createPopupMenu(getActivity(), anchor);
        final VideoItem video = (VideoItem) videos.get(position);

        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                switch (pos) {
                    case 0: // info
                        showVideoInfo(anchor, video, position);
                        break;
                    case 1: // Rename
                        if (checkStoragePermission()) renameVideo(video, position);
                        break;
                    case 2: // Delete
                        if (checkStoragePermission()) createDeleteDialog(video, position).show();
                        break;
                }
                popup.dismiss();
            }
        });
        popup.show();
    }

    /**
     * Builds a confirmation dialog without showing it. On confirm it removes the store row. Only
     * if that succeeds does it drop the item from allVideos by identity and from videos by the
     * captured position, then refresh the adapter.
     */
    private AlertDialog createDeleteDialog(final VideoItem video, final int position) {

        return new AlertDialog.Builder(getActivity())
                .setTitle("Delete")
                .setMessage("Do you want to delete following video?\n " + video.getName())
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {


                        if (deleteVideo(video)) {
                            allVideos.remove(video);
                            videos.remove(position);
                            // Each row opens its own place in the list handed to the player.
                            VideoItem.renumber(videos);
                            adapter.notifyDataSetChanged();
                            String msgDone = "Deleted: " + video.getName();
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
     * Same check as the folder screen. From API 23, a missing grant requests it with code 1 and
     * returns false at once, so the chosen action does not run this time.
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

        // The view must be found before loadVideos, which attaches the adapter to it.
        recyclerView = view.findViewById(R.id.PhoneVideoList);
        loadVideos();
        adManager = new AdManager(getActivity());
    }

    /**
     * Reads the resolution from the file at the item's path and formats the duration and size,
     * then hands them to the properties dialog. anchor and position are not read.
     */
    public void showVideoInfo(View anchor, VideoItem video, int position) {
        VideoInfo videoInfo = new VideoInfo();

        videoInfo.setResolution(MediaUtils.readResolution(video.getPath()));

        videoInfo.setFileName(video.getName());
        videoInfo.setLocation(video.getPath());
        videoInfo.setDuration(MediaUtils.formatTime(video.getDuration()));
        videoInfo.setSize(MediaUtils.formatFileSize(video.getSize()));

        new MediaPropertiesDialog(getActivity(), videoInfo);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 100 matches the player that is launched from onItemClick. A RESULT_OK from
        // it sends the whole task to the background, and any other result shows an interstitial
        // ad.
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

    @Override
    public void onOptionsClick(int position, View view) {
        showItemMenu(view, position);
    }

    @Override
    public void onItemClick(int position, View view) {
        // Sends the whole list and the tapped position, so the player can move through the other
        // items. Code 100 is the value onActivityResult checks.
        Intent intent = new Intent(getActivity(), MusicPlayerActivity.class);
        intent.putExtra("ITEM_POSITION", position);
        intent.putExtra("FOLDER_ITEMS", videos);
        startActivityForResult(intent, 100);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_all_videos, container, false);
    }

    /**
     * Casts the host to MainActivity, so this fragment must live in that activity.
     */
    @Override
    public void onItemLongClick(int position, View view) {
        ((MainActivity) getActivity()).startSelectionMode();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
