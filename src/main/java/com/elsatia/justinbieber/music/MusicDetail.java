/*
 * Full player screen built on MusicActivity: cover and background artwork loaded with Glide,
 * repeat and shuffle toggles, and previous/next and 15-second seek buttons. Playback starts when
 * the shared-element enter transition ends; if the service is already on the requested song it is
 * resumed or restarted, otherwise the requested id is started and its lyrics are fetched if
 * missing. Back stops the cover, and the cover's rotate-end callback finishes the screen with its
 * transition. Whenever the service moves to another song (a broadcast, prev/next, a shuffle
 * finish, or a connect after resume), reload makes the screen follow it.
 */
package com.elsatia.justinbieber.music;

import android.os.Bundle;
import android.transition.Transition;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.elsatia.custom.view.CoverView;
import com.elsatia.justinbieber.R;
import com.elsatia.justinbieber.utils.VideoInfo;

public class MusicDetail extends MusicActivity {

    private ImageView mBgView , shuffleView , repeatView ;
    private CoverView mCoverView ;
    /**
     * Set in onResume and cleared once onConnected or the transition end has handled it, so
     * onConnected only reacts to the bind that follows a resume.
     */
    private boolean isOnResume = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come first: the base setContentView calls setContentDetails, which assigns
        // mCoverView, used on the lines below.
        setContentView(R.layout.content_detail);
        repeatView = findViewById(R.id.repeat);
        shuffleView = findViewById(R.id.shuffle) ;
        // The song to play comes from SONG_ID, -1 if the extra is missing.
        curMusicID = getIntent().getIntExtra(MusicDetail.SONG_ID, -1);
        mCoverView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        repeatView.setOnClickListener(v -> {
            if(mMusicService == null) return;
            // Flips the flag, then reads it back to choose the icon; shuffle below works the same
            // way.
            mMusicService.setSongRepeat(!mMusicService.isSongRepeat());
            if(mMusicService.isSongRepeat()) repeatView.setImageResource(R.drawable.ic_repeat_one_orange_24dp);
            else repeatView.setImageResource(R.drawable.ic_repeat_white_24dp);
        });

        shuffleView.setOnClickListener(v -> {
            if(mMusicService == null) return;
            mMusicService.setSongShuffle(!mMusicService.isSongShuffle());
            if(mMusicService.isSongShuffle()) shuffleView.setImageResource(R.drawable.ic_shuffle_on_24dp);
            else  shuffleView.setImageResource(R.drawable.ic_shuffle_off_24dp);
        });

        mCoverView.setCallbacks(new CoverView.Callbacks() {
            @Override
            public void onMorphEnd(CoverView coverView) {
            }

            @Override
            public void onRotateEnd(CoverView coverView) {
                // Finishing waits for the cover to report that its rotation ended.
                MusicDetail.this.supportFinishAfterTransition();
            }
        });


        getWindow().getSharedElementEnterTransition().addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(Transition transition) {

            }

            @Override
            public void onTransitionEnd(Transition transition) {

                // If the service is not bound yet, nothing starts here, although the cover still
                // starts.
                if(MusicDetail.this.mMusicService != null ) {
                    MusicDetail.this.isOnResume = false;
                    // Cleared so the first progress tick does not call onStart.
                    initialStage = false ;

                    // The null is cast to VideoInfo to pick the start(VideoInfo) overload, which
                    // resumes a paused song; a stopped song is started again by id and its lyrics
                    // fetched if missing.
                    if(mMusicService.getCurSongId() == curMusicID) {
                        //same song..
                        if(mMusicService.isPaused())mMusicService.start((VideoInfo) null);
                        else {
                            if(!mMusicService.isPlaying()){
                                VideoInfo song = mMusicService.start(curMusicID);
                                checkAndLoadLyrics(song);
                            }
                        }
                    }
                    else {

                        // Another song is current, so the requested id is started and a toast
                        // names the lyrics search if one began.
                        VideoInfo song = mMusicService.start(curMusicID);
                        //song is loaded now lets download the lyrics of this song

                        String searchTitle = MusicDetail.this.checkAndLoadLyrics(song);
                        if(searchTitle != null) {
                            showToast("Loading lyrics: " + searchTitle);
                        }
                    }
                }
                MusicDetail.this.mCoverView.start();
            }

            @Override
            public void onTransitionCancel(Transition transition) {

            }

            @Override
            public void onTransitionPause(Transition transition) {

            }

            @Override
            public void onTransitionResume(Transition transition) {

            }
        });
    }


    @Override
    protected void setContentDetails(VideoInfo loadedSong , boolean checkLyrics) {
        super.setContentDetails(loadedSong , checkLyrics);
        // Looked up here rather than in onCreate because the base setContentView calls this method
        // before onCreate's own lookups.
        mCoverView = findViewById(R.id.cover);
        mBgView = findViewById(R.id.background_view);
        if(loadedSong != null) {
            Glide.with(this).load(loadedSong.getThumbnail()).into(mBgView);
            Glide.with(this).load(loadedSong.getThumbnail()).into(mCoverView);
        }
    }

    @Override
    protected void onAction(int id, final String actionWorker, String extra) {
        // A close broadcast pauses playback and stops the cover.
        if(extra.equals("close")){
            onPlayPauseBtn(null);
            return ;
        }
        // When the service starts a song other than the one shown, the screen switches to it.
        if(actionWorker.equals(MusicService.PLAYING_ACTION)){
            if(mMusicService == null)
                return;
            if(curMusicID != mMusicService.getCurSongId())
                reload();
        }
    }

    @Override
    public void onFinish(int id) {
        super.onFinish(id);

        // After the base class has shown the first lyric again, nothing more happens while a song
        // still plays; otherwise shuffle follows the service's new song, and without shuffle
        // playback is paused and the cover stopped.
        if(mMusicService == null || mMusicService.isPlaying())
            return;

        if(mMusicService.isSongShuffle())
            reload();
        else
            onPlayPauseBtn(null);
    }

    @Override
    public void onBackPressed() {
        // Back press does not call super; leaving the screen depends on the cover's rotate-end
        // callback.
        mCoverView.stop();
    }

    @Override
    public void onResume(){
        super.onResume();
        isOnResume = true;
        // For FROM_PLAYER the cover is started by the transition end, not here; errors while
        // starting it are ignored.
        int fromID = getIntent().getIntExtra(MusicDetail.SONG_FROM, MusicDetail.FROM_UNKNOWN);
        if (fromID == MusicDetail.FROM_UNKNOWN || fromID == MusicDetail.FROM_NOTIFICATION) {
            try{
                if(!mCoverView.isRunning()) mCoverView.start();
            }
            catch(Exception ignored){}
        }
    }

    @Override
    protected void onConnected() {

        // After a resume, a service that is not playing goes through the pause path, which also
        // stops the cover; one that has moved to another song triggers a reload.
        if(isOnResume && !mMusicService.isPlaying()){
            onPlayPauseBtn(null);
            return ;
        }

        if(isOnResume && curMusicID != mMusicService.getCurSongId())
            reload();

        isOnResume = false;
    }


    /**
     * Takes the service's current id so the later id checks pass, then redraws the details and
     * lyrics.
     */
    private void reload(){
        curMusicID = mMusicService.getCurSongId();
        setContentDetails(mMusicService.getCurrentSong() , true);
    }

    public void onPrev(View view){
        if(mMusicService != null){
            // A null from prev (or next below) means no move, so the current song restarts from 0.
            if(mMusicService.prev() != null)
                reload();
            else {
                mMusicService.seekTo(0);
            }
        }
    }
    public void onNext(View view){
        if (mMusicService != null){
           if(mMusicService.next() != null)
            reload();
           else {
               mMusicService.seekTo(0);
           }
        }
    }

    public void onForward(View v) {
        if (mMusicService == null || !mMusicService.isPlaying()) return;
        // Seeks 15000 ms (15 s) from the current position, only while playing; onBackward goes
        // back by the same step.
        mMusicService.seekTo(mMusicService.getCurrentPosition() + 15000);
    }

    public void onBackward(View v) {
        if (mMusicService == null || !mMusicService.isPlaying()) return;
        mMusicService.seekTo(mMusicService.getCurrentPosition() - 15000);
    }


    /**
     * The cover stops even when the service is not bound.
     */
    public void onPlayPauseBtn(View view) {
        if (mMusicService != null){
            mMusicService.pause();
        }
        mCoverView.stop();
    }
}
