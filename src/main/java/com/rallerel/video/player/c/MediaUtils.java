/*
 * Formats media values for display and builds the popup menu and rename dialog used for a video
 * item. The static helpers turn milliseconds into a clock string and a byte count into a sized
 * unit. They also strip a file extension and read a video's pixel size from its file. The two
 * instance methods only assemble UI objects and leave click handling to the caller.
 */
package com.rallerel.video.player.c;

import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.SimpleAdapter;

import com.rallerel.video.player.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

public class MediaUtils {

    /**
     * Splits milliseconds into whole hours, then minutes, then seconds, and drops the leftover
     * milliseconds. For example 3,725,000 gives 1 h, 2 min, 5 s and shows as "01:02:05". 125,000
     * gives "02:05" because the hour field appears only when it is nonzero.
     */
    public static String formatTime(int duration) {
        int hours = (duration / 3600000);
        duration = duration - (hours * 3600000);

        int minutes = (duration / 60000);
        duration = duration - (minutes * 60000);

        int seconds = duration / 1000;
        if (hours > 0)
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        else
            return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Picks the unit from the base-1024 logarithm of the size, so 1,536 bytes gives group 1 and
     * "1.5 KB". Zero or negative sizes return "0" with no unit.
     */
    public static String formatFileSize(long size) {
        if(size <= 0) return "0";
        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        // The pattern groups thousands and keeps at most one decimal, so 1,048,575 bytes stays in
        // group 1 and rounds to "1,024 KB" rather than moving up to MB.
        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * The name up to its last dot, so "clip.v2.mp4" gives "clip.v2". A name without a dot is all
     * base name.
     */
    public static String baseName(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /**
     * Reads the video's size from the file itself as width then height, for example
     * "1920 x 1080"; missing metadata shows as "null". A file that is gone or unreadable gives
     * null. The retriever is released either way.
     */
    @SneakyThrows
    public static String readResolution(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            return width + " x " + height;
        } catch (RuntimeException e) {
            return null;
        } finally {
            retriever.release();
        }
    }

    /**
     * Builds the popup but does not show it. It has three rows, Properties, Rename and Delete, in
     * that order, so a click handler the caller adds sees them at positions 0, 1 and 2.
     */
    public ListPopupWindow createPopupMenu(Context context, View anchorView){

        ListPopupWindow popupMenu = new ListPopupWindow(context);

        List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
        if (listItems.isEmpty()) {
            listItems.clear();
            Map<String, Object> listItem = new HashMap<String, Object>();
            listItem.put("item_title", "Properties");
            listItems.add(listItem);

            listItem = new HashMap<String, Object>();
            listItem.put("item_title", "Rename");
            listItems.add(listItem);

            listItem = new HashMap<String, Object>();
            listItem.put("item_title", "Delete");
            listItems.add(listItem);

        }

        // Binds each map's "item_title" value to the item_text view inside the media_menu_item row
        // layout.
        SimpleAdapter menuAdapter = new SimpleAdapter(context, listItems,
                R.layout.media_menu_item, new String[] {"item_title"},
                new int[] {R.id.item_text});

        popupMenu.setAnchorView(anchorView);
        popupMenu.setAdapter(menuAdapter);
        // Converts 130 dp to pixels with rounding; at density 2.0 this is 260 px.
        int width = (int) (130*context.getApplicationContext().getResources().getDisplayMetrics().density + 0.5f);
        popupMenu.setWidth(width);
        // Shifting by the anchor width minus the popup width lines up the popup's right edge with
        // the anchor's right edge. For a 300 px anchor and a 260 px popup it moves 40 px right.
        popupMenu.setHorizontalOffset(anchorView.getWidth()-width);

        return popupMenu;
    }

    /**
     * Fills the caller's EditText with the current title and uses it as the dialog body. Both
     * buttons get no listener and simply dismiss, so the caller does any renaming and reads the
     * new name from its own EditText reference.
     */
    public AlertDialog createRenameDialog(Context context, String videoTitle, EditText editText){

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Rename file");
        editText.setText(videoTitle);
        builder.setView(editText);
        builder.setPositiveButton("Ok", null);
        builder.setNegativeButton("Cancel", null);

        return builder.create();
    }
}
