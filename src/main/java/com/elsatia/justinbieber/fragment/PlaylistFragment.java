/*
 * Shows the saved playlist from PlaylistStorageManager in a RecyclerView under a header that sums
 * it up, and starts VideoActivity for one video or for all of them. onViewCreated loads the list
 * once into videos, and the adapter holds that same list object. Because of that, swipe removals
 * also shrink videos. A swipe removes the row at once and shows a Snackbar. The stored entry is
 * deleted only when the Snackbar closes without UNDO. The storage manager is opened in
 * onViewCreated and closed in onDestroyView, so it is usable only while the view exists.
 */
package com.elsatia.justinbieber.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.elsatia.justinbieber.MainActivity;
import com.elsatia.justinbieber.R;
import com.elsatia.justinbieber.VideoActivity;
import com.elsatia.justinbieber.storage.PlaylistStorageManager;
import com.elsatia.justinbieber.utils.SwipeToDeleteCallback;
import com.elsatia.justinbieber.utils.VideoIdsProvider;
import com.elsatia.justinbieber.utils.VideoInfo;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

public class PlaylistFragment extends Fragment {

    private RecyclerView playlistRecyclerView;
    private PlaylistAdapter playlistAdapter;
    /**
     * Same list object the adapter displays, so playAll and getTotalViews see rows already swiped
     * away.
     */
    private List<VideoInfo> videos;
    private Activity act;
    /**
     * The host activity must be a MainActivity or this cast throws ClassCastException.
     */
    MainActivity navAct = null;
    private PlaylistStorageManager storageManager;
    private ConstraintLayout rootLayout;
    private TextView tvTitle, tvSubs, tvSongs;
    private ImageView avatar;
    private FloatingActionButton playAllBtn;
    private View headerContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.playlist_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        act = getActivity();
        navAct = (MainActivity) getActivity();
        // Storage is opened and read once here, so onResume does not refresh the list. It is
        // closed with the view.
        storageManager = new PlaylistStorageManager(act);
        storageManager.open();
        Cursor cursor = storageManager.fetch();
        // The list is read once here; onResume does no reload, so storage changes made elsewhere
        // appear only after the view is rebuilt.
        videos = storageManager.toVideos(cursor);

        avatar = view.findViewById(R.id.avatar);
        tvTitle = view.findViewById(R.id.tv_title);
        tvSubs = view.findViewById(R.id.tv_subs);
        tvSongs = view.findViewById(R.id.tv_songs);
        playAllBtn = view.findViewById(R.id.play_all);
        rootLayout = view.findViewById(R.id.root_layout);
        headerContainer = view.findViewById(R.id.header_container);
        playlistRecyclerView = view.findViewById(R.id.playlist_rv);
        rootLayout.setBackgroundColor(getResources().getColor(R.color.black));

        playlistAdapter = new PlaylistAdapter(act, videos);
        playlistRecyclerView.setAdapter(playlistAdapter);
        playlistRecyclerView.setLayoutManager(new LinearLayoutManager(act));
        // position indexes the adapter's shown list, which is why the item is fetched through
        // getData.
        playlistAdapter.setOnItemClickListener((clicked, position) -> {
            VideoInfo item = playlistAdapter.getData().get(position);
            // The video id is passed as both the url and the videoId extra.
            openVideoActivity(item.getVideoId(), item.getVideoId());
        });

        playAllBtn.setOnClickListener(clicked -> playAll());

        // The header is shown and filled only here when at least one video exists, so its counts
        // reflect the list as loaded.
        if (videos != null && videos.size() > 0) {
            setHeaderInfo();
            headerContainer.setVisibility(View.VISIBLE);
        } else headerContainer.setVisibility(View.GONE);

        enableSwipeToDeleteAndUndo();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        storageManager.close();
    }

    private void setHeaderInfo() {
        // The first stored video supplies the header image and channel title.
        VideoInfo item = videos.get(0);

        Glide.with(act)
                .load(item.getThumbnail())
                .transform(new CenterCrop(), new RoundedCorners(25))
                .into(avatar);
        tvTitle.setText(item.getChannelTitle());
        // videos.size() and getTotalViews() are joined with a label, e.g. 3 items show "3 Songs".
        tvSongs.setText(videos.size() + " Songs");
        tvSubs.setText(getTotalViews() + " Views");
    }

    /**
     * Sums view counts stored as strings, skipping null and the literal "null": "1200", "null" and
     * "300" give 1500. Any other non-numeric string makes Long.parseLong throw
     * NumberFormatException.
     */
    private Long getTotalViews() {
        long viewCount = 0;
        for (VideoInfo videoInfo : videos) {
            if (videoInfo.getViewsCount() != null &&
                    !videoInfo.getViewsCount().equals("null"))
                viewCount += Long.parseLong(videoInfo.getViewsCount());
        }
        return viewCount;
    }

    /**
     * Single-video start: the videoIds extra is explicitly null, so VideoActivity gets no list
     * with this intent.
     */
    private void openVideoActivity(String url, String videoId) {
        Intent intent = new Intent(act, VideoActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("videoId", videoId);
        intent.putStringArrayListExtra("videoIds", null);
        startActivity(intent);
    }

    /**
     * Copies the ids into an array in list order and hands them to VideoIdsProvider before the
     * start. The boolean videoIds extra marks list playback, with empty url and videoId. An empty
     * playlist starts nothing.
     */
    private void playAll() {
        int index = 0;
        String[] videoIds = new String[videos.size()];
        for (VideoInfo item : videos) {
            videoIds[index] = item.getVideoId();
            index++;
        }

        if (videoIds.length > 0) {
            VideoIdsProvider.setVideoIds(videoIds);
            Intent intent = new Intent(act, VideoActivity.class);
            intent.putExtra("url", "");
            intent.putExtra("videoId", "");
            intent.putExtra("videoIds", true);
            startActivity(intent);
        }
    }

    private void enableSwipeToDeleteAndUndo() {
        SwipeToDeleteCallback swipeToDeleteCallback = new SwipeToDeleteCallback(act) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                // position and item are captured as finals so UNDO can put the same object back at
                // the same index.
                final int position = viewHolder.getAdapterPosition();
                final VideoInfo item = playlistAdapter.getData().get(position);
                // The row leaves the adapter now, but storage keeps the entry until the Snackbar
                // is dismissed.
                playlistAdapter.removeItem(position);

                Snackbar snackbar = Snackbar
                        .make(rootLayout, item.getSongName() + " was removed from the list.", Snackbar.LENGTH_LONG);
                snackbar.setAction("UNDO", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reinserts at the original index and scrolls there so the restored row is
                        // visible.
                        playlistAdapter.restoreItem(item, position);
                        playlistRecyclerView.scrollToPosition(position);
                    }
                });

                // Snackbar reports why it closed; only the UNDO action counts as keeping the item,
                // while timeout, swipe or replacement by the next swipe's Snackbar all commit the
                // delete.
                snackbar.addCallback(new Snackbar.Callback() {

                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        // Persist the removal unless the user pressed UNDO
                        if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {
                            storageManager.delete(item.getVideoId());
                        }
                    }
                });

                snackbar.setActionTextColor(Color.YELLOW);
                snackbar.show();
            }
        };

        // ItemTouchHelper turns swipes on the list into calls to onSwiped above.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeToDeleteCallback);
        itemTouchHelper.attachToRecyclerView(playlistRecyclerView);
    }
}
