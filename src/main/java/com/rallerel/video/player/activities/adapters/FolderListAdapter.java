/*
 * Shows folders, and any ad objects mixed into the same list, as rows in a RecyclerView. Each
 * entry's runtime type picks the row kind. A NativeAd gets an ad row rendered into a container,
 * and anything else is cast to FolderItem and shown with its name and item count. Taps, long
 * presses and the options icon are forwarded to the ItemActionListener with the row's position.
 * The label string given to the constructor is reused for every count text.
 */
package com.rallerel.video.player.activities.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.NativeAdsManager;
import com.rallerel.video.player.R;
import com.rallerel.video.player.models.FolderItem;
import com.rallerel.video.player.view_controllers.ItemActionListener;

import java.util.ArrayList;

public class FolderListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds FolderItem and NativeAd objects side by side. The constructor replaces this initial
     * list with the caller's, so the adapter reads the caller's own list and sees changes the
     * caller makes to it.
     */
    ArrayList<Object> items = new ArrayList<>();
    /**
     * Singular noun appended to each count; bind adds "s" when the count is above one.
     */
    String itemLabel;
    private ItemActionListener listener;
    private Context context;

    public FolderListAdapter(Context context, String label, ArrayList<Object>  items, ItemActionListener listener) {
        this.items = items;
        this.context = context;
        this.itemLabel = label;
        this.listener = listener;

        // This manager is never kept or loaded; ads show only if NativeAd objects are
        // already in items. Fewer than 5 items requests 0 ads.
        new NativeAdsManager(context, "YOUR_PLACEMENT_ID", items.size() / 5);
    }

    @Override
    public int getItemCount() {
        if (items == null)
            return 0;
        return items.size();
    }

    /**
     * View type 1 marks an ad row and 0 a folder row. onCreateViewHolder branches on these same
     * numbers, so the two must stay in step.
     */
    public int getItemViewType(int position) {
        if (items.get(position) instanceof NativeAd) {
            return 1;
        }
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.banner_ad_row, parent, false);
            return new FolderAdHolder(v);
        }

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.folder_list_item, parent, false);
        return new FolderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder class, not the item, decides the branch here. This works because
        // getItemViewType and onCreateViewHolder gave ad entries an ad holder.
        if (holder instanceof FolderViewHolder) {
            FolderViewHolder folderViewHolder = (FolderViewHolder) holder;
            FolderItem model = (FolderItem) items.get(position);
            folderViewHolder.bind(holder.getAdapterPosition(), model);
        } else {
            FolderAdHolder adHolder = (FolderAdHolder) holder;

            NativeAd ad = (NativeAd) items.get(position);
            // Any earlier ad view is removed before adding, since a recycled ad row still holds
            // the view from its last bind.
            View adView = NativeAdView.render(context, ad, NativeAdView.Type.HEIGHT_300);
            adHolder.adContainer.removeAllViews();
            adHolder.adContainer.addView(adView);
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row index, so it changes whenever rows shift.
        return position;
    }

    public class FolderViewHolder extends RecyclerView.ViewHolder {

        TextView nameView, countView;
        ImageView optionsView;
        View rowView;

        public FolderViewHolder(View v) {
            super(v);
            nameView = v.findViewById(R.id.folder_name);
            countView = v.findViewById(R.id.no_of_videos);
            rowView = v.findViewById(R.id.folder_item_row);
            optionsView = v.findViewById(R.id.folder_options);
        }

        /**
         * The position is captured when the row is bound, and the three listeners report that
         * value until the row is bound again.
         */
        public void bind(final int position, FolderItem model) {
            nameView.setText(model.getName());
            // Example with label "video": count 1 gives "1 video", count 3 gives "3 videos", and
            // count 0 stays "0 video" because only counts above one are pluralized.
            String label = " " + itemLabel;
            if (model.getCount() > 1) {
                label += "s";
            }
            countView.setText(model.getCount() + label);
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(position, v);
                }
            });
            rowView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    listener.onItemLongClick(position, v);
                    // Returning true marks the long press as handled, so it does not also fire as
                    // a click.
                    return true;
                }
            });
            optionsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onOptionsClick(position, v);
                }
            });
        }
    }

    public static class FolderAdHolder extends RecyclerView.ViewHolder {
        LinearLayout adContainer;

        FolderAdHolder(View v) {
            super(v);
            adContainer = (LinearLayout) v.findViewById(R.id.fbBannerAdContainer); //Ad Container.
        }
    }
}
