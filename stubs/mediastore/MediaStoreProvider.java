// Stand-in for the device's media store, which Robolectric lacks: video and audio tables in
// SQLite, served under MediaStore.AUTHORITY. Register it with
// Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY).
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class MediaStoreProvider extends ContentProvider {

    private static final String VIDEO = "video";
    private static final String AUDIO = "audio";

    private static final int VIDEO_DIR = 1;
    private static final int AUDIO_DIR = 2;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(MediaStore.AUTHORITY, "external/video/media", VIDEO_DIR);
        MATCHER.addURI(MediaStore.AUTHORITY, "external/audio/media", AUDIO_DIR);
    }

    private SQLiteOpenHelper helper;

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, "media.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(createTable(VIDEO));
            db.execSQL(createTable(AUDIO));
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        private static String createTable(String table) {
            return "CREATE TABLE " + table + " ("
                    + MediaStore.MediaColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + MediaStore.MediaColumns.DATA + " TEXT, "
                    + MediaStore.MediaColumns.DISPLAY_NAME + " TEXT, "
                    + MediaStore.MediaColumns.SIZE + " INTEGER, "
                    + MediaStore.MediaColumns.DURATION + " INTEGER, "
                    + MediaStore.Audio.AudioColumns.ARTIST + " TEXT, "
                    + MediaStore.Audio.AudioColumns.ALBUM + " TEXT)";
        }
    }

    @Override
    public boolean onCreate() {
        helper = new Helper(getContext());
        return true;
    }

    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case VIDEO_DIR:
                return VIDEO;
            case AUDIO_DIR:
                return AUDIO;
            default:
                // Only the two table URIs match here, so an item URI such as insert returns (table
                // URI plus an ID) throws, though the device's media store accepts it.
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String table = table(uri);
        Cursor cursor = helper.getReadableDatabase().query(table, projection,
                selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        long id = helper.getWritableDatabase().insert(table, null, values);
        Uri itemUri = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(uri, null);
        return itemUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        SQLiteDatabase db = helper.getWritableDatabase();

        // As on a device, deleting a media row also deletes the file it points at.
        List<String> paths = new ArrayList<>();
        Cursor cursor = db.query(table, new String[]{MediaStore.MediaColumns.DATA}, selection,
                selectionArgs, null, null, null);
        try {
            while (cursor.moveToNext()) {
                if (!cursor.isNull(0)) {
                    paths.add(cursor.getString(0));
                }
            }
        } finally {
            cursor.close();
        }
        for (String path : paths) {
            new File(path).delete();
        }

        int count = db.delete(table, selection, selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Update changes no row and returns 0 in this stub, unlike the device's media store, which
        // writes the values into the matched rows.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // This stub gives null for every URI, where the device's media store returns a MIME type
        // for its tables.
        return null;
    }
}
