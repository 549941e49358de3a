/*
 * Lists audio entries from a shared list in which NativeAd objects may sit between VideoItem
 * entries, giving ads an ad row and other entries a music row. A music row shows the title, artist
 * and album, the formatted duration, and an artwork image loaded by Glide from the item's path.
 * While the public selectionMode flag is true, a tap on a row is turned into a long press instead
 * of an item click. Options taps go to the ItemActionListener with the adapter position.
 */
package com.rallerel.video.player.activities.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.rallerel.video.player.view_controllers.ItemActionListener;

import java.util.ArrayList;

public class MusicListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    ArrayList<Object> items = new ArrayList<>();
    /**
     * Read by row taps; nothing in this class sets it after construction, so it is switched from
     * outside.
     */
    public boolean selectionMode = false;
    private Context context;
    private ItemActionListener listener;

    public MusicListAdapter(Context context, ArrayList<Object> items, ItemActionListener listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
        // The manager is never kept or asked to load, so no ads come from here;
        // ads appear only if the caller already put NativeAd objects into items. With fewer than 7
        // items the requested count is 0.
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
        // Type 1 is an ad row and 0 a music row, matching the branch in onCreateViewHolder.
        if (items.get(position) instanceof NativeAd) {
            return 1;
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Non-music holders are taken to be ad holders, which holds while onCreateViewHolder
        // creates only these two kinds.
        if (holder instanceof MusicViewHolder) {
            ((MusicViewHolder) holder).bind(position, (VideoItem) items.get(position));
        } else {
            MusicAdHolder adHolder = (MusicAdHolder) holder;

            NativeAd ad = (NativeAd) items.get(position);
            View adView = NativeAdView.render(context, ad, NativeAdView.Type.HEIGHT_300);
            // Clearing first keeps a recycled ad row from stacking a second ad view on top of the
            // old one.
            adHolder.adContainer.removeAllViews();
            adHolder.adContainer.addView(adView);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.banner_ad_row, parent, false);
            return new MusicAdHolder(v);
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.music_list_item, parent, false);
        return new MusicViewHolder(view);
    }

    public class MusicViewHolder extends RecyclerView.ViewHolder {

        ImageView iconView;
        TextView titleView, infoView, durationView;
        ImageView optionsView;
        View rowView;

        public MusicViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.txtTitle);
            infoView = v.findViewById(R.id.txt_music_info);
            durationView = v.findViewById(R.id.txtduration);
            iconView = v.findViewById(R.id.imgIcon);
            rowView = v.findViewById(R.id.music_item_row);
            optionsView = v.findViewById(R.id.music_options);
        }

        /**
         * Listeners are rebuilt on each bind so they capture this item and position, not those of
         * the row's earlier content.
         */
        public void bind(final int position, final VideoItem item) {
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In selection mode a tap runs the row's long-click handling. Otherwise the
                    // listener gets the item's own index rather than the adapter position used for
                    // options.
                    if (selectionMode)
                        rowView.performLongClick();
                    else
                        listener.onItemClick(item.getIndex(), v);
                }
            });

            optionsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike the row tap, this reports the adapter position, which counts ad rows.
                    listener.onOptionsClick(position, v);
                }
            });

            infoView.setText(item.getArtist() + " | " + item.getAlbum());
            // Glide loads artwork from the file path. The same drawable shows while loading and on
            // failure, and dontAnimate skips the fade when the image arrives.
            RequestBuilder<Drawable> request = Glide.with(iconView.getContext()).load(item.getPath());
            request.centerCrop();
            request.placeholder(R.drawable.ic_music_item_place_holder);
            request.dontAnimate();
            request.error(R.drawable.ic_music_item_place_holder);
            request.into(iconView);
            titleView.setText(item.getTitle());
            // Selecting the title lets it scroll when the layout sets it to marquee ellipsizing.
            titleView.setSelected(true);
            durationView.setText(MediaUtils.formatTime(item.getDuration()));
        }
    }

    public static class MusicAdHolder extends RecyclerView.ViewHolder {
        LinearLayout adContainer;

        MusicAdHolder(View v) {
            super(v);
            adContainer = (LinearLayout) v.findViewById(R.id.fbBannerAdContainer); //Ad Container.
        }
    }
}
