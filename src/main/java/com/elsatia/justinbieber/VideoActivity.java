/*
 * Plays a music video either from a saved local file through ExoPlayer or online through the
 * YouTube player view, shows its lyrics, and lets the user save the audio as an mp3.
 * setCurrentSong decides which player is visible: a file found for the id plays locally, and
 * otherwise the YouTube view loads the video. YouTube callbacks drive the rest: onReady stores the
 * player and starts the first song, onVideoId records curVideoId and fetches lyrics, and
 * onCurrentSecond updates the counter, moves on at the end and picks the timed lyric line. Saving
 * runs from the download menu to a confirm dialog, then a rewarded ad or a direct start, a link
 * request, a SongLoader download and a record in DownloadStorageManager, which onCreate opens and
 * onDestroy closes. curVideoId, curSong, downloadType and songLoader carry state between these
 * steps.
 */
package com.elsatia.justinbieber;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.elsatia.justinbieber.fragment.DownloadBottomDialogFragment;
import com.elsatia.justinbieber.music.MusicPlayer;
import com.elsatia.justinbieber.storage.DownloadStorageManager;
import com.elsatia.justinbieber.utils.SongLoader;
import com.elsatia.justinbieber.utils.Utils;
import com.elsatia.justinbieber.utils.VideoIdsProvider;
import com.elsatia.justinbieber.utils.VideoInfo;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.utils.YouTubePlayerTracker;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.utils.YouTubePlayerUtils;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity registers itself as the listener for rewarded ads, YouTube player events and the
 * download menu's item clicks.
 */
public class VideoActivity extends AppCompatActivity implements RewardedVideoAdListener,
        YouTubePlayerListener, DownloadBottomDialogFragment.ItemClickListener {

    /**
     * Loaded in onCreate and reloaded after every close, so an ad can be ready for the next save;
     * when none is loaded at confirm time, the save proceeds without one.
     */
    private RewardedVideoAd mRewardedVideoAd;
    private TextView lyricsBody, curSecond;
    /**
     * Record of the song being shown or saved; setCurrentSong and every loadLyrics call replace
     * it, lyrics parsing fills it, and download completion writes it to storage.
     */
    private VideoInfo curSong;
    /**
     * curVidDuration is the online video's duration rounded to whole seconds, set in
     * onVideoDuration and compared with the current second to advance songs.
     */
    private long curVidDuration = 0L, curProgress = 0L;
    private YouTubePlayerView youTubePlayerView;
    /**
     * videoId is the id from the launching intent and stays fixed; curVideoId follows what is
     * playing now and is the id used for saving; musicLyrics holds a raw timed subtitle array, or
     * null when lyrics are plain or absent.
     */
    private String videoId = null, curVideoId = null, musicLyrics = null;
    /**
     * Created in onReady; pausePlay and the seek buttons read its state and current second.
     */
    private YouTubePlayerTracker playerTracker;
    /**
     * Null until onReady; prevSong, nextSong and playSong return early while it is null.
     */
    private YouTubePlayer youTubePlayer = null;
    //video
    private SimpleExoPlayer simpleExoPlayer;
    /**
     * Its visibility also tells the share button whether to share the local file or only a text
     * link.
     */
    private View exoVideoPlayer;
    private PlayerView playerView;
    private ProgressBar progressBar, downloadProgress;
    private ImageView btFullScreen;
    private boolean landscape = false;
    /**
     * When the intent sets "videoIds", onReady starts from the provider's list instead of the
     * single videoId.
     */
    private boolean playVideoIds = false;
    /**
     * Opened in onCreate, queried by the download steps before saving, and closed in onDestroy.
     */
    private DownloadStorageManager dStorageManager;

    /**
     * Storage is opened before anything can query it, and initializeDownload and initializeLocal
     * must run before setCurrentSong, which touches exoVideoPlayer and simpleExoPlayer; the
     * activity registers as YouTube listener last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        dStorageManager = new DownloadStorageManager(this);
        dStorageManager.open();

        // MobileAds is initialized with the app id from resources before the rewarded instance is
        // requested.
        MobileAds.initialize(this, getResources().getString(R.string.ad_app_id));
        // Use an activity context to get the rewarded video instance.
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        mRewardedVideoAd.setRewardedVideoAdListener(this);
        loadRewardedVideoAd();

        lyricsBody = findViewById(R.id.lyrics);
        curSecond = findViewById(R.id.curSecond);
        //play youtube video
        youTubePlayerView = findViewById(R.id.youtube_player_view);

        // The YouTube view starts in full screen; onPictureInPictureModeChanged calls this again
        // in both branches.
        youTubePlayerView.enterFullScreen();
        // As a lifecycle observer the view follows the activity lifecycle; loadOrCueVideo later
        // receives the same lifecycle.
        getLifecycle().addObserver(youTubePlayerView);
        initPlayerUiController(youTubePlayerView);

        videoId = getIntent().getStringExtra("videoId");
        playVideoIds = getIntent().getBooleanExtra("videoIds", false);

        initializeDownload();

        initializeLocal();

        // If a saved file exists for the id it starts playing through ExoPlayer right away, before
        // the YouTube player is ready; otherwise the YouTube view is shown and waits for onReady.
        setCurrentSong(videoId);

        youTubePlayerView.addYouTubePlayerListener(this);
    }

    /**
     * Requests an ad for the unit id in resources; called at start and from
     * onRewardedVideoAdClosed.
     */
    private void loadRewardedVideoAd() {
        mRewardedVideoAd.loadAd(getResources().getString(R.string.ad_rewarded_unit_id),
                new AdRequest.Builder().build());
    }

    /**
     * Finds the local player views, hides the local player until a file is found, wires share and
     * picture-in-picture, builds the ExoPlayer with its listener, and sets up the orientation
     * toggle.
     */
    private void initializeLocal() {
        //video
        playerView = findViewById(R.id.player_view);
        progressBar = findViewById(R.id.progressBar);
        btFullScreen = findViewById(R.id.bt_fullscreen);
        exoVideoPlayer = findViewById(R.id.exo_video_player);
        exoVideoPlayer.setVisibility(View.GONE);

        ImageView share = findViewById(R.id.exo_share);
        ImageView pictureInPicture = findViewById(R.id.exo_pictureInPicture);
        setSharePictureInPictureListener(share, pictureInPicture);

        // Passing FLAG_FULLSCREEN as both value and mask hides the status bar for the whole
        // window.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                /*
                    Create a default TrackSelector
                 */
        LoadControl loadControl = new DefaultLoadControl();
        // The adaptive factory picks track variants from the bandwidth meter's estimate, and
        // DefaultLoadControl keeps ExoPlayer's default buffer sizes.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        TrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory(bandwidthMeter);
        TrackSelector trackSelector =
                new DefaultTrackSelector(videoTrackSelectionFactory);

                /*
                    Initialize the player
                 */
        simpleExoPlayer = ExoPlayerFactory.newSimpleInstance(this, trackSelector, loadControl);
        playerView.setPlayer(simpleExoPlayer);
        simpleExoPlayer.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // The progress bar shows only while buffering and hides once ready; idle and ended
                // states leave it as it is.
                if (playbackState == Player.STATE_BUFFERING) {
                    progressBar.setVisibility(View.VISIBLE);
                } else if (playbackState == Player.STATE_READY) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // Only errors whose message contains EOFException fall back to the YouTube player,
                // resuming at the second local playback had reached; other errors are left to the
                // player view.
                if (error != null && error.getMessage().contains("EOFException")) {
                    long second = Utils.getSecondFromStartMs(simpleExoPlayer.getCurrentPosition());
                    playOnline(curVideoId, second);
                    Toast.makeText(VideoActivity.this, "Video file is corrupt! Playing from online..",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        // landscape tracks whether the player is in forced landscape; each click flips orientation and
        // the button icon.
        btFullScreen.setOnClickListener(view -> {
            if (landscape) {
                btFullScreen.setImageDrawable(getResources().getDrawable(R.drawable.ic_fullscreen));
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                landscape = false;
            } else {
                btFullScreen.setImageDrawable(getResources().getDrawable(R.drawable.ic_fullscreen_exit));
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                landscape = true;
            }
        });
    }

    /**
     * setPlayWhenReady comes before prepare so playback starts as soon as data is buffered;
     * prepare with resetPosition true starts the file from the beginning, while resetState false
     * leaves the player's other state in place.
     */
    private void playLocal(File file) {
        playerView.setKeepScreenOn(true);
        simpleExoPlayer.setPlayWhenReady(true);

        // Produces DataSource instances through which media data is loaded.
        MediaSource audioSource = buildMediaSource(Uri.fromFile(file));
        // Prepare the player with the source.
        simpleExoPlayer.prepare(audioSource, true, false);
    }

    /**
     * Swaps visibility back to the YouTube view and loads the id at the given second, then stops
     * ExoPlayer; exceptions from either call are swallowed, and stop runs only if loadVideo
     * returned.
     */
    private void playOnline(String vId, long second) {
        exoVideoPlayer.setVisibility(View.GONE);
        youTubePlayerView.setVisibility(View.VISIBLE);
        try {
            youTubePlayer.loadVideo(vId, second);
            simpleExoPlayer.stop();
        } catch (Exception ignored) {
        }
    }

    /**
     * DefaultDataSourceFactory serves file URIs among others, and ExtractorMediaSource fits a
     * single progressive file such as an mp4.
     */
    private MediaSource buildMediaSource(Uri uri) {
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "Justin Bieber"));
        return new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
    }

    /**
     * The save button reads curVideoId at click time, so the menu always targets the song playing
     * then.
     */
    private void initializeDownload() {
        FloatingActionButton saveMusic = findViewById(R.id.save_music);
        Button btCancel = findViewById(R.id.btnCancel);
        downloadProgress = findViewById(R.id.download_progress);

        saveMusic.setOnClickListener(view -> showDownloadMenu(curVideoId));
        btCancel.setOnClickListener(view -> cancelDownload());
    }

    /**
     * Stores the player and tracker, then picks what to play: with playVideoIds the provider's
     * next id, otherwise the intent's videoId, which is loaded online from second 0 only when
     * setCurrentSong finds no local file.
     */
    @Override
    public void onReady(@NotNull YouTubePlayer youTubePlayer) {
        playerTracker = new YouTubePlayerTracker();
        youTubePlayer.addListener(playerTracker);
        this.youTubePlayer = youTubePlayer;

        if (playVideoIds) {
            playSong(null);
        } else if (videoId != null) {
            // With keepIfPlaying, a local file that onCreate already started and that is still
            // playing is not restarted; if it stopped, setCurrentSong starts it again and still
            // returns true.
            if (setCurrentSong(videoId, true)) return;

            youTubePlayer.loadVideo(videoId, 0);
        }
    }

    @Override
    public void onStateChange(@NotNull YouTubePlayer youTubePlayer, @NotNull PlayerConstants.PlayerState state) {
        // customController is set in onCreate before the listener is registered; the guard covers
        // any callback that comes earlier.
        if (customController == null) return;

        // Cued and buffering count as active, so the pause icon shows; paused and ended show play;
        // other states leave the icons unchanged.
        if (state == PlayerConstants.PlayerState.PLAYING || state == PlayerConstants.PlayerState.VIDEO_CUED || state == PlayerConstants.PlayerState.BUFFERING) {
            customController.findViewById(R.id.tube_pause).setVisibility(View.VISIBLE);
            customController.findViewById(R.id.tube_play).setVisibility(View.GONE);
        } else if (state == PlayerConstants.PlayerState.PAUSED || state == PlayerConstants.PlayerState.ENDED) {
            customController.findViewById(R.id.tube_pause).setVisibility(View.GONE);
            customController.findViewById(R.id.tube_play).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPlaybackQualityChange(@NotNull YouTubePlayer youTubePlayer, @NotNull PlayerConstants.PlaybackQuality playbackQuality) {

    }

    @Override
    public void onPlaybackRateChange(@NotNull YouTubePlayer youTubePlayer, @NotNull PlayerConstants.PlaybackRate playbackRate) {

    }

    @Override
    public void onError(@NotNull YouTubePlayer youTubePlayer, @NotNull PlayerConstants.PlayerError playerError) {

    }

    /**
     * Runs on each time update from the YouTube player; Math.round turns 41.6 into 42, and the
     * duration is rounded the same way in onVideoDuration, so 213.4 becomes 213 and a rounded
     * second of 213 triggers nextSong.
     */
    @Override
    public void onCurrentSecond(@NotNull YouTubePlayer youTubePlayer, float second) {
        int currentSecond = Math.round(second);
        boolean finished = currentSecond >= curVidDuration;
        if (finished) nextSong(null);
        curSecond.setText(String.valueOf(currentSecond));

        // Only timed subtitle arrays are kept in musicLyrics; plain lyrics are handled once in
        // loadLyrics, so nothing runs per second for them.
        if (this.musicLyrics != null) {
            parseLyrics(this.musicLyrics, currentSecond, 0, false);
        }
    }

    @Override
    public void onVideoDuration(@NotNull YouTubePlayer youTubePlayer, float duration) {
        this.curVidDuration = Math.round(duration);
    }

    @Override
    public void onVideoLoadedFraction(@NotNull YouTubePlayer youTubePlayer, float loadedFraction) {

    }

    /**
     * curVideoId follows the id the YouTube player reports, so saving targets the video on screen;
     * lyrics are looked up by id with no title, and failures on this path change nothing on
     * screen.
     */
    @Override
    public void onVideoId(@NotNull YouTubePlayer youTubePlayer, @NotNull String videoId) {
        this.curVideoId = videoId;
        loadLyrics(videoId, null, "", true, false);
    }

    @Override
    public void onApiChange(@NotNull YouTubePlayer youTubePlayer) {

    }

    /**
     * A null id means the provider has no list; before the first song comes the last. A local
     * file, when present, plays instead of the online video.
     */
    public void prevSong(View v) {
        if (youTubePlayer == null) return;
        String song = VideoIdsProvider.getPrevVideoId();
        if (song == null) return;

        // A saved file for the id plays locally and ends the method; otherwise the id goes to the
        // YouTube player from second 0.
        if (setCurrentSong(song)) return;

        // Passing the lifecycle lets the library load the video when the activity is resumed and
        // only cue it otherwise.
        YouTubePlayerUtils.loadOrCueVideo(
                youTubePlayer, getLifecycle(),
                song, 0
        );
    }

    /**
     * A null id means the provider has no list; after the last song comes the first. Called from
     * the controls and when a video reaches its end.
     */
    public void nextSong(View v) {
        if (youTubePlayer == null) return;
        String song = VideoIdsProvider.getNextVideoId();
        if (song == null) return;

        if (setCurrentSong(song)) return;

        YouTubePlayerUtils.loadOrCueVideo(
                youTubePlayer, getLifecycle(),
                song, 0
        );
    }


    /**
     * Starts list playback from the provider's next id along the same path as nextSong; onReady
     * calls it when the intent asks for the id list.
     */
    public void playSong(View v) {
        if (youTubePlayer == null) return;
        String song = VideoIdsProvider.getNextVideoId();
        if (song == null) return;

        if (setCurrentSong(song)) return;

        YouTubePlayerUtils.loadOrCueVideo(
                youTubePlayer, getLifecycle(),
                song, 0
        );
    }


    /**
     * Goes by the tracker's last reported state, so any state other than PLAYING, buffering
     * included, leads to play().
     */
    public void pausePlay(View v) {
        if (playerTracker.getState() == PlayerConstants.PlayerState.PLAYING) youTubePlayer.pause();
        else youTubePlayer.play();
    }

    /**
     * The one-argument form switches to a local file whenever one exists, even if ExoPlayer is
     * already playing it.
     */
    private boolean setCurrentSong(String videoId) {
        return setCurrentSong(videoId, false);
    }

    /**
     * Returns true when a saved file handles playback and false when the caller must load the
     * online video; it resets curSong to a new record for the id, and an exception from the file
     * lookup counts as no file.
     */
    private boolean setCurrentSong(String videoId, boolean keepIfPlaying) {
        curVideoId = videoId;
        curSong = new VideoInfo();
        curSong.setVideoId(videoId);

        File videoFile = null;
        try {
            videoFile = Utils.getVideoFileIfExists(this, curVideoId);
        }catch (Exception ignored){}
        if(videoFile != null && videoFile.exists()) {
            curSong.setLinkPath(videoFile.getAbsolutePath());

            // With keepIfPlaying and ExoPlayer playing, it returns before touching visibility or
            // restarting playback.
            if (keepIfPlaying && simpleExoPlayer.isPlaying()) return true;

            youTubePlayerView.setVisibility(View.GONE);
            exoVideoPlayer.setVisibility(View.VISIBLE);
            playLocal(videoFile);
            return true;
        }

        exoVideoPlayer.setVisibility(View.GONE);
        youTubePlayerView.setVisibility(View.VISIBLE);
        return false;
    }

    /**
     * Overlay inflated into the YouTube view's controls; onStateChange swaps its play and pause
     * icons.
     */
    private View customController;

    /**
     * The overlay is inflated with attachToRoot false and added to the library's UI controller.
     * Prev and next use the same methods as the list controls, and rewind and fast-forward seek
     * ten seconds from the tracker's current second, so 37.5 becomes 27.5 or 47.5.
     */
    private void initPlayerUiController(YouTubePlayerView view) {
        customController = LayoutInflater.from(this).inflate(R.layout.custom_tube_controller, view, false);
        view.getPlayerUiController().addView(customController);

        ImageView share = customController.findViewById(R.id.tube_share);
        ImageView pictureInPicture = customController.findViewById(R.id.tube_pictureInPicture);
        setSharePictureInPictureListener(share, pictureInPicture);

        customController.findViewById(R.id.tube_prev).setOnClickListener((click) -> {
            prevSong(null);
        });

        customController.findViewById(R.id.tube_next).setOnClickListener((click) -> {
            nextSong(null);
        });

        customController.findViewById(R.id.tube_rew).setOnClickListener((click) -> {
            youTubePlayer.seekTo(playerTracker.getCurrentSecond() - 10);
        });

        customController.findViewById(R.id.tube_ffwd).setOnClickListener((click) -> {
            youTubePlayer.seekTo(playerTracker.getCurrentSecond() + 10);
        });
    }

    /**
     * Both overlays use these handlers, so sharing and picture-in-picture act on whichever player
     * is visible.
     */
    private void setSharePictureInPictureListener(ImageView share, ImageView pictureInPicture) {
        share.setOnClickListener(v -> {
            String message = "Check out " + getResources().getString(R.string.artistName) +
                    "! https://play.google.com/store/apps/details?id=" + Utils.getAppPackageName(this);

            // With the local player visible, the saved file is shared through the FileProvider
            // authority and the chosen app gets read permission; otherwise only text with a store
            // link built from the package name is sent.
            if (exoVideoPlayer.getVisibility() == View.VISIBLE) {
                Uri uri = FileProvider.getUriForFile(VideoActivity.this, "com.elsatia.justinbieber.provider",
                        new File(curSong.getLink()));
                Intent shareIntent = ShareCompat.IntentBuilder.from(VideoActivity.this)
                        .setType("video/mp4")
                        .setSubject("Share Video!")
                        .setStream(uri)
                        .setText(message)
                        .createChooserIntent()
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(shareIntent);
            } else {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        });

        pictureInPicture.setOnClickListener(v -> {
            // Picture-in-picture needs API level 24 and the system feature; on a device without
            // the feature, nothing happens.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                    enterPictureInPictureMode();
                }
            } else {
                new AlertDialog.Builder(VideoActivity.this)
                        .setTitle("Can't enter picture in picture mode")
                        .setMessage("In order to enter picture in picture mode you need at least android 8.0 >= N.")
                        .show();
            }
        });
    }

    /**
     * The library's controls are hidden in the small window and shown again on return; the view is
     * kept in full screen in both cases.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);

        if (isInPictureInPictureMode) {
            youTubePlayerView.enterFullScreen();
            youTubePlayerView.getPlayerUiController().showUi(false);
        } else {
            youTubePlayerView.enterFullScreen();
            youTubePlayerView.getPlayerUiController().showUi(true);
        }
    }


    /**
     * Replaces curSong with a fresh record for vId before the request, so lyrics parsed later land
     * in that record. isYoutube chooses an id lookup over title and artist, and isDownload marks
     * calls from downloadMusic, which keep the current timed array and report failure by toast
     * instead of hiding the lyrics view. The body is read on OkHttp's background thread and all
     * view changes are posted with runOnUiThread.
     */
    private void loadLyrics(String vId, String title, String artist, boolean isYoutube, boolean isDownload) {
        curSong = new VideoInfo();
        curSong.setVideoId(vId);
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(Utils.getLyricsApi(isYoutube ? vId : null, title, artist))
                .header("Accept", "application/json")
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, final Response response) {
                try {
                    final String json = response.body().string();
                    VideoActivity.this.runOnUiThread(() -> {
                        try {
                            // Responses shorter than five characters count as no lyrics; an empty
                            // array "[]" has two.
                            if (json.length() < 5) {
                                musicLyrics = null;
                                lyricsBody.setText("no lyrics");
                                lyricsBody.setVisibility(View.GONE);
                            } else {
                                lyricsBody.setVisibility(View.VISIBLE);
                                // timed subtitle arrays are shown per second, anything else is a lyrics object
                                if (json.startsWith("[{")) {
                                    // Stored raw; onCurrentSecond parses it on every time update.
                                    musicLyrics = json;
                                } else {
                                    // Outside a download the old timed array is dropped so it
                                    // stops driving the lyrics view; a download call keeps the
                                    // video's timed lyrics running.
                                    if (!isDownload) musicLyrics = null;
                                    try {
                                        JSONObject jsonObj = new JSONObject(json);
                                        // Fills curSong from the object; download completion later
                                        // checks its song content and stores the record.
                                        Utils.parseLyrics(jsonObj, curSong);
                                    } catch (JSONException e) {
                                        if(isDownload) {
                                            Toast.makeText(VideoActivity.this,
                                                    "unable to load the lyrics ", Toast.LENGTH_LONG).show();
                                        }else{
                                            lyricsBody.setText("no lyrics");
                                            lyricsBody.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });


                } catch (Exception e) {
                    // Reading the body failed; only calls with a title, those from downloadMusic,
                    // report it, and id-only lookups stay silent.
                    if (title != null){
                        VideoActivity.this.runOnUiThread(() -> {
                            if(isDownload) {
                                Toast.makeText(VideoActivity.this,
                                        "unable to load the lyrics ", Toast.LENGTH_LONG).show();
                            }else{
                                lyricsBody.setText("no lyrics");
                                lyricsBody.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Scans the whole array on each call and writes the text of every entry whose start second
     * equals second, so the last match wins and the view keeps its text until another entry
     * matches. When onCurrentSecond gets 12.4, Math.round gives 12 and an entry whose start
     * converts to second 12 is shown. With isLast the scan stops after the first entry, showing
     * its text if non-empty.
     */
    protected void parseLyrics(String js, long second, long offset, boolean isLast) {
        // Input that doesn't start with "[" or lacks "tStartMs" is ignored, leaving the view
        // unchanged.
        boolean ok = js.startsWith("[") && js.contains("tStartMs");
        String subtitle = "";
        if (ok) {
            JSONObject entry;
            try {
                JSONArray entries = new JSONArray(js);
                for (int i = 0; i < entries.length(); i++) {
                    entry = entries.getJSONObject(i);
                    JSONArray segs = entry.getJSONArray("segs");
                    // Only the first segment of each entry is read; an entry without "segs" throws
                    // JSONException, which ends the scan for this call.
                    subtitle = segs.getJSONObject(0).getString("utf8");
                    if (!subtitle.equals("")) {
                        long startMs = entry.getLong("tStartMs"); //timestart entry in ms
                        long dDurationMs = entry.getLong("dDurationMs"); //dDurationMs entry in ms
                        int absStart = Utils.getSecondFromStartMs(startMs);
                        if (isLast || (absStart == second)) {
                            lyricsBody.setText(subtitle);
                        }
                    }
                    if (isLast) {
                        return;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onRewardedVideoAdLoaded() {

    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {
    }

    @Override
    public void onRewardedVideoAdClosed() {
        // Closing the ad, rewarded or not, requests the next one.
        loadRewardedVideoAd();
    }

    /**
     * The reward starts the save for the downloadType set at confirm time; closing the ad without
     * a reward saves nothing.
     */
    @Override
    public void onRewarded(RewardItem rewardItem) {
        getSongFile(downloadType);
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
    }

    @Override
    public void onRewardedVideoCompleted() {
    }

    private void onAudioLink(String vUrl) {
        String fileId = Utils.getFileNameFromMp3(vUrl);
        this.runOnUiThread(() -> downloadMusic(fileId, vUrl, "mp3", ""));
    }

    /**
     * The activity is passed as listener, so the user's choice comes back in onActionItemClick.
     */
    private void showDownloadMenu(String videoId) {
        DownloadBottomDialogFragment downloadDialog =
                DownloadBottomDialogFragment.newInstance();
        downloadDialog.setDownloadAction(videoId, this);
        downloadDialog.show(getSupportFragmentManager(),
                "ActionBottomDialog");
    }

    /**
     * Acts only on action_1 with storage permission granted; the format is fixed to mp3 here, and
     * an existing mp3 record for curVideoId stops the save before the dialog.
     */
    @Override
    public void onActionItemClick(int itemId, String type) {

        if (Utils.isStoragePermissionGranted(this) && itemId == R.id.action_1) {
            VideoInfo savedSong = dStorageManager.getSingleSong(curVideoId, "mp3");
            if(savedSong != null) {
                Toast.makeText(this, "Song already exists in downloaded", Toast.LENGTH_LONG).show();
            }else{
                showDownload("mp3");
            }
        }
    }

    /**
     * Set when the user confirms, read by onRewarded after the ad, and cleared when a download
     * completes or is cancelled.
     */
    String downloadType = null;

    /**
     * On confirm, if an ad is ready the YouTube video pauses and the ad shows, deferring the save
     * to onRewarded; otherwise the save starts at once, and any exception is ignored.
     */
    private void showDownload(final String type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle("Save music for Later")
                .setMessage("Click Yes to save the music version for later playing..")
                .setPositiveButton("Yes Save", (dialogInterface, i) -> {

                    downloadType = type;
                    try {
                        if (mRewardedVideoAd != null && mRewardedVideoAd.isLoaded()) {
                            if (youTubePlayer != null) youTubePlayer.pause();
                            mRewardedVideoAd.show();
                        } else {
                            getSongFile(downloadType);
                        }
                    } catch (Exception ignored) {
                    }
                });
        builder.setNegativeButton("Not Now", (dialogInterface, i) -> {
        });
        builder.show();
    }

    /**
     * Requests a download link for curVideoId in the given format and expects JSON with "title"
     * and "link"; a network failure, unreadable body or bad JSON all end in onLoadMusicFailed.
     */
    private void getSongFile(String type) {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(Utils.getMusicLinkApi(type, curVideoId))
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                VideoActivity.this.runOnUiThread(() -> {
                    onLoadMusicFailed(type);
                });

            }

            @Override
            public void onResponse(Call call, final Response response) {
                try {
                    final String json = response.body().string();
                    VideoActivity.this.runOnUiThread(() -> {
                        try {
                            JSONObject jsonObj = new JSONObject(json);
                            downloadMusic(jsonObj.getString("title"), jsonObj.getString("link"), type, "");
                        } catch (JSONException e) {
                            onLoadMusicFailed(type);
                        }
                    });
                } catch (Exception e) {
                    VideoActivity.this.runOnUiThread(() -> onLoadMusicFailed(type));
                }
            }
        });

        // The progress layout is shown right after the request is queued; the callbacks post to
        // the UI thread, so their hide comes after this show.
        TextView text = findViewById(R.id.progress_text);
        text.setText(getResources().getString(R.string.generate_music));
        findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
    }

    /**
     * Hides the progress layout and shows a timeout snackbar anchored to the YouTube view.
     */
    private void onLoadMusicFailed(String type) {
        findViewById(R.id.progress_layout).setVisibility(View.GONE);
        Snackbar.make(youTubePlayerView, "Saving Music: timeout. try again later..", Snackbar.LENGTH_LONG)
                .setActionTextColor(Color.WHITE).show();
    }

    /**
     * Non-null while a download runs; cancelDownload and onDestroy check it.
     */
    SongLoader songLoader = null;

    /**
     * Captures curVideoId at the start so the file name and record keep that id even if playback
     * moves on. With base name B and id abc the file is B, then FILE_ID_TAG, then "abc.mp3", in
     * the cache directory for the type, whatever the type.
     */
    private void downloadMusic(final String title, final String link, final String type, String desc) {
        final String vidId = this.curVideoId;
        VideoInfo savedSong = dStorageManager.getSingleSong(vidId, type);
        if(savedSong != null) {
            Toast.makeText(this, "Song already exists in music library", Toast.LENGTH_LONG).show();
            return;
        }
        String fileTitle = Utils.getFileNameWithoutExtension(title) + Utils.FILE_ID_TAG + vidId + ".mp3";
        findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
        File fileName = new File(Utils.getCacheDir(this, type), fileTitle);
        String artist = Utils.getSongFeaturingName(title);
        String songName = Utils.getTitleFromSongName(title);
        // Starts a title and artist lyrics lookup beside the file download; it replaces curSong
        // with a new record for vidId, which the completion handler fills and saves.
        loadLyrics(vidId, songName, artist, false, true);

        Toast.makeText(this, "Saving: " + songName + " " + artist + " ", Toast.LENGTH_LONG).show();
        songLoader = new SongLoader(this, link,
                fileName, new SongLoader.DownloadListener() {
            @Override
            public void onProgress(int total, int downloaded) {
                // The maximum is set on every update, so the bar follows whatever total SongLoader
                // reports.
                downloadProgress.setMax(total);
                downloadProgress.setProgress(downloaded);
            }

            @Override
            public void onComplete(boolean done, File file) {
                // A failed download saves no record, but the cleanup below runs either way.
                if (done) {
                    curSong.setViewsCount("");
                    curSong.setChannelTitle("");

                    // Song content is null when the lyrics lookup filled nothing, so the title
                    // from the link response, the file's length and the featured name are used
                    // instead.
                    if (curSong.getSongContent() == null) {
                        curSong.setSongName(title);
                        curSong.setDuration(Utils.getSongTimeFromFile(file.getAbsolutePath()));
                        curSong.setArtistName(artist);
                    }
                    curSong.setVideoId(vidId);
                    curSong.setFormat(type);
                    // The thumbnail URL is built from the id on YouTube's image host.
                    String thumb = "https://i.ytimg.com/vi/" + vidId + "/hqdefault.jpg";
                    curSong.setThumbnail(thumb);
                    // File.lastModified gives milliseconds since the epoch, or 0 when the file
                    // doesn't exist.
                    curSong.setDate(String.valueOf(fileName.lastModified()));
                    curSong.setLinkPath(file.getAbsolutePath());
                    // A positive result means saved and -2 means a duplicate; anything else counts
                    // as failure. Only mp3 saves offer an action that opens MusicPlayer.
                    long success = dStorageManager.insert(curSong);
                    if (success > 0) {
                        if (type.equals("mp3")) {
                            Snackbar.make(youTubePlayerView, R.string.song_saved, Snackbar.LENGTH_LONG)
                                    .setActionTextColor(Color.WHITE).setAction(
                                    getResources().getString(R.string.sectionName2), v -> {
                                        Intent i = new Intent(VideoActivity.this, MusicPlayer.class);
                                        startActivity(i);
                                    }).show();
                        } else {
                            Snackbar.make(youTubePlayerView, R.string.song_saved, Snackbar.LENGTH_LONG)
                                    .setActionTextColor(Color.WHITE).show();
                        }
                    } else if (success == -2) {
                        Toast.makeText(VideoActivity.this,
                                "Song already exists in music library", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(VideoActivity.this,
                                "Failed to save song", Toast.LENGTH_LONG).show();
                    }
                }
                // Cleanup runs whether or not the download succeeded, so another save can start.
                songLoader = null;
                downloadType = null;
                downloadProgress.setProgress(0);
                findViewById(R.id.progress_layout).setVisibility(View.GONE);
            }
        });
        songLoader.execute();
    }

    /**
     * Acts only while a download runs: it cancels the task, deletes its partial file, clears the
     * download state and hides the progress layout.
     */
    private void cancelDownload() {
        if (songLoader != null) {
            downloadType = null;
            songLoader.cancel(true);
            songLoader.deleteVideoIfExists();
            downloadProgress.setProgress(1);
            songLoader = null;
            findViewById(R.id.progress_layout).setVisibility(View.GONE);
            Toast.makeText(this, "download: cancel by user", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // ExoPlayer is paused here and resumed in onRestart, which runs only after the activity
        // was stopped, not after a pause alone. In picture-in-picture mode it keeps playing.
        if (simpleExoPlayer != null && !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInPictureInPictureMode())) {
            simpleExoPlayer.setPlayWhenReady(false);
            simpleExoPlayer.getPlaybackState();
        }
    }

    /**
     * Resumes the ExoPlayer that onPause stopped.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (simpleExoPlayer != null) {
            simpleExoPlayer.setPlayWhenReady(true);
            simpleExoPlayer.getPlaybackState();
        }
    }

    /**
     * Both players are released; the YouTube view is released only if it was found.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (youTubePlayerView != null) {
            youTubePlayerView.release();
        }
        if (simpleExoPlayer != null) simpleExoPlayer.release();
        // A download still running saves its record through the storage when it completes.
        if (songLoader == null) dStorageManager.close();
    }

}
