/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline caching
 * through two bound services: an audio player and an audio cache. onStart loads the playlist and
 * track, binds both services and registers three local broadcast receivers. onStop saves the
 * cache, unbinds both services and unregisters the receivers, so between those calls every service
 * reference here may be null. Buttons, the options menu and the long-press context menu send
 * commands to a service, by direct call when it is bound and by a start intent otherwise.
 * Broadcasts from the player, the cache and the downloader come back through the receivers. The
 * receivers check each broadcast against the shown track's URI or index, then refresh the status
 * text, seek bar, play buttons and menu items.
 */
package com.SoldeDex.andapps17;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The shown episode is playlist.getItem(trackIndex), and nearly every helper resolves it again
 * from these two fields instead of keeping the item. Changing either field therefore redirects
 * every later URI, status and progress lookup.
 */
public class Podcast_1585086255_69ca9f689d_Episode extends AndromoActivity {

    /**
     * Static switch read only by onCreateContextMenu and onPrepareOptionsMenu, where it gates the
     * download entries; it starts true.
     */
    private static boolean downloadsEnabled = true;

    /**
     * Shared by every instance of this screen; isParentReachable asks it, with the "material"
     * argument, whether the parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper parentReachability = new AndromoActivity.NavigationHelper();

    /**
     * Registered in onStart and unregistered in onStop, so it only reacts while the screen is
     * started. NOW_PLAYING_TEXT_CHANGED is in its filter but matches no branch here, so that
     * broadcast has no effect.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.SoldeDex.andapps17.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.SoldeDex.andapps17.extra.STATE");
                int playerType = intent.getIntExtra("com.SoldeDex.andapps17.extra.PLAYER_TYPE", 0);
                AudioItem currItem = intent.getParcelableExtra("com.SoldeDex.andapps17.extra.CURRENT_ITEM");

                // All five conditions must hold before the broadcast is treated as being about
                // this screen: player type 2, a loaded playlist, the playlist's current index
                // equal to the shown track, a current item in the broadcast, and that item the
                // same as the playlist's current item. Any mismatch, for example the service
                // playing a different episode, takes the else branch, which shows this track as
                // stopped.
                if (playerType == 2 && playlist != null && currItem != null && playlist.getCurrentIndex() == trackIndex && currItem.isSameItem(playlist.getCurrentItem())) {
                    // valueOf needs the exact constant name, so a null or unrecognised state
                    // string throws here instead of falling through to the branches below.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    updatePlayButtons(state == AudioService.PlaybackState.Playing);

                    // These four branches apply the same view updates as refreshFromService. The
                    // difference is that here the state comes from the broadcast, and there it is
                    // read from the bound service.
                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlinking();
                        // getCacheStatus prefers the cache's own state for this URI, for example
                        // DOWNLOADED. PLAYING is shown only when the cache reports NONE or is not
                        // bound.
                        setStatusText(getCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));
                        updateGoToTrackMenu();
                    } else if (state == AudioService.PlaybackState.Paused) {
                        // While paused, the current-time text blinks. Every other state calls
                        // stopBlinking, which also makes the text visible again so it is not left
                        // hidden halfway through a blink.
                        startBlinking();
                        setStatusText(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlinking();
                        setStatusText(getCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);

                            // The buffering message appears only for a remote item that has no
                            // cached copy. For a cached or local file the previous status text
                            // stays while the player prepares.
                            if (item != null && item.isRemote() && (audioCacheService == null || ! audioCacheService.hasFile(item.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                } else {
                    // Reached when the player is busy with something other than this track, so
                    // this screen shows a zeroed bar and the play button.
                    resetSeekBar();
                    updatePlayButtons(false);
                    stopBlinking();
                }
            } else if ("com.SoldeDex.andapps17.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.SoldeDex.andapps17.extra.FILE");

                // The position is in milliseconds, the same unit as the seek bar's max. It is also
                // stored in the cache as this file's progress, which restoreSeekProgress and
                // updateSeekBar read back when the track is shown again.
                if (isCurrentFile(file)) {
                    int seekPosition = intent.getIntExtra("com.SoldeDex.andapps17.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                    }

                    if (audioCacheService != null) {
                       audioCacheService.setProgress(file, seekPosition);
                    }
                }
            } else if ("com.SoldeDex.andapps17.broadcast.TRACK_CHANGED".equals(action)) {
                // A missing extra gives -1. showTrack changes the screen only when the playlist
                // holds an item at the received index.
                int track = intent.getIntExtra("com.SoldeDex.andapps17.extra.TRACK_INDEX", -1);

                if (track != trackIndex) {
                    showTrack(track);
                }
            } else if ("com.SoldeDex.andapps17.broadcast.ERROR".equals(action)) {
                // The error status is shown only while the audio service is bound.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Registered in onStart and unregistered in onStop. Apart from LOADED, every branch ignores a
     * broadcast unless its file or URI extra is non-empty and equal to the shown track's URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.SoldeDex.andapps17.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.SoldeDex.andapps17.extra.FILENAME");

                if (filename != null) {
                    // Only the two cache files this screen loads in onServiceConnected and onStart
                    // trigger a menu refresh. A LOADED broadcast for any other file is ignored.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast_1585086255_69ca9f689d_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("com.SoldeDex.andapps17.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.SoldeDex.andapps17.extra.FROM_URI");

                // The length test rejects an empty extra, so it cannot match the empty string that
                // getCurrentUri returns when no track is shown.
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    updateMenuItems();
                }
            } else if ("com.SoldeDex.andapps17.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.SoldeDex.andapps17.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.SoldeDex.andapps17.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusText(CacheItem.CacheState.DOWNLOADED);

                    if (uri != null && audioCacheService != null && playlist != null) {
                        int position = -1;

                        // -1 stays as a sentinel when the player is not on this track, so only the
                        // status is stored and any saved progress is left alone.
                        if (isPlayingCurrentTrack()) {
                            position = audioService.getCurrentPosition();
                        }

                        if (position != -1) {
                            // Example: if the service is 95000 ms into this track when the
                            // download completes, 95000 is stored together with DOWNLOADED, so the
                            // saved progress matches where the listener actually is.
                            audioCacheService.setProgressWithStatus(uri, position, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.SoldeDex.andapps17.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.SoldeDex.andapps17.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.SoldeDex.andapps17.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.SoldeDex.andapps17.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.SoldeDex.andapps17.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }

                    updateMenuItems();
                }
            } else if ("com.SoldeDex.andapps17.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This branch matches on the FILE extra rather than FROM_URI. Its status string
                // goes through valueOf, so it must be an exact CacheState constant name.
                String file = intent.getStringExtra("com.SoldeDex.andapps17.extra.FILE");

                if (file != null && file.length() > 0 && file.equals(getCurrentUri())) {
                    String statusStr = intent.getStringExtra("com.SoldeDex.andapps17.extra.STATUS");

                    if (statusStr != null) {
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusStr);
                        setStatusText(status);
                        updateMenuItems();
                    }
                }
            } else if ("com.SoldeDex.andapps17.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.SoldeDex.andapps17.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    // The deleted message is temporary. The delayed runnable below replaces it,
                    // and the toast gives the same news in a form that outlasts the status line.
                    setStatusMessage(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        // After 4500 ms the status shows the live state again: PLAYING or PAUSED
                        // from the audio service, otherwise the cache's stored state for the
                        // current URI. The fields are read when the runnable runs, so if onStop
                        // has already cleared both services, only updateMenuItems runs, and it
                        // hides the three download items.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getStatus(getCurrentUri()));
                                    }
                                } else if (audioCacheService != null) {
                                    setStatusText(audioCacheService.getStatus(getCurrentUri()));
                                }

                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    Toast.makeText(Podcast_1585086255_69ca9f689d_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG ).show();
                }
            }
        }
    }

    /**
     * Registered in onStart and unregistered in onStop; it reports byte progress, cancellation and
     * errors for the shown track's URI. DOWNLOADED is in its filter but matches no branch here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.SoldeDex.andapps17.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.SoldeDex.andapps17.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    long progressBytes = intent.getLongExtra("com.SoldeDex.andapps17.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.SoldeDex.andapps17.extra.TOTAL_BYTES", 0);

                    // A total of 0 or less means the size is unknown. In that case only the
                    // running byte count is shown and the progress bar is left unchanged.
                    if (totalBytes > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both byte counts go through toProgressUnits before reaching the bar,
                        // whose max and progress are ints. The bar hides itself once progress
                        // reaches total, so for example a 5000000-byte file keeps it visible until
                        // the last chunk arrives.
                        int progress = TimeFormatter.toProgressUnits(progressBytes);
                        int total = TimeFormatter.toProgressUnits(totalBytes);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }

                    // Progress broadcasts can arrive while the menu still offers Download.
                    // Refreshing here lets the Cancel item appear as soon as the cache reports
                    // DOWNLOADING.
                    updateMenuItems();
                }
            } else if ("com.SoldeDex.andapps17.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.SoldeDex.andapps17.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.SoldeDex.andapps17.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.SoldeDex.andapps17.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.SoldeDex.andapps17.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }

                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Uses playerMode, which onStart reads from the preferences. A tap therefore streams or
     * downloads according to that setting, while the context menu's Stream entry always streams.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playTrack(playerMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * pausePlayback does nothing unless the service is on this playlist and track, so a tap during
     * another episode's playback is ignored.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * -1 until onCreate resolves it through AppNameResolver.getIndex; showTrack passes it to
     * AppNameResolver.getName.
     */
    int contextId = -1;

    /**
     * Captured in onCreateOptionsMenu, so all four are null until the menu is first inflated.
     * updateMenuItems and updateGoToTrackMenu change their visibility directly and ask for a menu
     * rebuild only when a value actually changes.
     */
    private MenuItem goToTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Created in onCreate, before onStart registers the receivers with it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * A null receiver means it is not registered. onStart registers only the null ones, and onStop
     * unregisters each one and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * serviceBound turns true only once onServiceConnected receives a non-null service. Together
     * with serviceBinding it keeps onStart from binding twice and tells onStop whether
     * unbindService is needed.
     */
    private boolean serviceBound;
    private boolean audioCacheBound;
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * May be replaced in onServiceConnected by the service's own Playlist instance when both
     * describe the same list. After that, getCurrentIndex reflects the track the service is
     * actually on.
     */
    private Playlist playlist;
    /**
     * -1 means no track is shown, and getCurrentUri then returns an empty string.
     */
    private int trackIndex = -1;

    private boolean showShareItem = false;

    /**
     * STREAM until onStart reads the player mode preference.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView statusView;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    /**
     * Created together with the activity, so it posts to that thread's looper. Here it is used
     * only for the delayed status restore after a delete.
     */
    private final Handler handler = new Handler();

    /**
     * Updated only when the toolbar swatch is not white, and then painted onto the controls and
     * the episode header.
     */
    private int toolbarColor;

    /**
     * Colour used for the control icons and texts. applyTextColor replaces it, except that when
     * given white and the toolbar theme resolves to no style, this value is kept.
     */
    private int textColor = 0xdfffffff;

    /**
     * Kept as single instances so updatePlayButtons can switch buttonsView's click handler between
     * play and pause without creating new objects.
     */
    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through get(). A null result ends the method with
            // serviceBound still false, so none of the later steps run.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();

            if (audioService == null) {
                return;
            }

            serviceBound = true;

            updateSeekBar();

            // With a playlist of its own, the screen compares it with the service's list. An
            // identical list is adopted so both share one object. A different list is replaced by
            // this one only when the service is not Preparing, Playing or Paused, so another list
            // that is busy keeps going. An empty or missing list is replaced straight away.
            if (playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();

                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        // Service already has our list
                        playlist = currentPlaylist;
                    } else if (currentPlaylist.state != AudioService.PlaybackState.Preparing &&
                            currentPlaylist.state != AudioService.PlaybackState.Playing &&
                            currentPlaylist.state != AudioService.PlaybackState.Paused) {

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The go-to-track and download items depend on the service, so the menu is rebuilt
                // now that the connection exists.
                supportInvalidateOptionsMenu();

                // Reflects a paused track on connect: startBlinking starts the current-time
                // blinking.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();

                    if (item != null && item.isSameItem(audioService.getCurrentItem())) {
                        startBlinking();
                    }
                }
            } else {
                // Without a playlist, the screen takes the service's list only when the player
                // type is 2 and the list's activityClassName equals this class name or the class
                // name contains its ownerName. It then shows the service's current track.
                Playlist currentPlaylist = audioService.getPlaylist();

                if (currentPlaylist != null && currentPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String activityClassName = Podcast_1585086255_69ca9f689d_Episode.this.getClass().getName();

                    if (activityClassName.equals(currentPlaylist.activityClassName) || activityClassName.contains(currentPlaylist.ownerName)) {
                        playlist = currentPlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes every helper fall back to its no-service path until the
            // next bind.
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // audioCacheBound is set even if get() returns null. In that case the null check below
            // skips all loading.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            audioCacheBound = true;

            if (audioCacheService != null) {
                // switchTo selects the shared cache file and loadFile adds this podcast's own
                // file. Their LOADED broadcasts are the only two that the cache receiver responds
                // to.
                audioCacheService.switchTo("audio_cache.dat");
                audioCacheService.loadFile("Podcast_1585086255_69ca9f689d_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null) {
                        updateCacheState(item.uri);

                        boolean appPlayingTrack = false;

                        if (audioService != null) {
                            Playlist currentPlaylist = audioService.getPlaylist();

                            if (playlist.isSamePlaylist(currentPlaylist) && audioService.trackIndex == trackIndex) {
                                appPlayingTrack = true;
                            }
                        }

                        // When the service is already on this track, its live position drives the
                        // seek bar through updateSeekBar. The cached progress is restored only
                        // when the service is not on this track.
                        if (! appPlayingTrack) {
                            restoreSeekProgress(item.uri);
                        }
                    }

                    // Download, Cancel and Delete depend on cache state, which is readable only
                    // from this point on.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            audioCacheService = null;
        }
    };

    private boolean serviceBinding;
    private boolean audioCacheBinding;

    /**
     * Each time BlinkTimer runs this runnable, it flips the current-time view between visible and
     * invisible and inverts blinkVisible for the next run.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * The visibility to apply on the next blink. It starts false, so the first run hides the text.
     */
    private boolean blinkVisible;

    /**
     * Polls the service once a second while it is playing or paused. It moves the bar only when
     * the service is on this playlist and track. It reposts itself only while playing, so a pause
     * ends the polling after one more run; a later Playing broadcast restarts it through
     * updateSeekBar.
     */
    private Runnable progressUpdater = new Runnable () {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean playingPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean currentTrack = (playingPlaylist && audioService.trackIndex == trackIndex);

                if (currentTrack) {
                    int position = audioService.getCurrentPosition();

                    // A position of 0 or less is shown as the start, so the bar never receives a
                    // negative progress value.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1 * 1000);
                }
            }
        }
    };

    /**
     * Looks the bar up lazily, because onStop clears the field; after a restart the next call
     * finds the view again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Substitutes defaultStatus when the cache is unbound or reports NONE. For example, NONE with
     * a PLAYING default gives PLAYING, while a cached DOWNLOADED is returned unchanged.
     */
    private CacheItem.CacheState getCacheStatus(String file, CacheItem.CacheState defaultStatus) {
        CacheItem.CacheState status;

        if (audioCacheService != null) {
            status = audioCacheService.getStatus(file);
        } else {
            status = CacheItem.CacheState.NONE;
        }

        return status != CacheItem.CacheState.NONE ? status : defaultStatus;
    }

    private void applyTextColor(int newTextColor) {
        // White is treated as a request to use the toolbar theme's text colour. If the theme
        // attribute resolves to 0, textColor keeps its previous value.
        if (newTextColor == Color.WHITE) {
            int styleId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

            if (styleId != 0) {
                newTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemeAttributes(this, styleId));
                textColor = newTextColor;
            }
        } else {
            textColor = newTextColor;
        }

        // Each view is optional in the layout, so a missing id is skipped instead of failing the
        // rest of the colouring.
        ImageView play = (ImageView) findViewById(R.id.play);

        if (play != null) {
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);

        if (pause != null) {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);

        if (currentTime != null) {
            currentTime.setTextColor(textColor);
        }

        TextView updateText = (TextView) findViewById(R.id.status_text);

        if (updateText != null) {
            updateText.setTextColor(textColor);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);

        if (totalTime != null) {
            totalTime.setTextColor(textColor);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);

        if (trackText != null) {
            trackText.setTextColor(textColor);
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);

        if (dateText != null) {
            dateText.setTextColor(textColor);
        }
    }

    /**
     * startService keeps the player running after this screen unbinds. Binding is requested only
     * when not already bound; when already bound, onServiceConnected will not fire again, so the
     * seek bar is refreshed directly.
     */
    private void startPlaybackService(Intent intent) {
        startService(intent);

        if (! serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Adds the entry only if its id is not in the menu yet, so running several checks for the same
     * id cannot produce duplicates.
     */
    private static void addContextMenuItem(ContextMenu menu, int itemId, int resId) {
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, resId);
        }
    }

    /**
     * STOPPED and READY show an empty status line; every other state shows its label.
     */
    private void setStatusText(CacheItem.CacheState status) {
        List<CacheItem.CacheState> emptyStatuses = Arrays.asList(CacheItem.CacheState.STOPPED, CacheItem.CacheState.READY);

        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }

        if (statusView != null) {
            if (emptyStatuses.contains(status)) {
                statusView.setText("");
            } else {
                statusView.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Chooses a start path by item kind. A local or asset file plays directly. A remote file
     * already in the cache plays from the cache. An uncached remote file streams in STREAM mode,
     * and in other modes it is downloaded. Every play path passes the seek bar's position as
     * SEEK_TO and stores it as the file's cache progress first.
     */
    private void playTrack(final PlayerMode playerMode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // The playlist and player type are given to the service before the PLAY intent, so the
            // service looks up TRACK_INDEX in this screen's list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                if (item.isLocalFile() || item.isAssetFile()) {
                    Intent intent = new Intent("com.SoldeDex.andapps17.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.SoldeDex.andapps17.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.SoldeDex.andapps17.extra.PLAYER_TYPE", 2);

                    // The start point comes from the bar, so a position dragged to while stopped,
                    // or restored from the cache, is where playback begins.
                    final int seekPos = getSeekPosition();

                    intent.putExtra("com.SoldeDex.andapps17.extra.SEEK_TO", seekPos);

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, seekPos);
                    }

                    setStatusText(CacheItem.CacheState.PLAYING);

                    startPlaybackService(intent);
                } else if (! item.isLiveStream() && item.isRemote()) {
                    if (audioCacheService != null) {
                        if (audioCacheService.hasFile(item.uri)) {
                            Intent intent = new Intent("com.SoldeDex.andapps17.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.SoldeDex.andapps17.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.SoldeDex.andapps17.extra.PLAYER_TYPE", 2);

                            final int seekPos = getSeekPosition();

                            intent.putExtra("com.SoldeDex.andapps17.extra.SEEK_TO", seekPos);
                            audioCacheService.setProgress(item.uri, seekPos);

                            // The cached copy is labelled STREAMING only when the service's
                            // current item is this file and the service reports it is streaming;
                            // otherwise the label is PLAYING.
                            boolean streaming = false;

                            if (audioService != null) {
                                AudioItem audioItem = audioService.getCurrentItem();

                                if (isCurrentFile(audioItem.uri) && audioService.isStreaming()) {
                                    streaming = true;
                                }
                            }

                            setStatusText(streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);

                            startPlaybackService(intent);
                        } else {
                            // Not cached: STREAM mode plays from the network. Any other mode
                            // downloads the file through the cache, if canDownload allows it.
                            if (playerMode == PlayerMode.STREAM) {
                                Intent intent = new Intent("com.SoldeDex.andapps17.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.SoldeDex.andapps17.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.SoldeDex.andapps17.extra.PLAYER_TYPE", 2);

                                final int seekPos = getSeekPosition();

                                intent.putExtra("com.SoldeDex.andapps17.extra.SEEK_TO", seekPos);
                                audioCacheService.setProgress(item.uri, seekPos);

                                boolean playing = false;

                                if (audioService != null) {
                                    AudioItem audioItem = audioService.getCurrentItem();

                                    // If the service is already playing a cached copy of this
                                    // file, the label is PLAYING instead of STREAMING.
                                    if (isCurrentFile(audioItem.uri) && audioService.isPlayingCachedFile()) {
                                        playing = true;
                                    }
                                }

                                setStatusText(playing ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);

                                startPlaybackService(intent);
                            } else {
                                if (canDownload(item.uri)) {
                                    String uri = item.uri;

                                    if (uri != null && uri.length() > 0) {
                                        if (StorageUtils.isExternalStorageAvailable()) {
                                            final int seekPos = getSeekPosition();
                                            audioCacheService.setProgress(item.uri, seekPos);

                                            // Starts the download with true as the second
                                            // argument, while the plain Download menu entries pass
                                            // false. A false return means the download did not
                                            // start, and a toast says so.
                                            boolean started = audioCacheService.download(uri, true);

                                            if (!started) {
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Reached for a remote item when the cache service is not bound. Neither
                        // streaming nor downloading is tried.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Does nothing before the current-time view has been looked up. Otherwise it forces the view
     * visible, in case a blink had hidden it.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Returns the bar's progress in milliseconds, or 0 when the layout has no seek bar.
     */
    private int getSeekPosition() {
        int seekPos = 0;

        if (getSeekBar() != null) {
            seekPos = seekBar.getProgress();
        }

        return seekPos;
    }

    private void setStatusMessage(String message) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }

        if (statusView != null) {
            statusView.setText(message);
        }
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex. Callers compare
     * broadcast URIs against this value.
     */
    private String getCurrentUri() {
        String uri = "";

        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                uri = item.uri;
            }
        }

        return uri;
    }

    private void updateGoToTrackMenu() {
        if (goToTrackItem != null) {
            // Visible only when the service is bound, a track is shown, the service is on this
            // playlist, and the playlist's current index differs from the shown track.
            boolean makeVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();

            if (goToTrackItem.isVisible() != makeVisible) {
                goToTrackItem.setVisible(makeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Makes the track at index the shown track and refreshes every view for it. An index with no
     * item is ignored and leaves trackIndex unchanged.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                trackIndex = index;

                String name = item.title;
                String subtitle = item.description;
                String date = "";
                String artist = "";

                // A parsed date becomes abbreviated relative text at minute resolution. A date
                // that DateParser cannot parse is shown as the raw string.
                if (item.pubDate != null && item.pubDate.length() > 0) {
                    Date pubDate = DateParser.parse(item.pubDate);
                    Date now = new Date();

                    if (pubDate != null) {
                        CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        date = relativeDate.toString();
                    } else {
                        date = item.pubDate;
                    }
                }

                TextView nameText = (TextView) findViewById(R.id.title_text);

                if (nameText != null) {
                    nameText.setText(name);
                }

                TextView trackText = (TextView) findViewById(R.id.track_text);

                if (trackIndex != -1 && playlist != null) {
                    // trackIndex is zero-based and the label is one-based: index 0 in a 12-item
                    // list fills x_of_y with 1 and 12.
                    String trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

                    if (trackText != null) {
                        trackText.setText(trackString);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                TextView dateText = (TextView)findViewById(R.id.date_text);

                if (date != null && date.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(date);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }

                TextView descriptionText = (TextView) findViewById(R.id.description_text);

                if (descriptionText != null) {
                    // A null description shows the no_description text. An empty description is
                    // shown as it is, so the view is left blank.
                    if (subtitle == null) {
                        subtitle = getString(R.string.no_description);
                    }

                    descriptionText.setText(subtitle);
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = (View) findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);

                // artist is set to an empty string above and not changed, so this method takes the
                // branch that hides the artist heading, line and text.
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                updateCacheState(item.uri);

                // The download bar stays only while this item is DOWNLOADING. With the cache
                // unbound, getCacheState gives NONE and the bar is hidden.
                if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // duration is in seconds, as formatSeconds shows, and the bar works in
                // milliseconds: 1800 s sets a max of 1800000. A duration of 0 leaves the total
                // text and the max from the previously shown track.
                if (item.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(item.duration));

                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // Restored after the maximum is set, so the seek bar does not cut the saved position.
                restoreSeekProgress(item.uri);

                updateGoToTrackMenu();
                updateMenuItems();

                // Runs after the cache-based status above, so the live player state overrides it
                // whenever the service is bound.
                refreshFromService();

                getActivityTitleForAnalytics();
                String analyticsTitle = "Podcast (" + AppNameResolver.getName(this, contextId) + ")";
            }
        }
    }

    /**
     * True when the bound service holds this screen's playlist, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean appPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean appPlayingTrack = (appPlayingPlaylist && audioService.trackIndex == trackIndex);

            // Pause is sent only for the track the service is actually on. The cache records
            // PAUSED before the intent, so the stored status is already set when the service
            // reacts.
            if (appPlayingTrack) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
                }

                Intent intent = new Intent("com.SoldeDex.andapps17.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Null or empty input returns false, so a broadcast without a file extra never matches the
     * shown track.
     */
    private boolean isCurrentFile(String file) {
        boolean result = false;

        if (file != null && file.length() > 0) {
            String currentUri = getCurrentUri();
            result = file.equals(currentUri);
        }

        return result;
    }

    /**
     * Checks only DOWNLOADING; isQueuedOrDownloading below also counts QUEUED. Both return false
     * while the cache is unbound.
     */
    private boolean isDownloading(String uri) {
        boolean result = false;

        if (audioCacheService != null) {
            result = audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
        }

        return result;
    }

    private boolean isQueuedOrDownloading(String uri) {
        boolean result = false;

        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(uri);
            result = status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
        }

        return result;
    }

    /**
     * False when the cache is unbound or the URI is already QUEUED, DOWNLOADING, DOWNLOADED or
     * PLAYING. For example, CANCELLED or ERROR allow a new download.
     */
    private boolean canDownload(String uri) {
        boolean result = true;

        if (audioCacheService == null) {
            result = false;
        } else {
            CacheItem.CacheState status = audioCacheService.getStatus(uri);
            List<CacheItem.CacheState> noDownloadStates = Arrays.asList(CacheItem.CacheState.QUEUED, CacheItem.CacheState.DOWNLOADING,
                    CacheItem.CacheState.DOWNLOADED, CacheItem.CacheState.PLAYING);
            result = !noDownloadStates.contains(status);
        }

        return result;
    }

    /**
     * Compares the playlist's own current index with the shown track and ignores the service,
     * unlike isPlayingCurrentTrack below, which asks the bound service.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isPlayingCurrentTrack() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex);
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Recomputes the Download, Cancel and Delete items and calls supportInvalidateOptionsMenu only
     * when at least one visibility actually changes. This way the frequent progress broadcasts do
     * not rebuild an unchanged menu.
     */
    private void updateMenuItems() {
        boolean refresh = false;

        if (audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            // Downloadable means remote and not yet in the cache, so a local or asset file never
            // offers Download or Cancel.
            boolean isDownloadable = item != null && item.isRemote() && ! audioCacheService.hasFile(uri);

            if (downloadItem != null) {
                boolean oldVisibility = downloadItem.isVisible();
                boolean visibility = isDownloadable && canDownload(uri);

                if (oldVisibility != visibility) {
                    downloadItem.setVisible(visibility);
                    refresh = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean oldVisibility = cancelDownloadItem.isVisible();
                // Here the Cancel item follows isDownloading only; onPrepareOptionsMenu sets it
                // again from isQueuedOrDownloading whenever the menu is rebuilt.
                boolean visibility = isDownloadable && isDownloading(uri);

                if (oldVisibility != visibility) {
                    cancelDownloadItem.setVisible(visibility);
                    refresh = true;
                }
            }

            if (deleteItem != null) {
                boolean oldVisibility = deleteItem.isVisible();
                boolean visibility = audioCacheService.hasFile(getCurrentUri());

                if (oldVisibility != visibility) {
                    deleteItem.setVisible(visibility);
                    refresh = true;
                }
            }
        } else {
            // Without the cache service or a playlist, no cache action can run, so all three items
            // are hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                refresh = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                refresh = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                refresh = true;
            }
        }

        if (refresh) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Applies the service's current state to the buttons, seek bar, blinking and status line. It
     * does nothing when the service is unbound.
     */
    private void refreshFromService() {
        if (audioService != null) {
            updatePlayButtons(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getState();

            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlinking();
                setStatusText(getCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlinking();
                setStatusText(CacheItem.CacheState.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlinking();
                setStatusText(getCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null && item.isRemote() && (audioCacheService == null || ! audioCacheService.hasFile(item.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike getCacheStatus, returns NONE unchanged instead of substituting a default.
     */
    private CacheItem.CacheState getCacheState(String uri) {
        CacheItem.CacheState status = CacheItem.CacheState.NONE;

        if (audioCacheService != null) {
            status = audioCacheService.getStatus(uri);
        }

        return status;
    }

    /**
     * Leaves the status line untouched when the cache is unbound.
     */
    private void updateCacheState(String uri) {
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(uri);
            setStatusText(status);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Only a positive saved position moves the bar, so a file with no saved progress keeps
     * whatever the bar already shows.
     */
    private void restoreSeekProgress(String file) {
        if (audioCacheService != null) {
            int position = audioCacheService.getProgress(file);

            if (position > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                }
            }
        }
    }

    /**
     * Looks the bar up every time, because onStop clears the field. The max comes from the service
     * when it is prepared on this track; otherwise it stays as showTrack set it.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean playingPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean currentTrack = (playingPlaylist && audioService.trackIndex == trackIndex);

            if (audioService.isPrepared() && currentTrack) {
                // The service's duration is in milliseconds, the same unit as the positions, so
                // the bar's max and progress are directly comparable.
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getCurrentPosition();

                if (position > 0)  {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int totalTime = audioService.getDuration();
                setTotalTimeText(totalTime > 0 ? TimeFormatter.formatMillis(totalTime) : "0:00");

                if (audioService.isPlaying()) {
                    // Starts the once-a-second progress polling, which continues while playback
                    // lasts.
                    seekBar.postDelayed(progressUpdater, 1 * 1000);
                }
            } else {
                AudioItem item = null;

                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }

                // When the service is not on this track, the bar shows the cached progress for the
                // item, or 0 when there is none.
                if (audioCacheService != null && item != null) {
                    int position = audioCacheService.getProgress(item.uri);

                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // The listener is installed again on every call, replacing the previous one, so it
            // always uses the current fields.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar s) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar s) {
                }

                @Override
                public void onProgressChanged(SeekBar s, int value, boolean fromUser) {
                    // Only user drags count, so the progress changes made by the updater and the
                    // receivers do not send seeks back to the service.
                    if (fromUser && audioService != null) {
                        boolean appPlayingPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean appPlayingTrack = (appPlayingPlaylist && audioService.trackIndex == trackIndex);

                        if (appPlayingTrack) {
                            audioService.seekTo(value);
                        }

                        // The time text and the saved progress update even when the service is on
                        // another track, so the next play of this one starts at the dragged point.
                        setCurrentTimeText(TimeFormatter.formatMillis(value));

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentUri(), value);
                        }
                    }
                }
            });

            // Shows pause only if the service is playing this exact track; playback of anything
            // else leaves the play button shown.
            updatePlayButtons(audioService.isPlaying() && currentTrack);
        }
    }

    /**
     * Play and pause are shown one at a time. The surrounding buttons view follows the same state,
     * so a tap anywhere on it pauses while playing and plays otherwise.
     */
    private void updatePlayButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = (View) findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseListener : playListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return Podcast_1585086255_69ca9f689d_Episode.this.getString(R.string.Podcast_1585086255_69ca9f689d_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared parentReachability with the "material" argument.
        return Podcast_1585086255_69ca9f689d_Episode.parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Handles ids 11 to 19, which onCreateContextMenu adds. Most cases return at once. A case that
     * breaks reaches the analytics title call and returns true. Any other id goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);

                    if (currentItem != null) {
                        // Each download-and-play request gets a fresh id from IdGenerator for its
                        // PendingIntent, which the cache uses to start playback when the download
                        // finishes.
                        final int id = IdGenerator.nextId();
                        PendingIntent pendingIntent = Podcast_1585086255_69ca9f689d.createPlayIntent(this, playlist, trackIndex, currentItem.title, id);

                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(getCurrentUri(), false, true, pendingIntent);
                        } else {
                            // When the cache is not bound, the same request is sent as a DOWNLOAD
                            // intent, with AUTOPLAY and the PendingIntent as extras.
                            intent = new Intent("com.SoldeDex.andapps17.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.SoldeDex.andapps17.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.SoldeDex.andapps17.extra.AUTOPLAY", true);
                            intent.putExtra("com.SoldeDex.andapps17.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }

                        break;
                    }
                }

                // Reached when there is no playlist or no item at trackIndex, so nothing is
                // downloaded.
                return true;
            case 12: // Download
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                } else {
                    intent = new Intent("com.SoldeDex.andapps17.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.SoldeDex.andapps17.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.SoldeDex.andapps17.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;
            case 13: // Cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }

                return true;
            case 14: // Stream
                playTrack(PlayerMode.STREAM);
                break;
            case 15: // Play
                playTrack(playerMode);
                break;
            case 16: // Pause
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }

                return true;
            case 17: // Stop
                if (isPlaylistActive()) {
                    intent = new Intent("com.SoldeDex.andapps17.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                return true;
            case 18: // Rewind
                if (isPlaylistActive()) {
                    // Rewind resets the progress saved for the playlist's current item, the one
                    // the service is on. The bar goes back to 0 only if that item is also the
                    // shown track.
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();

                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                return true;
            case 19: // Delete
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                } else {
                    intent = new Intent("com.SoldeDex.andapps17.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.SoldeDex.andapps17.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }

                return true;
            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1585086255_69ca9f689d_activity_title);

        // Inflates the episode controls into the music_controls stub. Because the inflated id is
        // NO_ID, the inflated view keeps the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);

            View view = stub.inflate();

            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Long-pressing play, pause or the surrounding buttons view opens the context menu that
        // onCreateContextMenu builds.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = (View) findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (contextId == -1) {
            contextId = AppNameResolver.getIndex(this, "com.SoldeDex.andapps17.Podcast_1585086255_69ca9f689d");
        }

        // The restored trackIndex is kept in the field, and onStart shows it once a playlist is
        // available.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();

            if (intent != null) {
                int position = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1585086255_69ca9f689d_PlaylistManager.getCurrentPlaylist();

                showTrack(position);
            }
        }

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // White asks applyTextColor for the toolbar theme's text colour, until
        // onToolbarSwatchReady supplies a palette colour.
        applyTextColor(Color.WHITE);
    }

    /**
     * Rebuilt on every long-press from the current cache and player state. Nothing is added while
     * the cache is unbound or no playlist is loaded.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);

            // Remote and not cached: the menu offers download, cancel, stream, pause and stop as
            // the state allows. Otherwise it offers play, pause and stop.
            if (item != null && item.isRemote() && ! audioCacheService.hasFile(getCurrentUri())) {
                // - Download
                if (downloadsEnabled && canDownload(getCurrentUri())) {
                    addContextMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addContextMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentUri())) {
                    addContextMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                CacheItem.CacheState status = audioCacheService.getStatus(getCurrentUri());

                // Stream is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused.
                if (status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING
                        && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING
                        && status != CacheItem.CacheState.PAUSED) {
                    addContextMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // isPlayingCurrentTrack is false whenever audioService is null, so this branch
                // adds Play without touching the service.
                if (audioService == null) {
                    if (! isPlayingCurrentTrack() || ! audioService.isPlaying()) {
                        addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (! isPlayingCurrentTrack() || ! audioService.isPlaying()) {
                        addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind appears only when the bar has moved from the start.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addContextMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete is offered only when the cache holds a file for this URI.
            if (audioCacheService.hasFile(getCurrentUri())) {
                addContextMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Keeps the items so later broadcasts can toggle them without waiting for
        // onPrepareOptionsMenu.
        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // showShareItem is false unless changed, so by default the share item is removed from the
        // inflated menu.
        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Passes the inflater and true to the superclass's three-argument overload, which finishes
        // the menu setup.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A new intent replaces the playlist with the manager's current one when there is one. The
     * screen then switches track only if the intent carries a TRACK_INDEX.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast_1585086255_69ca9f689d_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            int position = intent.getIntExtra("TRACK_INDEX", -1);

            if (position != -1) {
                showTrack(position);
            }
        }
    }

    /**
     * Like the context menu, each command calls the bound service when there is one and otherwise
     * sends a start intent. Share and Preferences fall through to the shared startActivity at the
     * end.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();

                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                return true;
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();

                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return true;
            // Builds "title (artist, album, date) uri", leaving out the missing parts. For
            // example, a title and a parseable date with no artist or album give "title (date)
            // uri". With no extra details the text is "title uri".
            case R.id.share:
                String title = "";
                String name = getTitle().toString();

                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);

                    if (currentItem != null) {
                        String label = currentItem.title;
                        String artist = currentItem.artist;
                        String album = currentItem.album;
                        String pubDateStr = currentItem.pubDate;
                        boolean isArtistValid = artist != null && artist.length() > 0;
                        boolean isAlbumValid = album != null && album.length() > 0;
                        boolean isDateValid = pubDateStr != null && pubDateStr.length() > 0;

                        if (isArtistValid || isAlbumValid || isDateValid) {
                            String details = label + " (";

                            if (isArtistValid) {
                                details += artist;

                                if (isAlbumValid) {
                                    details += ", " + album;
                                }

                                if (isDateValid) {
                                    Date pubDate = DateParser.parse(pubDateStr);

                                    if (pubDate != null) {
                                        details += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (isAlbumValid) {
                                details += album;

                                if (isDateValid) {
                                    Date pubDate = DateParser.parse(pubDateStr);

                                    if (pubDate != null) {
                                        details += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (isDateValid) {
                                Date pubDate = DateParser.parse(pubDateStr);

                                if (pubDate != null) {
                                    details += DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }

                            label = details + ")";
                        }

                        title = label + " " + currentItem.uri;
                    }

                    // If a playlist exists but has no item at trackIndex, title is still empty and
                    // the shared text names nothing. Without a playlist, the activity title is
                    // used.
                    name = title;
                }

                // The share intent is started directly by startActivity after the switch, without
                // a chooser.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, name));

                break;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                } else {
                    intent = new Intent("com.SoldeDex.andapps17.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.SoldeDex.andapps17.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.SoldeDex.andapps17.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }

                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                } else {
                    intent = new Intent("com.SoldeDex.andapps17.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.SoldeDex.andapps17.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }

                return true;
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.SoldeDex.andapps17.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        startActivity(intent);

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs on every menu rebuild and resets the visibilities from scratch, so it corrects any
     * value the incremental updates left out of date.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int playlistTrackIndex = playlist.getCurrentIndex();
                // Shows go-to-track only when the service holds this playlist, its current index
                // is set, and that index is not the shown track.
                goToTrackItem.setVisible(playingPlaylist && playlistTrackIndex != -1 && playlistTrackIndex != trackIndex);
            } else {
                goToTrackItem.setVisible(false);
            }
        }

        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = item != null && item.isRemote() && ! audioCacheService.hasFile(uri);

            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && canDownload(uri));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(uri));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.hasFile(getCurrentUri()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back in onCreate as "Track". A screen that showed no track saves -1.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playlist comes from the shared manager. A track restored from saved state takes
        // priority over the intent's TRACK_INDEX.
        if (playlist == null) {
            playlist = Podcast_1585086255_69ca9f689d_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                int index = -1;

                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);

                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        // Read on every start, so a change made in the preferences screen applies when the user
        // comes back.
        playerMode = PodcastPreferences.getPlayerMode(this);

        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;

            // The player service is only bound here, with the START action and player type 2. It
            // is started as well when playback begins in startPlaybackService.
            Intent startIntent = new Intent("com.SoldeDex.andapps17.audio.action.START", null, getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.SoldeDex.andapps17.extra.PLAYER_TYPE", 2);

            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (! audioCacheBound && ! audioCacheBinding) {
            audioCacheBinding = true;

            // The cache service is started and then bound, so it keeps running after onStop
            // unbinds. BIND_IMPORTANT asks the system to treat it as important to this screen.
            Intent startIntent = new Intent("com.SoldeDex.andapps17.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.loadFile("Podcast_1585086255_69ca9f689d_cache.dat");
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.SoldeDex.andapps17.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.SoldeDex.andapps17.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.SoldeDex.andapps17.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.SoldeDex.andapps17.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.SoldeDex.andapps17.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SoldeDex.andapps17.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.SoldeDex.andapps17.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.SoldeDex.andapps17.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.SoldeDex.andapps17.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SoldeDex.andapps17.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.SoldeDex.andapps17.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.SoldeDex.andapps17.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.SoldeDex.andapps17.AudioCache.broadcast.DELETED");
            filter.addAction("com.SoldeDex.andapps17.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.SoldeDex.andapps17.AudioCache.broadcast.ERROR");
            filter.addAction("com.SoldeDex.andapps17.AudioCache.broadcast.LOADED");
            filter.addAction("com.SoldeDex.andapps17.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();

            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Runs last, after binding has been requested. Before the services connect it only lays
        // out the bar, and onServiceConnected refreshes it again.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The cache is asked to save before its reference is cleared below; the reference may
        // already be null if it never connected.
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbinds even while a bind is still pending. Clearing both flags lets the next onStart
        // bind again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }

        if (audioCacheBound || audioCacheBinding) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // The views are dropped so the lazy lookups find them again after a restart.
        statusView = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A white background is ignored and the previous colours stay. The text colour is applied
        // in either case.
        if (backgroundColor != Color.WHITE) {
            toolbarColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }

            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);

            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }

        applyTextColor(textColor);
    }

    /**
     * Supplies audio_episode_main as this screen's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

}
