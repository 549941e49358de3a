/*
 * Binds VideoItems to rows of a ListView. New rows are inflated from the given layout with their
 * options and progress views hidden. Each bind loads the file's thumbnail with Glide and sets its
 * title and formatted duration.
 */
package com.rallerel.video.player.view_controllers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.rallerel.video.player.R;
import com.rallerel.video.player.c.MediaUtils;
import com.rallerel.video.player.models.VideoItem;

import java.util.ArrayList;

/**
 * Rows of a ListView of videos: thumbnail, title and duration. The options control and the
 * progress stay hidden; these screens open a row's menu by a long press.
 */
public class VideoItemAdapter extends ArrayAdapter<VideoItem> {

    /**
     * This is the row layout's resource id; it must contain every view id that getView looks up.
     */
    int layout;

    public VideoItemAdapter(Context context, int layout, ArrayList<VideoItem> items) {
        super(context, layout, items);
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // The views are hidden only when a row is inflated. Recycled rows keep that state because
        // nothing here shows them again.
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(layout, parent, false);
            row.findViewById(R.id.video_options).setVisibility(View.GONE);
            row.findViewById(R.id.options_label).setVisibility(View.GONE);
            row.findViewById(R.id.progress_layout).setVisibility(View.GONE);
        }
        VideoItem item = getItem(position);
        ImageView iconView = row.findViewById(R.id.imgIcon);
        // Glide loads a frame from the file path and shows the placeholder while loading and on
        // failure. Loading into a recycled ImageView replaces the request made for that view's
        // earlier row.
        Glide.with(getContext()).load(item.getPath()).centerCrop()
                .placeholder(R.drawable.ic_video_item_place_holder)
                .error(R.drawable.ic_video_item_place_holder).into(iconView);
        ((TextView) row.findViewById(R.id.txtTitle)).setText(item.getTitle());
        ((TextView) row.findViewById(R.id.txtduration)).setText(MediaUtils.formatTime(item.getDuration()));
        return row;
    }
}
