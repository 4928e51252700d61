/*
 * Runs audio playback for a list of songs as an Android service. Bound clients drive it through
 * MusicBinder and the MusicManager methods, notification buttons reach it as start intents in
 * onStartCommand, and other components reach it through broadcasts caught by mMusicUpdateReceiver.
 * Starting a song first records it in the song list, then either opens a non-empty local file or
 * streams the link; Player prepares the player off the main thread and playSong begins playback.
 * State flows back out through Listener callbacks, music-action broadcasts, a once-a-second
 * progress thread and a foreground notification rebuilt on each change. stop() releases and nulls
 * the player, so every later start creates a new one.
 */
package com.elsatia.justinbieber.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.NotificationTarget;
import com.elsatia.justinbieber.Consts;
import com.elsatia.justinbieber.R;
import com.elsatia.justinbieber.utils.Utils;
import com.elsatia.justinbieber.utils.VideoInfo;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class MusicService extends Service implements MusicManager, MediaPlayer.OnCompletionListener{

    private String NOTIFY_TITLE = "Music Playing";
    public static String DOWNLOAD_PATH = Utils.sdroot+"music/";
    private String LOG_TAG = MusicService.class.getSimpleName();
    /**
     * Static so other components can check it without binding; set in onStart and cleared in
     * onDestroy.
     */
    public static boolean isServiceRunning;

    private Context con;
    /**
     * Set to null by stop() and replaced by a new instance whenever a song is loaded, so every
     * accessor checks it for null first.
     */
    private MediaPlayer mp;
    private VideoInfo currentSong;
    /**
     * Song queue addressed by position: curSongId, prev, next and shuffle all pick entries by
     * index here.
     */
    private List<VideoInfo> songs;
    private NotificationTarget notificationTarget;
    private Listener mListener;
    private static Random random = new Random();

    /**
     * curSongId is an index into songs, not a song's ID; currentPosition is written by the
     * progress thread.
     */
    private int currentPosition, curSongId;
    /**
     * isPaused separates a paused player, which start(null) resumes, from a stopped one, which
     * must be started again from its song; isLoading stays true from loadMusic until Player
     * finishes.
     */
    private boolean isShuffle, isRepeat, isPaused, isLoading, isDownloading;
    private Thread mProgressThread;
    /**
     * Created in onCreate, which runs on the main thread, so anything posted through it runs
     * there.
     */
    private Handler handler;
    private NotificationManager notificationManager = null;
    private Notification status;
    public static final String CHANNEL_ID = "MusicForegroundServiceChannel";

    /**
     * State values sent out through Consts.broadcastOnMusicAction.
     */
    public static String PLAYING_ACTION = "playing_action";
    public static String PROGRESS_ACTION = "progress_action";
    public static String DOWNLOAD_ACTION = "download_action";

    /**
     * Commands accepted both as start-intent actions and as broadcast extras read by
     * mMusicUpdateReceiver.
     */
    public static String PLAY_ACTION = "play_action";
    public static String PAUSE_ACTION = "pause_action";
    public static String PREV_ACTION = "prev_action";
    public static String NEXT_ACTION = "next_action";
    public static String STOP_ACTION = "stop_action";
    private String MAIN_ACTION = "main_action";
    /**
     * Sent by the notification's collapse button; onStartCommand then stops playback and the
     * service itself.
     */
    private String STOPFOREGROUND_ACTION = "stopforground_action";

    @Override
    public void onCreate() {
        con = this;
        // Starts empty, so lookups return null or -1 until setSong or setCurrentSong fill it.
        songs = new ArrayList<>();
        handler = new Handler();
        initPlayer();

        notificationManager = (NotificationManager) getApplicationContext()
                .getSystemService(NOTIFICATION_SERVICE);

        // Registered for the service's lifetime and unregistered in onDestroy.
        Consts.registerMusicReceiver(this, mMusicUpdateReceiver);
    }

    //Initialize player
    private void initPlayer() {
        mp = new MediaPlayer();
        // Only the stream type is set here; the completion listener and data source are attached
        // later in Player.
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        isServiceRunning = true;
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, and intents without an action also take the
        // default path.
        if(intent == null || intent.getAction() == null){
            return super.onStartCommand(intent,flags,startId);
        }
        // Toggles: pauses when playing, otherwise resumes the current player via start(null); the
        // notification is rebuilt either way so its button icon flips.
        if(intent.getAction().equals(PLAY_ACTION)){
            if(isPlaying()) {
                pause();
                showNotification(true);
            } else {
                start(null);
                showNotification(true);
            }
        }else if(intent.getAction().equals(PREV_ACTION)){
            prev();
        }else if(intent.getAction().equals(NEXT_ACTION)){
            next();
        }else if(intent.getAction().equals(STOPFOREGROUND_ACTION)){
            // Order matters: playback stops and the foreground notification goes first, then the
            // listener is told, the service stops, and a broadcast lets the UI react.
            stop();
            if(mListener != null)
                mListener.onFinish(getDuration());

            stopSelf();

            Consts.broadcastOnMusicAction(this, -3,
                    STOPFOREGROUND_ACTION, "stop_service");
        }

        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int getCurrentPosition() {
        // Returns 0 when there is no player, for example after stop().
        return mp != null ? mp.getCurrentPosition() : 0;
    }

    @Override
    public int getDuration() {
        return mp != null ? mp.getDuration() : 0;
    }


    @Override
    public int getCurSongId() {
        return curSongId;
    }

    @Override
    public void setCurSongId(int curSongId) {
        this.curSongId = curSongId;
    }

    @Override
    public VideoInfo getCurrentSong() {
        return currentSong;
    }

    @Override
    public VideoInfo prev() {
        // Moves by list position; getSong returns null outside the list, so at index 0 the target
        // -1 finds nothing and current playback is left untouched. stop() runs only once a
        // neighbour exists.
        int id = getCurSongId() - 1;
        VideoInfo videoInfo = getSong(id);
        if(videoInfo != null){
            stop();
            return start(id);
        }
        return null;
    }

    @Override
    public VideoInfo next() {
        // With three songs and curSongId 2, the target 3 has no entry, so nothing changes and null
        // is returned.
        int id = getCurSongId() + 1;
        VideoInfo videoInfo = getSong(id);
        if(videoInfo != null){
            stop();
            return start(id);
        }
        return null;
    }

    @Override
    public void seekTo(int progress) {
        if(mp != null){
            mp.seekTo(progress);
        }
    }

    @Override
    public boolean isPaused() {
        return isPaused;
    }

    @Override
    public boolean isLoading() {
        return isLoading;
    }

    @Override
    public boolean isDownloading() {
        return isDownloading;
    }

    @Override
    public boolean isPlaying() {
        return mp != null && mp.isPlaying();
    }

    @Override
    public boolean isSongShuffle() {
        return isShuffle;
    }

    @Override
    public boolean isSongRepeat() {
        return isRepeat;
    }

    @Override
    public void setSongRepeat(boolean repeat) {
        isRepeat = repeat;
    }

    @Override
    public void setSongShuffle(boolean shuffle) {
        isShuffle = shuffle;
    }

    /**
     * Matches by song ID rather than by object: a song already in the list keeps its index, any
     * other is appended. With three songs, an unseen one goes to index 3 and curSongId becomes 3.
     */
    public int setCurrentSong(VideoInfo videoInfo) {
        currentSong = videoInfo;

        VideoInfo vi = getSongData(videoInfo.getID());
        if(vi != null){
            curSongId = songs.indexOf(vi);
        }else{
            songs.add(videoInfo);
            curSongId = songs.size()-1;
        }
        return curSongId;
    }

    @Override
    public int getSongID(VideoInfo videoInfo) {
        // Returns the index of the first entry whose ID matches, or -1 when none does.
        for(VideoInfo vi : songs){
            if(vi.getID() == videoInfo.getID()){
                return songs.indexOf(vi);
            }
        }
        return -1;
    }

    @Override
    public VideoInfo getSongData(int id) {
        for(VideoInfo vi : songs){
            if(vi.getID() == id){
                return vi;
            }
        }
        return null;
    }

    @Override
    public VideoInfo getSong(int id) {
        // Position lookup that returns null for any id below 0 or at least the list size instead
        // of throwing; prev and next rely on this.
        for(int i=0;i<songs.size();i++){
            if(i == id){
                return songs.get(i);
            }
        }
        return null;
    }

    @Override
    public void setSong(List<VideoInfo> songs) {
        // A null list is ignored so songs never becomes null; a non-null list is kept by
        // reference, so the caller's later changes show here.
        if(songs != null)
            this.songs = songs;
    }

    @Override
    public List<VideoInfo> getSongs() {
        return songs;
    }

    @Override
    public void setListener(Listener listener) {
        this.mListener = listener;
    }

    @Override
    public Listener getListener() {
        return mListener;
    }

    @Override
    public void downloadFile(VideoInfo videoInfo, boolean proceed) {

    }

    @Override
    public void resetToLocal(boolean useLocalSource) {
        // The current player is released and nulled first, so the Player task always gets a new
        // idle player to set a data source on. Only the non-local branch sets the music stream
        // type, via initPlayer.
        stop();
        if(useLocalSource)
            mp = new MediaPlayer();
        else
            initPlayer();
    }

    @Override
    public VideoInfo start(int id) {
        VideoInfo videoInfo = getSong(id);
        if(videoInfo != null)
            start(videoInfo);

        return videoInfo;
    }

    @Override
    public int start(VideoInfo videoInfo) {

        // Defaults to the current index, so a failure before setCurrentSong returns the previous
        // one.
        int index = curSongId;
        try {
            //Initialize player if needed
            if(mp == null) initPlayer();

            if(mp != null){
                isPaused = false;
                // No song given: resume the current one
                if(videoInfo == null){
                    mp.start();
                    // A new progress thread is tied to the current index; threads from earlier
                    // indices end on their own.
                    startProgressThread(curSongId);
                    // Broadcast and notification follow only if the player actually started.
                    if(isPlaying()){
                        Consts.broadcastOnMusicAction(this, currentSong.getID(),
                                PLAYING_ACTION, "play");

                        showNotification(true);
                    }
                    return curSongId;
                }

                index = setCurrentSong(videoInfo);
                // The link may be a file path: an existing non-empty file plays locally, and
                // anything else, URLs included, goes through loadMusic, which checks the file
                // again and streams otherwise.
                File localMusic = new File(videoInfo.getLink());
                if(localMusic.exists() && localMusic.length()>0){
                    resetToLocal(true);
                    new Player().execute(localMusic.getAbsolutePath());
                }else{
                    loadMusic(videoInfo, false, true);
                }

            }
        }catch (Exception e){
            // Errors are logged, not thrown, and the caller still receives an index.
            log_e(LOG_TAG, "start: ", e);
        }

        return index;
    }

    @Override
    public boolean pause() {
        // Only a playing player is paused; otherwise false is returned and no broadcast is sent.
        if(isPlaying()){
            try {
                isPaused = true;
                mp.pause();

                Consts.broadcastOnMusicAction(this, -1,
                        PLAYING_ACTION, "pause");

                showNotification(true);
                return true;
            }catch (Exception e){
                log_e(LOG_TAG, "pause: ", e);
            }
        }
        return false;
    }

    @Override
    public void stop() {
        // Cleared so the next play command restarts currentSong instead of resuming a released
        // player.
        isPaused = false;
        if(mp != null){
            int id = -1;
            try {
                // The foreground notification is removed before release; showNotification skips
                // while mp is null, so none reappears until a song plays again.
                stopForeground();
                mp.stop();
                mp.reset();
                mp.release();
                // Nulling makes the getters return 0 or false and makes start() build a new
                // player.
                mp = null;

                Consts.broadcastOnMusicAction(this, id,
                        STOPFOREGROUND_ACTION, "stop");

            }catch (Exception e){
               log_e(LOG_TAG, "stop: ", e);
            }
        }
    }

    /**
     * Called from Player.onPostExecute on the main thread once the player is prepared.
     */
    private void playSong(boolean start) {
        if(mp != null){
            mp.start();
            isPaused = false;

            // Broadcast, notification, listener and progress thread follow only if playback really
            // began.
            if(isPlaying()) {
                Consts.broadcastOnMusicAction(this, currentSong.getID(),
                        PLAYING_ACTION, "play");

                showNotification(true);

                if(mListener != null)
                    mListener.onStart(getDuration());

                startProgressThread(curSongId);
            }
        }
    }

    private void startProgressThread(int id) {
        createProgressThread(id).start();
    }

    /**
     * Polls once a second while playing. The duration is read once when the thread starts. The
     * thread ends as soon as another index becomes current, so an older thread stops reporting
     * progress for a newer song. A player that stop() drops or releases meanwhile only ends the
     * tick.
     */
    private Thread createProgressThread(int id) {
        return new Thread(() -> {
            currentPosition = getCurrentPosition();
            int duration = getDuration();
            while(isPlaying() && currentPosition < duration) {
                try {
                    if(id != curSongId) return;

                    Thread.sleep(1000);

                    if(mp != null){
                        currentPosition = mp.getCurrentPosition();

                        // At 125000 ms, toSeconds gives 125 and the two whole minutes are 120
                        // seconds, so onProgress receives 5 seconds and 2 minutes alongside the
                        // raw position.
                        long millis = currentPosition;
                        if(mListener != null) {
                            mListener.onProgress(currentPosition,
                                    TimeUnit.MILLISECONDS.toSeconds(millis) -
                                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
                                                    .toMinutes(millis)),
                                    TimeUnit.MILLISECONDS.toMinutes(millis));
                        }
                        Consts.broadcastOnMusicAction(this, currentSong.getID(),
                                PROGRESS_ACTION, ""+ currentPosition);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // After the broadcast, one of three paths runs: shuffle starts a random entry from the
        // whole list, which may be the same song; repeat replays the current song; otherwise the
        // listener is told and the player stopped.
        Consts.broadcastOnMusicAction(this, -2,
                PLAYING_ACTION, "pause");

        if(isSongShuffle()) {
            // nextInt(size) yields an index from 0 to size-1; with four songs, any of 0 to 3.
            start(getSongs().get(random.nextInt(songs.size())));
            if(mListener != null)
                mListener.onFinish(mediaPlayer.getDuration());
        }else if(isSongRepeat()){
            start(getCurrentSong());
        }else{
            if(mListener != null)
                mListener.onFinish(mediaPlayer.getDuration());

            stop();
        }
    }

    @Override
    public void loadMusic(VideoInfo videoInfo, boolean isBackground, boolean proceed) {
        // With proceed false only this flag is set and nothing is loaded.
        isLoading = true;
        if(proceed){
            File localMusic = new File(videoInfo.getLink());
            if(localMusic.exists() && localMusic.length()>0) {
                resetToLocal(true);
                new Player().execute(localMusic.getAbsolutePath());
            }else{
                //Stream music from network
                showToast(getString(R.string.play_network));

                // The streaming player gets the music stream type from initPlayer; the toast is
                // posted through the handler.
                resetToLocal(false);
                new Player().execute(videoInfo.getLink());
            }
        }
    }

    /**
     * Prepares the player with the blocking prepare() on a background thread; the result is the
     * failure, or null on success.
     */
    class Player extends AsyncTask<String, Void, Exception> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isLoading = true;
        }

        @Override
        protected Exception doInBackground(String... strings) {
            String link = strings[0];
            // mp can be nulled by stop() while the task waits, which is reported as a failure.
            if(mp == null) return new Exception("Mediaplayer not initialize");

            try {
                mp.setDataSource(link);
                // Attached on every load because each load creates a new MediaPlayer.
                mp.setOnCompletionListener(MusicService.this);
                mp.prepare();

                return null;
            } catch (Exception e) {
                // Fallback: the link is opened as a local file and its descriptor passed in; a URL
                // fails here too, and this second exception is returned.
                try {
                    File file = new File(link);
                    FileInputStream inputStream = new FileInputStream(file);

                    mp.setDataSource(inputStream.getFD());
                    // Closing right after setDataSource is allowed, since the player keeps its own
                    // copy of the descriptor.
                    inputStream.close();
                    mp.prepare();
                    return null;
                }catch (Exception e1){
                    return e1;
                }
            }
        }

        @Override
        protected void onPostExecute(Exception e) {
            super.onPostExecute(e);
            // Runs on the main thread; on failure it only logs, so nothing plays and no listener
            // is called.
            isLoading = false;
            if(e != null){
                log_e(LOG_TAG, "streaming:", e);
            }else{
                playSong(true);
            }
        }
    }

    private void notifyForeground(Notification status) {
        Utils.MusicForegroundService_On = true;

        notificationManager.notify(Utils.MusicServiceForegroundID, status);
    }

    /**
     * The Utils flag mirrors foreground state; stopForeground(true) also removes the notification.
     */
    private void stopForeground() {
        Utils.MusicForegroundService_On = false;

        stopForeground(true);
    }

    private void showNotification(boolean clear) {
        // Without a player there is nothing to show, for example after stop().
        if(mp == null) return;

        status = createNotification(clear);

        // Calling startForeground each time both keeps the service in the foreground and replaces
        // the notification under the same ID.
        startForeground(Utils.MusicServiceForegroundID, status);

        Utils.MusicForegroundService_On = true;
    }

    private Notification createNotification(boolean clear) {
        // Requires currentSong to be set.
        String trackName = currentSong.getSongName();
        String artistName = currentSong.getArtist();

        RemoteViews views = new RemoteViews(getPackageName(),
                R.layout.status_bar);
        RemoteViews bigViews = new RemoteViews(getPackageName(),
                R.layout.status_bar_expanded);
        // Default art is shown first and replaced asynchronously by the thumbnail below; the
        // compact view uses the icon slot and hides the album-art slot.
        Bitmap albumArt = getDefaultAlbumArt(MusicService.this);
        views.setImageViewBitmap(R.id.status_bar_icon, albumArt);
        views.setViewVisibility(R.id.status_bar_icon, View.VISIBLE);
        views.setViewVisibility(R.id.status_bar_album_art, View.GONE);
        bigViews.setImageViewBitmap(R.id.status_bar_album_art, albumArt);

        // Tapping the body opens MusicDetail with the song's ID, its list index and a marker that
        // it came from the notification; FLAG_UPDATE_CURRENT refreshes the extras of an existing
        // PendingIntent.
        Intent notificationIntent = new Intent(this, MusicDetail.class);
        notificationIntent.setAction(MAIN_ACTION);
        notificationIntent.putExtra(MusicActivity.SQL_ID, currentSong.getID());
        notificationIntent.putExtra(MusicActivity.SONG_ID, getCurSongId());
        notificationIntent.putExtra(MusicActivity.SONG_FROM, MusicActivity.FROM_NOTIFICATION);
        PendingIntent contentPendingIntent = PendingIntent.getActivity(MusicService.this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The four button intents share request code 0 but differ in action, so each gets its own
        // PendingIntent; onStartCommand dispatches them.
        Intent playPauseIntent = new Intent(MusicService.this, MusicService.class);
        playPauseIntent.setAction(PLAY_ACTION);
        PendingIntent pausePendingIntent = PendingIntent.getService(MusicService.this, 0,
                playPauseIntent, 0);

        Intent prevIntent = new Intent(MusicService.this, MusicService.class);
        prevIntent.setAction(PREV_ACTION);
        PendingIntent prevPendingIntent = PendingIntent.getService(MusicService.this, 0,
                prevIntent, 0);

        Intent nextIntent = new Intent(MusicService.this, MusicService.class);
        nextIntent.setAction(NEXT_ACTION);
        PendingIntent nextPendingIntent = PendingIntent.getService(MusicService.this, 0,
                nextIntent, 0);

        Intent stopForegroundIntent = new Intent(MusicService.this, MusicService.class);
        stopForegroundIntent.setAction(STOPFOREGROUND_ACTION);
        PendingIntent stopForegroundPendingIntent = PendingIntent.getService(MusicService.this, 0,
                stopForegroundIntent, 0);

        views.setOnClickPendingIntent(R.id.status_bar_play,
                pausePendingIntent);
        bigViews.setOnClickPendingIntent(R.id.status_bar_play,
                pausePendingIntent);

        views.setOnClickPendingIntent(R.id.status_bar_prev,
                prevPendingIntent);
        bigViews.setOnClickPendingIntent(R.id.status_bar_prev,
                prevPendingIntent);

        views.setOnClickPendingIntent(R.id.status_bar_next,
                nextPendingIntent);
        bigViews.setOnClickPendingIntent(R.id.status_bar_next,
                nextPendingIntent);

        views.setOnClickPendingIntent(R.id.status_bar_collapse,
                stopForegroundPendingIntent);
        bigViews.setOnClickPendingIntent(R.id.status_bar_collapse,
                stopForegroundPendingIntent);

        // The button shows the action it will perform: pause while playing, play otherwise, in
        // both views.
        if (isPlaying()) {
            views.setImageViewResource(R.id.status_bar_play,
                    R.drawable.ic_pause_black_24dp);
        } else {
            views.setImageViewResource(R.id.status_bar_play,
                    R.drawable.ic_play_arrow_black_24dp);
        }

        if (!isPlaying()) {
            bigViews.setImageViewResource(R.id.status_bar_play,
                    R.drawable.ic_play_arrow_black_24dp);
        } else {
            bigViews.setImageViewResource(R.id.status_bar_play,
                    R.drawable.ic_pause_black_24dp);
        }

        views.setTextViewText(R.id.status_bar_track_name, trackName);
        bigViews.setTextViewText(R.id.status_bar_track_name, trackName);

        views.setTextViewText(R.id.status_bar_artist_name, artistName);
        bigViews.setTextViewText(R.id.status_bar_artist_name, artistName);

        bigViews.setTextViewText(R.id.status_bar_album_name, artistName+"-"+trackName);

        // From Android O a notification needs a channel; it is created before building, and
        // createNotificationChannel with an existing ID does not add a duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "com.elsatia.justinbieber";

            createChannelNotification(NOTIFICATION_CHANNEL_ID);
            status = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .build();
        }else{
            status = new Notification.Builder(this).build();
        }

        status.contentView = views;
        status.bigContentView = bigViews;
        // Assigning replaces any flags the builder set; an ongoing notification cannot be swiped
        // away.
        if(clear)
            status.flags = Notification.FLAG_ONGOING_EVENT;
        status.icon = R.mipmap.ic_launcher;
        status.contentIntent = contentPendingIntent;

        //load to notification
        loadBitmapImage(currentSong.getThumbnail(), R.id.status_bar_icon, views, status);
        // Each call replaces notificationTarget, so afterwards the field holds the expanded-view
        // target.
        loadBitmapImage(currentSong.getThumbnail(), R.id.status_bar_album_art, bigViews, status);
        return status;
    }

    private void loadBitmapImage(String url, int id, RemoteViews views, Notification status) {
        // When the bitmap arrives, the target sets it on the given views and re-posts the
        // notification under the foreground ID.
        notificationTarget = new NotificationTarget(con, id, views, status, Utils.MusicServiceForegroundID);

        Glide.with(con)
                .asBitmap()
                .load(url)
                .into(notificationTarget);
    }

    private NotificationChannel createChannelNotification(String NOTIFICATION_CHANNEL_ID) {
        NotificationChannel notificationChannel;

        CharSequence channelName = "My Background Service";
        // Low importance gives a silent notification; private visibility hides its content on a
        // secure lock screen.
        int importance = NotificationManager.IMPORTANCE_LOW;
        notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        NotificationManager notificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(notificationChannel);
        return notificationChannel;
    }

    private final BroadcastReceiver mMusicUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Commands arrive as Consts.MUSIC_ACTION broadcasts with the command in the
            // BROADCAST_ACTION extra.
            if(intent == null) return;
            final String action = intent.getAction();
            final String extra = intent.getExtras().getString(Consts.BROADCAST_ACTION);
            if (Consts.MUSIC_ACTION.equals(action)) {
                if(extra == null)return;
                    // Play has three cases: a playing song pauses, a paused one resumes in place,
                    // and a stopped or never-started one restarts currentSong from the beginning;
                    // with no current song nothing happens.
                    if(extra.equals(PLAY_ACTION)){
                        if(currentSong != null){
                            if(isPlaying()){
                                pause();
                            }else{
                                if(isPaused()){
                                    start(null);
                                }else{
                                    start(currentSong);
                                }
                            }
                        }
                    }
                    if(extra.equals(PAUSE_ACTION)){
                        if(isPlaying()){
                            pause();
                        }
                    }
                    if(extra.equals(PREV_ACTION)){
                        prev();
                    }
                    if(extra.equals(NEXT_ACTION)){
                        next();
                    }
                    if(extra.equals(STOP_ACTION)){
                        stop();
                    }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        isPaused = false;
        isServiceRunning = false;
        // Pairs with the registration in onCreate.
        Consts.unregisterReceiver(this, mMusicUpdateReceiver);
    }

    /**
     * Gives bound clients only the MusicManager interface of this service.
     */
    public class MusicBinder extends Binder {
        public MusicManager getService() {
            return MusicService.this;
        }
    }

    private final IBinder mBinder = new MusicBinder();

    public void showToast(final String txt) {
        // Posting to the main-thread handler lets background code show a Toast.
        handler.post(new Runnable() {
            public void run() {
                Toast.makeText(MusicService.this, txt, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static Bitmap getDefaultAlbumArt(Context context) {
        // Any Error, such as running out of memory, or Exception during decoding is swallowed and
        // null is returned.
        Bitmap bm = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            bm = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.album_cover_daft_punk, options);
        } catch (Error ee) {
        } catch (Exception e) {
        }
        return bm;
    }

    private String modifyNameIfNeeded(String name){
        String finalName = name;
        if(name.contains("feat. ")){
            finalName = name.replace("feat.", "ft");
        }
        if(name.contains("(")){
            finalName = finalName.replace("(","");
        }
        if(name.contains(")")){
            finalName = finalName.replace(")","");
        }
        if(name.contains(",")){
            finalName = finalName.replace(",","");
        }

        return finalName;
    }

    public void log_e(String tag, String m, Exception e){
        Log.e(tag, m+" "+e.getMessage());
    }

    public void log_d(String tag, String m, Exception e){
        Log.d(tag, m+" "+e.getMessage());
    }

    /**
     * onStart fires once playback begins, onProgress about once a second while playing, and
     * onFinish when playback ends or the service is stopped by command.
     */
    public interface Listener {
        void onStart(long duration);
        void onDownloadProgress(boolean isDownloading, int progress);
        void onProgress(int thumb, long seconds, long minutes);
        void onFinish(int duration);
    }
}
