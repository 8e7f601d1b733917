/*
 * Shows a podcast's episode list in a RecyclerView, plays it through a bound AudioService and
 * downloads it through a bound AudioCacheService. The list either comes straight from resource
 * arrays or, when those arrays make it expandable, from the playlist manager service, whose local
 * broadcasts replace the playlist field, hand it to the player and redraw the rows. onStart binds
 * both services and registers four local receivers; onStop saves, cancels the cache sync task,
 * unbinds the services and unregisters the receivers, so service references and receivers exist
 * only between those two calls. Context-menu group ids chosen in onBuildItemMenu route the row
 * actions in onContextItemSelected. A background CacheSyncTask brings each row's cache state in
 * line with the files on disk and with the player's current track.
 */
package com.SoldeDex.andapps17;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the transport button listener and the two PlaylistAdapter callbacks; refreshList
 * passes this activity into the adapter it creates.
 */
public class Podcast_1585086339_a348fe9762 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Receives notifications from the AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Runs on the main thread for local broadcasts from the player. State changes redraw the
         * whole list, position changes move the seek bar and time label, and an error message
         * replaces the track title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The check comes before the action switch, so while the service is unbound or playing
            // another list, even ERROR broadcasts leave the title alone.
            if (!isPlayingThisPlaylist()) return;

            if ("com.SoldeDex.andapps17.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.SoldeDex.andapps17.extra.STATE");
                intent.getIntExtra("com.SoldeDex.andapps17.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.SoldeDex.andapps17.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need the seek bar; with seekBar null the method returns before
                // the time label is reached, so the label is not updated either.
                if (seekBar == null) return;

                int seekPosition = intent.getIntExtra("com.SoldeDex.andapps17.extra.SEEK_POSITION", 0);
                seekBar.setProgress(seekPosition);
                // The time label is looked up by id once and then cached; if the layout has no
                // R.id.time_current, the lookup repeats on each update and the text is skipped.
                if (timeCurrentView == null) {
                    timeCurrentView = (TextView) findViewById(R.id.time_current);
                }
                if (timeCurrentView != null) {
                    timeCurrentView.setText(TimeFormatter.formatMillis(seekPosition));
                }
            }
            else if ("com.SoldeDex.andapps17.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Ignored
            }
            else if ("com.SoldeDex.andapps17.broadcast.TRACK_CHANGED".equals(action)) {
                // Ignored
            }
            else if ("com.SoldeDex.andapps17.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.SoldeDex.andapps17.extra.ERROR_MESSAGE");
                if (message != null) {
                    // setTrackTitle also stores the text in statusText, which onSaveInstanceState
                    // writes out and onCreate reapplies, so the error survives a rotation.
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Receives notifications from the SetRingtoneService
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.SoldeDex.andapps17.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.SoldeDex.andapps17.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives notifications from the PlaylistManager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's replies. LOADED and EXPANDED both swap in the manager's
         * current list, reset its repeat mode to OFF, apply currentPlayOrder, pass the list to the
         * player and redraw. LOADED also writes the list back through savePlaylist, while EXPANDED
         * relies on the save that the expand request asked for and stops the refresh progress.
         * NOT_LOADED falls back to a fresh expansion, and ERROR stops the progress only for
         * ERROR_EXPANDING.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.SoldeDex.andapps17.Podcast_1585086339_a348fe9762.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // This must be computed before playlist is reassigned, because it compares the
                // player's list with the old one. A player that has no list at all counts as
                // playing this one, so the new list is handed to it below.
                boolean wasPlayingThisPlaylist = (audioService != null) &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The repeat mode is reset to OFF on each load; the REPEAT_MODE value that
                // setRepeatMode writes to preferences is not read back here.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentPlayOrder();

                // A null result leaves the old list, the adapter and the menu untouched.
                Playlist newPlaylist = Podcast_1585086339_a348fe9762_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // updateServicePlaylist runs before refreshList, so the new list already
                    // carries the player's current index and playback state when the adapter
                    // redraws and when refreshList checks for a pending autoplay.
                    updateServicePlaylist(playlist);

                    refreshList();

                    // The manager's SAVE action receives only a file name; savePlaylist puts this
                    // list into the manager's current-playlist slot first.
                    savePlaylist();

                    // Points the player at the new object when it was on the old list or had none,
                    // so later index and state changes are shared between the player and this
                    // screen.
                    if (wasPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Rebuilds the options menu so onPrepareOptionsMenu recomputes, for the new
                    // list, whether the go-to-current-track item is visible.
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.SoldeDex.andapps17.Podcast_1585086339_a348fe9762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Falls back to rebuilding the list from the resource arrays; expandPlaylist also
                // shows the refresh progress, which the later EXPANDED or ERROR broadcast hides.
                expandPlaylist();
            }
            else if ("com.SoldeDex.andapps17.Podcast_1585086339_a348fe9762.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same swap as for LOADED, but with no savePlaylist call, because expandPlaylist
                // set SAVE_AFTER_EXPANDING on its request.
                boolean wasPlayingThisPlaylist = (audioService != null) &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentPlayOrder();

                Playlist newPlaylist = Podcast_1585086339_a348fe9762_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshList();

                    if (wasPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                // Runs even when the manager returned no list, so the refresh progress stops on
                // every EXPANDED broadcast.
                hideRefreshAction();
            }
            else if ("com.SoldeDex.andapps17.Podcast_1585086339_a348fe9762.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            }
            else if ("com.SoldeDex.andapps17.Podcast_1585086339_a348fe9762.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status arrives as an enum constant name. PlaylistStatus.valueOf throws
                // IllegalArgumentException for any other text, and a missing extra means nothing
                // is done.
                String statusText = intent.getStringExtra("com.SoldeDex.andapps17.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives notifications from the AudioCacheService
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Unlike the player receiver, this one reacts whatever list the player is on; only the
         * DELETED toast checks that the URI belongs to this list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The broadcast names no row, so the whole list is redrawn to pick up the new cache
            // states.
            if ("com.SoldeDex.andapps17.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.SoldeDex.andapps17.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.SoldeDex.andapps17.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            }
            else if ("com.SoldeDex.andapps17.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.SoldeDex.andapps17.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            }
            else if ("com.SoldeDex.andapps17.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.SoldeDex.andapps17.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Only tell the user when the file belongs to this playlist
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast_1585086339_a348fe9762.this,
                            R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.SoldeDex.andapps17.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.SoldeDex.andapps17.extra.FILENAME");
                if (filename != null) {
                    // Only the two files that this activity passes to switchTo and loadFile start
                    // a sync. Example: the shared file loading starts one pass, and this podcast's
                    // own file loading afterwards starts another. LOADED for any other file is
                    // ignored.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast_1585086339_a348fe9762_cache.dat")) {
                        // Cache loaded: update playlist file status from it
                        startCacheSync();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

            }
            else if ("com.SoldeDex.andapps17.AudioCache.broadcast.CANCELLED".equals(action)) {

            }
            else if ("com.SoldeDex.andapps17.AudioCache.broadcast.ERROR".equals(action)) {
                // A null or empty message shows no toast.
                String message = intent.getStringExtra("com.SoldeDex.andapps17.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast_1585086339_a348fe9762.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Brings the cache status of the playlist items in line with the files
     * on disk and with the state of the player
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Runs on a worker thread and walks every playlist row. Rows with a cache entry are
         * reconciled: pinned rows are unpinned when their file should not be kept; unpinned
         * DOWNLOADED rows are pinned if the file exists and reset to NONE if not; QUEUED rows are
         * queued again when the restart setting allows; stale PLAYING or STREAMING rows become
         * STOPPED. With a bound player, this list's current track is also set to STREAMING,
         * PLAYING or PAUSED. The boolean result tells onPostExecute whether to redraw.
         */
        @Override
        protected Boolean doInBackground(Void... args) {
            boolean anyChanged = false;
            // onStop clears the field on the main thread, so a pass keeps the service it began with.
            AudioCacheService audioCacheService = Podcast_1585086339_a348fe9762.this.audioCacheService;
            // With no list or no cache service there is nothing to reconcile, and returning false
            // skips the redraw.
            if (playlist == null || audioCacheService == null) {
                if (playlist != null) {
                    AudioCacheService cacheService = audioCacheService;
                }
                return false;
            }
            // Both settings are read once per pass. keepInCache requires saveOnDisk, so with
            // keepDownloadsOnDisk off every pinned row is unpinned and every downloaded row is
            // reset to NONE, whatever is on disk.
            boolean saveOnDisk = CacheSettings.keepDownloadsOnDisk();
            boolean restartDownloads = CacheSettings.restartQueuedDownloads();
            // Playback states are reconciled only with a bound player; the branch below, used when
            // there is no player, repeats just the pinning rules.
            if (audioService != null) {
                boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // When the player is on another list, a placeholder item stands in for its track;
                // the activePlaylist tests below then keep every row of this list from being
                // treated as the current one.
                AudioItem currentTrack = activePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                // The size is read once and isCancelled is checked on each row, so cancel(true)
                // from onStop ends the pass between rows; changes already made stay in place.
                int totalTracks = playlist.size();
                for (int i = 0; i < totalTracks; ++i) {
                    // Check if the caller has requested to stop this task
                    if (isCancelled()) break;

                    AudioItem item = playlist.getItem(i);
                    // Rows whose item is null are skipped.
                    if (item == null) continue;

                    String fromUri = item.uri;

                    boolean isCurrentTrack = item.isSameItem(currentTrack);

                    // The cache entry is fetched right after isInCache confirms it, so getItem
                    // here refers to an entry that exists.
                    if (audioCacheService.isInCache(fromUri)) {
                        CacheItem cacheItem = audioCacheService.getItem(fromUri);
                        // Pinned and DOWNLOADED rows are handled in an if/else, so a pinned row is
                        // never repinned or reset in the same pass. Example: with
                        // keepDownloadsOnDisk on, an unpinned DOWNLOADED row whose named file is
                        // in the cache directory gets pinned and anyChanged becomes true; if that
                        // file is gone, its status goes to NONE, which also counts as a change.
                        if (cacheItem.pinned) {
                            boolean keepInCache = (saveOnDisk && isCachedFileOnDisk(audioCacheService, cacheItem.fileName));
                            if (!keepInCache) {
                                // File does not exist, disable pinning
                                audioCacheService.setPinned(fromUri, false);
                                anyChanged = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean keepInCache = (saveOnDisk && isCachedFileOnDisk(audioCacheService, cacheItem.fileName));
                            if (keepInCache) {
                                // File exists on disk: pin it
                                audioCacheService.setPinned(fromUri, true);
                            }
                            else {
                                // File does not exist: reset its status
                                audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                            }
                            anyChanged = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;

                        // Restart the downloads that were still queued
                        if (restartDownloads && state == CacheItem.CacheState.QUEUED) {
                            // Only remote rows that are not live streams are queued again; a live
                            // stream stays QUEUED.
                            if (item.isRemote() && item.type.isLiveStream() == false) {
                                audioCacheService.download(item.uri, false);
                            }
                        }
                        else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                            // Items no longer being played are marked as stopped
                            if (!activePlaylist || !isCurrentTrack) {
                                // Example: the player moved from row 2 to row 3 of this list while
                                // row 2 still says PLAYING in the cache, so row 2 becomes STOPPED
                                // and the list is redrawn.
                                audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                anyChanged = true;
                            }
                        }
                    }

                    // This runs whether or not the row has a cache entry. A stopped player leaves
                    // the current row's status as it is; while the player is playing, isStreaming
                    // decides between STREAMING and PLAYING.
                    if (activePlaylist && isCurrentTrack) {
                        if (audioService.isPlaying()) {
                            if (audioService.isStreaming()) {
                                audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                            }
                            else {
                                audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                            }
                            anyChanged = true;
                        }
                        else if (audioService.isPaused()) {
                            audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                            anyChanged = true;
                        }
                    }
                }
            }
            else {
                // Without a player, only the disk and pinning rules run, and playback-related
                // states are left untouched.
                int totalTracks = playlist.size();
                for (int i = 0; i < totalTracks; ++i) {
                    // Check if the caller has requested to stop this task
                    if (isCancelled()) break;

                    AudioItem item = playlist.getItem(i);
                    if (item == null) continue;

                    String fromUri = item.uri;

                    if (audioCacheService.isInCache(fromUri)) {
                        CacheItem cacheItem = audioCacheService.getItem(fromUri);
                        if (cacheItem.pinned) {
                            boolean keepInCache = (saveOnDisk && isCachedFileOnDisk(audioCacheService, cacheItem.fileName));
                            if (keepInCache == false) {
                                // File does not exist, disable pinning
                                audioCacheService.setPinned(fromUri, false);
                                anyChanged = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean keepInCache = (saveOnDisk && isCachedFileOnDisk(audioCacheService, cacheItem.fileName));
                            if (keepInCache) {
                                // File exists on disk: pin it
                                audioCacheService.setPinned(fromUri, true);
                            }
                            else {
                                // File does not exist: reset its status
                                audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                            }
                            anyChanged = true;
                        }
                    }
                }
            }

            return anyChanged;
        }

        /**
         * Runs on the main thread. AsyncTask calls onCancelled instead of this method for a
         * cancelled task, and the isCancelled test repeats that guard. The whole list is redrawn,
         * and only when some status changed.
         */
        @Override
        protected void onPostExecute(Boolean anyChanged) {
            if (isCancelled()) return;

            // Notify that file status has changed
            if (anyChanged && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Static, so one helper is shared by every instance; isParentReachable queries it with the
     * "material" key.
     */
    static private AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    private boolean autoPlayPending;

    /**
     * Group of the pending ringtone request, also used as permission request code
     */
    private int pendingGroup = -1;

    /**
     * Index of the track waiting for the permission request to finish
     */
    private int pendingTrackIndex = -1;

    /**
     * -1 until onCreate replaces this value on first creation.
     */
    int appNameResId = -1;

    /**
     * Track to play as soon as the player is available
     */
    private int autoPlayTrack = -1;

    /**
     * The visibility that the blink runnable applies to the time label next; each run flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Gate for context-menu group 3 (alarm sound); while it is false, a selection in that group is
     * consumed without action.
     */
    private boolean alarmEnabled = false;

    private CacheControl cacheControl;
    /**
     * Used to restore HTML on rotation
     */
    volatile String lastErrorHtml;

    /**
     * Set when the cache connection arrives, and cleared on disconnect or in onStop.
     */
    private boolean cacheBound;
    /**
     * Set in onServiceConnected, and cleared on disconnect and in onStop.
     */
    private boolean audioBound = false;
    /**
     * Marks a bind call that has been made but not yet answered. onStart tests it together with
     * audioBound so a pending bind is not repeated, and onStop unbinds when either flag is set.
     */
    private boolean audioBindStarted = false;

    /**
     * The newest sync task. startCacheSync replaces it on each call, and onStop cancels only the
     * task held here.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The cache-service counterpart of audioBindStarted: set when onStart starts and binds the
     * service, so a second onStart before the connection arrives does not repeat those calls.
     */
    private boolean cacheStarted;

    /**
     * Gate for context-menu group 2 (notification sound); while it is false, a selection in that
     * group does nothing.
     */
    private boolean notificationEnabled = false;

    /**
     * A Handler built with no arguments binds to the looper of the thread that creates it, here
     * the main thread building the activity, so runnables posted from lookup callbacks touch
     * dialogs and toasts on the main thread.
     */
    private final Handler mainHandler = new Handler();

    private int displayRotation = -1;

    /**
     * True from onRetainCustomNonConfigurationInstance during a configuration change until the
     * next onPause.
     */
    private boolean retainingInstance;

    private int unsetIntA = -536870913;

    private int unsetIntB = -536870913;

    /**
     * Whether the options menu keeps the refresh item; true for expandable lists and saved across
     * rotation.
     */
    private boolean needRefresh;

    /**
     * Records that the refresh progress was requested before the refresh menu item existed, so
     * onCreateOptionsMenu expands the item once the menu is built; saved across rotation.
     */
    private boolean progressRunning;

    /**
     * Background colour from the last toolbar swatch callback whose value was not -1.
     */
    private int toolbarColor;

    /**
     * Text shown in the track title view
     */
    private String statusText;

    /**
     * Each run flips the time label between visible and invisible. The label must already have
     * been found; otherwise a run does nothing and the flag is not flipped.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Each receiver field is non-null only between onStart and onStop. onStart registers those
     * that are null, and onStop unregisters and clears them, so every start/stop pair registers
     * each receiver once.
     */
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * In-process broadcast manager, obtained in onCreate before onStart registers receivers with
     * it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Scroll offset of the track info dialog. onSaveInstanceState reads it from the open dialog,
     * onPrepareDialog reapplies it, and it is reset to 0 whenever new info arrives.
     */
    int trackInfoScrollY;
    /**
     * True while the track info dialog should be showing. Its OK button and its cancel both clear
     * it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Text for the track info dialog's rows. onPrepareDialog hides the heading, divider and text
     * of any row whose value is null or empty, and each of these values is saved and restored
     * across rotation.
     */
    String trackInfoTitle;
    /**
     * Held only while the menu keeps the refresh item; while it is null, showRefreshAction and
     * hideRefreshAction only update progressRunning.
     */
    private MenuItem refreshMenuItem;

    String trackInfoAlbum;
    String trackInfoArtist;

    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;

    /* Track info dialog */
    AudioItem pendingTrackItem;
    /**
     * The running metadata lookup. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Chooses between building the list directly from resources and loading or expanding it
     * through the playlist manager. Playlist.isExpandable computes it from the track type and file
     * arrays, and it is saved across rotation.
     */
    private boolean playlistExpandable;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set in onCreate and used without null checks by several callbacks. Its adapter is a
     * PlaylistAdapter created lazily in refreshList, so getAdapter() stays null until the first
     * list arrives.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Gate for context-menu group 4 and for the share row in onBuildItemMenu.
     */
    private boolean shareEnabled = false;

    /**
     * Share menu is shown
     */
    private boolean shareMenuVisible = false;

    /**
     * Runnable used to update the seek bar together with the track time counter
     */
    private Runnable seekRunnable = new Runnable() {
        // Shows the player's position on the seek bar and the time label, with a position of -1
        // shown as "0:00". The runnable reposts itself on the seek bar every 1000 ms only while
        // the player is playing, so a pause or stop ends the updates until something posts it
        // again.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getCurrentPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormatter.formatMillis(currentTime));
                        }
                    }
                    else {
                        seekBar.setProgress(currentTime);

                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast_1585086339_a348fe9762.this.seekRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * View references looked up lazily by id. trackTitleView and seekBar are cleared in onStop,
     * and trackTitleView also after playTrackAt, so the next use finds them again.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    /**
     * The list that is shown and handed to the player. When both hold the same list, it can be
     * replaced by the player's own instance, which lets index and state changes be shared. For
     * expandable lists it stays null until the manager's broadcast arrives.
     */
    private Playlist playlist;

    private ServiceConnection audioConnection = new ServiceConnection() {
        // The binder is a ServiceBinder whose service reference yields the AudioService; if that
        // yields null, nothing else happens. If the player holds a non-empty list that
        // isSamePlaylist with ours, this activity adopts the player's object; if the player's list
        // is empty or missing, the player gets ours; a different non-empty list is left alone. A
        // cache sync then starts, and a track requested through the AutoPlayTrack extra is played
        // once and cleared.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                startCacheSync();
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            audioBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Calls switchTo with the shared cache file and loadFile with this podcast's own file, and
        // the cache receiver starts a sync on the LOADED broadcast for either file. The adapter
        // receives the service so rows can show cache states, and an immediate sync also runs. The
        // player is marked active when it is already on this list.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.loadFile("Podcast_1585086339_a348fe9762_cache.dat");
            if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheControl(audioCacheService);
            }
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Detaches the adapter from the cache service; audioCacheService itself is cleared
            // only in onStop.
            cacheBound = false;
            cacheControl = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheControl(null);
            }
        }
    };
    /**
     * Null until the player connection arrives, and null again after onDestroy; many paths test it
     * before sending player intents.
     */
    private AudioService audioService;
    private boolean ringtoneEnabled = false;
    /**
     * Non-null only between the cache connection and onStop. Without it, download, delete and
     * cancel requests go through service intents or are skipped.
     */
    private AudioCacheService audioCacheService;
    private PlayerMode playMode = PlayerMode.STREAM;

    /**
     * One toast reused by setRepeatMode, so repeated presses replace its text instead of queuing
     * new toasts.
     */
    private Toast toast = null;

    /**
     * Static switch for the download and download-and-play rows of the context menu.
     */
    private static boolean downloadEnabled = true;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1585086339_a348fe9762_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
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
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the one requestSettingsPermission uses for the system write-settings
     * screen. The result code is not used; canWriteSettings is asked again instead. If writing is
     * now allowed and a ringtone request is pending, it moves on to the storage permission step;
     * otherwise the pending request is dropped. super still runs for every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {

            boolean canWrite = canWriteSettings();
            if (canWrite) {
                // Continue with the storage permission check
                if (pendingGroup != -1 && pendingTrackIndex != -1) {
                    requestDownloadPermission(pendingGroup, pendingTrackIndex);
                }
            }
            else {
                pendingGroup = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons. Play starts playback at the list's current index, or at 0
     * without a list. Pause and stop only send intents while the player is bound. Previous and
     * next go through the player when it is on this list; otherwise they only move this list's
     * current index and redraw, without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play always hands this list to the player before starting, so pressing it moves the
            // player off any other list it was on.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                    int startIndex = 0;
                    if (playlist != null) {
                        startIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.SoldeDex.andapps17.extra.TRACK_INDEX", startIndex);
                    playIntent.putExtra("com.SoldeDex.andapps17.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // isPlayingThisPlaylist is false while the player is unbound, so audioService is
                // non-null whenever the player branch runs.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (currentPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                }
                else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }

            }
            else if (id == R.id.indicator_repeat) {
                // Each press moves the list's repeat mode on: off, one track, all tracks, off.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row index and the group id is the action, as set by onBuildItemMenu. An
     * item id of -1 or an unknown group goes to super, and every handled group returns true even
     * when its action is skipped. Groups: 6 info; 1, 2 and 3 ringtone, notification and alarm; 4
     * share; 11 download and play; 12 download; 13 cancel; 14 and 15 play; 16 pause; 17 stop; 18
     * rewind; 19 delete.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // The item must be stored before showDialog, because onPrepareDialog for
                        // the progress dialog reads pendingTrackItem to start the lookup.
                        this.pendingTrackItem = item;
                        showDialog(3);
                    }
                }
                break;
            case 1:
                // Ringtone-type requests take two steps. Without permission to write system
                // settings, that settings screen is requested first and onActivityResult continues
                // with the storage permission; with the permission, the storage step runs at once.
                // Groups 2 and 3 repeat the same pattern.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestDownloadPermission(1, trackIndex);
                    }
                    else {
                        requestSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestDownloadPermission(2, trackIndex);
                    }
                    else {
                        requestSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestDownloadPermission(3, trackIndex);
                    }
                    else {
                        requestSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    // Share uses the row's label from formatTrackLabel; a missing playlist or item
                    // shows an error toast instead, and no share activity is started.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String shareText = formatTrackLabel(item);

                            // Replace with application name if empty
                            if (shareText.length() == 0) {
                                String applicationName = AppNameResolver.getName(this, appNameResId);
                                shareText = getString(R.string.listening_to, applicationName);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote() && item.type.isLiveStream() == false) {
                        // Get a unique PendingIntent
                        int requestCode = IdGenerator.nextId();
                        // The pending intent targets the player's PLAY action with the row index,
                        // playlist id and title, so playback can start once the file is stored. A
                        // fresh request code on each call keeps PendingIntent.getService from
                        // matching an earlier intent that differs only in its extras.
                        PendingIntent autoplayIntent = playPendingIntent(this, playlist, trackIndex,
                            item.title, requestCode);
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                // Cache file and upon completion play the item
                                audioCacheService.downloadFile(item.uri, false, true, autoplayIntent);
                            }
                            else {
                                // Without a bound cache service, the same request is sent as a
                                // DOWNLOAD intent carrying the URI, the autoplay flag and the
                                // pending intent, for the service to handle when it starts.
                                Intent cacheIntent = new Intent("com.SoldeDex.andapps17.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.SoldeDex.andapps17.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.SoldeDex.andapps17.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.SoldeDex.andapps17.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);
                                startService(cacheIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download. Only remote rows that are not live streams qualify, and the request
            // goes either directly to the bound service or through a DOWNLOAD intent with autoplay
            // false.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote() && item.type.isLiveStream() == false) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.SoldeDex.andapps17.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.SoldeDex.andapps17.extra.FROM_URI", item.uri);
                            intent.putExtra("com.SoldeDex.andapps17.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            audioCacheService.download(item.uri, false);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; otherwise the selection is consumed with no
            // effect.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // The stream and play rows both play the chosen index through playTrackAt, which
            // resumes from any saved progress.
            case 14:
            case 15:
                playTrackAt(trackIndex);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause acts only when the player is on this list and the chosen row is its current
            // index; for any other row nothing happens.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (activePlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (activePlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // Rewind. For the player's current row of this list, it seeks to 0 and clears the
            // saved progress; for any other row, it only clears the saved progress, which
            // playTrackAt would otherwise send as SEEK_TO. Example: a row saved at 120000 has its
            // progress set to 0, so the next play starts from the beginning. The list is redrawn
            // only if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (activePlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUriAt(trackIndex), 0);
                        }
                        refresh = true;
                    }
                    else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUriAt(trackIndex), 0);
                            refresh = true;
                        }
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete goes to the bound cache service or through a DELETE intent; the cache's
            // DELETED broadcast then shows the toast when the URI is in this list.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.SoldeDex.andapps17.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.SoldeDex.andapps17.extra.FROM_URI", item.uri);
                            startService(cacheIntent);
                        }
                        else {
                            audioCacheService.deleteCachedFile(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Sets up the list view, restores dialog and refresh state from a saved bundle, and reads the
     * AutoPlayTrack extra. If the playlist manager is idle, an expandable list is loaded through
     * it and any other list is built at once from the four resource arrays. If the manager is
     * still loading or expanding, as after a rotation mid-load, no request is sent and its
     * broadcast fills the list later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1585086339_a348fe9762_activity_title);

        // With a fixed size, RecyclerView does not re-measure itself when adapter contents change,
        // which suits the many whole-list notifyDataSetChanged calls.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Always true on first creation, because appNameResId starts as -1.
        if (appNameResId == -1) {
            appNameResId = AppNameResolver.getAppNameResId(this);
        }

        boolean expandOnResume = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // expandOnResume is true when the info dialog was showing or a lookup was in progress;
            // below it decides whether a saved list of any age is accepted.
            expandOnResume = showingTrackInfo;
            // The Bundle keys read here must match those written in onSaveInstanceState.
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                expandOnResume = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A saved status text is put back in the title view before any list has arrived.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay. A requested index is played once the player connects, or when
            // refreshList runs while the player is bound.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // A second request while the manager is busy would repeat its work, so the busy case only
        // restores the refresh progress below.
        if (Podcast_1585086339_a348fe9762_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1585086339_a348fe9762_track_types,
                R.array.Podcast_1585086339_a348fe9762_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                boolean loadFromStorage = true;
                // Accept any cached copy while the track info dialog is being restored
                if (showingTrackInfo == false && expandOnResume == false) {
                    loadFromStorage = false;
                }
                // Example: a normal start passes DateUtils.DAY_IN_MILLIS, 86400000, as the maximum
                // age, while restoring the info dialog passes 0.
                loadPlaylist((loadFromStorage) ? 0L : DateUtils.DAY_IN_MILLIS);
            }
            else {
                // Uses the same path, source, modes and episode activity as expandPlaylist, so
                // both routes describe the list the same way.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Podcast_1585086339_a348fe9762/podcast_playlist_3";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                    R.array.Podcast_1585086339_a348fe9762_track_files,
                    R.array.Podcast_1585086339_a348fe9762_track_titles,
                    R.array.Podcast_1585086339_a348fe9762_track_descriptions,
                    R.array.Podcast_1585086339_a348fe9762_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = currentPlayOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.activityClassName = "com.SoldeDex.andapps17.Podcast_1585086339_a348fe9762_Episode";
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else {
            // On a fresh start the expandable flag is recomputed; after a rotation the restored
            // value is kept.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast_1585086339_a348fe9762_track_types,
                    R.array.Podcast_1585086339_a348fe9762_track_files);
            }

            // Sync if we are rotating while actively expanding
            if (Podcast_1585086339_a348fe9762_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager =
            (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Dialog 2 is the track info dialog. Its inflated view is kept in trackInfoView so
     * onPrepareDialog can fill it, and both OK and cancel clear showingTrackInfo so it is not
     * shown again after rotation. Dialog 3 is an indeterminate progress dialog; cancelling it
     * stops the lookup and removes the dialog, so a later show builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int dialogIndex) {
        Dialog result = null;
        switch (dialogIndex) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                result = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // The cancel handling runs only when a lookup task exists; otherwise the dialog
                // simply closes.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                result = super.onCreateDialog(dialogIndex);
                break;
        }
        return result;
    }

    /**
     * The share item stays only while shareMenuVisible is set, and the refresh item only while
     * needRefresh is set. A refresh that started before the menu existed, recorded in
     * progressRunning, is shown once refreshMenuItem is found. The final call uses the
     * superclass's three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Find the Refresh action (need to do this AFTER inflating)
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any pending info lookup and drops the player reference; onStop has already unbound
     * the service.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items not handled here, and those left with result false, go to super. Go-to-current-track
     * opens the episode activity at the player's index with CLEAR_TOP and passes the list through
     * the manager's current-playlist slot; its break skips the toast, which is shown only when
     * this list has no current track on the player.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                result = true;
                if (playlist != null && audioService != null) {
                    boolean canGotoCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (canGotoCurrent && index != -1) {
                        Intent nextIntent = new Intent(this, Podcast_1585086339_a348fe9762_Episode.class);
                        nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        nextIntent.putExtra("TRACK_INDEX", index);
                        Podcast_1585086339_a348fe9762_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(nextIntent);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                result = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so refreshList restores it after the
                // EXPANDED broadcast replaces the list.
                saveScrollPosition();
                expandPlaylist();
                result = true;
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
                }
                result = true;
                break;
            case R.id.share:
                // Example: the player reports now-playing text "Episode 5" and its current item's
                // URI is "ep5.mp3", so the text becomes the listening_to string formatted with
                // "Episode 5", then a space, then "ep5.mp3". Text equal to the no_track string
                // counts as nothing playing, which leaves just the URI.
                String baseShareText = "";
                if (audioService != null && audioService.hasActiveTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                        baseShareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (baseShareText.length() > 0) {
                            baseShareText += " ";
                        }
                        baseShareText += currentItem.uri;
                    }
                }
                else {
                    // Without an active track, the text comes from this list's selected row
                    // through formatTrackLabel.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        baseShareText = formatTrackLabel(playlist.getCurrentItem());
                    }
                }

                String shareText = baseShareText;

                // Replace with application name if nothing is playing or selected
                if (shareText.length() == 0) {
                    String applicationName = AppNameResolver.getName(this, appNameResId);
                    shareText = getString(R.string.listening_to, applicationName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);
                result = true;
                break;
            default:
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Each pause stores the first fully visible row together with the player state and index, so
     * the list reopens at the same place.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();

        retainingInstance = false;
    }

    /**
     * Fills the dialogs each time they are shown. For dialog 2, the title falls back to
     * track_has_no_title, and each of the artist, album, year, status and description rows shows
     * its heading, divider and text only when its value is non-empty. For dialog 3, it starts the
     * lookup for pendingTrackItem, choosing a stream metadata task, an asset file task or a remote
     * task by the item's type.
     */
    @Override
    protected void onPrepareDialog(int dialogIndex, Dialog dialog) {
        super.onPrepareDialog(dialogIndex, dialog);
        View dialogView = null;
        switch (dialogIndex) {
            case 2:
                // Showing dialog 2 while showingTrackInfo is false leaves whatever the view held
                // before.
                if (showingTrackInfo == false || trackInfoView == null) {
                    return;
                }

                dialogView = trackInfoView;

                // Title
                View headingView;
                View lineView;
                TextView textView;
                ScrollView scrollView;

                textView = (TextView) dialogView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Artist Name
                headingView = dialogView.findViewById(R.id.artist_heading);
                lineView = dialogView.findViewById(R.id.artist_line);
                textView = (TextView) dialogView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album Name
                headingView = dialogView.findViewById(R.id.album_heading);
                lineView = dialogView.findViewById(R.id.album_line);
                textView = (TextView) dialogView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year
                headingView = dialogView.findViewById(R.id.year_heading);
                lineView = dialogView.findViewById(R.id.year_line);
                textView = (TextView) dialogView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast text
                headingView = dialogView.findViewById(R.id.shoutcast_heading);
                lineView = dialogView.findViewById(R.id.shoutcast_line);
                textView = (TextView) dialogView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description
                headingView = dialogView.findViewById(R.id.description_heading);
                lineView = dialogView.findViewById(R.id.description_line);
                textView = (TextView) dialogView.findViewById(R.id.description_text);
                // With no description the method returns early, so no scroll position is restored.
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                    return;
                }

                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    scrollView = (ScrollView) dialogView.findViewById(R.id.scrollview);

                    // Restore scrolling position
                    if (scrollView != null) {
                        // Posting delays scrollTo until after the pending layout of the newly set
                        // text, so the saved offset applies to the filled-in description.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
                break;
            case 3: {
                // The item is captured in a final local, so the callbacks below still see it after
                // pendingTrackItem is cleared.
                final AudioItem item = pendingTrackItem;
                if (item == null) {
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Podcast_1585086339_a348fe9762.this,
                                    R.string.no_track_info_available, Toast.LENGTH_SHORT)
                                    .show();
                            }
                        });
                    }
                    return;
                }

                if (item.type.isLiveStream()) {
                    // Example: lastErrorHtml holds the URI of a stream whose earlier lookup failed
                    // with code -3 or -1, so asking again for that stream skips the network task
                    // and shows the dialog at once with empty stream info. Any other stream URI
                    // starts a MetadataTask.
                    if (hasChangedHtml(item.uri)) {
                        pendingTrackItem = item;
                        MetadataTask.Callback streamInfoListener =
                            new MetadataTask.Callback() {
                                public void onCallback(StreamInfo info) {
                                    // The callback may arrive while the activity is closing;
                                    // applyTrackInfo is skipped in that case.
                                    if (isFinishing() == false) {
                                        applyTrackInfo(item, info);
                                    }
                                }

                                public void onFailedCallback(String uri, int code) {
                                    // A stream without a status page is not asked again
                                    if (code == -3 || code == -1) {
                                        lastErrorHtml = uri;
                                    }
                                }
                            };
                        MetadataTask metadataTask = new MetadataTask(streamInfoListener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] {item.uri});
                        return;
                    }

                    applyTrackInfo(item, StreamInfo.empty());
                    return;
                }

                pendingTrackItem = item;

                // A null result removes the progress dialog and shows a toast. Otherwise the
                // title, artist, album and year come from the lookup result, the description comes
                // from the playlist item, the status row is blanked, and dialog 2 replaces dialog
                // 3.
                final InfoCallback audioInfoListener =
                    new InfoCallback() {
                        public void onInfoLoaded(final InfoResult info) {
                            if (info == null) {
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Podcast_1585086339_a348fe9762.this,
                                                R.string.no_track_info_available,
                                                Toast.LENGTH_LONG)
                                                .show();
                                        }
                                    });
                                }
                                return;
                            }

                            // Outside the null case, the fields are applied only while the
                            // activity is not finishing.
                            if (isFinishing() == false) {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                trackInfoTitle = info.title;
                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                removeDialog(3);
                                showDialog(2);
                            }
                        }
                    };

                // Example: with audioFolder "audio" and URI "ep1.mp3" the asset path is
                // "audio/ep1.mp3"; with a null or empty folder it is just "ep1.mp3". openFd throws
                // IOException when the asset is missing or cannot be opened as a descriptor, which
                // clears the request and shows a toast.
                if (item.isAssetFile()) {
                    AudioFileInfoTask fileInfoTask = new AudioFileInfoTask(audioInfoListener);
                    trackInfoTask = fileInfoTask;
                    try {
                        // Prepend the playlist's audio folder when there is one
                        String path = item.uri;
                        String folder = playlist.audioFolder;
                        String assetPath = (folder != null && !"".equals(folder)) ? folder + "/" + path : path;

                        fileInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                        return;
                    }
                    catch (IOException ioe) {
                        ioe.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;

                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    Toast.makeText(Podcast_1585086339_a348fe9762.this,
                                        R.string.no_track_info_available, Toast.LENGTH_LONG)
                                        .show();
                                }
                            });
                        }
                        return;
                    }
                }

                // Every item that is neither a live stream nor an asset file goes to the remote
                // lookup with its URI.
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(audioInfoListener);
                trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[] {item.uri});
                break;
            }
            default:
                break;
        }
    }

    /**
     * The go-to-current-track item is visible only when the player is on this list and the list
     * has a current index other than -1.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean activePlaylist = false;
            if (playlist != null && audioService != null) {
                activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                activePlaylist = (activePlaylist && index != -1);
            }
            menuItem.setVisible(activePlaylist);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the group that requestDownloadPermission passed when it asked for
     * storage access. Groups 1, 2 and 3 set the pending row as ringtone, notification or alarm
     * sound when the first result is granted; an empty result array does nothing. Example: code 2
     * granted with pendingTrackIndex 4 sets row 4 as the notification sound.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Invalidate in any case
        pendingGroup = -1;
        // The pending values are cleared after the dispatch above, which reads pendingTrackIndex,
        // and for every request code, including those passed to super.
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable lists react. The manager's stored status picks the step: EXPANDED starts a
     * new expansion, SAVED reloads the saved file with a one-day maximum age, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            PlaylistStatus status = Podcast_1585086339_a348fe9762_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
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
     * Set while a configuration change retains state; the next onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The pending lookup item is stored only when
     * present, and the dialog's scroll offset is read from the live view only while the dialog is
     * showing; otherwise no offset is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Registers any of the playlist, cache, player and ringtone receivers that are not yet
     * registered, and reads the player mode preference. It binds the player, and starts and binds
     * the cache service, unless each is already bound or pending. When the cache service is
     * already bound, it only reloads the two cache files, and their LOADED broadcasts start a
     * sync.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlistReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter(
                "com.SoldeDex.andapps17.Podcast_1585086339_a348fe9762.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                "com.SoldeDex.andapps17.Podcast_1585086339_a348fe9762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                "com.SoldeDex.andapps17.Podcast_1585086339_a348fe9762.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                "com.SoldeDex.andapps17.Podcast_1585086339_a348fe9762.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                "com.SoldeDex.andapps17.Podcast_1585086339_a348fe9762.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Player type
        playMode = PodcastPreferences.getPlayerMode(this);

        // Audio service
        if (!audioBound && !audioBindStarted) {
            // The bind intent carries the START action and the player type extra; the connection
            // arrives later, on the main thread.
            audioBindStarted = true;
            Intent intent = new Intent("com.SoldeDex.andapps17.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.SoldeDex.andapps17.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Caching service
        if (!cacheBound && !cacheStarted) {
            // Starting the cache service as well as binding it keeps it running after onStop
            // unbinds, since a started service lives until it is stopped. BIND_IMPORTANT raises
            // its priority while bound.
            cacheStarted = true;
            Intent intent = new Intent("com.SoldeDex.andapps17.AudioCache.action.START", null,
                getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection,
                Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else {
            // Already bound, just reload the cache files
            if (cacheBound && audioCacheService != null) {
                // The cache receiver starts a sync on the LOADED broadcast for either file
                // reloaded here.
                audioCacheService.switchTo("audio_cache.dat");
                audioCacheService.loadFile("Podcast_1585086339_a348fe9762_cache.dat");
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SoldeDex.andapps17.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.SoldeDex.andapps17.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.SoldeDex.andapps17.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.SoldeDex.andapps17.AudioCache.broadcast.DELETED");
            filter.addAction("com.SoldeDex.andapps17.AudioCache.broadcast.LOADED");
            filter.addAction("com.SoldeDex.andapps17.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.SoldeDex.andapps17.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SoldeDex.andapps17.broadcast.STATE_CHANGED");
            filter.addAction("com.SoldeDex.andapps17.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.SoldeDex.andapps17.broadcast.POSITION_CHANGED");
            filter.addAction("com.SoldeDex.andapps17.broadcast.TRACK_CHANGED");
            filter.addAction("com.SoldeDex.andapps17.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Set ringtone
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SoldeDex.andapps17.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.SoldeDex.andapps17.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable list, cancels the sync task, unbinds the player, detaches the adapter
     * from the cache, asks the cache to save, unbinds it, unregisters the four receivers and drops
     * view references. After this, services and receivers come back only through the next onStart.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding, so a save does not
        // overlap a running request.
        if (playlistExpandable) {
            if (Podcast_1585086339_a348fe9762_PlaylistManager.isSavingOrExpanding(this) == false) {
                savePlaylist();
            }
        }

        // cancel(true) also interrupts the worker; doInBackground checks isCancelled between rows,
        // and onPostExecute is then not called.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that is only pending is unbound too, because the bind call itself has already
        // registered the connection.
        if (audioBound || audioBindStarted) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindStarted = false;
        }

        // The adapter is detached before the cache service is unbound, so rows stop querying it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheControl(null);
        }

        // The save request is made before audioCacheService is cleared below, so it still receives
        // the service reference.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheBound || cacheStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Title
        trackTitleView = null;

        // Track seek bar
        seekBar = null;

        // List Refresh
        hideRefreshAction();
    }

    /**
     * A value of -1 means no colour, and the previous value is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int text) {
        if (background != -1) {
            toolbarColor = background;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Example: "Podcast".toLowerCase() gives "podcast", so the result is "podcast_event".
     */
    private static String buildEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Below Build.VERSION_CODES.M, writing system settings needs no runtime grant, so the result
     * is true; from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Settings access requires special permission
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * A device without a telephony service counts as having a phone; otherwise any phone type
     * other than PHONE_TYPE_NONE counts.
     */
    private boolean hasPhoneService() {
        boolean result = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

    /**
     * Builds the share label for a row. Example: title "Ep 1", album "Show", no artist, a
     * publication date and URI "ep1.mp3" give "Ep 1 (Show, <date>) ep1.mp3", which is then wrapped
     * in the listening_to string. With an empty title the label is just the URI, with no
     * parentheses.
     */
    private String formatTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            label = item.title;
            if (label == null || label.length() <= 0) {
                // Fill with track URI if empty
                label = (item.uri != null && item.uri.length() > 0) ? item.uri : "";
            }
            else {
                // Append any additional available fields in parentheses
                String album = item.album;
                String artist = item.artist;
                String date = item.pubDate;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasDate = (date != null && date.length() > 0);

                // The parentheses join the present fields with ", " in album, artist, date order;
                // DateParser parses the date, which is then formatted as an abbreviated date.
                if (hasAlbum || hasArtist || hasDate) {
                    label = label + " (";
                    if (hasAlbum) {
                        label = label + album;
                        if (hasArtist) {
                            label = label + ", " + artist;
                        }
                        if (hasDate) {
                            label = label + ", " +
                                DateUtils.formatDateTime(this,
                                    DateParser.parse(date).getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (hasArtist) {
                        label = label + artist;
                        if (hasDate) {
                            label = label + ", " +
                                DateUtils.formatDateTime(this,
                                    DateParser.parse(date).getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (hasDate) {
                        label = label +
                            DateUtils.formatDateTime(this,
                                DateParser.parse(date).getTime(),
                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    label = label + ")";
                }

                if (label.length() > 0) {
                    label = label + " ";
                }
                label = label + item.uri;
            }
        }

        // Every label, even an empty one, is passed through the listening_to format string.
        label = getString(R.string.listening_to, label);

        return label;
    }

    /**
     * Called from the stream lookup callback, possibly off the main thread, so every field update
     * and dialog call is posted to mainHandler. The request fields are cleared at once, before the
     * post runs. Example: item title "Radio" with stream title "Song" gives the title "Radio", two
     * line separators, then "Song"; an empty stream title leaves just "Radio".
     */
    void applyTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if (info != null && info != StreamInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = (info.getStreamTitle().length() > 0) ?
                            item.title + newLine + newLine + info.getStreamTitle() : item.title;
                        // Example: status 1 with 3 current and 2 unique listeners shows the online
                        // line, then the listener line with 3 and 2, then the peak, maximum and
                        // bitrate lines, each on its own line; a status of 0 shows the offline
                        // line instead.
                        trackInfoShoutcast = getString((info.status != 0) ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + newLine +

                            getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners) +
                            newLine +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Unused
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    // Reset scrolling View
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);
                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * Empty strings hide every optional row of dialog 2 and make its title fall back to
     * track_has_no_title.
     */
    void clearTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Drops the lookup references without cancelling the task.
     */
    void clearTrackInfoRequest() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Example: with lastErrorHtml "s1", the URI "s1" gives false and "s2" gives true; a null URI
     * always gives false. The field holds the URI recorded by a failed stream lookup.
     */
    private boolean hasChangedHtml(String htmlToCheck) {
        return (htmlToCheck != null && htmlToCheck.equals(lastErrorHtml) == false);
    }

    /**
     * Records the pending group and row, then asks for WRITE_EXTERNAL_STORAGE if it is missing,
     * using the group as the request code so onRequestPermissionsResult knows which sound type to
     * set. When the system suggests a rationale, a confirm dialog asks first. If the permission is
     * already held, the sound is set at once and the pending values are cleared.
     */
    private void requestDownloadPermission(int fileGroup, int fileIndex) {
        pendingGroup = fileGroup;
        pendingTrackIndex = fileIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener buttonListener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // The listener reads pendingGroup when the button is pressed, not
                                // when the dialog was built.
                                case DialogInterface.BUTTON_POSITIVE:
                                    // User clicked OK button
                                    ActivityCompat.requestPermissions(Podcast_1585086339_a348fe9762.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingGroup);
                                    break;
                                // The negative case falls through to default, so Cancel clears the
                                // pending request like any other button.
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // User cancelled the dialog
                                default:
                                    pendingGroup = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    };
                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // User cancelled the dialog, reset the pending variables
                            pendingGroup = -1;
                            pendingTrackIndex = -1;
                        }
                    };
                showConfirmDialog(message, buttonListener, cancelListener);
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingGroup);
            }
        }
        else {

            // Permission has already been granted
            switch (fileGroup) {
                case 1:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Invalidate in any case
            pendingGroup = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener that branches on the button id, while dismissing with Back
     * goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Stores the pending group and row, then asks the user before opening the system screen that
     * grants write-settings access. The result comes back to onActivityResult with request code
     * 50, which continues to the storage step.
     */
    private void requestSettingsPermission(int groupId, int fileIdx) {
        pendingGroup = groupId;
        pendingTrackIndex = fileIdx;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener buttonListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // User clicked OK button
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The data URI names this app's package, so the settings screen opens
                            // on its own toggle.
                            intent.setData(Uri.parse("package:com.SoldeDex.andapps17"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // User cancelled the dialog
                            pendingGroup = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            };
        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // User cancelled the dialog, reset the pending variables
                    pendingGroup = -1;
                    pendingTrackIndex = -1;
                }
            };
        showConfirmDialog(message, buttonListener, cancelListener);
    }

    /**
     * Applies the mode to the player and to the list, persists its name under REPEAT_MODE with a
     * synchronous commit, and shows the message in the shared toast. Menu items pass null, so only
     * the repeat button shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save across instances
        SharedPreferences prefs = getSharedPreferences(
            "com.SoldeDex.andapps17.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Keeps the text in statusText for saving across rotation, even when the title view cannot be
     * found.
     */
    private void setTrackTitle(String message) {
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * Honor the user request of choosing a new index
     */
    private void playTrackAt(int index) {
        // The index is set on the list first, so a later play uses it even when the player is not
        // bound and nothing starts now.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter, so with no adapter yet nothing plays.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
            intent.putExtra("com.SoldeDex.andapps17.extra.TRACK_INDEX", index);

            if (audioCacheService != null) {
                // Resume from the saved position
                int progress = audioCacheService.getProgress(item.uri);
                // Example: a saved progress of 45000 is sent as SEEK_TO 45000, and 0 is sent as 0;
                // a negative value sends no SEEK_TO, leaving the start position to the player.
                if (progress >= 0) {
                    intent.putExtra("com.SoldeDex.andapps17.extra.SEEK_TO", progress);
                }
            }
            startService(intent);
            // Clearing the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // We need to bind if the service isn't already bound
            if (!audioBound) {
                // The same intent that started playback is used to bind when the connection is not
                // up, and audioBindStarted records the pending bind so onStop unbinds it.
                audioBindStarted = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Takes care of relaying the Ringtone, Notification or Alarm to the service
     * that actually does the work
     */
    private void setAsRingtone(int index, int ringtoneType) {
        // Needs mounted external storage, a list, a valid index and an item that is not a live
        // stream; ringtones, unlike notification or alarm sounds, also need a phone service. Each
        // failure shows a toast, and most of them name the sound type. SetRingtoneService does the
        // work itself, receiving the item, the list's audio folder and the type.
        if (isStorageMounted() == true) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG
                        ).show();
                        return;
                    }

                    // Disallow ringtones in Wifi-only devices
                    if (hasPhoneService() == false &&
                        ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.SoldeDex.andapps17.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.SoldeDex.andapps17.SetRingtoneService.AUDIO_FOLDER",
                        playlist.audioFolder);
                    intent.putExtra("com.SoldeDex.andapps17.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types used in this activity to display strings; any other
     * value throws IllegalArgumentException, so callers must pass one of these three.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String typeName = "";

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }

    /**
     * The SAVE intent names only the target file; the list itself goes through the manager's
     * current-playlist slot, set just before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.SoldeDex.andapps17.Podcast_1585086339_a348fe9762.PlaylistManager.action.SAVE", null, this,
            Podcast_1585086339_a348fe9762_PlaylistManager.class);
        intent.putExtra("com.SoldeDex.andapps17.PlaylistManager.extra.FILENAME",
            "Podcast_1585086339_a348fe9762_playlist.json");
        Podcast_1585086339_a348fe9762_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the given playlist to the player, keeping the player's current
     * track when it is also in the new list
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Hands a freshly loaded or expanded list to the player while keeping its place. With no
        // list on the player, the new one is set directly. If the player's list matches the
        // playlist field, only the playback state is copied. If the player is on a different list,
        // it is left alone and nothing is handed over. Otherwise the player's index is kept, or
        // searched for in the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.ensureInitialized();
                // Callers assign the new list to the playlist field before calling, so this
                // matches test compares the player's list with the new list as well.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: if the player's list holds item A at index 2 and the player is
                    // playing A, index 2 is kept. If the player plays B while index 2 holds A, B
                    // is looked up in the new list by item and then by URI; if it is found at 5,
                    // then 5 becomes the new list's current index.
                    int index = currentPlaylist.getCurrentIndex();

                    // Look the player's current track up in the new list
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOfItem(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // isValidIndex guards the assignment, so when both lookups fail and the index
                    // is -1, the new list keeps its own index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the player's playback state, which onBuildItemMenu reads to
                // decide on the pause and stop rows.
                newPlaylist.state = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Checks for the named file in the cache directory; a null or empty name, or no service, gives
     * false. The service is a parameter so the background task can pass the reference it captured.
     */
    private boolean isCachedFileOnDisk(AudioCacheService audioCacheService, String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Each call creates and executes a new task. AsyncTask.execute runs tasks one after another on
     * a shared serial executor, so back-to-back requests queue instead of overlapping.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * Negative indexes are ignored. The episode activity receives the row as TRACK_INDEX and reads
     * the list from the manager's current-playlist slot, which is set here before the launch; the
     * launch goes through AdLoader.launchWithAd.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) return;

        // Starts episode activity
        Intent intent = new Intent(this, Podcast_1585086339_a348fe9762_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast_1585086339_a348fe9762_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.launchWithAd(this,
            new AdIntentLauncher(this, intent));
    }

    /**
     * Builds a row's context menu with the action as group id and the row index as item id, which
     * onContextItemSelected decodes. Without a bound cache service, only info and share are
     * offered. Example: a remote, uncached row in state NONE that is not playing gets
     * download-and-play, download, stream and info, plus rewind when its saved progress is above
     * 0. The same row while DOWNLOADING gets cancel instead of the download and stream items.
     */
    @Override
    public final void onBuildItemMenu(ContextMenu menu, int menuIndex) {
        if (playlist == null || playlist.isValidIndex(menuIndex) == false) {
            return;
        }

        AudioItem item = playlist.getItem(menuIndex);
        if (item != null) {
            // Display the actual track title if it exists
            menu.setHeaderTitle(item.title);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (audioCacheService != null) {
            // Remote rows that are not local files and are not yet held by the cache take the
            // download branch; local files, non-remote rows and cached rows get the play controls
            // in the else branch.
            if (item != null && item.isRemote() && item.isLocalFile() == false &&
                audioCacheService.hasFile(item.uri) == false) {

                if (downloadEnabled) {

                    boolean canCache = true;
                    if (audioCacheService != null) {
                        CacheItem.CacheState cacheState =
                            audioCacheService.getStatus(item.uri);
                        if (cacheState == CacheItem.CacheState.QUEUED ||
                            cacheState == CacheItem.CacheState.DOWNLOADING ||
                            cacheState == CacheItem.CacheState.DOWNLOADED ||
                            cacheState == CacheItem.CacheState.PLAYING) {
                            canCache = false;
                        }
                    }

                    if (canCache) {
                        if (audioCacheService != null &&
                            audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(11, menuIndex, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, menuIndex, 0, R.string.audio_context_menu_download);
                    }
                }

                boolean canCancel = false;
                if (audioCacheService != null &&
                    audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                    canCancel = true;
                }
                if (canCancel) {
                    menu.add(13, menuIndex, 0, R.string.audio_context_menu_cancel_download);
                }

                boolean canStream = true;
                if (audioCacheService != null) {
                    CacheItem.CacheState cacheState =
                        audioCacheService.getStatus(item.uri);
                    if (cacheState == CacheItem.CacheState.STREAMING ||
                        cacheState == CacheItem.CacheState.DOWNLOADING ||
                        cacheState == CacheItem.CacheState.DOWNLOADED ||
                        cacheState == CacheItem.CacheState.PLAYING) {
                        canStream = false;
                    }
                }

                if (canStream) {
                    menu.add(14, menuIndex, 0, R.string.audio_context_menu_stream);
                }

                // This branch asks the player directly whether it is playing or paused, whereas
                // the branch below uses the state stored on the list.
                boolean activePlaylist = (audioService != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()));
                boolean playingItem = (activePlaylist && playlist.isCurrentIndex(menuIndex));
                boolean playing = (playingItem && audioService.isPlaying());
                if (playing) {
                    menu.add(16, menuIndex, 0, R.string.audio_context_menu_pause);
                }

                if (playingItem && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, menuIndex, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(18, menuIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    // Rewind is offered when a playback position was saved
                    if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, menuIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }
            }
            else {
                boolean activePlaylist = (audioService != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()));
                boolean playingItem = (activePlaylist && playlist.isCurrentIndex(menuIndex));
                // buffering looks at the list's state without checking the row, but it only has an
                // effect for the current row below.
                AudioService.PlaybackState playbackState = playlist.state;
                boolean playing = (playingItem && playbackState == AudioService.PlaybackState.Playing);
                boolean buffering = (playbackState == AudioService.PlaybackState.Preparing);
                // Play is offered unless this row is the one playing, so a paused or buffering
                // current row gets play alongside pause.
                if (playing == false) {
                    menu.add(15, menuIndex, 0, R.string.audio_context_menu_play);
                }

                if (playingItem) {
                    if (playing || buffering) {
                        menu.add(16, menuIndex, 0, R.string.audio_context_menu_pause);
                    }

                    if (playlist.state != AudioService.PlaybackState.Stopped) {
                        menu.add(17, menuIndex, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(18, menuIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    // Rewind is offered when a playback position was saved
                    if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, menuIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }

                // Delete appears only for rows whose file the cache holds.
                if (item != null && audioCacheService.hasFile(item.uri)) {
                    menu.add(19, menuIndex, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        // Track info is offered for every valid row, whether or not the cache service is bound.
        menu.add(6, menuIndex, 0, R.string.track_info_dialog_title);

        if (shareEnabled) {
            menu.add(4, menuIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Seeds the manager's current-playlist slot with a list built from just the path, modes and
     * episode activity. It then sends EXPAND with the four resource array ids, the JSON file name
     * and a request to save afterwards. The answer comes back as PLAYLIST_EXPANDED or ERROR, and
     * both handlers stop the refresh progress started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.SoldeDex.andapps17.Podcast_1585086339_a348fe9762.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Podcast_1585086339_a348fe9762_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Podcast_1585086339_a348fe9762/podcast_playlist_3";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = currentPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.SoldeDex.andapps17.Podcast_1585086339_a348fe9762_Episode";
        Podcast_1585086339_a348fe9762_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.SoldeDex.andapps17.PlaylistManager.extra.FILES_RES_ID",
            R.array.Podcast_1585086339_a348fe9762_track_files);
        intent.putExtra("com.SoldeDex.andapps17.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Podcast_1585086339_a348fe9762_track_titles);
        intent.putExtra("com.SoldeDex.andapps17.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Podcast_1585086339_a348fe9762_track_descriptions);
        intent.putExtra("com.SoldeDex.andapps17.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Podcast_1585086339_a348fe9762_track_types);
        intent.putExtra("com.SoldeDex.andapps17.PlaylistManager.extra.FILENAME",
            "Podcast_1585086339_a348fe9762_playlist.json");
        intent.putExtra("com.SoldeDex.andapps17.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards swaps its list and cache service, then
     * restores the saved scroll row. A requested autoplay runs only when the player is stopped, or
     * paused on another list, and the requested index is cleared whether or not it played.
     * Example: with AutoPlayTrack 3 while the player plays another list, nothing plays and the
     * request is dropped.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            // The adapter may start with a null cache service; the cache connection sets it once
            // the service is bound.
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this,
                    this,
                    playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast_1585086339_a348fe9762));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheControl(audioCacheService);
                }
            }
        }

        restoreScrollPosition();

        // Start any requested autoplay unless the player is busy with this playlist
        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {
                boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !activePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !activePlaylist)) {
                    playTrackAt(0);
                }
            }
            else {
                // Without any autoplay request the method returns here, so the reset below only
                // follows an autoplay check.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * @return the current play order
     */
    private Playlist.ShuffleMode currentPlayOrder() {
        Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SEQUENTIAL;

        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.shuffleMode;
            }
            else if (audioService != null) {
                playOrder = audioService.getShuffleMode();
            }
            else {
                playOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playOrder;
    }

    /**
     * getPreferences returns a file private to this activity class, and a missing listIndex
     * scrolls to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // Example: after scrolling so that row 7 is the first fully visible one, 7 is stored;
            // an empty list gives NO_POSITION, which is stored as 0. When a list exists, the
            // player state name and current index are stored beside it.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {

                // If there is no top item, the list might be empty
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False while the player is unbound or before a list exists.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThis = (audioService != null &&
            playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));

        return playingThis;
    }

    private void showRefreshAction() {
        // Without the menu item yet, remember to start once it exists
        boolean startWhenReady;
        // Expanding the refresh item's action view shows the progress. The flag is also saved
        // across rotation, so a rebuilt activity shows the progress again.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        }
        else {
            startWhenReady = true;
        }
        progressRunning = startWhenReady;
    }

    /**
     * Clears progressRunning even without a menu item, so a rebuilt menu does not restart the
     * progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * Asks the manager to load the saved JSON list no older than maxAge milliseconds. The manager
     * answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers a fresh expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
            "com.SoldeDex.andapps17.Podcast_1585086339_a348fe9762.PlaylistManager.action.LOAD", null,
            this, Podcast_1585086339_a348fe9762_PlaylistManager.class);
        intent.putExtra("com.SoldeDex.andapps17.PlaylistManager.extra.FILENAME",
            "Podcast_1585086339_a348fe9762_playlist.json");
        intent.putExtra("com.SoldeDex.andapps17.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only or absent storage makes ringtone requests fail with
     * a toast.
     */
    private static boolean isStorageMounted() {
        boolean result = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            result = true;
        }

        return result;
    }

    /**
     * Wraps createPlayIntent in a service PendingIntent with no flags. Callers supply a fresh
     * request code from IdGenerator, since two PendingIntents with the same request code and
     * intents equal apart from their extras would be matched as one.
     */
    static PendingIntent playPendingIntent(Context context, Playlist playlist,
                                           int index, String name, int requestCode) {
        Intent playIntent = createPlayIntent(context, playlist, index, name);
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode,
            playIntent, 0);

        return pendingIntent;
    }

    /**
     * Builds the PLAY intent that playPendingIntent wraps: the row index, the player type, the
     * playlist id when a list is given, the manager's action prefix and any non-empty title. It
     * also carries a PendingIntent that reloads this podcast's JSON list.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int index, String name) {
        Intent intent = new Intent("com.SoldeDex.andapps17.audio.action.PLAY", null,
            context, AudioService.class);
        intent.putExtra("com.SoldeDex.andapps17.extra.TRACK_INDEX", index);
        intent.putExtra("com.SoldeDex.andapps17.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            intent.putExtra("com.SoldeDex.andapps17.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.SoldeDex.andapps17.extra.PLAYLIST_MANAGER_PREFIX",
            Podcast_1585086339_a348fe9762_PlaylistManager.getActionPrefix());

        if (name != null && name.isEmpty() == false) {
            intent.putExtra("com.SoldeDex.andapps17.extra.TITLE", name);
        }

        // Lets the service ask for the playlist to be reloaded
        Intent loadPlaylistIntent = Podcast_1585086339_a348fe9762_PlaylistManager.createLoadIntent(
            context, "Podcast_1585086339_a348fe9762_playlist.json");
        // The reload intent gets its own fresh request code, separate from the one used for the
        // play intent.
        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(context,
            IdGenerator.nextId(), loadPlaylistIntent, 0);
        intent.putExtra("com.SoldeDex.andapps17.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

        return intent;
    }
}
