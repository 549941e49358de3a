/*
 * A program that runs the app inside Robolectric without a test suite. main runs the nested Launch
 * class through JUnitCore on a daemon thread, waits for it, and turns any failure into an
 * exception. Launch registers the provider and the receiver, scans the folder given by
 * start.folder, and starts MainActivity. It then prints the toolbar, the tabs, and the folder rows
 * or the empty message, and draws the window into the PNG given by start.png.
 */
package com.rallerel.video.player;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.rallerel.video.player.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import mediastore.MediaScannerReceiver;
import mediastore.MediaStoreProvider;

/**
 * Starts the app as a user would, with Robolectric as its host: the media-scanner stand-in fills the
 * media-store stand-in from a folder, MainActivity is launched as the launcher does,
 * what it shows is printed and a PNG of the screen is saved. System properties: start.folder (the
 * folder to scan) and start.png (where the screen goes).
 */
public class StartApp {

    public static void main(String[] args) throws Exception {
        // This must be set before JUnitCore creates the Robolectric runner, which reads it.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // A one-element array lets the lambda store the result, since a captured local must be
        // effectively final.
        Result[] result = new Result[1];
        // Threads started from a daemon thread are daemons too, so none of them holds the JVM.
        Thread thread = new Thread(() -> result[0] = JUnitCore.runClasses(Launch.class));
        thread.setDaemon(true);
        thread.start();
        // join waits for the run to end, so result[0] is set before it is read.
        thread.join();
        // A failed launch is thrown out of main with its failure list, so the process ends with an
        // uncaught exception.
        if (!result[0].wasSuccessful()) {
            throw new IllegalStateException(result[0].getFailures().toString());
        }
    }

    /**
     * NATIVE graphics mode makes drawing on a Canvas produce real pixels for the saved PNG.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Launch {

        @Test
        public void launch() throws Exception {
            Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
            MediaScannerReceiver.register(RuntimeEnvironment.getApplication());
            // The folder defaults to the current directory and is made absolute before scanning.
            MediaScannerReceiver.scan(RuntimeEnvironment.getApplication(),
                    new File(System.getProperty("start.folder", ".")).getAbsoluteFile());
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

            System.out.println("Toolbar: " + ((Toolbar) main.findViewById(R.id.my_toolbar)).getTitle());
            ViewPager pager = main.findViewById(R.id.view_pager);
            StringBuilder tabs = new StringBuilder("Tabs:");
            for (int i = 0; i < pager.getAdapter().getCount(); i++) {
                // The current tab is bracketed; with the three tabs the app shows, this prints
                // "Tabs: [Folders] Videos Music" on start.
                tabs.append(i == pager.getCurrentItem() ? " [" : " ").append(pager.getAdapter().getPageTitle(i))
                        .append(i == pager.getCurrentItem() ? "]" : "");
            }
            System.out.println(tabs);
            RecyclerView folders = main.findViewById(R.id.folderListView);
            // When the folder list is hidden, the empty message is printed; the row loop then
            // prints nothing if the list has no children.
            if (folders.getVisibility() != View.VISIBLE) {
                System.out.println(((TextView) main.findViewById(R.id.empty_message)).getText());
            }
            // Only rows the list holds as children after setup are printed, each as "name -
            // count".
            for (int i = 0; i < folders.getChildCount(); i++) {
                View row = folders.getChildAt(i);
                System.out.println("  " + ((TextView) row.findViewById(R.id.folder_name)).getText() + " - "
                        + ((TextView) row.findViewById(R.id.no_of_videos)).getText());
            }

            View screen = main.getWindow().getDecorView();
            // The bitmap matches the decor view's size after setup.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // Defaults to target/screen.png; FileOutputStream does not create missing folders, so
            // the target folder must already exist. PNG is lossless, so the quality value 100 has
            // no effect.
            try (FileOutputStream out = new FileOutputStream(System.getProperty("start.png", "target/screen.png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved to " + System.getProperty("start.png", "target/screen.png"));
        }
    }
}
