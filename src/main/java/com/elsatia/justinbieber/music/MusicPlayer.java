/*
 * Lists the mp3 songs found in storage, hands the same list to the bound music service, and opens
 * the MusicDetail screen with shared-element transitions when a song is played. onCreate fetches
 * the songs, fills the adapter and wires row clicks to onPlaySong. onConnected gives the list to
 * the service and picks the current song id. setContentDetails loads the cover into the background
 * view that onPlaySong animates. Swiping a row removes it at once, and its file is deleted when
 * the snackbar closes without UNDO.
 */
package com.elsatia.justinbieber.music;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.elsatia.justinbieber.R;
import com.elsatia.justinbieber.utils.SwipeToDeleteCallback;
import com.elsatia.justinbieber.utils.VideoInfo;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.List;

public class MusicPlayer extends MusicActivity {

    private int OFFSET_LIMIT = 108;
    private int OFFSET = 0;

    protected RecyclerView recyclerView;
    protected RecyclerViewAdapter mMusicAdapter;

    /**
     *ui components
     */
    private View  mBgView , mCoverView;
    protected View mTitleView , mTimeView ,
            mDurationView , mProgressView , mFabBtn,optionsBtn;

    /**
     * The one list given to the adapter and, in onConnected, to the service; the count label and
     * the service both read from it.
     */
    private List<VideoInfo> songData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.content_list);

        //storage media
        Cursor cursor = storageManager.fetch("mp3");
        // toSongs turns the cursor rows into VideoInfo objects; the result feeds the list, the
        // counter label and the service.
        songData = storageManager.toSongs(cursor);

        //checks lyrics for the loaded songs
         checkLyrics(songData);

        mCoverView = findViewById(R.id.cover);
        mTitleView = findViewById(R.id.title_layout);
        mTimeView = findViewById(R.id.time);
        mDurationView = findViewById(R.id.duration);
        mProgressView = findViewById(R.id.progresss);
        mFabBtn       = findViewById(R.id.fab);
        optionsBtn    =  findViewById(R.id.options);

        TextView counter = findViewById(R.id.counter);
        TextView name    = findViewById(R.id.name);


        optionsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               //no action
            }
        });

        //cancels a running download, otherwise shows the download progress
        mDownloadBtn.setOnClickListener((clicked -> {
            // Until the service is bound, a click on the download button does nothing.
            if(mMusicService != null){
                if(mMusicService.isDownloading()){
                    doProgress(false,0);
                    showToast(getString(R.string.download_cancel));
                }else{
                    mDownloadBtn.setIndeterminate(true);
                    mDownloadBtn.showProgress(true);
                }
            }
        }));


                //binds tracks to recyclerview
        recyclerView = findViewById(R.id.tracks);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mMusicAdapter = new RecyclerViewAdapter(this,songData );
        // The clicked row view is passed on so onPlaySong can use that row's cover and title as
        // transition targets; any exception is shown as a long toast with its message instead of
        // being thrown.
        mMusicAdapter.setListener((view,info)->{
                try {
                    onPlaySong(info, view,true);
                }catch (Exception e){
                    showLongToast(e.getMessage());
                }
        });
        recyclerView.setAdapter(mMusicAdapter);

        counter.setText(getString(R.string.my_songs));

        // songData may be null when nothing was fetched; the count label is then left unset.
        if(songData != null)
            name.setText(String.valueOf(songData.size()));

        //swipe to delete with undo
        enableSwipeToDeleteAndUndo();
    }
    /**
     * Updates the shared details through the parent first, then shows the song's thumbnail in the
     * full background image. A null song leaves the previous image in place.
     */
    @Override
    protected void setContentDetails(VideoInfo info,boolean notify){
        super.setContentDetails(info, notify);
        // mBgView is found here rather than in onCreate, so it holds a view only after this method
        // has run at least once.
        mBgView = findViewById(R.id.background_view);
        if (info != null) {
            Glide.with(this)
                    .load(info.getThumbnail())
                    .into((ImageView)mBgView);
        }
    }
    /**
     * Called once the service is bound; the song list must reach the service before any id lookup,
     * because getSongID resolves songs against it.
     */
    @Override
    protected void onConnected() {
        //hand the song list to the service
        mMusicService.setSong(songData);
        // A pending firstSongResult is turned into an id and then cleared, so it is used for one
        // connection only. Otherwise the service's current song is shown without a notification.
        if(firstSongResult != null){
            curMusicID = mMusicService.getSongID(firstSongResult);
            firstSongResult = null;
        }
        else {
            setContentDetails(mMusicService.getCurrentSong(),false);
            curMusicID = mMusicService.getCurSongId();
        }
    }
    @Override
    public void onFinish(int i) {
        super.onFinish(i);
        //in shuffle mode, show the details of the next song
        if(mMusicService != null && mMusicService.isSongShuffle()) {
            setContentDetails(mMusicService.getCurrentSong(), false);
        }
    }
    /**
     * There is no clicked row here, so notify is false and the transition uses this screen's own
     * cover and title views.
     */
    @Override
    public void playAllSong(View view) {
        onPlaySong(loadSong(),view,false);
    }

    /**
     * Does nothing until the service is bound, and refuses to start while the service is loading
     * or downloading.
     */
    public void onPlaySong(VideoInfo info, View view, boolean notify){
        if(mMusicService == null) {
           return;
        }
        initialStage = false;
        if (mMusicService.isLoading()
                || mMusicService.isDownloading()) {
           showToast(getString(R.string.already_streaming));
        } else {
            curMusicID = mMusicService.getSongID(info);
            // Playback stops only when a different song is chosen; choosing the song already
            // playing keeps it going into the detail screen.
            if(curMusicID != mMusicService.getCurSongId()){
                mMusicService.stop();
            }
            //shared elements: the clicked row's cover and title, or the player's own views
            ActivityOptionsCompat options;
            // When notify is true, view is a list row, so the cover and title come from that row;
            // otherwise the player's header views are used. The other seven shared views are the
            // same in both cases.
            if(notify){
                View cover = view.findViewById(R.id.cover);
                View title = view.findViewById(R.id.title);
                options = ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                        new Pair<>(mBgView, ViewCompat.getTransitionName(mBgView)),
                        new Pair<>(cover, ViewCompat.getTransitionName(cover)),
                        new Pair<>(title, ViewCompat.getTransitionName(title)),
                        new Pair<>(mLyricsLayout, ViewCompat.getTransitionName(mLyricsLayout)),
                        new Pair<>(mTimeView, ViewCompat.getTransitionName(mTimeView)),
                        new Pair<>(mDurationView, ViewCompat.getTransitionName(mDurationView)),
                        new Pair<>(mProgressView, ViewCompat.getTransitionName(mProgressView)),
                        new Pair<>(mFabBtn, ViewCompat.getTransitionName(mFabBtn)),
                        new Pair<>(mDownloadBtn, ViewCompat.getTransitionName(mDownloadBtn)));
            }else{
                options = ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                        new Pair<>(mBgView, ViewCompat.getTransitionName(mBgView)),
                        new Pair<>(mCoverView, ViewCompat.getTransitionName(mCoverView)),
                        new Pair<>(mTitleView, ViewCompat.getTransitionName(mTitleView)),
                        new Pair<>(mLyricsLayout, ViewCompat.getTransitionName(mLyricsLayout)),
                        new Pair<>(mTimeView, ViewCompat.getTransitionName(mTimeView)),
                        new Pair<>(mDurationView, ViewCompat.getTransitionName(mDurationView)),
                        new Pair<>(mProgressView, ViewCompat.getTransitionName(mProgressView)),
                        new Pair<>(mFabBtn, ViewCompat.getTransitionName(mFabBtn)),
                        new Pair<>(mDownloadBtn, ViewCompat.getTransitionName(mDownloadBtn)));
            }
            // The detail screen gets the song's database id, the service's index for it, and a
            // marker that it was opened from the player.
            Intent intent = new Intent(this, MusicDetail.class);
            intent.putExtra(MusicActivity.SQL_ID,info.getID());
            intent.putExtra(MusicActivity.SONG_FROM, MusicActivity.FROM_PLAYER);
            intent.putExtra(MusicActivity.SONG_ID, mMusicService.getSongID(info));
            ActivityCompat.startActivity(this, intent, options.toBundle());
        }
    }

    private void checkLyrics(List<VideoInfo> songs){

    }
    /**
     * swiping to delete; the file is deleted once the snackbar closes without UNDO
     */

    private void enableSwipeToDeleteAndUndo() {
        SwipeToDeleteCallback swipeToDeleteCallback = new SwipeToDeleteCallback(this) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The position is kept before the row is removed so UNDO can put the same item
                // back in the same place.
                final int position = viewHolder.getAdapterPosition();
                final VideoInfo item = mMusicAdapter.getData().get(position);

                // Only the list row goes away here; the file stays on disk until the snackbar is
                // dismissed.
                mMusicAdapter.removeItem(position);
                Snackbar snackbar = Snackbar.make(
                        recyclerView, item.getSongName() + " was removed from the list.", Snackbar.LENGTH_LONG);

                snackbar.setAction("UNDO", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mMusicAdapter.restoreItem(item, position);
                        // Scrolls back so a row restored off-screen is visible again.
                        recyclerView.scrollToPosition(position);
                    }
                });

                snackbar.addCallback(new Snackbar.Callback(){
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        // Any dismissal but pressing UNDO deletes the file, including a newer
                        // snackbar taking its place.
                        if(event != Snackbar.Callback.DISMISS_EVENT_ACTION){
                            // The song's link is used as a local file path; a file that is already
                            // gone is skipped.
                            File file = new File(item.getLink());
                            if(file.exists())
                                file.delete();
                        }
                    }
                });

                snackbar.setActionTextColor(Color.YELLOW);
                snackbar.show();
            }
        };

        // Ties the swipe callback to the tracks list so swiping a row triggers onSwiped.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeToDeleteCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

}
