/*
 * Shared setup for the media tests. Before each test it registers MediaStoreProvider under the
 * media-store authority, registers MediaScannerReceiver, grants storage permissions and resets
 * MyApplication.videoList. The add helpers write small files under external storage and insert
 * matching rows into that provider. Tests call them before building an activity that queries the
 * store. The other helpers pick a start-screen tab, force a layout so that RecyclerView rows
 * exist, and read the text of each row.
 */
package com.rallerel.video.player;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.rallerel.video.player.activities.MainActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mediastore.MediaScannerReceiver;
import mediastore.MediaStoreProvider;

/**
 * Registers the media-store stand-in and fills it, as the device's media scanner would, with files
 * that each test makes under external storage.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MediaTestBase {

    /**
     * Application context used by every helper; it is set again before each test.
     */
    protected Application app;
    /**
     * External storage directory; every file added by a test is created under it.
     */
    protected File root;

    @Before
    public void setUpMediaStore() {
        app = RuntimeEnvironment.getApplication();
        // Registration must come before any insert or query, so that content resolver calls for
        // MediaStore.AUTHORITY reach this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        MediaScannerReceiver.register(app);
        root = Environment.getExternalStorageDirectory();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // The list is assigned through the class, so it outlives a single test; a fresh list stops
        // entries from an earlier test from carrying over.
        MyApplication.videoList = new ArrayList<>();
    }

    /**
     * Videos are stored with null artist and album.
     */
    protected File addVideo(String folder, String name, int duration) {
        return addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, folder, name, duration, null, null);
    }

    protected File addAudio(String folder, String name, int duration, String artist, String album) {
        return addMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, folder, name, duration, artist, album);
    }

    /**
     * Creates root/folder/name, fills it with 2048 zero bytes and inserts a row for it into the
     * given table. For example, addVideo("Movies", "a.mp4", 1000) gives root/Movies/a.mp4 with
     * SIZE 2048 and DURATION 1000.
     */
    private File addMedia(Uri uri, String folder, String name, int duration, String artist, String album) {
        File file = new File(new File(root, folder), name);
        // The folder may not exist yet for the first file added to it.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[2048]);
        } catch (IOException e) {
            // The IOException is wrapped in an unchecked exception so the helpers need no throws
            // clause and a failed write fails the test.
            throw new RuntimeException(e);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // SIZE is read from the file after it is written, so it is 2048.
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.DURATION, duration);
        values.put(MediaStore.Audio.AudioColumns.ARTIST, artist);
        values.put(MediaStore.Audio.AudioColumns.ALBUM, album);
        app.getContentResolver().insert(uri, values);
        return file;
    }

    /**
     * Counts the rows returned by a query with no projection, selection or sort on the given
     * table.
     */
    protected int count(Uri uri) {
        return app.getContentResolver().query(uri, null, null, null, null).getCount();
    }

    /** Shows the given tab of the start screen and returns its list. */
    protected static RecyclerView tabList(MainActivity main, int page) {
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(page, false);
        // Idling lets the pager's fragment transaction for the page run, so the fragment exists
        // before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment is found by the tag format FragmentPagerAdapter gives its pages:
        // "android:switcher:" plus the pager id and the page index.
        View tab = main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + page).getView();
        // Page 0 holds the folder list; every other page uses the PhoneVideoList id.
        return tab.findViewById(page == 0 ? R.id.folderListView : R.id.PhoneVideoList);
    }

    /** Lays the list out so that its rows are shown. */
    protected static void layOut(ViewGroup list) {
        // Without a measure and layout pass a RecyclerView has no child rows, so getChildAt would
        // return null; 480 by 2000 px leaves room for the few rows the tests add.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
    }

    /** The text of view id in each shown row of the list. */
    protected static List<String> texts(ViewGroup list, int id) {
        // Only rows that fit in the 2000 px layout become children, so rows beyond that height
        // would not be read.
        layOut(list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }
}
