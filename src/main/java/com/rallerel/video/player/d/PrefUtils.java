/*
 * Stores and reads the last playback position of each video in the default shared preferences. The
 * key is the video's file path, and 0 means start from the beginning.
 */
package com.rallerel.video.player.d;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.rallerel.video.player.models.VideoItem;

public class PrefUtils {

    public static int getIntPreference(Context context, String path){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(path, 0);
    }

    /**
     * Returns the saved position only when it is before the given duration. So a video saved at
     * 60,000 ms with a 60,000 ms duration restarts at 0.
     */
    public static int getIntPreferenceIfBelow(Context context, String path, int duration){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int preference = prefs.getInt(path, 0);
        if(preference < duration){
            return preference;
        }else {
            return 0;
        }
    }

    public static void saveItemPosition(Context appContext, VideoItem videoItem){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(videoItem.getPath(), videoItem.getLastPosition()).commit();
    }
}
