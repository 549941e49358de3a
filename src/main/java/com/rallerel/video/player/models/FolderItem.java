package com.rallerel.video.player.models;

import java.util.ArrayList;

import lombok.Getter;
import lombok.Setter;

/**
 * A folder of media files. It is made for its first file, so its count starts at 1.
 */
@Getter
@Setter
public class FolderItem {
    String path;
    String name;
    int count = 1;
    long totalSize;
    int totalDuration;
    int index;
    ArrayList<VideoItem> videos = new ArrayList<>();
}
