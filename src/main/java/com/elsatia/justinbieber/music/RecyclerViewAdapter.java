/*
 * Shows songs in a RecyclerView, binding each VideoInfo's thumbnail, name, artist and duration
 * into a row and passing row taps to a ResultOnClickListener. The list is shared with the caller
 * by reference; removeItem and restoreItem change it in place and notify the view, so a removed
 * item can be put back at its old position.
 */
package com.elsatia.justinbieber.music;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.elsatia.custom.circle.CircleImageView;
import com.elsatia.justinbieber.R;
import com.elsatia.justinbieber.utils.ResultOnClickListener;
import com.elsatia.justinbieber.utils.VideoInfo;

import java.util.List;

public class RecyclerViewAdapter  extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {
    private ResultOnClickListener mListener;
    private final List<VideoInfo> mValues;
    private Context con;


    /**
     * Keeps the caller's list rather than a copy, so removals here change it too, and outside
     * changes need a notify call.
     */
    RecyclerViewAdapter(Context con, List<VideoInfo> items) {
        this.con = con;
        mValues = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.content_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);

        // Glide loads the thumbnail asynchronously and cancels an earlier load into the same view
        // when a row is reused.
        Glide.with(con).load(holder.mItem.getThumbnail()).into(holder.mCoverView);
        holder.mTitleView.setText(holder.mItem.getSongName());
        holder.mArtistView.setText(holder.mItem.getArtist());
        holder.mDurationView.setText(holder.mItem.getDuration());

    }

    /**
     * May stay null, in which case taps are ignored.
     */
    void setListener(ResultOnClickListener listener) {
        mListener = listener;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        final View mView;
        final CircleImageView mCoverView;
        final TextView mTitleView;
        final TextView mArtistView;
        final TextView mDurationView;
        VideoInfo mItem;

        ViewHolder(View view) {
            super(view);
            mView = view;
            mCoverView = mView.findViewById(R.id.cover);
            mTitleView = mView.findViewById(R.id.title);
            mArtistView = mView.findViewById(R.id.artist);
            mDurationView = mView.findViewById(R.id.duration);
            // The position is read at click time rather than bind time, so it follows items
            // shifted by removeItem or restoreItem; a row being removed has none.
            mView.setOnClickListener(view1 -> {
                if (mListener != null) {
                    int pos = getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) mListener.onClick(view1,mValues.get(pos));
                }
            });

        }

    }

    public List<VideoInfo> getData() {
        return mValues;
    }

    /**
     * Position must be within the list or the removal throws; restoreItem with the same item and
     * position undoes it.
     */
    public void removeItem(int position) {
        mValues.remove(position);
        notifyItemRemoved(position);
    }

    public void restoreItem(VideoInfo item, int position) {
        mValues.add(position, item);
        notifyItemInserted(position);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }
}
