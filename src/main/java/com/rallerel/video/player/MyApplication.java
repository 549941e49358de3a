package com.rallerel.video.player;

import android.app.Application;

import com.rallerel.video.player.models.VideoItem;

import java.util.ArrayList;

/**
 * Holds the list that the list screens hand to the players, which read it by index.
 */
public class MyApplication extends Application {

    public static ArrayList<VideoItem> videoList = new ArrayList<>();
}
