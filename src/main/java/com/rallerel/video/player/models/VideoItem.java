package com.rallerel.video.player.models;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One video or audio file. path is the file's full path and folderPath its folder; index is the
 * item's place in the list that is handed to the player.
 */
@Getter
@Setter
public class VideoItem implements Parcelable {
    int id;
    String name;
    String path;
    String folderPath;
    String folderName;
    String fileName;
    String artist;
    String album;
    long size;
    int duration;
    int index;
    int itemIndex;
    int folderIndex;
    int lastPosition;
    boolean selected;
    boolean deleted;
    Bitmap thumbnail;

    public VideoItem() {
    }

    protected VideoItem(Parcel in) {
        id = in.readInt();
        name = in.readString();
        path = in.readString();
        folderPath = in.readString();
        folderName = in.readString();
        fileName = in.readString();
        artist = in.readString();
        album = in.readString();
        size = in.readLong();
        duration = in.readInt();
        index = in.readInt();
        itemIndex = in.readInt();
        folderIndex = in.readInt();
        lastPosition = in.readInt();
        selected = in.readInt() != 0;
        deleted = in.readInt() != 0;
        thumbnail = in.readParcelable(Bitmap.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(path);
        dest.writeString(folderPath);
        dest.writeString(folderName);
        dest.writeString(fileName);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeLong(size);
        dest.writeInt(duration);
        dest.writeInt(index);
        dest.writeInt(itemIndex);
        dest.writeInt(folderIndex);
        dest.writeInt(lastPosition);
        dest.writeInt(selected ? 1 : 0);
        dest.writeInt(deleted ? 1 : 0);
        dest.writeParcelable(thumbnail, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VideoItem> CREATOR = new Creator<VideoItem>() {
        @Override
        public VideoItem createFromParcel(Parcel in) {
            return new VideoItem(in);
        }

        @Override
        public VideoItem[] newArray(int size) {
            return new VideoItem[size];
        }
    };

    /**
     * Nothing sets a separate title: a row shows the file's name.
     */
    public String getTitle() {
        return name;
    }

    /**
     * Gives each item of the player's list its place in it again, after items were removed.
     */
    public static void renumber(List<?> items) {
        for (int i = 0; i < items.size(); i++) {
            ((VideoItem) items.get(i)).setIndex(i);
        }
    }
}
