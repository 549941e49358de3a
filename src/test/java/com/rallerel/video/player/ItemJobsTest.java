/*
 * Drives the per-item jobs of every list screen: Properties, Rename and Delete from a row menu,
 * plus share and delete in multi-select. The screens covered are the Videos, Music and Folders
 * tabs of MainActivity, AllVideoListActivity and a folder's VideoListActivity. In each menu, entry
 * 0 is Properties, 1 is Rename and 2 is Delete. Helpers open the menus and dialogs, click through
 * them and then idle the main looper so that posted work runs before the asserts. opened() checks
 * the list and index a tap would hand to the player, which shows whether the screens keep that
 * list in step after a rename or a delete.
 */
package com.rallerel.video.player;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.rallerel.video.player.activities.AllVideoListActivity;
import com.rallerel.video.player.activities.MainActivity;
import com.rallerel.video.player.activities.VideoListActivity;
import com.rallerel.video.player.models.VideoItem;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ItemJobsTest extends MediaTestBase {

    /**
     * This is the media store table whose row count shows whether a deleted video's entry was
     * removed.
     */
    static final android.net.Uri VIDEOS = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    /**
     * This is set by tab(). opened() and assertShared() read the activities it started.
     */
    MainActivity main;

    @Before
    public void forgetSharedRoots() {
        // FileProvider keeps the roots it read first, which name an earlier test's storage
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @Test
    public void videosTabPropertiesRenameDeleteShare() {
        // Rows appear in the order a, m, c, so row 1 is the file to rename and delete.
        vid("Movies", "a.mp4");
        File m = vid("Movies", "m.mp4");
        vid("Movies", "c.mp4");
        RecyclerView list = tab(1);

        pick(row(list, 1, R.id.video_options), 1);
        // An empty name is rejected, and so is "c", which clashes with c.mp4 because the extension
        // is kept. The error shows on the field.
        assertEquals("Invalid input", rename("").getError());
        assertEquals("File name already exists", rename("c").getError());
        rename("x");
        File x = assertRenamed(m, "x.mp4", list, R.id.video_options);

        // After the rename, row 1 holds x.mp4. Entry 2 deletes it.
        pick(row(list, 1, R.id.video_options), 2);
        assertDeleted(x, VIDEOS, list, "a.mp4", "c.mp4");
        // Row 1 is now c.mp4, so the player must receive the two-item list with index 1.
        assertEquals(Arrays.asList("c.mp4", "a.mp4", "c.mp4"), opened(main, row(list, 1, R.id.video_item_row)));
        // a row after the deleted one renames its own entry of the player's list
        pick(row(list, 1, R.id.video_options), 1);
        rename("y");
        assertEquals(Arrays.asList("y.mp4", "a.mp4", "y.mp4"), opened(main, row(list, 1, R.id.video_item_row)));

        // Long presses select rows 0 and 1 and start MainActivity's action mode, whose Share then
        // sends both files.
        row(list, 0, R.id.video_item_row).performLongClick();
        row(list, 1, R.id.video_item_row).performLongClick();
        act(main.actionModeCallback, main.actionMode, R.id.action_share);
        assertShared(main, "Movies/a.mp4", "Movies/y.mp4");
    }

    @Test
    public void musicTabPropertiesRenameDelete() {
        aud("a.mp3");
        File m = aud("m.mp3");
        aud("c.mp3");
        // "song" has no extension, to test renaming and Properties for a name without a dot.
        aud("song");
        RecyclerView list = tab(2);

        pick(row(list, 1, R.id.music_options), 1);
        rename("x");
        File x = assertRenamed(m, "x.mp3", list, R.id.music_options);

        pick(row(list, 1, R.id.music_options), 2);
        assertDeleted(x, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, list, "a.mp3", "c.mp3", "song");
        assertEquals(Arrays.asList("c.mp3", "a.mp3", "c.mp3", "song"), opened(main, row(list, 1, R.id.music_item_row)));

        // After the delete the rows are a, c and song, so row 2 is the file without an extension.
        pick(row(list, 2, R.id.music_options), 1);
        assertRenamedAndGone(new File(root, "Music/song"), "tune", list, R.id.music_options);
    }

    @Test
    public void allVideoListPropertiesRenameDeleteAndPermission() {
        vid("Movies", "a.mp4");
        File m = vid("Movies", "m.mp4");
        vid("Movies", "c.mp4");
        vid("Movies", "clip");
        AllVideoListActivity activity = Robolectric.buildActivity(AllVideoListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.PhoneVideoList);

        // On this ListView screen a long press opens the row menu directly, which is why the menu
        // is reached by longPress and the pick(int) overload.
        assertAsksWrite(activity, () -> longPress(list, 1));
        // an interrupted request answers with empty arrays
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);

        longPress(list, 1);
        pick(1);
        rename("x");
        // 0 as the options id tells assertRenamed to use a long press instead of an options
        // button.
        File x = assertRenamed(m, "x.mp4", list, 0);

        longPress(list, 1);
        pick(2);
        assertDeleted(x, VIDEOS, list, "a.mp4", "c.mp4", "clip");

        // After the delete the rows are a, c and clip, so row 2 is the file without an extension.
        longPress(list, 2);
        pick(1);
        assertRenamedAndGone(new File(root, "Movies/clip"), "film", list, 0);
    }

    @Test
    public void folderVideosPropertiesRenameDeleteAndPermission() {
        vid("Movies", "a.mp4");
        File m = vid("Movies", "m.mp4");
        vid("Movies", "c.mp4");
        VideoListActivity activity = openFolder();
        RecyclerView list = activity.findViewById(R.id.PhoneVideoList);

        // On this screen the menu opens from the row's options button, and Rename there must
        // request write permission.
        assertAsksWrite(activity, () -> row(list, 1, R.id.video_options).performClick());

        pick(row(list, 1, R.id.video_options), 1);
        rename("x");
        File x = assertRenamed(m, "x.mp4", list, R.id.video_options);

        pick(row(list, 1, R.id.video_options), 2);
        assertDeleted(x, VIDEOS, list, "a.mp4", "c.mp4");
        assertEquals(Arrays.asList("c.mp4", "a.mp4", "c.mp4"), opened(activity, row(list, 1, R.id.video_item_row)));
    }

    @Test
    public void folderVideosMultiSelectShareAndDeleteNeighbours() {
        File a = vid("Movies", "a.mp4"), b = vid("Movies", "b.mp4");
        vid("Movies", "c.mp4");
        VideoListActivity activity = openFolder();
        RecyclerView list = activity.findViewById(R.id.PhoneVideoList);

        row(list, 0, R.id.video_item_row).performLongClick();
        row(list, 1, R.id.video_item_row).performLongClick();
        act(activity.actionModeCallback, activity.actionMode, R.id.action_share);
        assertShared(activity, "Movies/a.mp4", "Movies/b.mp4");

        // Delete acts on the same two selected rows and then asks for confirmation.
        act(activity.actionModeCallback, activity.actionMode, R.id.action_delete);
        confirm();
        assertTrue(!a.exists() && !b.exists());
        assertEquals(1, count(VIDEOS));
        assertEquals(Arrays.asList("c.mp4"), texts(list, R.id.txtTitle));
        // the mode has ended, so a tap opens the video
        assertEquals(Arrays.asList("c.mp4", "c.mp4"), opened(activity, row(list, 0, R.id.video_item_row)));
    }

    @Test
    public void foldersTabPropertiesRenameDelete() {
        vid("Movies", "a.mp4");
        vid("Movies", "b.mp4");
        File c = vid("Clips", "c.mp4"), d = vid("Clips", "d.mp4");
        RecyclerView list = tab(0);

        // Properties of the Movies folder: its name, the storage root, 02:10 for two 65000 ms
        // files, 4 KB, and 2 files.
        pick(row(list, 0, R.id.folder_options), 0);
        assertEquals(Arrays.asList("Movies", root.getPath(), "02:10", "4 KB", "2"), texts(ShadowDialog.getLatestDialog(),
                R.id.dialog_title, R.id.file_location, R.id.file_duration, R.id.file_size, R.id.no_of_files));

        pick(row(list, 0, R.id.folder_options), 1);
        rename("Films");
        assertFalse(new File(root, "Movies").exists());
        // each scan request names a file: URI, the only kind the media scanner takes
        for (Intent scan : shadowOf(app).getBroadcastIntents()) assertEquals("file", scan.getData().getScheme());
        // A new MainActivity is built so the tab reloads after the folder was renamed.
        list = tab(0);
        assertEquals(Arrays.asList("Clips", "Films"), texts(list, R.id.folder_name));
        // Films is now row 1, after Clips. Every path handed to the player must point into the
        // renamed folder.
        row(list, 1, R.id.folder_item_row).performClick();
        List<String> paths = new ArrayList<>();
        for (VideoItem v : shadowOf(main).getNextStartedActivity().<VideoItem>getParcelableArrayListExtra("FOLDER_ITEMS")) {
            assertTrue(new File(v.getPath()).exists());
            paths.add(v.getPath());
        }
        assertEquals(Arrays.asList(root + "/Films/a.mp4", root + "/Films/b.mp4"), paths);

        // Deleting the Clips folder removes both of its files and their two media-store rows, and
        // leaves only Films.
        pick(row(list, 0, R.id.folder_options), 2);
        confirm();
        assertTrue(!c.exists() && !d.exists());
        assertEquals(2, count(VIDEOS));
        assertEquals(Arrays.asList("Films"), texts(list, R.id.folder_name));
    }

    /**
     * Every test video lasts 65000 ms, which Properties shows as 01:05.
     */
    private File vid(String folder, String name) {
        return meta(addVideo(folder, name, 65000));
    }

    private File aud(String name) {
        return meta(addAudio("Music", name, 65000, "Artist", "Album"));
    }

    /**
     * Metadata is keyed by path, so a renamed file must be registered again under its new path for
     * Properties to show 640 x 360.
     */
    private static File meta(File f) {
        ShadowMediaMetadataRetriever.addMetadata(f.getPath(), METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(f.getPath(), METADATA_KEY_VIDEO_HEIGHT, "360");
        return f;
    }

    /** The list of the given tab of a new MainActivity. */
    private RecyclerView tab(int page) {
        // A new activity on each call makes the tab read the media as it is now. The call replaces
        // main.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return tabList(main, page);
    }

    /**
     * Opens the first folder from the Folders tab and builds the list screen from the intent that
     * the tap started.
     */
    private VideoListActivity openFolder() {
        row(tab(0), 0, R.id.folder_item_row).performClick();
        return Robolectric.buildActivity(VideoListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * layOut runs first so that the list's children exist. i counts the laid-out children.
     */
    private static View row(ViewGroup list, int i, int id) {
        layOut(list);
        return list.getChildAt(i).findViewById(id);
    }

    private static List<String> texts(Dialog dialog, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) texts.add(((TextView) dialog.findViewById(id)).getText().toString());
        return texts;
    }

    private static void longPress(ListView list, int i) {
        layOut(list);
        // Calls the listener directly with i as both position and id, as a long press on that
        // child would.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(i), i, i);
    }

    private static void pick(View options, int entry) {
        options.performClick();
        pick(entry);
    }

    private static void pick(int entry) {
        // The click must be handled. Idling then runs what it posted, such as the dialog it opens.
        assertTrue(ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(entry));
        idle();
    }

    private static EditText rename(String name) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The rename dialog's custom view is the text field. It is returned so callers can read
        // the error it shows.
        EditText input = (EditText) shadowOf(dialog).getView();
        input.setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return input;
    }

    private static void confirm() {
        // button1 is the positive button of the latest dialog, which confirms a delete.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
    }

    private static void act(ActionMode.Callback callback, ActionMode mode, int id) {
        // Calls the callback as the framework would when that menu item is tapped.
        callback.onActionItemClicked(mode, mode.getMenu().findItem(id));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Checks that the file and row 1 are renamed, then that row 1's Properties show the new file. */
    private File assertRenamed(File old, String name, ViewGroup list, int options) {
        // Registers metadata under the new path; Properties reads it from there.
        File f = meta(new File(old.getParent(), name));
        assertTrue(!old.exists() && f.exists());
        assertEquals(f.getName(), texts(list, R.id.txtTitle).get(1));
        if (options == 0) longPress((ListView) list, 1);
        else row(list, 1, options).performClick();
        pick(0);
        // Example: for "x.mp4" the title is "x", the name before the first dot, and the 65000 ms
        // duration shows as "01:05".
        assertEquals(Arrays.asList(name.substring(0, name.indexOf('.')), name, f.getPath(), "01:05", "2 KB", "640 x 360"),
                texts(ShadowDialog.getLatestDialog(), R.id.dialog_title, R.id.file_name, R.id.file_location,
                        R.id.file_duration, R.id.file_size, R.id.file_resolution));
        return f;
    }

    /**
     * Renames the dot-less file old, shown in row 2, to name; then, once the file is gone, row 2's
     * Properties show it without a resolution.
     */
    private void assertRenamedAndGone(File old, String name, ViewGroup list, int options) {
        rename(name);
        File f = new File(old.getParent(), name);
        // delete() both proves the renamed file existed and removes it. The metadata retriever is
        // then set to throw for its path, so Properties must show an empty resolution.
        assertTrue(!old.exists() && f.delete());
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(f.getPath()), new IllegalArgumentException());
        if (options == 0) longPress((ListView) list, 2);
        else row(list, 2, options).performClick();
        pick(0);
        // With no dot in the name, the title equals the file name.
        assertEquals(Arrays.asList(name, name, f.getPath(), "01:05", ""), texts(ShadowDialog.getLatestDialog(),
                R.id.dialog_title, R.id.file_name, R.id.file_location, R.id.file_duration, R.id.file_resolution));
    }

    /** Confirms the delete of file a: its file, media-store row and list row are gone. */
    private void assertDeleted(File a, android.net.Uri table, ViewGroup list, String... left) {
        confirm();
        assertFalse(a.exists());
        // The media table must keep exactly one row per remaining name.
        assertEquals(left.length, count(table));
        assertEquals(Arrays.asList(left), texts(list, R.id.txtTitle));
    }

    private void assertAsksWrite(Activity activity, Runnable openMenu) {
        // Rename is entry 1. With write permission denied, choosing it must request exactly
        // WRITE_EXTERNAL_STORAGE. The permission is granted afterwards so the rest of the test can
        // proceed.
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        openMenu.run();
        pick(1);
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
    }

    private static void assertShared(Activity activity, String... paths) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, intent.getAction());
        List<String> uris = new ArrayList<>();
        for (Parcelable uri : intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM)) uris.add(uri.toString());
        List<String> expected = new ArrayList<>();
        // Each file must be shared as a FileProvider content URI under the "external" root, in
        // selection order.
        for (String p : paths) expected.add("content://com.rallerel.video.player.provider/external/" + p);
        assertEquals(expected, uris);
    }

    /** Taps the row; returns the name of the item the player is told to open, then its whole list. */
    private static List<String> opened(Activity activity, View row) {
        row.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Screens hand the player either a list in the intent or, without that extra, the shared
        // MyApplication.videoList.
        List<?> list = intent.hasExtra("FOLDER_ITEMS")
                ? (List<?>) intent.getSerializableExtra("FOLDER_ITEMS") : MyApplication.videoList;
        List<String> names = new ArrayList<>();
        for (Object o : list) names.add(((VideoItem) o).getName());
        // Example: for the list [a.mp4, c.mp4] and index 1 the result is [c.mp4, a.mp4, c.mp4].
        names.add(0, names.get(intent.getIntExtra("ITEM_POSITION", -1)));
        return names;
    }
}
