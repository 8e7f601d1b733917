/*
 * Owns one MediaPlayer at a time and the Playlist it plays from. ACTION_PLAY plays an index of the
 * current playlist or, when it names another playlist, fires the request's load intent and waits
 * for a manager to call onPlaylistLoaded through the static instance. play sets the data source
 * from an asset, a local path, a downloaded cache file or the remote uri and prepares
 * asynchronously; onPrepared starts the track only while active is set. Each state change is
 * mirrored into the playlist and broadcast locally, and a main-thread handler broadcasts the
 * position every second while playing.
 */
package com.SoldeDex.andapps17;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist in the background. It is started with the PLAY, PAUSE, STOP,
 * NEXT and PREVIOUS actions and bound by the screens, and reports through local broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Mirrored into playlist.state and sent by name in STATE_CHANGED broadcasts.
     */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION_PLAY = "com.SoldeDex.andapps17.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.SoldeDex.andapps17.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.SoldeDex.andapps17.audio.action.STOP";
    private static final String ACTION_NEXT = "com.SoldeDex.andapps17.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.SoldeDex.andapps17.audio.action.PREVIOUS";
    /**
     * Channel created in onCreate on Android O and later, at low importance.
     */
    private static final String CHANNEL_ID = "audio_playback";

    /**
     * The running service, for the playlist managers' static hooks; used on the main thread only
     */
    private static AudioService instance;

    /**
     * Volatile so a read from another thread sees the last value set.
     */
    public volatile PlaybackState state = PlaybackState.Stopped;
    /**
     * Set by the screen that hands over its playlist; 2 marks playback started from a podcast screen
     */
    public int playerType;
    /**
     * Index of the track the player is on, -1 if none
     */
    public int trackIndex = -1;

    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True between onPrepared and the next releasePlayer; position, duration and seek touch the
     * player only while it is set.
     */
    private boolean prepared;
    private boolean streaming;
    private boolean playingCachedFile;
    /**
     * Whether a prepared track starts: set by every PLAY, cleared by PAUSE during preparation.
     */
    private boolean active;
    /**
     * Decides in onUnbind and stopPlayback whether the service may stop itself.
     */
    private boolean bound;
    /**
     * Milliseconds to seek to once prepared; 0 means from the start.
     */
    private int seekOnPrepared;
    private String nowPlayingText;

    // A download-and-play request waiting for its playlist to be loaded
    private String pendingPlaylistId;
    private int pendingIndex;

    private LocalBroadcastManager localBroadcastManager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Re-posts itself every 1000 ms only while Playing, so a pause or stop ends the loop at the
     * next tick.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcastPosition();
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Published for the static playlist hooks; cleared in onDestroy only if it is still this
        // service.
        instance = this;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        nowPlayingText = getString(R.string.no_track);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        handler.removeCallbacksAndMessages(null);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        return new ServiceBinder<>(this);
    }

    @Override
    public void onRebind(Intent intent) {
        bound = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        if (state == PlaybackState.Stopped) {
            // An idle service stops once no screen is bound; a playing or paused one keeps
            // running.
            stopSelf();
        }
        // Returning true asks for onRebind on a later bind, which sets bound again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // A missing PLAYER_TYPE extra keeps the previous value.
            playerType = intent.getIntExtra("com.SoldeDex.andapps17.extra.PLAYER_TYPE", playerType);
            int index = intent.getIntExtra("com.SoldeDex.andapps17.extra.TRACK_INDEX", -1);
            seekOnPrepared = intent.getIntExtra("com.SoldeDex.andapps17.extra.SEEK_TO", 0);
            String playlistId = intent.getStringExtra("com.SoldeDex.andapps17.extra.PLAYLIST_ID");
            // Every play request asks for playback
            active = true;
            // With an id that differs from the loaded playlist the track starts later, from
            // onPlaylistLoaded; without an id the current playlist is played.
            if (playlistId != null) {
                if (playlist == null || !playlistId.equals(playlist.id)) {
                    waitForPlaylist(intent, playlistId, index);
                    return START_NOT_STICKY;
                }
            }
            play(index);
        }
        else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Preparing) {
                // The track being prepared then waits paused
                active = false;
            }
            else if (player != null && state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
                // false leaves foreground but keeps the notification, so the paused track stays
                // visible.
                stopForeground(false);
            }
        }
        else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        }
        else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
                // Reset so the new track starts at 0 rather than at a seek left from an earlier
                // PLAY.
                seekOnPrepared = 0;
                play(playlist.getCurrentIndex());
            }
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.moveToPrevious()) {
                seekOnPrepared = 0;
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Asks the playlist's manager to load it; the manager's static hook then starts the track
     */
    private void waitForPlaylist(Intent intent, String playlistId, int index) {
        // Only one request waits at a time; a later one replaces the id and index.
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        String title = intent.getStringExtra("com.SoldeDex.andapps17.extra.TITLE");
        if (title != null) {
            setNowPlayingText(title);
        }
        PendingIntent loadIntent = intent.getParcelableExtra("com.SoldeDex.andapps17.extra.PLAYLIST_LOAD_INTENT");
        try {
            if (loadIntent != null) {
                // Without a load intent the request just waits for a matching onPlaylistLoaded.
                loadIntent.send();
            }
        }
        catch (PendingIntent.CanceledException e) {
            broadcastError(getString(R.string.error_no_playlist));
        }
    }

    /**
     * Called by a playlist manager, on its worker thread, after it loaded a fresh playlist
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Managers call this on their worker thread, so the work is posted to the main thread,
        // where instance and the pending fields are used.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Other playlists, or a load with no service running, are ignored; clearing the id
                // keeps a second load of the same playlist from restarting playback.
                if (service != null && loaded != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(service.pendingIndex);
                }
            }
        });
    }

    /**
     * Called by a playlist manager, on its worker thread, after it expanded the playlist given
     */
    static void onPlaylistExpanded(Playlist expanded) {
        // Handled as a fresh load, so it starts playback only when its id is the one awaited.
        onPlaylistLoaded(expanded);
    }

    private void play(int index) {
        // The previous player is released first, so only one exists at a time.
        releasePlayer();
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        // No playlist, or no item at the index, stops playback with an error.
        if (item == null) {
            setState(PlaybackState.Stopped);
            broadcastError(getString(R.string.no_current_track));
            return;
        }
        int previousIndex = trackIndex;
        playlist.setCurrentIndex(index);
        trackIndex = index;
        // TRACK_CHANGED is sent only when the index changes, so replaying the same track does not
        // send it.
        if (previousIndex != index) {
            Intent trackChanged = new Intent("com.SoldeDex.andapps17.broadcast.TRACK_CHANGED");
            trackChanged.addCategory(Intent.CATEGORY_DEFAULT);
            trackChanged.putExtra("com.SoldeDex.andapps17.extra.TRACK_INDEX", index);
            localBroadcastManager.sendBroadcast(trackChanged);
        }
        setNowPlayingText(item.title);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        streaming = false;
        playingCachedFile = false;
        try {
            if (item.isAssetFile()) {
                String folder = playlist.audioFolder;
                // The asset path is audioFolder, "/" and the uri, or the uri alone when the folder
                // is null or empty; folder "music" and uri "a.mp3" open "music/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd((folder != null && !"".equals(folder)) ? folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            }
            else if (item.isLocalFile()) {
                player.setDataSource(item.uri);
            }
            else {
                // Remote items play the downloaded copy when the cache registered as
                // "audio_cache.dat" has it and the file is still on disk; otherwise the uri is
                // streamed.
                AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
                String path = (cache != null && cache.hasFile(item.uri)) ? cache.getFilePath(item.uri) : null;
                playingCachedFile = path != null && new File(path).exists();
                streaming = !playingCachedFile;
                player.setDataSource(playingCachedFile ? path : item.uri);
            }
            setState(PlaybackState.Preparing);
            // Preparation runs asynchronously; playback continues in onPrepared.
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            // Failures of openFd or setDataSource end here: the half-built player is released and
            // an error broadcast.
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(getString(R.string.error_unable_to_play, item.title));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // Seeking before start makes playback begin at the requested position.
        if (seekOnPrepared > 0) {
            mediaPlayer.seekTo(seekOnPrepared);
        }
        if (active) {
            startPlayer();
        }
        else {
            // A track whose PAUSE came during preparation waits paused instead of starting.
            setState(PlaybackState.Paused);
        }
    }

    private void startPlayer() {
        player.start();
        setState(PlaybackState.Playing);
        // Runs in the foreground with a notification while playing.
        startForeground(R.id.audio_playback_notification, buildNotification());
        // Removing before posting keeps a single position loop running.
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        broadcastPosition();
        // Moves on by itself; when the playlist has no next track, playback stops.
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            seekOnPrepared = 0;
            play(playlist.getCurrentIndex());
        }
        else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        AudioItem item = getCurrentItem();
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopForeground(true);
        broadcastError(getString(R.string.error_unable_to_play, item.title));
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void stopPlayback() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopForeground(true);
        // While screens are bound the service stays; onUnbind stops it later.
        if (!bound) {
            stopSelf();
        }
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist carries the state too, so code holding the playlist sees it.
            playlist.state = newState;
        }
        Intent intent = new Intent("com.SoldeDex.andapps17.broadcast.STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SoldeDex.andapps17.extra.STATE", newState.name());
        intent.putExtra("com.SoldeDex.andapps17.extra.PLAYER_TYPE", playerType);
        // CURRENT_ITEM is AudioItem.empty() when no track is selected.
        intent.putExtra("com.SoldeDex.andapps17.extra.CURRENT_ITEM", getCurrentItem());
        localBroadcastManager.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent("com.SoldeDex.andapps17.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries no text; receivers ask getNowPlayingText, which hides the text
        // unless a track is active.
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPosition() {
        Intent intent = new Intent("com.SoldeDex.andapps17.broadcast.POSITION_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SoldeDex.andapps17.extra.FILE", getCurrentItem().uri);
        // The position is -1 when no track is prepared.
        intent.putExtra("com.SoldeDex.andapps17.extra.SEEK_POSITION", getCurrentPosition());
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent("com.SoldeDex.andapps17.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SoldeDex.andapps17.extra.ERROR_MESSAGE", message);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The notification opens the playlist's list screen
     */
    private Notification buildNotification() {
        // The screen is found by the playlist's ownerName appended to the app's package name.
        Intent open = new Intent().setClassName(this, getPackageName() + "." + playlist.ownerName)
            .putExtra("fromNotification", true);
        return new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
            .setContentTitle(nowPlayingText)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setOngoing(true)
            .setShowWhen(false)
            .setContentIntent(PendingIntent.getActivity(this, 0, open, 0))
            .build();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands the player a playlist; the track being played goes on
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A playlist whose current index is -1 leaves trackIndex as it was.
        if (playlist != null && playlist.getCurrentIndex() != -1) {
            trackIndex = playlist.getCurrentIndex();
        }
    }

    public int getPlayerType() {
        return playerType;
    }

    public PlaybackState getState() {
        return state;
    }

    /**
     * Arms the player: a track prepared while active starts at once, otherwise it waits paused
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * @return the item being played, or AudioItem.empty()
     */
    public AudioItem getCurrentItem() {
        AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
        return (item != null) ? item : AudioItem.empty();
    }

    /**
     * @return the play position in milliseconds, -1 if no track is prepared
     */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
            broadcastPosition();
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        // Both flags count only while a player exists, since releasePlayer does not reset them.
        return streaming && player != null;
    }

    public boolean isPlayingCachedFile() {
        return playingCachedFile && player != null;
    }

    public boolean hasActiveTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public String getNowPlayingText() {
        return hasActiveTrack() ? nowPlayingText : getString(R.string.no_track);
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
