package com.rallerel.video.player.models;

import lombok.Getter;
import lombok.Setter;

/**
 * The texts that the properties dialog shows for one media file.
 */
@Getter
@Setter
public class VideoInfo {
    String fileName;
    String location;
    String duration;
    String size;
    String resolution;
}
