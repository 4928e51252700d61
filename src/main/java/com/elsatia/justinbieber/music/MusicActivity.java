/*
 * Base activity for the music player screens. setContentView opens the download storage, finds the
 * views, loads the fade animations, starts MusicService and shows the song picked by SQL_ID, or
 * the last stored mp3 if there is none. Each onResume registers the update receiver and binds the
 * service; on connect the activity becomes the service listener and the onConnected hook runs, and
 * onPause undoes both. Playback callbacks only act while curMusicID equals the service's current
 * song id, and they drive the time labels, the progress bar and the timed lyrics. loadLyrics
 * fetches lyrics over HTTP and writes them back into storage.
 */
package com.elsatia.justinbieber.music;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.elsatia.custom.circle.ProgressCircleBar;
import com.elsatia.justinbieber.Consts;
import com.elsatia.justinbieber.R;
import com.elsatia.justinbieber.storage.DownloadStorageManager;
import com.elsatia.justinbieber.utils.Utils;
import com.elsatia.justinbieber.utils.VideoInfo;
import com.elsatia.justinbieber.view.ProgressView;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicActivity extends AppCompatActivity implements MusicService.Listener {


    /**
     * Values for the SONG_FROM intent extra; MusicDetail's onResume starts the cover itself only
     * for FROM_UNKNOWN and FROM_NOTIFICATION.
     */
    public static int FROM_UNKNOWN = 0;
    public static int FROM_PLAYER = 1;
    public static int FROM_NOTIFICATION = 2;
    public static String SONG_FROM = "song-from";

    /**
     * SONG_ID carries the song id a screen follows (read into curMusicID by MusicDetail); SQL_ID
     * carries the storage row that loadSong reads.
     */
    public static String SONG_ID = "song-id";
    public static String SQL_ID = "sql_id";

    /**
     * Stays true until the first progress tick, which then calls onStart with the service
     * duration; MusicDetail clears it when its enter transition ends.
     */
    protected boolean initialStage = true;

    protected MusicManager mMusicService;

    protected DownloadStorageManager storageManager;
    protected Animation fadeIn , fadeOut;

    protected TextView mDurationView, mTimeView;

    protected TextView lyricsBody, lyricsBody2 ;
    protected View mCoverView ,mLyricsLayout;

    protected ProgressView mProgressView;
    protected ProgressCircleBar mDownloadBtn ;


    /**
     * Id of the song this screen follows; -1 means none, so the id checks in the playback
     * callbacks fail until it is set.
     */
    protected int curMusicID = -1 ;


    private Toolbar toolbar;

    /**
     * Static, so it is shared by every instance: true after setContentView or onResume, false
     * after onPause.
     */
    public static boolean isRunning ;

    /**
     * Holds the last result of loadSong, which may be null when storage has no match.
     */
    protected VideoInfo firstSongResult ;

    private ServiceConnection musicConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder service) {
            // The binder must be a MusicService.MusicBinder, or this cast fails.
            mMusicService = ((MusicService.MusicBinder)service).getService();
            // The listener is set before onConnected, so a subclass hook already gets callbacks
            // when it runs.
            mMusicService.setListener(MusicActivity.this);

            MusicActivity.this.onConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            // Callers check this for null, because nothing may be called between disconnect and
            // the next bind.
            mMusicService = null ;
        }
    };

    private final BroadcastReceiver mMusicUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null) {
                return;
            }

            final String action = intent.getAction();
            // The id is -1 when the broadcast has no BROADCAST_ID.
            int id = intent.getExtras().getInt(Consts.BROADCAST_ID, -1);
            String actionWorker = intent.getExtras().getString(Consts.BROADCAST_ACTIONWORK);
            String extra = intent.getExtras().getString(Consts.BROADCAST_ACTION);

            if (Consts.MUSIC_ACTION.equals(action)) {
                // Music broadcasts that lack an action-work string are dropped before onAction.
                if (actionWorker == null)
                    return;

                MusicActivity.this.onAction(id, actionWorker, extra);
            }
        }
    };


    /**
     * Hook for subclasses; here broadcasts have no effect.
     */
    protected void onAction(int id , String action , String extra){}

    @Override
    public void setContentView(final int layoutResID) {
        super.setContentView(layoutResID);
        // Storage is opened here and closed in onDestroy, so loadSong below and any later storage
        // use depend on setContentView running first.
        storageManager = new DownloadStorageManager(this);
        storageManager.open();

        //initiate some stuff

        isRunning = true ;
        mTimeView = findViewById(R.id.time) ;
        mDurationView = findViewById(R.id.duration) ;
        mProgressView = findViewById(R.id.progresss) ;
        lyricsBody = findViewById(R.id.lyrics_body) ;
        lyricsBody2 = findViewById(R.id.lyrics_body2) ;

        //lets get some animations

        mLyricsLayout = findViewById(R.id.lyrics_layout);
        mDownloadBtn = findViewById(R.id.downloadBtn);
        fadeIn = AnimationUtils.loadAnimation(this , android.R.anim.fade_in);
        fadeOut = AnimationUtils.loadAnimation(this , android.R.anim.fade_out);

        //start our music service

        startService(new Intent(this, MusicService.class));


        // Runs last, after every view lookup above; subclasses that override setContentDetails
        // find their own views there.
        setContentDetails(loadSong() , true);
    }

    protected void setContentDetails(VideoInfo loadedSong , boolean checkLyrics) {

        if(loadedSong != null) {

            if(checkLyrics) parseLyrics(loadedSong, 0, 0, true);
            TextView artistView = findViewById(R.id.artist);
            TextView titleView = findViewById(R.id.title);
            String artist = loadedSong.getArtist();
            String name = loadedSong.getSongName();

            // Trimming happens only when the two lengths add up to more than 32: for example a
            // 20-char artist and a 20-char title become 17 chars and 15 chars plus "..", while 20
            // and 10 stay as they are.
            if(artist.length() + name.length() > 32) {
                if(artist.length() > 17 ) {
                    artist = artist.substring(0 , 17);
                }

                if (name.length() > 15) {
                    name = name.substring(0, 15) + "..";
                }
            }

            artistView.setText(artist);
            titleView.setText(name);
        }

    }

    /**
     * A missing or negative SQL_ID falls back to the most recent mp3 row.
     */
    protected VideoInfo loadSong() {
        int id = getIntent().getIntExtra(MusicActivity.SQL_ID , -1);

        if(id >= 0)
            firstSongResult = storageManager.getSingleSong(id , "mp3");
        else
            firstSongResult = storageManager.getLastSong("mp3");

        return firstSongResult ;
    }

    protected String getTimeValue(final long value) {

        // Seconds left over after whole minutes: 125000 ms gives 125 − 120 = 5, so the result is
        // "2:05".
        long seconds = TimeUnit.MILLISECONDS.toSeconds(value) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(value));
        return TimeUnit.MILLISECONDS.toMinutes(value) + ":" + (seconds < 10 ? "0" + seconds : seconds);
    }


    @Override
    public void onStart(final long duration) {

        // Ignored while unbound or while the service plays a song other than the one this screen
        // follows.
        if (mMusicService == null) return;

        if(curMusicID != mMusicService.getCurSongId())
            return;


        if (mTimeView != null)mTimeView.setText("0:00");
        if (mDurationView != null) mDurationView.setText(getTimeValue(duration));


    }


    @Override
    public void onFinish(final int id) {

        // When the song ends, the lyrics are shown again from the first line (lineBreaks true).
        if (mMusicService == null || curMusicID != mMusicService.getCurSongId()) return;

        VideoInfo song = mMusicService.getCurrentSong();

        parseLyrics(song , 0 , 0 , true);
    }


    @Override
    public void onProgress(final int amount, final long seconds, final long mins) {

        if(mMusicService == null || curMusicID != mMusicService.getCurSongId())
            return ;

        // Every view update is posted to the UI thread.
        runOnUiThread(() -> {
            try {
                // The first tick on this screen sets the time labels once through onStart.
                if (initialStage) {
                    initialStage = false;
                    onStart(mMusicService.getDuration());
                }

                // The position label is built from the minutes and seconds the service passes in,
                // padding seconds below 10 with a zero.
                if (mTimeView != null) mTimeView.setText(mins + ":" + (seconds < 10 ? "0" + seconds : seconds));
                if (mDurationView != null) mDurationView.setText(getTimeValue(mMusicService.getDuration()));


                if (mProgressView != null) {
                    // Percentage of amount over the service duration: an amount of 30000 against a
                    // duration of 120000 gives 25.
                    float f = ((float) amount / (float) mMusicService.getDuration()) * 100;
                    mProgressView.setProgress((int) f);
                }

                parseLyrics(mMusicService.getCurrentSong(), seconds, mins, false);
            }
            catch(Exception ig){}

        });
    }


    @Override
    public void onDownloadProgress(final boolean started, final int progress) {
        // started false shows the progress ring, indeterminate while progress is 0; started true
        // resets it to 0 and hides it.
        if(!started) {
            mDownloadBtn.setIndeterminate(progress == 0);
        }
        doProgress(!started, progress);
    }


    protected void doProgress(boolean start , int progress) {
        if(start)  mDownloadBtn.showProgress(true);
        else {
            mDownloadBtn.setProgress(0);
            mDownloadBtn.showProgress(false);
        }
    }

    /**
     * Lyrics are a JSON array of {text, time:{seconds, minutes}}. Strings not starting with "[" or
     * lacking "time" are ignored. With lineBreaks true, only the first entry is checked and shown
     * with the one after it. If that first text is empty, nothing is shown.
     */
    protected void parseLyrics(VideoInfo song , long seconds , long mins, boolean lineBreaks){
        if(song == null) return;
        String lyrics = song.getSongLyrics();
        if(lyrics == null || !lyrics.startsWith("[") || !lyrics.contains("time")) return;

        try {

            JSONArray lyricsObject = new JSONArray(lyrics);

            for(int i = 0 ; i < lyricsObject.length() ; i++){
                JSONObject lyricsObjectData = lyricsObject.getJSONObject(i);
                String text = lyricsObjectData.getString("text");
                // Empty-text entries show nothing, but with lineBreaks the loop still stops after
                // this first entry.
                if(!text.equals("")) {
                    JSONObject timeData = lyricsObjectData.getJSONObject("time");
                    long entrySeconds = timeData.getLong("seconds");
                    long entryMinutes = timeData.getLong("minutes");

                    // In timed mode a line shows only on the tick whose minute and second equal
                    // its time exactly, so a skipped second skips that line.
                    if(lineBreaks || (entrySeconds == seconds && entryMinutes == mins)) {
                        if(lyricsBody != null) {
                            lyricsBody.setText(text);
                            lyricsBody.startAnimation(fadeIn);
                        }

                        // isNull is true past the end of the array, so the last entry has no
                        // follower and the second line keeps its previous text.
                        JSONObject nextLyrics = lyricsObject.isNull(i + 1) ? null : lyricsObject.getJSONObject(i + 1);

                        if(nextLyrics != null) {
                            String nextLyricsText = nextLyrics.getString("text");
                            if(lyricsBody2 != null && !nextLyricsText.equals("")) {
                                lyricsBody2.setText(nextLyricsText);
                                lyricsBody2.startAnimation(fadeIn);
                            }
                        }
                    }
                }

                if(lineBreaks) break ;
            }

        } catch (JSONException e) {
            // Malformed JSON is printed and the views stay unchanged.
            e.printStackTrace();
        }
    }


    /**
     * Returns the search title only when a fetch was started; it returns null when the song
     * already has lyrics or is null. The artist name is put in front unless the title already
     * contains either name string.
     */
    protected String checkAndLoadLyrics(VideoInfo loadSong){

        if(!Utils.hasLyrics(loadSong) && loadSong != null ) {

            String searchTitle = Utils.getTitleFromSongName(loadSong.getSongName());
            if(!searchTitle.contains(string(R.string.firstN)) && ! searchTitle.contains(string(R.string.lastN)))
                searchTitle = string(R.string.artistName) + " " + searchTitle;

            String featuring = Utils.getSongFeaturingName(loadSong.getSongName());

            loadLyrics(loadSong.getID(),loadSong.getVideoId(), searchTitle, featuring , false);

            return searchTitle ;
        }

        return null;
    }

    /**
     * With forceUpdate the video id is passed to the lyrics API; otherwise null is passed in its
     * place.
     */
    protected void loadLyrics(final int songId, final String songVideoId, final String songTitle, final String songFeaturing, boolean forceUpdate){
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(Utils.getLyricsApi(forceUpdate ? songVideoId : null ,songTitle , songFeaturing))
                .header("Accept", "application/json").build();

        // The call runs in the background and this method returns at once; a network failure shows
        // no message.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) { }
            @Override
            public void onResponse(Call call, Response response) {

                try {
                    String jsonString = response.body().string();
                    // The body is read on the callback thread, and only the parsing and saving
                    // move to the UI thread.
                    runOnUiThread(() -> {
                        try {
                            // Responses of 10 characters or fewer count as no lyrics and save
                            // nothing.
                            if (jsonString.length() > 10) {
                                // The parsed lyrics go into the service's current song, and that
                                // object is saved under songId; if another song has become
                                // current meanwhile, the stored row of songId is used instead.
                                VideoInfo loadedSongInfo = mMusicService.getCurrentSong();
                                if(loadedSongInfo.getID() != songId) loadedSongInfo = storageManager.getSingleSong(songId, Utils.MUSIC);
                                // Only a JSON object response is parsed and saved; a response that
                                // starts as an array of objects is ignored.
                                if(!jsonString.startsWith("[{")) {
                                    // The thumbnail is kept before parsing and put back
                                    // afterwards, so the saved row keeps the thumbnail it had.
                                    String oldSongThumbnail = loadedSongInfo.getThumbnail();
                                    Utils.parseLyrics(new JSONObject(jsonString), loadedSongInfo);
                                    loadedSongInfo.setThumbnail(oldSongThumbnail);
                                    storageManager.updateSingleSong(songId, loadedSongInfo);
                                    showLongToast("lyrics saved: " + songTitle);
                                }
                            }
                        } catch (Exception ex) {
                            // Any failure while parsing or saving, including a missing song, shows
                            // this toast instead.
                            showToast("unable to download the lyrics " + songTitle);
                        }
                    });

                } catch (Exception ex) {
                    runOnUiThread(() -> showToast("unable to download the lyrics "));
                }
            }
        });
    }

    private String string(int id){
        return getResources().getString(id);
    }

    protected void showToast(String message){
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    protected void showLongToast(String message){
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPause() {
        super.onPause();

        isRunning = false ;

        if (mMusicService != null) {
            // Cleared so the service no longer calls into this paused screen.
            mMusicService.setListener(null);
        }

        Consts.unregisterReceiver(this, mMusicUpdateReceiver);
        // Pairs with the bind in onResume; each pause unbinds and each resume binds again.
        unbindService(musicConnection);

    }

    @Override
    public void onResume() {
        super.onResume();
        isRunning = true ;

        // Registers the receiver, then binds; mMusicService is set only later in
        // onServiceConnected.
        Consts.registerMusicReceiver(this, mMusicUpdateReceiver);
        Intent i = new Intent(this, MusicService.class);
        bindService(i, musicConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Hook that runs after each successful bind, once the listener is set.
     */
    protected void onConnected() {}



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the storage that setContentView opened.
        storageManager.close();
    }



    /**
     * Hook for subclasses; does nothing here.
     */
    protected void playAllSong(View v){}

}
