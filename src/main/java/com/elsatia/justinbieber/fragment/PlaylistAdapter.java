/*
 * Binds a list of VideoInfo items to RecyclerView rows and filters them by song name. The adapter
 * holds two list references. mData is the source list, and mDataFiltered is the list the rows
 * show. Both point to one list until a non-empty filter publishes a new one, so removeItem and
 * restoreItem also change the source list while no filter is active. After setEnableFavorite turns
 * favorites on, each row shows a heart that reads and toggles the video's entry in
 * PlaylistStorageManager. Row taps go to the listener given to setOnItemClickListener.
 */
package com.elsatia.justinbieber.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.elsatia.justinbieber.R;
import com.elsatia.justinbieber.storage.PlaylistStorageManager;
import com.elsatia.justinbieber.utils.VideoInfo;

import java.util.ArrayList;
import java.util.List;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.PlaylistViewHolder> implements Filterable {

    /**
     * Source list that performFiltering scans; only the constructor and setData replace it.
     */
    private List<VideoInfo> mData;
    /**
     * List the rows show; getItemCount, onBindViewHolder and getData all index into it, so every
     * position the adapter hands out refers to this list.
     */
    private List<VideoInfo> mDataFiltered;
    private Context mContext;
    private OnItemClickListener mOnItemClickListener;
    /**
     * Read both when a view holder is created (heart visibility) and on each bind (heart icon and
     * click), so rows created before setEnableFavorite keep the visibility chosen at creation.
     */
    private boolean enableFavorite;
    /**
     * Stays null until setEnableFavorite; bound rows use it only while enableFavorite is true, so
     * enabling favorites needs a non-null manager.
     */
    private PlaylistStorageManager storageManager;

    public PlaylistAdapter(Context mContext, List<VideoInfo> mData) {
        this.mContext = mContext;
        this.mData = mData;
        // No copy is made, so removals and inserts through this adapter reach the caller's list.
        this.mDataFiltered = mData;
    }

    public void setEnableFavorite(boolean enableFavorite, PlaylistStorageManager storageManager){
        this.enableFavorite = enableFavorite;
        this.storageManager = storageManager;
    }


    @NonNull
    @Override
    public PlaylistViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(mContext).inflate(R.layout.playlist_row_item, parent, false);
        return new PlaylistViewHolder(row);
    }

    @Override
    public void onBindViewHolder(@NonNull PlaylistViewHolder holder, int position) {
        // Animations are set on every bind, so a row replays its fade each time it is recycled
        // into view.
        holder.img_user.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_transition_animation));
        holder.container.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_scale_animation));
        VideoInfo videoInfo = mDataFiltered.get(position);
        String name = videoInfo.getSongName();
        String descr = videoInfo.getSongContent();

        // Descriptions over 48 characters are cut and get "...", e.g. a 60-character text shows
        // its first 48 characters plus the ellipsis (51 characters); null goes to setText as is.
        if (descr != null && descr.length() > 48)
            holder.tv_content.setText(descr.substring(0, 48) + "...");
        else holder.tv_content.setText(descr);

        // Same rule for titles with a 30-character cap: a 42-character name becomes 30 characters
        // plus "...".
        if (name != null && name.length() > 30)
            holder.tv_title.setText(name.substring(0, 30) + "...");
        else holder.tv_title.setText(name);

        holder.tv_date.setText(videoInfo.getDate());

        // Clearing on a null thumbnail stops a recycled row from keeping the previous item's image
        // or a pending load.
        if (videoInfo.getThumbnail() != null) {
            Glide.with(mContext)
                    .load(videoInfo.getThumbnail())
                    .transform(new CenterCrop(), new RoundedCorners(45))
                    .into(holder.img_user);
        } else Glide.with(mContext).clear(holder.img_user);

        if (enableFavorite) {
            setFavoriteDrawable(videoInfo, holder.favorite);
            // The handler asks storage again on each tap instead of caching a flag, so two taps
            // add and then remove the video; a later bind replaces this listener with one for the
            // new item.
            holder.favorite.setOnClickListener(view -> {
                if ((storageManager.getSingleVideo(videoInfo.getVideoId()) != null)) {
                    storageManager.delete(videoInfo.getVideoId());
                } else {
                    storageManager.insert(videoInfo);
                }

                setFavoriteDrawable(videoInfo, holder.favorite);
            });
        }
    }

    /**
     * Pink heart when storage returns a row for the video id, white outline otherwise; each call
     * costs one storage lookup.
     */
    private void setFavoriteDrawable(VideoInfo videoInfo, ImageView imageView) {
        if ((storageManager.getSingleVideo(videoInfo.getVideoId()) != null)) {
            imageView.setImageResource(R.drawable.ic_favorite_pink_24dp);
        } else {
            imageView.setImageResource(R.drawable.ic_favorite_border_white_24dp);
        }
    }

    /**
     * Returns the shown list, so positions from row clicks and swipes must be looked up here, not
     * in the unfiltered list.
     */
    public List<VideoInfo> getData() {
        return mDataFiltered;
    }

    /**
     * Removes only from the shown list and does not touch storage; notifyItemRemoved animates just
     * this row.
     */
    void removeItem(int position) {
        mDataFiltered.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Reverses removeItem; position must lie in 0..size of the shown list or add throws.
     */
    void restoreItem(VideoInfo item, int position) {
        mDataFiltered.add(position, item);
        notifyItemInserted(position);
    }

    /**
     * Replaces both lists with the same object, which drops any active filter, then redraws every
     * row.
     */
    public void setData(List<VideoInfo> data) {
        this.mData = data;
        this.mDataFiltered = data;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mDataFiltered.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // An empty constraint restores the full list. Otherwise the match is a
                // case-insensitive substring test on the song name, so constraint and every
                // getSongName must be non-null. This runs on a worker thread, so the adapter's list
                // is only replaced in publishResults.
                String charString = constraint.toString();
                List<VideoInfo> filtered;
                // An empty query returns the source list itself, so removals and inserts again
                // reach mData after the filter is cleared.
                if (charString.isEmpty())
                    filtered = mData;
                else {
                    // A new list is built so that filtering never changes mData.
                    List<VideoInfo> filterList = new ArrayList<>();
                    for (VideoInfo data : mData) {
                        if (data.getSongName().toLowerCase().contains(charString.toLowerCase()))
                            filterList.add(data);
                    }
                    filtered = filterList;
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = filtered;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The cast holds because performFiltering always stores a List<VideoInfo>; after a
                // non-empty query this is a separate list, so removeItem no longer changes mData.
                mDataFiltered = (List<VideoInfo>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Inner, non-static holder so it can read the adapter's enableFavorite and
     * mOnItemClickListener.
     */
    public class PlaylistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        RelativeLayout container;
        TextView tv_title;
        TextView tv_content;
        ImageView favorite;
        TextView tv_date;
        ImageView img_user;

        PlaylistViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container);
            tv_title = itemView.findViewById(R.id.tv_title);
            tv_content = itemView.findViewById(R.id.tv_description);
            tv_date = itemView.findViewById(R.id.tv_date);
            img_user = itemView.findViewById(R.id.img_user);
            favorite = itemView.findViewById(R.id.tv_favorite);

            // The heart's visibility is fixed here once per holder, not on each bind.
            if (enableFavorite) setFavoriteVisible(true);
            else setFavoriteVisible(false);

            container.setOnClickListener(this);
            container.setBackgroundResource(R.drawable.card_bg_dark);
        }

        @Override
        public void onClick(View view) {
            // A listener must have been set through setOnItemClickListener before any row is
            // tapped; the position refers to the shown list.
            mOnItemClickListener.onItemClick(view, getAdapterPosition());
        }

        private void setFavoriteVisible(boolean visible) {
            if (visible)
                favorite.setVisibility(View.VISIBLE);
            else
                favorite.setVisibility(View.GONE);
        }
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    /**
     * Receives the tapped container view and the row's position in the shown list.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
