/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline caching
 * through two bound services, an audio playback service and an audio cache service. onStart loads
 * the playlist, binds both services and registers three local broadcast receivers, and onStop
 * saves the cache, unbinds and unregisters them, so the service fields are non-null only between
 * those calls. trackIndex names the displayed episode, and showTrack fills the views from it.
 * Whether this screen owns the playing track is decided by comparing its playlist and trackIndex
 * with the service's playlist and track index. Play and pause requests go to the audio service as
 * intents, downloads and deletions go to the cache service, and broadcasts from the services, the
 * downloader and the cache keep the seek bar, status text, play/pause buttons and menu items
 * current.
 */
package com.SoldeDex.andapps17;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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

import java.util.Date;

public class Podcast_1585085072_5b754b4d7b_Episode extends AndromoActivity {
    /**
     * Static, so every instance shares it. When false, onCreateContextMenu offers no download
     * entries and onPrepareOptionsMenu hides the download, cancel-download and delete options.
     */
    private static boolean downloadEnabled = true;
    /**
     * Static helper used only by isParentReachable to test whether a parent screen can be
     * navigated to.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    /**
     * -1 means not yet resolved. onCreate resolves it once from the podcast list's class name, and
     * showTrack passes it to AppNameResolver.
     */
    int analyticsId = -1;
    /**
     * Set in the audio connection's onServiceConnected and cleared on disconnect and in onStop, so
     * every use is guarded by a null check.
     */
    private AudioService audioService;
    // Receivers are registered in onStart() and released in onStop()
    private AudioServiceReceiver audioReceiver;
    // Toggles the current time text while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick applies blinkOn and then flips it, so the current time text alternates between
        // visible and invisible. The null check skips ticks that come before setCurrentTime has
        // looked up the view.
        @Override
        public final void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Blink phase. It starts false, so the first tick hides the time text and the second tick
     * shows it again.
     */
    private boolean blinkOn;
    /**
     * Looked up lazily in onCreate and updatePlayPauseButtons. Only one of the two buttons is
     * visible at a time.
     */
    private ImageButton playButton, pauseButton;
    /**
     * Container around both buttons. Its click listener is swapped so that tapping it triggers the
     * action opposite to the current playback state.
     */
    private View buttonsView;
    /**
     * Binding callback for the audio service. On connect it reconciles this screen's playlist with
     * the playlist the service already holds, so an existing playback session is not lost.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through a reference whose get() may yield null. In
            // that case the connection is ignored and serviceBound stays false.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;

            // Runs before the playlist reconciliation, so the seek bar first reflects whatever
            // position the service reports for the track it is already on.
            updateSeekBar();

            if (playlist != null) {
                Playlist serviceList = audioService.getPlaylist();
                // If the service has no playlist or an empty one, this screen hands over its own.
                // The service is then tagged with player type 2, the same value the PLAYER_TYPE
                // extras and the STATE_CHANGED check use.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                } else {
                    // If the playlists differ, the service's playlist is replaced only when it is
                    // not preparing, playing or paused. Active playback started by another screen
                    // is therefore left running.
                    boolean canSync = (
                            serviceList.state == AudioService.PlaybackState.Preparing ||
                            serviceList.state == AudioService.PlaybackState.Playing ||
                            serviceList.state == AudioService.PlaybackState.Paused
                    );
                    if (!canSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // Forces onPrepareOptionsMenu to run again, now that the service is known, so the
                // go-to-current-track and download items are recomputed.
                supportInvalidateOptionsMenu();

                // When reconnecting while this track is paused, the time text starts blinking, as
                // it would after a pause broadcast.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                        audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null) {
                        boolean activeFile = currentItem.isSameItem(audioService.getCurrentItem());
                        if (activeFile) {
                            startBlink();
                        }
                    }
                }
            } else {
                // This screen has no playlist yet. It adopts the service's playlist only if that
                // playlist is non-empty, has player type 2, and records this exact class name or
                // an owner name contained in it. It then displays that playlist's current track.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() > 0 &&
                        audioService.getPlayerType() == 2) {
                    String activityClassName = getClass().getName();
                    if (activityClassName.equals(serviceList.activityClassName) ||
                            activityClassName.contains(serviceList.ownerName)) {
                        playlist = serviceList;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // serviceBindRequested stays true, so onStart does not bind again until onStop has
            // unbound and reset both flags.
            serviceBound = false;
            audioService = null;
        }
    };
    /**
     * serviceBindRequested is set before bindService is called, and serviceBound is set when the
     * connection arrives. onStop unbinds if either flag is set, which also covers a bind that has
     * not connected yet.
     */
    private boolean serviceBound, serviceBindRequested;
    /**
     * Used only to post the delayed status refresh after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    // Refreshes the seek bar once a second while playing
    private Runnable progressUpdater = new Runnable() {
        // Posted on the seek bar's message queue. The position is written only when the service's
        // playlist and track index match this screen. The runnable reposts itself one second later
        // only while the service is playing, so it runs one final time after a pause and then
        // stops.
        @Override
        public final void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean thisTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && audioService.trackIndex == trackIndex);
                if (thisTrack) {
                    int progress = audioService.getCurrentPosition();
                    // A position of zero or less is shown as 0:00 with the bar at its start.
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };
    /**
     * Bound cache service, or null before the binding connects and after onStop.
     */
    private AudioCacheService cacheService;
    /**
     * Binding callback for the cache service. Once connected, the screen can read the cache
     * status, saved position and menu state for the displayed track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // cacheBound is set even when get() yields null, so onStart does not bind again. The
            // null checks that follow then skip all cache work.
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            if (cacheService != null) {
                // Switches to the shared cache file and then loads this podcast's own cache file.
                // onStart repeats the same pair, and the LOADED broadcast handler accepts either
                // of these two names.
                cacheService.switchTo("audio_cache.dat");
                cacheService.loadFile("Podcast_1585085072_5b754b4d7b_cache.dat");
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // The saved position is restored only when the audio service is not on
                        // this track. Otherwise the live position already shown by updateSeekBar
                        // takes precedence.
                        updateStatus(currentItem.uri);
                        boolean playingNow = (audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.trackIndex == trackIndex);
                        if (!playingNow) {
                            restoreProgress(currentItem.uri);
                        }
                    }
                    // Menu visibility depends on whether the file is cached or downloading, which
                    // is only known once the cache is bound.
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };
    /**
     * Same meaning as the audio service flags: cacheBindRequested is set before binding, and
     * cacheBound is set on connect. Both are cleared in onStop.
     */
    private boolean cacheBound, cacheBindRequested;
    /**
     * Index into playlist of the displayed episode. -1 means no episode is displayed. It is saved
     * under the key "Track" and restored in onCreate.
     */
    private int trackIndex = -1;
    /**
     * Taken from the playlist manager or adopted from the audio service. Many methods return early
     * while it is null.
     */
    private Playlist playlist;
    /**
     * Looked up lazily. statusText is cleared in onStop, so it is found again after a restart.
     */
    private TextView currentTimeText, totalTimeText, statusText;
    /**
     * Always re-read by updateSeekBar, lazily read by getSeekBar and resetSeekBar, and cleared in
     * onStop.
     */
    private SeekBar seekBar;
    /**
     * Shown only by download PROGRESS broadcasts, and hidden again once a download finishes or
     * when another track is displayed.
     */
    private ProgressBar downloadProgress;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Assigned in onCreateOptionsMenu, so all of these stay null until the options menu has been
     * built, and the update methods skip them while null.
     */
    private MenuItem gotoCurrentTrackItem, downloadItem, cancelDownloadItem, deleteItem;
    /**
     * Stays false here, so onCreateOptionsMenu removes the share item.
     */
    private boolean shareEnabled = false;
    private LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * toolbarColor holds the tint applied to the controls. It is replaced by applyToolbarColor,
     * and the initial literal remains only if the theme lookup yields no theme. toolbarColorValue
     * holds the primary swatch color used as the background.
     */
    private int toolbarColor = -536870913, toolbarColorValue;
    /**
     * Read again from the podcast preferences on every onStart. It decides whether Play streams a
     * remote file or downloads it first.
     */
    private PlayerMode playMode = PlayerMode.STREAM;

    /**
     * Caches the view lookup. It can still return null if the layout has no seek bar, so callers
     * check the result before using the seekBar field directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1585085072_5b754b4d7b_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        // Names of the possible parent screens come from a string-array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Finishes this activity on Back button press.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * A known cache state wins over the playback state. For example, a downloaded file that is
     * playing shows DOWNLOADED rather than PLAYING. Only when the cache reports NONE, or is
     * unbound, is the fallback shown.
     */
    private CacheItem.CacheState resolveCacheStatus(String filename, CacheItem.CacheState fallbackStatus) {
        CacheItem.CacheState status = (cacheService != null) ? cacheService.getStatus(filename) : CacheItem.CacheState.NONE;
        return (status != CacheItem.CacheState.NONE) ? status : fallbackStatus;
    }

    /**
     * Applies the toolbar text color to the controls.
     *
     * @param value The color, or -1 to use the toolbar theme's color.
     */
    private void applyToolbarColor(int value) {
        // -1 asks for the toolbar theme's text color. A theme id of 0 means the attribute did not
        // resolve, and the previous toolbarColor is kept.
        if (value == -1) {
            int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                int color = ThemeUtils.getTextColor(ThemeUtils.getThemeAttributes(this, themeId));
                toolbarColor = color;
            }
        } else {
            this.toolbarColor = value;
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            // SRC_IN keeps the icon's shape and replaces its pixels with the color, so play and
            // pause are tinted to match the toolbar text.
            playImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
    }

    /**
     * Starts the playback service and binds to it if not yet bound.
     *
     * @param intent   The intent.
     */
    private void startAudioIntent(Intent intent) {
        // The service is started before binding so that it keeps running after this screen unbinds
        // in onStop. If it is already bound, no connect callback will follow, so the seek bar is
        // refreshed directly.
        startService(intent);
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Adds a menu item to the context menu if it is not already present.
     *
     * @param menu The menu into which the item will be added.
     * @param id   The menu item ID.
     * @param text The menu item Text ID.
     */
    private static void addMenuItem(ContextMenu menu, final int id, final int text) {
        // Checking for the id first means calling this twice with one id leaves a single entry.
        MenuItem item = menu.findItem(id);
        if (item == null) {
            menu.add(0, id, 0, text);
        }
    }

    /**
     * Sets the current status.
     *
     * @param status The status.
     */
    private void setStatusText(CacheItem.CacheState status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY show no text. Every other state shows its own label.
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Starts playing the displayed track.
     *
     * @param mode The play mode used for remote tracks.
     */
    private void playWithMode(PlayerMode mode) {
        // Chooses how to start the displayed track. Local or asset files play directly. Live
        // streams and other non-remote items are skipped. Without a cache the user gets an error.
        // Cached files play from the cache. In STREAM mode the file is streamed, and otherwise it
        // is downloaded.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        // The playlist is handed to the service before the play intent, so the TRACK_INDEX extra
        // refers to this screen's list. If the service is not bound yet, the intent's binding
        // creates it.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }
        AudioItem currentTrack = playlist.getItem(trackIndex);
        if (currentTrack == null) {
            return;
        }
        if (currentTrack.isLocalFile() || currentTrack.isAssetFile()) {
            Intent intent = new Intent("com.SoldeDex.andapps17.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.SoldeDex.andapps17.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.SoldeDex.andapps17.extra.PLAYER_TYPE", 2);
            // The seek bar position becomes the start offset and is also stored as the saved
            // progress. For example, a bar at 90000 starts playback at 1:30.
            int progress = getSeekProgress();
            intent.putExtra("com.SoldeDex.andapps17.extra.SEEK_TO", progress);
            if (cacheService != null) {
                cacheService.setProgress(currentTrack.uri, progress);
            }
            setStatusText(CacheItem.CacheState.PLAYING);
            startAudioIntent(intent);
            return;
        }
        // Live streams, and items that are neither local, asset nor remote, are never started from
        // this method.
        if (currentTrack.isLiveStream() || !currentTrack.isRemote()) {
            return;
        }
        if (cacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }
        if (cacheService.hasFile(currentTrack.uri)) {
            Intent intent = new Intent("com.SoldeDex.andapps17.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.SoldeDex.andapps17.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.SoldeDex.andapps17.extra.PLAYER_TYPE", 2);
            int progress = getSeekProgress();
            intent.putExtra("com.SoldeDex.andapps17.extra.SEEK_TO", progress);
            cacheService.setProgress(currentTrack.uri, progress);
            // STREAMING is shown only if the service is already on this file and reports that it
            // is streaming. Otherwise a cached start shows PLAYING.
            setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                    && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
            startAudioIntent(intent);
            return;
        }
        if (mode == PlayerMode.STREAM) {
            Intent intent = new Intent("com.SoldeDex.andapps17.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.SoldeDex.andapps17.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.SoldeDex.andapps17.extra.PLAYER_TYPE", 2);
            int progress = getSeekProgress();
            intent.putExtra("com.SoldeDex.andapps17.extra.SEEK_TO", progress);
            cacheService.setProgress(currentTrack.uri, progress);
            // The reverse of the cached case: PLAYING is shown only if the service is on this file
            // and playing it from the cache. Otherwise STREAMING is shown.
            setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                    && audioService.isPlayingCachedFile() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
            startAudioIntent(intent);
            return;
        }
        // Download mode. The saved position is stored first so it can be restored when the file is
        // shown or played later. download is called with true, unlike the plain Download action,
        // which passes false. If canDownload is false, nothing happens.
        if (canDownload(currentTrack.uri)) {
            String uri = currentTrack.uri;
            if (uri != null && uri.length() > 0) {
                if (StorageUtils.isExternalStorageAvailable()) {
                    cacheService.setProgress(currentTrack.uri, getSeekProgress());
                    if (!cacheService.download(uri, true)) {
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Exactly one of play or pause is visible. The container's click listener is set to the
     * opposite action, so tapping it while playing pauses.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener((playing) ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility((playing) ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility((playing) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Checks if the file can be downloaded.
     *
     * @param filename The file name.
     * @return *true* if the file is not queued, downloading, downloaded or playing.
     */
    private boolean canDownload(String filename) {
        // Returns false while the cache is unbound, so download entries stay hidden until the
        // cache connects.
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState state = cacheService.getStatus(filename);
        return (state != CacheItem.CacheState.QUEUED &&
                state != CacheItem.CacheState.DOWNLOADING &&
                state != CacheItem.CacheState.DOWNLOADED &&
                state != CacheItem.CacheState.PLAYING);
    }

    /**
     * Updates the displayed track info.
     *
     * @param index The track index.
     */
    private void showTrack(int index) {
        // trackIndex changes only after the item is found, so an out-of-range index leaves the
        // current display untouched.
        if (playlist == null) {
            return;
        }
        AudioItem currentTrack = playlist.getItem(index);
        if (currentTrack == null) {
            return;
        }
        trackIndex = index;
        String title = currentTrack.title;
        String description = currentTrack.description;
        String date;
        // A parseable publish date becomes a relative phrase measured in minutes or larger, with
        // abbreviated units and months. An unparseable value is shown as it is, and a missing
        // value hides the date line.
        if (currentTrack.pubDate == null || currentTrack.pubDate.length() <= 0) {
            date = "";
        } else {
            Date publishDate = DateParser.parse(currentTrack.pubDate);
            Date today = new Date();
            if (publishDate != null) {
                date = DateUtils.getRelativeTimeSpanString(publishDate.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                date = currentTrack.pubDate;
            }
        }

        TextView textView = (TextView) findViewById(R.id.title_text);
        if (textView != null) {
            textView.setText(title);
        }

        textView = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // The position is one-based for display. For example, trackIndex 0 in a 5-item
            // playlist passes 1 and 5 to the "x of y" string.
            String trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (textView != null) {
                textView.setText(trackString);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        textView = (TextView) findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (textView != null) {
                textView.setText(date);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        textView = (TextView) findViewById(R.id.description_text);
        if (textView != null) {
            // Only null gets the placeholder text. An empty description is shown as empty.
            if (description == null) {
                description = getString(R.string.no_description);
            }
            textView.setText(description);
        }

        // The artist is always empty for podcast episodes
        String artist = "";
        TextView authorHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView authorTextView = (TextView) findViewById(R.id.artist_text);
        // Because artist is an empty literal, this branch is never taken, and the heading, line
        // and text are always hidden.
        if (artist.length() > 0) {
            if (authorHeading != null) {
                authorHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (authorTextView != null) {
                authorTextView.setText(artist);
                authorTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (authorHeading != null) {
                authorHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (authorTextView != null) {
                authorTextView.setVisibility(View.GONE);
            }
        }

        updateStatus(currentTrack.uri);

        // The download progress bar is hidden unless this track is downloading, so a bar left from
        // another track does not stay on screen.
        if (getCacheStatus(currentTrack.uri) != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // The item's duration is in seconds, and the seek bar works in milliseconds. For example,
        // 1800 seconds gives a maximum of 1,800,000 and a total shown as 30:00. A duration of 0 or
        // less leaves the previous total and maximum in place.
        if (currentTrack.duration > 0) {
            String totalTimeString = TimeFormatter.formatSeconds(currentTrack.duration);
            setTotalTime(totalTimeString);
            if (getSeekBar() != null) {
                seekBar.setMax(currentTrack.duration * 1000);
            }
        }

        // Restored after the maximum is set, so the seek bar does not cut the saved position.
        restoreProgress(currentTrack.uri);

        // The menu items are updated before syncPlaybackState, so the menu reflects the new track
        // even if the service is unbound and the sync returns early.
        updateGotoMenuItem();

        updateMenuItems();

        syncPlaybackState();

        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(AppNameResolver.getName(this, analyticsId)).append(")");
    }

    /**
     * Checks if the playlist is active.
     *
     * @return True if the playlist is active.
     */
    private boolean isPlaylistActive() {
        // True when the service is playing from this screen's playlist, whichever track is
        // current.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Checks if downloading is in progress.
     *
     * @param filename The file name.
     * @return *true* if downloading is in progress.
     */
    private boolean isDownloading(String filename) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState state = cacheService.getStatus(filename);
        return state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Checks if the displayed track is the playlist's current track.
     *
     * @return *true* if the displayed track is the playlist's current track.
     */
    private boolean isCurrentTrack() {
        // Compares with the playlist's own current index. isCurrentTrackPlaying compares with the
        // service's track index instead.
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Checks if the file is queued or downloading.
     *
     * @param filename The file name.
     * @return *true* if the file is queued or downloading.
     */
    private boolean isQueuedOrDownloading(String filename) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState state = cacheService.getStatus(filename);
        return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Checks if the displayed track is the playback service's current track.
     *
     * @return True if the displayed track is the playback service's current track.
     */
    private boolean isCurrentTrackPlaying() {
        // Requires both the same playlist and the service's track index to equal the displayed
        // index. Most playback controls and seek updates use this check.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.trackIndex == trackIndex;
    }

    /**
     * Checks if the file belongs to the displayed track.
     *
     * @param filename The filename.
     * @return *true* if the file belongs to the displayed track.
     */
    private boolean isCurrentFile(String filename) {
        // Null and empty names never match, so the empty string that getCurrentFileUri returns
        // when there is no track never counts as the current file.
        return (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUri()));
    }

    private CacheItem.CacheState getCacheStatus(String filename) {
        if (cacheService != null) {
            return cacheService.getStatus(filename);
        }
        // NONE stands in for an unknown status while the cache is unbound.
        return CacheItem.CacheState.NONE;
    }

    /**
     * Pauses the current track.
     */
    private void pausePlayback() {
        // Only the service's current track can be paused from this screen. PAUSED is recorded in
        // the cache before the PAUSE action is sent as a started-service intent rather than
        // through the binder.
        if (audioService == null || playlist == null || !isCurrentTrackPlaying()) {
            return;
        }
        if (cacheService != null) {
            cacheService.setStatus(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
        }
        Intent intent = new Intent("com.SoldeDex.andapps17.audio.action.PAUSE", null, getApplicationContext(),
                AudioService.class);
        startService(intent);
    }

    private int getSeekProgress() {
        // 0 when there is no seek bar, so playback then starts from the beginning.
        return (getSeekBar() != null) ? seekBar.getProgress() : 0;
    }

    /**
     * Sets the status message.
     *
     * @param statusMessage The status message.
     */
    private void setStatusMessage(String statusMessage) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(statusMessage);
        }
    }

    /**
     * Returns the URI of the displayed track.
     *
     * @return The URI of the displayed track, or an empty string.
     */
    private String getCurrentFileUri() {
        if (playlist != null) {
            AudioItem currentTrack = playlist.getItem(trackIndex);
            if (currentTrack != null) {
                return currentTrack.uri;
            }
        }
        // An empty string means no displayed track. Cache lookups and broadcast comparisons then
        // find no match.
        return "";
    }

    private void updateStatus(String filename) {
        // Does nothing while the cache is unbound, so the status text keeps its last value.
        if (cacheService != null) {
            CacheItem.CacheState status = cacheService.getStatus(filename);
            setStatusText(status);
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

    private void restoreProgress(String filename) {
        if (cacheService != null) {
            int progress = cacheService.getProgress(filename);
            // Only a positive saved position is applied. A saved 0 leaves the bar and time text as
            // they are.
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    String timeString = TimeFormatter.formatMillis(progress);
                    setCurrentTime(timeString);
                }
            }
        }
    }

    private void updateGotoMenuItem() {
        if (gotoCurrentTrackItem != null) {
            boolean visibility = gotoCurrentTrackItem.isVisible();
            // Visible when the service is playing this playlist but the playlist's current track
            // is not the one displayed. The menu is invalidated only when the visibility actually
            // changes.
            boolean newVisibility = (audioService != null &&
                    trackIndex != -1 &&
                    isPlaylistActive() &&
                    !isCurrentTrack());
            if (visibility != newVisibility) {
                gotoCurrentTrackItem.setVisible(newVisibility);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(totalTime);
        }
    }

    private void updateMenuItems() {
        boolean menuRefreshNeeded = false;
        if (cacheService != null && playlist != null) {
            String filename = getCurrentFileUri();
            AudioItem currentTrack = playlist.getItem(trackIndex);
            // A remote track that is not cached yet. Download needs this plus canDownload, and
            // Cancel needs this plus an active download. Here Cancel counts only DOWNLOADING,
            // while onPrepareOptionsMenu also counts QUEUED.
            boolean podcast = (currentTrack != null && currentTrack.isRemote() && !cacheService.hasFile(filename));
            if (downloadItem != null) {
                boolean visibility = downloadItem.isVisible();
                boolean newVisibility = (podcast && canDownload(filename));
                if (visibility != newVisibility) {
                    downloadItem.setVisible(newVisibility);
                    menuRefreshNeeded = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visibility = cancelDownloadItem.isVisible();
                boolean newVisibility = (podcast && isDownloading(filename));
                if (visibility != newVisibility) {
                    cancelDownloadItem.setVisible(newVisibility);
                    menuRefreshNeeded = true;
                }
            }
            if (deleteItem != null) {
                boolean visibility = deleteItem.isVisible();
                // Delete depends only on whether the file is in the cache, regardless of whether
                // the track is remote.
                boolean newVisibility = cacheService.hasFile(getCurrentFileUri());
                if (visibility != newVisibility) {
                    deleteItem.setVisible(newVisibility);
                    menuRefreshNeeded = true;
                }
            }
        } else {
            // Without a cache or playlist, all three items are hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                menuRefreshNeeded = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                menuRefreshNeeded = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                menuRefreshNeeded = true;
            }
        }
        // The menu is invalidated at most once per call, however many items changed.
        if (menuRefreshNeeded) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(currentTime);
        }
    }

    /**
     * Brings buttons, seek bar, blinking and status in line with the service's current state,
     * using the same mapping as the STATE_CHANGED broadcast. Preparing shows "buffering" for a
     * remote file that is not cached. Preparing and any other state return without calling
     * setStatusText.
     */
    private void syncPlaybackState() {
        if (audioService == null) {
            return;
        }
        boolean playing = (audioService.isPlaying());
        updatePlayPauseButtons(playing);
        AudioService.PlaybackState playbackState = audioService.getState();
        CacheItem.CacheState newCacheStatus;
        if (playbackState == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            stopBlink();
            newCacheStatus = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.PLAYING);
        } else if (playbackState == AudioService.PlaybackState.Paused) {
            startBlink();
            newCacheStatus = CacheItem.CacheState.PAUSED;
        } else if (playbackState == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            stopBlink();
            newCacheStatus = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.STOPPED);
        } else {
            if (playbackState == AudioService.PlaybackState.Preparing) {
                stopBlink();
                if (playlist == null) {
                    return;
                }
                AudioItem currentTrack = playlist.getItem(trackIndex);
                if (currentTrack != null && currentTrack.isRemote()) {
                    boolean needsBuffering = (cacheService == null || !cacheService.hasFile(currentTrack.uri));
                    if (needsBuffering) {
                        String buffering = getString(R.string.buffering);
                        setStatusMessage(buffering);
                    }
                }
            }
            return;
        }
        setStatusText(newCacheStatus);
    }

    /**
     * Used when playback stops or when a state broadcast concerns another track. Both the bar and
     * the time text return to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The view is re-read on every call because onStop clears the field. Without the service it
     * returns before changing anything.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null) {
            return;
        }
        boolean thisTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.trackIndex == trackIndex);
        // Live path: the service is prepared and on this track, so the bar takes the service's
        // duration and position in milliseconds, and ticking starts if it is playing. Otherwise
        // the position saved in the cache is shown.
        if (audioService.isPrepared() && thisTrack) {
            seekBar.setMax(audioService.getDuration());
            int progress = audioService.getCurrentPosition();
            String completed;
            if (progress > 0) {
                seekBar.setProgress(progress);
                completed = TimeFormatter.formatMillis(progress);
            } else {
                seekBar.setProgress(0);
                completed = "0:00";
            }
            setCurrentTime(completed);
            int duration = audioService.getDuration();
            String total = (duration > 0) ? TimeFormatter.formatMillis(duration) : "0:00";
            setTotalTime(total);
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
            }
        } else {
            AudioItem currentTrack = null;
            if (playlist != null) {
                currentTrack = playlist.getItem(trackIndex);
            }
            if (cacheService != null && currentTrack != null) {
                int progress = cacheService.getProgress(currentTrack.uri);
                String completed;
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    completed = TimeFormatter.formatMillis(progress);
                } else {
                    seekBar.setProgress(0);
                    completed = "0:00";
                }
                setCurrentTime(completed);
            } else {
                seekBar.setProgress(0);
            }
        }
        // The listener is installed again on each call. Only user drags act: the service seeks
        // only if it is on this track, but the position is always shown and saved. A later Play
        // therefore starts from the dragged point through getSeekProgress.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    boolean thisTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && audioService.trackIndex == trackIndex);
                    if (thisTrack) {
                        audioService.seekTo(progress);
                    }

                    String currentTime = TimeFormatter.formatMillis(progress);
                    setCurrentTime(currentTime);

                    if (cacheService != null) {
                        cacheService.setProgress(getCurrentFileUri(), progress);
                    }
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) { }
        });
        // Pause shows only when the service is playing this very track. Playback of another track
        // leaves Play visible.
        boolean playing = (audioService.isPlaying() && thisTrack);
        updatePlayPauseButtons(playing);
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlink() {
        // The time text is made visible after stopping, so a stop that lands on a hidden blink
        // phase does not leave it hidden.
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the context menu selection.
     *
     * @param item The menu item.
     * @return True if the menu item was handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int itemId = item.getItemId();
        // These ids match those added in onCreateContextMenu: 11 download and play, 12 download,
        // 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind and 19 delete.
        switch (itemId) {
            case 15:
                // 15 plays using the mode from preferences, while 14 forces streaming whatever the
                // preference is.
                playWithMode(playMode);
                getActivityTitleForAnalytics();
                return true;

            case 14:
                playWithMode(PlayerMode.STREAM);
                getActivityTitleForAnalytics();
                return true;

            case 16:
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;

            case 17:
                if (isPlaylistActive()) {
                    intent = new Intent("com.SoldeDex.andapps17.audio.action.STOP", null, getApplicationContext(),
                            AudioService.class);
                    startService(intent);
                }
                return true;

            case 18:
                if (isPlaylistActive()) {
                    // Rewinds the service and clears the saved progress of the playlist's current
                    // item, which may not be the one displayed. The bar is reset only when the
                    // service is on the displayed track.
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentTrack = playlist.getCurrentItem();
                        if (currentTrack != null) {
                            cacheService.setProgress(currentTrack.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case 12:
                // A download without playback. If the cache is unbound, the same request goes out
                // as a started-service intent with the URI and AUTOPLAY set to false.
                if (cacheService != null) {
                    cacheService.download(getCurrentFileUri(), false);
                } else {
                    intent = new Intent("com.SoldeDex.andapps17.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.SoldeDex.andapps17.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.SoldeDex.andapps17.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case 11:
                if (playlist != null) {
                    AudioItem currentTrack = playlist.getItem(trackIndex);
                    if (currentTrack != null) {
                        // A new id from IdGenerator is passed, with the playlist, index and title,
                        // to build the pending intent handed to the cache service with the
                        // download. The unbound fallback sends it in an extra with AUTOPLAY set to
                        // true.
                        int id = IdGenerator.nextId();
                        PendingIntent intentPlay = Podcast_1585085072_5b754b4d7b.createPlayPendingIntent(
                                this, playlist, trackIndex, currentTrack.title, id);
                        if (cacheService != null) {
                            cacheService.downloadFile(getCurrentFileUri(), false, true, intentPlay);
                        } else {
                            intent = new Intent("com.SoldeDex.andapps17.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.SoldeDex.andapps17.extra.FROM_URI", getCurrentFileUri());
                            intent.putExtra("com.SoldeDex.andapps17.extra.AUTOPLAY", true);
                            intent.putExtra("com.SoldeDex.andapps17.extra.AUTOPLAY_INTENT", intentPlay);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            case 13:
                if (cacheService != null) {
                    // Cancel has no intent fallback, so it does nothing while the cache is
                    // unbound.
                    cacheService.cancelDownload(getCurrentFileUri());
                }
                return true;

            case 19:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFileUri());
                } else {
                    intent = new Intent("com.SoldeDex.andapps17.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.SoldeDex.andapps17.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the playback controls and the displayed track.
     *
     * @param savedInstanceState Saved instance state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1585085072_5b754b4d7b_activity_title);

        // The controls layout is inflated into the stub. With NO_ID the inflated root keeps the id
        // from its own layout. If inflation yields nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // A long press on play, pause or their container opens the menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (analyticsId == -1) {
            // Resolved once, from the podcast list's class name rather than this screen's.
            analyticsId = AppNameResolver.getIndex(this, "com.SoldeDex.andapps17.Podcast_1585085072_5b754b4d7b");
        }

        if (savedInstanceState != null) {
            // The saved index is kept in trackIndex. onStart shows it once a playlist is
            // available, because it calls showTrack whenever trackIndex is not -1.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1585085072_5b754b4d7b_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        applyToolbarColor(-1);
    }

    /**
     * Creates the context menu.
     *
     * @param menu     The menu.
     * @param view     The view.
     * @param menuInfo The menu information.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) {
            return;
        }
        // The header is always set. Every entry below also needs a bound cache and a playlist.
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService == null || playlist == null) {
            return;
        }
        AudioItem currentTrack = playlist.getItem(trackIndex);
        // A remote track that is not cached gets download, cancel and stream entries. A local or
        // cached track gets only play, pause and stop.
        if (currentTrack != null && currentTrack.isRemote() && !cacheService.hasFile(getCurrentFileUri())) {
            if (downloadEnabled) {
                if (canDownload(getCurrentFileUri())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
            }
            if (isQueuedOrDownloading(getCurrentFileUri())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }
            CacheItem.CacheState status;
            String uri = getCurrentFileUri();
            boolean streamable;
            if (cacheService != null) {
                status = cacheService.getStatus(uri);
                // Streaming is offered unless the file is already streaming, downloading,
                // downloaded, playing or paused. A QUEUED file can still be streamed.
                streamable = (status != CacheItem.CacheState.STREAMING &&
                        status != CacheItem.CacheState.DOWNLOADING &&
                        status != CacheItem.CacheState.DOWNLOADED &&
                        status != CacheItem.CacheState.PLAYING &&
                        status != CacheItem.CacheState.PAUSED);
            } else {
                streamable = false;
            }
            if (streamable) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }

            if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        } else {
            if (audioService != null) {
                // Play is offered unless this track is the one playing. Pause needs it playing,
                // and Stop needs it playing or paused.
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // With the service unbound, isCurrentTrackPlaying is false, so the first operand
                // short-circuits and Play is always added.
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            }
        }
        // Rewind appears whenever the bar shows a position past zero, including a restored saved
        // position.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }
        // Delete appears whenever the file is cached, in both branches.
        boolean filePresent = cacheService.hasFile(getCurrentFileUri());
        if (filePresent) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Creates the menu.
     *
     * @param menu The menu.
     * @return True if the menu was successfully created.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // These references are kept so that updateMenuItems, updateGotoMenuItem and
        // onPrepareOptionsMenu can toggle visibility later.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Shows the track specified in the intent.
     *
     * @param intent The intent.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // setIntent makes later getIntent calls, such as the one in onStart, see this intent. The
        // playlist is replaced only if the manager has one, and an index of -1 keeps the current
        // display.
        setIntent(intent);
        Playlist newPlaylist = Podcast_1585085072_5b754b4d7b_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
            playlist = newPlaylist;
        }
        int index = intent.getIntExtra("TRACK_INDEX", -1);
        if (index == -1) {
            return;
        }
        showTrack(index);
    }

    /**
     * Handles the options menu selection.
     *
     * @param item The menu item.
     * @return True if the menu item was handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.rewind:
                // Same rewind as context item 18.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentTrack = playlist.getCurrentItem();
                        if (currentTrack != null) {
                            cacheService.setProgress(currentTrack.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.SoldeDex.andapps17.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentFileUri(), false);
                } else {
                    intent = new Intent("com.SoldeDex.andapps17.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.SoldeDex.andapps17.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.SoldeDex.andapps17.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUri());
                }
                return true;

            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFileUri());
                } else {
                    intent = new Intent("com.SoldeDex.andapps17.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.SoldeDex.andapps17.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;

            case R.id.share:
                String text = "";
                // Falls back to the activity title when there is no playlist. With a playlist but
                // no item, the empty text replaces it.
                String trackTitle = getTitle().toString();
                if (playlist != null) {
                    AudioItem currentTrack = playlist.getItem(trackIndex);
                    if (currentTrack != null) {
                        String title = currentTrack.title;
                        String author = currentTrack.artist;
                        String album = currentTrack.album;
                        String publishDate = currentTrack.pubDate;
                        boolean hasAuthor = (author != null && author.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasDate = (publishDate != null && publishDate.length() > 0);

                        // Builds "title (author, album, date) uri", omitting missing parts. For
                        // example, title T with album B and no author or date gives "T (B) "
                        // followed by the URI. A date that does not parse is left out.
                        if (hasAuthor || hasAlbum || hasDate) {
                            title = title + " (";
                            if (hasAuthor) {
                                title = title + author;
                                if (hasAlbum) {
                                    title = title + ", " + album;
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(publishDate);
                                    if (date != null) {
                                        title = title + ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                title = title + album;
                                if (hasDate) {
                                    Date date = DateParser.parse(publishDate);
                                    if (date != null) {
                                        title = title + ", " + DateUtils.formatDateTime(
                                                this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(publishDate);
                                if (date != null) {
                                    title = title + DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title = title + ")";
                        }
                        title = title + " ";
                        text = title + currentTrack.uri;
                    }
                    trackTitle = text;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The whole text is wrapped in the listening_to string and sent as plain text to
                // any app that accepts ACTION_SEND.
                String subject = getString(R.string.listening_to, trackTitle);
                intent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(intent);
                return true;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            case R.id.goto_current_track:
                // index is reused for a string resource id when there is nothing to show:
                // no_current_track when the current index is -1, and error_no_playlist when there
                // is no playlist.
                int index;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showTrack(index);
                        return true;
                    }
                    index = R.string.no_current_track;
                } else {
                    index = R.string.error_no_playlist;
                }
                Toast.makeText(this, index, Toast.LENGTH_LONG).show();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Prepares the menu before opening.
     *
     * @param menu The menu.
     * @return True if the menu was successfully prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            // Visible when the service plays this playlist and its current index is set but
            // differs from the displayed track.
            if (playlist != null && audioService != null) {
                boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(playlistIsActive &&
                        currentTrackIndex != -1 &&
                        currentTrackIndex != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        // Download, cancel and delete also depend on downloadEnabled here. Cancel counts queued as
        // well as downloading files.
        if (downloadEnabled && cacheService != null && playlist != null) {
            String filename = getCurrentFileUri();
            AudioItem currentTrack = playlist.getItem(trackIndex);
            boolean podcast = (currentTrack != null && currentTrack.isRemote() && !cacheService.hasFile(filename));
            if (downloadItem != null) {
                downloadItem.setVisible(podcast && canDownload(filename));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(podcast && isQueuedOrDownloading(filename));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(cacheService.hasFile(getCurrentFileUri()));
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

    /**
     * Saves the current track.
     *
     * @param outState Saved instance state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back under the same key in onCreate.
        outState.putInt("Track", trackIndex);
    }

    /**
     * Loads the playlist, binds to the playback and cache services and registers the receivers.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The shared playlist is taken only if none is held. The displayed index is then
        // trackIndex if set, and otherwise the TRACK_INDEX extra of the launching intent.
        if (playlist == null) {
            playlist = Podcast_1585085072_5b754b4d7b_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int index;
            if (trackIndex != -1) {
                index = trackIndex;
                showTrack(index);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        // Read on every start, so a change made in the preferences screen applies on return.
        playMode = PodcastPreferences.getPlayerMode(this);

        // The audio service is bound without being started here. It is started only when playback
        // is requested, through startAudioIntent. The START action and PLAYER_TYPE extra travel
        // with the binding intent.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.SoldeDex.andapps17.audio.action.START", null, getApplicationContext(),
                    AudioService.class);
            intent.putExtra("com.SoldeDex.andapps17.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            // The cache service is started as well as bound, so it keeps running after unbind.
            // BIND_ADJUST_WITH_ACTIVITY ties its importance to this screen's visibility.
            Intent intent = new Intent("com.SoldeDex.andapps17.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
        } else if (cacheBound) {
            if (cacheService != null) {
                cacheService.switchTo("audio_cache.dat");
                cacheService.loadFile("Podcast_1585085072_5b754b4d7b_cache.dat");
            }
        }

        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters it and clears the field. This keeps one registration for each start.
        if (audioReceiver == null) {
            IntentFilter localFilter = new IntentFilter(
                    "com.SoldeDex.andapps17.broadcast.STATE_CHANGED");
            localFilter.addAction("com.SoldeDex.andapps17.broadcast.NOW_PLAYING_TEXT_CHANGED");
            localFilter.addAction("com.SoldeDex.andapps17.broadcast.POSITION_CHANGED");
            localFilter.addAction("com.SoldeDex.andapps17.broadcast.TRACK_CHANGED");
            localFilter.addAction("com.SoldeDex.andapps17.broadcast.ERROR");

            localFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, localFilter);
            }
        }
        if (downloaderReceiver == null) {
            IntentFilter localFilter = new IntentFilter(
                    "com.SoldeDex.andapps17.FileDownloader.broadcast.DOWNLOADED");
            localFilter.addAction("com.SoldeDex.andapps17.FileDownloader.broadcast.PROGRESS");
            localFilter.addAction("com.SoldeDex.andapps17.FileDownloader.broadcast.CANCELLED");
            localFilter.addAction("com.SoldeDex.andapps17.FileDownloader.broadcast.ERROR");

            localFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, localFilter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter localFilter = new IntentFilter(
                    "com.SoldeDex.andapps17.AudioCache.broadcast.DOWNLOADED");
            localFilter.addAction("com.SoldeDex.andapps17.AudioCache.broadcast.STATUS_CHANGE");
            localFilter.addAction("com.SoldeDex.andapps17.AudioCache.broadcast.ALREADY_IN_CACHE");
            localFilter.addAction("com.SoldeDex.andapps17.AudioCache.broadcast.DELETED");
            localFilter.addAction("com.SoldeDex.andapps17.AudioCache.broadcast.CANCELLED");
            localFilter.addAction("com.SoldeDex.andapps17.AudioCache.broadcast.ERROR");
            localFilter.addAction("com.SoldeDex.andapps17.AudioCache.broadcast.LOADED");
            localFilter.addAction("com.SoldeDex.andapps17.AudioCache.broadcast.DOWNLOADING");

            localFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, localFilter);
            }
        }

        // Refreshes the bar now in case the services were already connected. Otherwise the
        // connection callbacks refresh it.
        updateSeekBar();
    }

    /**
     * Saves the cache, unbinds from the services and unregisters the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Called before the service fields are cleared, so the current cache reference is still
        // passed in.
        AudioCacheService.requestSave(this, cacheService);

        // Unbinding on a requested but unconnected bind also cancels it. Both flags are reset, so
        // the next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cleared so that the next start looks them up again after the controls may have been
        // re-inflated.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int textColor) {
        // -1 means no primary swatch color, so the backgrounds keep their current color. The text
        // color is always applied, and -1 there selects the toolbar theme's color.
        if (primary != -1) {
            toolbarColorValue = primary;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColorValue);
            }
            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColorValue);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Sets the content view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            // Uses the mode read from preferences in onStart.
            playWithMode(playMode);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.SoldeDex.andapps17.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.SoldeDex.andapps17.extra.STATE");
                int playerType = intent.getIntExtra(
                        "com.SoldeDex.andapps17.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.SoldeDex.andapps17.extra.CURRENT_ITEM");
                // A state change for another player type, another item, or while this screen shows
                // a track other than the playlist's current one, resets the controls to stopped
                // instead of mirroring it.
                if (playerType != 2 ||
                        playlist == null ||
                        currentItem == null ||
                        playlist.getCurrentIndex() != trackIndex ||
                        !currentItem.isSameItem(playlist.getCurrentItem())) {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlink();
                    return;
                }
                // valueOf needs the STATE extra to name a PlaybackState constant exactly, and the
                // mapping below matches syncPlaybackState.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                boolean playing = (playbackState == AudioService.PlaybackState.Playing);
                updatePlayPauseButtons(playing);
                CacheItem.CacheState newCacheStatus;
                if (playbackState == AudioService.PlaybackState.Playing) {
                    updateSeekBar();
                    stopBlink();
                    newCacheStatus = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.PLAYING);
                } else if (playbackState == AudioService.PlaybackState.Paused) {
                    startBlink();
                    newCacheStatus = CacheItem.CacheState.PAUSED;
                } else if (playbackState == AudioService.PlaybackState.Stopped) {
                    resetSeekBar();
                    stopBlink();
                    newCacheStatus = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.STOPPED);
                } else {
                    if (playbackState == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist == null) {
                            return;
                        }
                        AudioItem activeTrack = playlist.getItem(trackIndex);
                        if (activeTrack != null && activeTrack.isRemote()) {
                            boolean needsBuffering = (cacheService == null || !cacheService.hasFile(activeTrack.uri));
                            if (needsBuffering) {
                                String buffering = getString(R.string.buffering);
                                setStatusMessage(buffering);
                            }
                        }
                    }
                    return;
                }
                setStatusText(newCacheStatus);
                // Only on Playing is the go-to-current-track item rechecked.
                if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                    updateGotoMenuItem();
                }
            } else if ("com.SoldeDex.andapps17.broadcast.POSITION_CHANGED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.SoldeDex.andapps17.extra.FILE");
                // Only positions for the displayed file are shown. Each one is also saved, so
                // leaving and returning restores the last reported position.
                if (isCurrentFile(filename)) {
                    int position = intent.getIntExtra(
                            "com.SoldeDex.andapps17.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        String timeFormatted = TimeFormatter.formatMillis(position);
                        setCurrentTime(timeFormatted);
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(filename, position);
                    }
                }
            } else if ("com.SoldeDex.andapps17.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The now-playing text is not shown on this screen
            } else if ("com.SoldeDex.andapps17.broadcast.TRACK_CHANGED".equals(action)) {
                // The local variable shadows the field. The track is redisplayed only when the
                // service has moved to a different index.
                int trackIndex = intent.getIntExtra(
                        "com.SoldeDex.andapps17.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast_1585085072_5b754b4d7b_Episode.this.trackIndex) {
                    showTrack(trackIndex);
                }
            } else if ("com.SoldeDex.andapps17.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the audio service is bound.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.SoldeDex.andapps17.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.SoldeDex.andapps17.extra.FROM_URI");
                // Progress applies only to the displayed file. With a known total, a message and
                // the progress bar are updated, and the bar hides once current reaches max. With
                // an unknown total, only the downloaded byte count is shown.
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    long progressBytes = intent.getLongExtra("com.SoldeDex.andapps17.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.SoldeDex.andapps17.extra.TOTAL_BYTES", 0L);
                    if (totalBytes > 0) {
                        String message = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(message);
                        int currentProgress = TimeFormatter.toProgressUnits(progressBytes);
                        int maxProgress = TimeFormatter.toProgressUnits(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(maxProgress);
                            downloadProgress.setProgress(currentProgress);
                            downloadProgress.setVisibility((currentProgress < maxProgress) ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String message = TimeFormatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(message);
                    }
                    updateMenuItems();
                }
            } else if ("com.SoldeDex.andapps17.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.SoldeDex.andapps17.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.SoldeDex.andapps17.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.SoldeDex.andapps17.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("com.SoldeDex.andapps17.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        String message = context.getString(R.string.error_message, errorMessage);
                        setStatusMessage(message);
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.SoldeDex.andapps17.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.SoldeDex.andapps17.extra.FILENAME");
                // Reacts to either of the two cache files loaded by this screen, since menu
                // visibility depends on their contents.
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast_1585085072_5b754b4d7b_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("com.SoldeDex.andapps17.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.SoldeDex.andapps17.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    updateMenuItems();
                }
            } else if ("com.SoldeDex.andapps17.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.SoldeDex.andapps17.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.SoldeDex.andapps17.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    // The download finished or the file was already cached. The progress bar is
                    // hidden and the status becomes DOWNLOADED.
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusText(CacheItem.CacheState.DOWNLOADED);
                    if (cacheService != null && playlist != null) {
                        int progress;
                        // The service's current position is stored with the DOWNLOADED status when
                        // the service is on this track. Otherwise only the status is changed.
                        if (isCurrentTrackPlaying()) {
                            progress = audioService.getCurrentPosition();
                        } else {
                            progress = -1;
                        }
                        CacheItem.CacheState newStatus = CacheItem.CacheState.DOWNLOADED;
                        if (progress != -1) {
                            cacheService.setProgressWithStatus(fromUri, progress, newStatus);
                        } else {
                            cacheService.setStatus(fromUri, newStatus);
                        }
                    }
                }
            } else if ("com.SoldeDex.andapps17.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.SoldeDex.andapps17.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    // "deleted" is shown at once, and after 4.5 seconds the status is recomputed
                    // from the service state, or from the cache status when the service is neither
                    // playing nor paused or is unbound. The menu is refreshed at that point.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        Runnable updateStatus = new Runnable() {
                            @Override
                            public final void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheState.PAUSED);
                                    } else {
                                        if (cacheService != null) {
                                            String currentFile = getCurrentFileUri();
                                            CacheItem.CacheState currentStatus = cacheService.getStatus(currentFile);
                                            setStatusText(currentStatus);
                                        }
                                    }
                                } else if (cacheService != null) {
                                    String currentFile = getCurrentFileUri();
                                    CacheItem.CacheState currentStatus = cacheService.getStatus(currentFile);
                                    setStatusText(currentStatus);
                                }
                                updateMenuItems();
                            }
                        };
                        handler.postDelayed(updateStatus, 4500L);
                    }
                    Toast.makeText(Podcast_1585085072_5b754b4d7b_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.SoldeDex.andapps17.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.SoldeDex.andapps17.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.SoldeDex.andapps17.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.SoldeDex.andapps17.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("com.SoldeDex.andapps17.extra.ERROR_MESSAGE");
                    // A non-empty error message from the broadcast is shown inside the
                    // error_message string. Otherwise the generic ERROR label is used.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        String message = context.getString(R.string.error_message, errorMessage);
                        setStatusMessage(message);
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.SoldeDex.andapps17.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filename = intent.getStringExtra("com.SoldeDex.andapps17.extra.FILE");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUri())) {
                    String cacheStatus = intent.getStringExtra("com.SoldeDex.andapps17.extra.STATUS");
                    if (cacheStatus != null) {
                        // valueOf needs the STATUS extra to be an exact CacheState constant name.
                        // The new state is shown, and the menu is recomputed.
                        CacheItem.CacheState cacheStatusEnum = CacheItem.CacheState.valueOf(cacheStatus);
                        setStatusText(cacheStatusEnum);
                        updateMenuItems();
                    }
                }
            }
        }
    }
}
