/*
 * Lists videos from a list that may mix NativeAd objects with VideoItem entries. Ads get an ad
 * row, and videos get a row with thumbnail, title, duration and saved playback progress. Selection
 * is kept on each VideoItem: a long press toggles it, recolors the row and turns on selectionMode,
 * after which a tap acts as a long press. clearSelection and getSelectedItems walk the whole list,
 * skipping ads, to reset or collect that state. Progress comes from an integer preference keyed by
 * the video's path and is shown as a percentage and a disabled seek bar.
 */
package com.rallerel.video.player.activities.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.NativeAdsManager;
import com.rallerel.video.player.R;
import com.rallerel.video.player.models.VideoItem;
import com.rallerel.video.player.c.MediaUtils;
import com.rallerel.video.player.d.PrefUtils;
import com.rallerel.video.player.view_controllers.ItemActionListener;

import java.util.ArrayList;

public class VideoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Shared with the caller, so selection flags set on its VideoItem objects survive rebinds and
     * are what getSelectedItems reads.
     */
    ArrayList<Object> items = new ArrayList<>();
    /**
     * Public so callers can read it; long presses set it and clearSelection resets it.
     */
    public boolean selectionMode = false;
    private Context context;
    private ItemActionListener listener;

    public VideoListAdapter(Context context, ArrayList<Object> items, ItemActionListener listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;

        // This manager is discarded and never loaded, so ads come only from
        // NativeAd objects the caller puts in items.
        new NativeAdsManager(context, "YOUR_PLACEMENT_ID", items.size() / 7);
    }

    @Override
    public int getItemCount() {
        if (items == null)
            return 0;
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {

        // Type 1 marks an ad entry, and onCreateViewHolder uses the same number to inflate the ad
        // layout.
        if (items.get(position) instanceof NativeAd) {
            return 1;
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Any holder that is not a video holder is taken as an ad holder, which matches the two
        // kinds onCreateViewHolder makes.
        if (holder instanceof VideoViewHolder) {
            ((VideoViewHolder) holder).bind(position, (VideoItem) items.get(position));
        } else {
            VideoAdHolder adHolder = (VideoAdHolder) holder;

            NativeAd ad = (NativeAd) items.get(position);
            View adView = NativeAdView.render(context, ad, NativeAdView.Type.HEIGHT_300);
            // The container is emptied first because a recycled ad row still holds the ad view
            // from its previous bind.
            adHolder.adContainer.removeAllViews();
            adHolder.adContainer.addView(adView);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.banner_ad_row, parent, false);
            return new VideoAdHolder(v);
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_list_item, parent, false);
        return new VideoViewHolder(view);
    }

    public class VideoViewHolder extends RecyclerView.ViewHolder {

        ImageView iconView;
        TextView titleView, percentView, durationView;
        ImageView optionsView;
        SeekBar progressBar;
        View progressLayout, rowView;

        public VideoViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.txtTitle);
            percentView = v.findViewById(R.id.progress_percent);
            durationView = v.findViewById(R.id.txtduration);
            iconView = v.findViewById(R.id.imgIcon);
            progressBar = v.findViewById(R.id.progress_seekbar);
            // Disabled so the bar only shows progress and cannot be dragged.
            progressBar.setEnabled(false);
            progressLayout = v.findViewById(R.id.progress_layout);
            rowView = v.findViewById(R.id.video_item_row);
            optionsView = v.findViewById(R.id.video_options);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Clipping to the outline makes the icon follow the shape of its background, a
                // call only available from Lollipop on.
                iconView.setClipToOutline(true);
            }
        }

        public void bind(final int position, final VideoItem item) {
            // A thumbnail is loaded from the path only when the item has none; an item that has
            // one shows it in place of what the recycled view showed.
            if (item.getThumbnail() == null) {
                RequestBuilder<Drawable> request = Glide.with(iconView.getContext()).load(item.getPath());
                request.centerCrop();
                request.placeholder(R.drawable.ic_video_item_place_holder);
                request.dontAnimate();
                request.error(R.drawable.ic_video_item_place_holder);
                request.into(iconView);
            } else {
                // Clearing cancels any Glide request still pending for this recycled view, so a
                // late image cannot replace the bitmap set next.
                Glide.with(iconView.getContext()).clear(iconView);
                iconView.setImageBitmap(item.getThumbnail());
            }
            // The color is set on every bind because a recycled row keeps the color of the item it
            // showed before.
            rowView.setBackgroundColor(item.isSelected() ? Color.LTGRAY : Color.WHITE);
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap in selection mode is handled as a long press, which toggles the row.
                    // Otherwise the listener gets the item's index instead of the adapter position
                    // used by long press and options.
                    if (selectionMode)
                        rowView.performLongClick();
                    else
                        listener.onItemClick(item.getIndex(), v);
                }
            });
            rowView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The listener is told before the flag flips, so it sees the item's state from
                    // before this press.
                    listener.onItemLongClick(position, v);
                    item.setSelected(!item.isSelected());
                    rowView.setBackgroundColor(item.isSelected() ? Color.LTGRAY : Color.WHITE);
                    // The first long press switches the adapter into selection mode;
                    // clearSelection ends it.
                    selectionMode = true;
                    return true;
                }
            });
            optionsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onOptionsClick(position, v);
                }
            });
            titleView.setText(item.getTitle());
            titleView.setSelected(true);
            progressBar.setMax(item.getDuration());
            // The preference key is the video path. A stored value of zero or below, or a zero
            // duration, hides the progress row; the duration check also keeps the float division
            // from giving an infinite percentage.
            int savedProgress = PrefUtils.getIntPreference(iconView.getContext(), item.getPath());
            if (savedProgress > 0 && item.getDuration() > 0) {
                // Example: 30000 saved out of a 120000 duration gives 25%.
                float percent = (savedProgress / (float) item.getDuration()) * 100;
                // Rounding goes to the nearest whole percent: 1000 out of 120000 (0.83%) shows as
                // 1%, and 500 out of 120000 (0.42%) shows as 0%.
                long percentLong = Math.round(percent);
                percentView.setText(percentLong + "%");
                progressBar.setProgress(savedProgress);
                progressLayout.setVisibility(View.VISIBLE);
            } else
                progressLayout.setVisibility(View.GONE);
            durationView.setText(MediaUtils.formatTime(item.getDuration()));
        }
    }

    /**
     * This unselects every VideoItem, skips ad rows, ends selection mode and redraws the whole list.
     */
    public void clearSelection() {
        selectionMode = false;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof VideoItem) {
                if (((VideoItem) items.get(i)).isSelected())
                    ((VideoItem) items.get(i)).setSelected(false);
            }
        }
        // A full redraw is needed because each bound row sets its background from isSelected, and
        // any row may have changed.
        notifyDataSetChanged();
    }

    /**
     * Returns the selected videos in list order with ad entries skipped. The result is an empty
     * list when nothing is selected, never null.
     */
    public ArrayList<VideoItem> getSelectedItems() {
        ArrayList<VideoItem> selected = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof VideoItem) {
                if (((VideoItem) items.get(i)).isSelected())
                    selected.add((VideoItem) items.get(i));
            }
        }
        return selected;
    }

    public static class VideoAdHolder extends RecyclerView.ViewHolder {
        LinearLayout adContainer;

        VideoAdHolder(View v) {
            super(v);
            adContainer = (LinearLayout) v.findViewById(R.id.fbBannerAdContainer); //Ad Container.
        }
    }
}
