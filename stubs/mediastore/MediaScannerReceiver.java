// Stand-in for the device's media scanner, which Robolectric lacks: it receives
// Intent.ACTION_MEDIA_SCANNER_SCAN_FILE and brings the media-store stand-in in line with what is on
// disk at the intent's path (a file: URI, the only kind it takes). Register it with
// register(context) wherever MediaStoreProvider is registered.
package mediastore;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings("deprecation")
public class MediaScannerReceiver extends BroadcastReceiver {

    static final List<String> VIDEO = Arrays.asList("mp4", "mkv", "avi", "3gp", "webm", "mov");
    static final List<String> AUDIO = Arrays.asList("mp3", "m4a", "aac", "ogg", "wav", "flac");

    private static final Uri[] TABLES = {MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI};

    public static void register(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        filter.addDataScheme("file");
        context.registerReceiver(new MediaScannerReceiver(), filter, Context.RECEIVER_EXPORTED);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        scan(context, new File(intent.getData().getPath()));
    }

    /**
     * Where nothing exists at file, removes the rows whose DATA is its path or lies below it; else
     * adds a row for each video or audio file at or below it that has none.
     */
    public static void scan(Context context, File file) {
        ContentResolver resolver = context.getContentResolver();
        String data = MediaStore.MediaColumns.DATA;
        if (!file.exists()) {
            for (Uri table : TABLES) {
                resolver.delete(table, data + "=? OR instr(" + data + ", ?)=1",
                        new String[]{file.getPath(), file.getPath() + "/"});
            }
            return;
        }
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            Arrays.sort(files == null ? new File[0] : files);
            for (File child : files == null ? new File[0] : files) {
                scan(context, child);
            }
            return;
        }
        String extension = file.getName().substring(file.getName().lastIndexOf('.') + 1).toLowerCase();
        Uri table = VIDEO.contains(extension) ? TABLES[0] : AUDIO.contains(extension) ? TABLES[1] : null;
        if (table == null) {
            return;
        }
        try (Cursor cursor = resolver.query(table, null, data + "=?", new String[]{file.getPath()}, null)) {
            if (cursor.getCount() > 0) {
                return;
            }
        }
        ContentValues values = new ContentValues();
        values.put(data, file.getPath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(file.getPath());
            values.put(MediaStore.MediaColumns.DURATION,
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            values.put(MediaStore.Audio.AudioColumns.ARTIST,
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
            values.put(MediaStore.Audio.AudioColumns.ALBUM,
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
        } catch (RuntimeException | IOException e) {
            // a file the decoder can't read is listed without them
        }
        resolver.insert(table, values);
    }
}
