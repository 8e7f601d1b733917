/*
 * A podcast list screen: it shows a playlist in a RecyclerView, binds to AudioService for playback
 * and to AudioCacheService for downloads, and reacts to local broadcasts through four inner
 * receivers. A playlist built from resource arrays is used directly; an expandable one goes
 * through the PlaylistManager service, whose PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast makes
 * the receiver replace the playlist field, push it to the audio service and refresh the adapter.
 * The playlist, audioService and audioCacheService fields are shared by the receivers, the service
 * connections, the context menu and the background CacheSyncTask. onStart binds both services and
 * registers the receivers; onStop saves the playlist, cancels the sync task, unbinds and
 * unregisters, so every registration made in onStart is undone there. Track info, ringtone setting
 * and downloads are started from the per-row context menu.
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
 * The adapter calls back into this activity through the item and context-menu listener interfaces:
 * onItemClick opens an episode screen, and onBuildItemMenu fills the menu whose choices arrive in
 * onContextItemSelected.
 */
public class Podcast_1585086465_a88813c79d extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Turns playback broadcasts from AudioService into list and seek bar updates. Registered in
     * onStart and unregistered in onStop, so it only runs while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are dropped unless the service is playing this screen's playlist, so
            // playback of another playlist never moves this screen's rows, seek bar or title.
            if (!isPlayingThisPlaylist()) return;

            if ("com.SoldeDex.andapps17.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.SoldeDex.andapps17.extra.STATE");
                intent.getIntExtra("com.SoldeDex.andapps17.extra.PLAYER_TYPE", 0);

                // A state change can alter the play or pause marker on any row, so the whole list
                // is redrawn instead of a single item.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.SoldeDex.andapps17.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is set to null in onStop; with no bar there is nothing to move, and the
                // time label is left as it is.
                if (seekBar == null) return;

                int seekPosition = intent.getIntExtra("com.SoldeDex.andapps17.extra.SEEK_POSITION", 0);
                seekBar.setProgress(seekPosition);
                // The time label is looked up lazily and kept in the field, so later broadcasts
                // skip the findViewById call.
                if (timeCurrentView == null) {
                    timeCurrentView = (TextView) findViewById(R.id.time_current);
                }
                if (timeCurrentView != null) {
                    timeCurrentView.setText(TimeFormatter.formatMillis(seekPosition));
                }
            }
            else if ("com.SoldeDex.andapps17.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.SoldeDex.andapps17.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.SoldeDex.andapps17.broadcast.ERROR".equals(action)) {
                // setTrackTitle also stores the message in statusText, which onSaveInstanceState
                // writes out, so the error text is shown again after a restart.
                String message = intent.getStringExtra("com.SoldeDex.andapps17.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Receives the two results of the ringtone service. Like the other receivers it is created and
     * registered in onStart only when the field is null, and dropped in onStop.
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
     * Handles the results of the LOAD, EXPAND and SAVE requests sent to the PlaylistManager
     * service by loadPlaylist, expandPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.SoldeDex.andapps17.Podcast_1585086465_a88813c79d.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // This must be worked out before the playlist field is replaced, because the
                // comparison is against the old playlist. A service with no playlist at all also
                // counts as playing this one, so a fresh service adopts the loaded list.
                boolean wasPlayingThisPlaylist = (audioService != null) &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The loaded playlist's own repeat and shuffle settings are overwritten: repeat
                // always restarts as OFF and the play order comes from currentPlayOrder.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentPlayOrder();

                // The manager hands the result over through a static field rather than through the
                // broadcast intent; a null result leaves the current playlist and list untouched.
                Playlist newPlaylist = Podcast_1585086465_a88813c79d_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before refreshList so the service keeps its current track position when
                    // the new list contains it, see updateServicePlaylist.
                    updateServicePlaylist(playlist);

                    refreshList();

                    // The loaded list is handed back to the manager and written to the same json
                    // file; the manager's SAVED broadcast is received below but changes nothing
                    // here.
                    savePlaylist();

                    // playerType is set to 2, the same value every play intent in this class sends
                    // as PLAYER_TYPE.
                    if (wasPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Rebuilding the options menu lets onPrepareOptionsMenu recompute whether
                    // goto_current_track is visible for the new list.
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.SoldeDex.andapps17.Podcast_1585086465_a88813c79d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When nothing could be loaded from storage the playlist is rebuilt from the
                // resource arrays instead; expandPlaylist also shows the refresh progress.
                expandPlaylist();
            }
            else if ("com.SoldeDex.andapps17.Podcast_1585086465_a88813c79d.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as PLAYLIST_LOADED except the save: expandPlaylist asks the manager
                // to save after expanding through SAVE_AFTER_EXPANDING, so a second save request
                // is not sent from here.
                boolean wasPlayingThisPlaylist = (audioService != null) &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentPlayOrder();

                Playlist newPlaylist = Podcast_1585086465_a88813c79d_PlaylistManager.getCurrentPlaylist();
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
                // Progress stops whether or not the manager produced a playlist, so a null result
                // doesn't leave the refresh spinner running.
                hideRefreshAction();
            }
            else if ("com.SoldeDex.andapps17.Podcast_1585086465_a88813c79d.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            }
            else if ("com.SoldeDex.andapps17.Podcast_1585086465_a88813c79d.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusText = intent.getStringExtra("com.SoldeDex.andapps17.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The status extra holds an enum constant name; Enum.valueOf throws
                    // IllegalArgumentException for any string that is not a PlaylistStatus name.
                    // Only ERROR_EXPANDING has an effect, which stops the refresh progress started
                    // by expandPlaylist.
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
     * Turns AudioCacheService broadcasts into list redraws and toasts; registered and unregistered
     * together with the other receivers in onStart and onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Cache states are drawn on the rows by the adapter, so any status change redraws the
            // whole list.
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
                    // The toast appears only when the deleted uri belongs to this screen's
                    // playlist; indexOfUri returns -1 for uris of other playlists.
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast_1585086465_a88813c79d.this,
                            R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.SoldeDex.andapps17.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.SoldeDex.andapps17.extra.FILENAME");
                if (filename != null) {
                    // Reacts to the load of either of the two cache files that onStart and
                    // cacheConnection ask for with switchTo and loadFile; a fresh sync pass is
                    // needed because cache entries are only known after the file is read.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast_1585086465_a88813c79d_cache.dat")) {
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
                String message = intent.getStringExtra("com.SoldeDex.andapps17.extra.ERROR_MESSAGE");
                // Null and empty messages are skipped, so a bare ERROR broadcast shows no toast.
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast_1585086465_a88813c79d.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Background pass that reconciles every cache entry of the playlist with the keep-on-disk
     * setting, the files that really exist and the audio service's playback state. doInBackground
     * returns true when any entry was changed, and onPostExecute then redraws the list on the main
     * thread. A new task is started by startCacheSync after each service connection and after each
     * cache file load.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... args) {
            boolean anyChanged = false;
            // onStop clears the field on the main thread, so a pass keeps the service it began with.
            AudioCacheService audioCacheService = Podcast_1585086465_a88813c79d.this.audioCacheService;
            // With no playlist or no cache service there is nothing to reconcile; false is
            // returned so onPostExecute does not redraw.
            if (playlist == null || audioCacheService == null) {
                if (playlist != null) {
                    AudioCacheService cacheService = audioCacheService;
                }
                return false;
            }
            // Both cache settings are read once per pass, so a setting changed mid-pass takes
            // effect on the next pass.
            boolean saveOnDisk = CacheSettings.keepDownloadsOnDisk();
            boolean restartDownloads = CacheSettings.restartQueuedDownloads();
            // Two loops follow: with a bound audio service the pass also fixes playing, streaming
            // and paused states; without one it only reconciles pinned and downloaded entries.
            if (audioService != null) {
                boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // When another playlist is active, AudioItem.empty() is compared instead; every
                // check of isCurrentTrack below is paired with activePlaylist, so it cannot mark a
                // row as current.
                AudioItem currentTrack = activePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                // The size is read once; the loop reads items by index and skips null ones, so
                // gaps in the playlist do not stop the pass.
                int totalTracks = playlist.size();
                for (int i = 0; i < totalTracks; ++i) {
                    // cancel(true) from onStop is honoured between items, so at most one item is
                    // processed after cancellation.
                    if (isCancelled()) break;

                    AudioItem item = playlist.getItem(i);
                    if (item == null) continue;

                    String fromUri = item.uri;

                    boolean isCurrentTrack = item.isSameItem(currentTrack);

                    if (audioCacheService.isInCache(fromUri)) {
                        CacheItem cacheItem = audioCacheService.getItem(fromUri);
                        // A pinned entry stays pinned only when keep-on-disk is on and its file
                        // exists in the cache directory. For example with keepDownloadsOnDisk
                        // false every pinned entry is unpinned and the pass reports a change.
                        if (cacheItem.pinned) {
                            boolean keepInCache = (saveOnDisk && isCachedFileOnDisk(audioCacheService, cacheItem.fileName));
                            if (!keepInCache) {
                                audioCacheService.setPinned(fromUri, false);
                                anyChanged = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean keepInCache = (saveOnDisk && isCachedFileOnDisk(audioCacheService, cacheItem.fileName));
                            if (keepInCache) {
                                audioCacheService.setPinned(fromUri, true);
                            }
                            else {
                                audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                            }
                            anyChanged = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;

                        // Queued downloads are restarted only when the restart setting is on and
                        // only for remote items that are not live streams, since a live stream has
                        // no end to download.
                        if (restartDownloads && state == CacheItem.CacheState.QUEUED) {
                            if (item.isRemote() && item.type.isLiveStream() == false) {
                                audioCacheService.download(item.uri, false);
                            }
                        }
                        else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                            if (!activePlaylist || !isCurrentTrack) {
                                audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                anyChanged = true;
                            }
                        }
                    }

                    // This sits outside the isInCache test, so the current track gets its playback
                    // status even if it had no cache entry before. Streaming and local playback
                    // are told apart by isStreaming; a stopped service leaves the status as it is.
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
                int totalTracks = playlist.size();
                for (int i = 0; i < totalTracks; ++i) {
                    if (isCancelled()) break;

                    AudioItem item = playlist.getItem(i);
                    if (item == null) continue;

                    String fromUri = item.uri;

                    if (audioCacheService.isInCache(fromUri)) {
                        CacheItem cacheItem = audioCacheService.getItem(fromUri);
                        if (cacheItem.pinned) {
                            boolean keepInCache = (saveOnDisk && isCachedFileOnDisk(audioCacheService, cacheItem.fileName));
                            if (keepInCache == false) {
                                audioCacheService.setPinned(fromUri, false);
                                anyChanged = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean keepInCache = (saveOnDisk && isCachedFileOnDisk(audioCacheService, cacheItem.fileName));
                            if (keepInCache) {
                                audioCacheService.setPinned(fromUri, true);
                            }
                            else {
                                audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                            }
                            anyChanged = true;
                        }
                    }
                }
            }

            return anyChanged;
        }

        @Override
        protected void onPostExecute(Boolean anyChanged) {
            // A cancelled task leaves the list alone; onStop cancels the task while the activity
            // is going away.
            if (isCancelled()) return;

            // The list is redrawn only when the pass reported a change.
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
     * Shared by all instances because it is static; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    static private AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * When true, a service connection or refreshList plays track 0 and then clears the flag;
     * onCreate starts it as false.
     */
    private boolean autoPlayPending;

    /**
     * Context menu group (1 ringtone, 2 notification sound, 3 alarm) waiting for a permission; -1
     * means no request is pending. The group also serves as the request code of the storage
     * permission request.
     */
    private int pendingGroup = -1;

    /**
     * Track index paired with pendingGroup; both are set together and reset to -1 together when a
     * request ends or is refused.
     */
    private int pendingTrackIndex = -1;

    /**
     * Resolved once in onCreate while it is -1 and used to name the app in share text.
     */
    int appNameResId = -1;

    /**
     * Track index from the launch intent's AutoPlayTrack extra; -1 means none. It is consumed
     * once, either when the audio service connects or in refreshList.
     */
    private int autoPlayTrack = -1;

    /**
     * Flipped by each blinkTimer tick so the time label alternates between visible and invisible.
     */
    private boolean blinkVisible = false;

    private boolean alarmEnabled = false;

    private CacheControl cacheControl;
    /**
     * Compared by hasChangedHtml: a live stream whose uri equals this value skips the metadata
     * fetch in dialog 3 and shows the item's own info. Declared volatile for access from more than
     * one thread; kept across restarts under the LastBad7Html key.
     */
    volatile String lastErrorSource;

    /**
     * True between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean cacheBound;
    private boolean audioBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart doesn't bind
     * twice and onStop still unbinds a binding that hasn't connected yet.
     */
    private boolean audioBindStarted = false;

    private CacheSyncTask cacheSyncTask;
    /**
     * Counterpart of audioBindStarted for the cache service: set when it is started and bound in
     * onStart, cleared in onStop.
     */
    private boolean cacheStarted;

    private boolean notificationEnabled = false;

    /**
     * Created with the activity on the main thread; callbacks from background tasks post their
     * dialog and toast work through it.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    private int unsetIntA = -536870913;

    private int unsetIntB = -536870913;

    /**
     * Whether the refresh menu item is kept; set for expandable playlists and saved across
     * restarts as NeedRefreshAction.
     */
    private boolean needRefresh;

    /**
     * Set when the refresh progress was asked for before the menu item existed;
     * onCreateOptionsMenu then starts it. Saved as StartProgressWhenActionReady.
     */
    private boolean progressRunning;

    private int toolbarColor;

    /**
     * Text last put in the track title by setTrackTitle, saved and put back in onCreate.
     */
    private String statusText;

    /**
     * Each tick shows or hides the time label and flips blinkVisible; nothing happens while the
     * label has not been looked up.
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

    private AudioCacheServiceReceiver cacheReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Scroll offset of the track info dialog, saved while the dialog shows and reapplied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True while the track info dialog should be shown; its OK and cancel listeners clear it, so a
     * dismissed dialog is not reopened after a restart.
     */
    boolean infoDialogRequested;
    /**
     * Title shown by dialog 2; onPrepareDialog shows track_has_no_title when it is null or empty.
     */
    String infoTitle;
    private MenuItem refreshMenuItem;

    /**
     * Album and artist lines of dialog 2; an empty value hides the line together with its heading
     * and rule.
     */
    String infoAlbum;
    String infoArtist;

    /**
     * Year and comment lines of dialog 2; infoComment is saved under the TrackInfoShoutcast key
     * and shown in the shoutcast section.
     */
    String infoYear;
    String infoComment;
    /**
     * Shown in the description section of dialog 2 and saved under the TrackInfoDescription key;
     * applyTrackInfo fills it with the item uri.
     */
    String infoUrl;
    /**
     * View inflated for dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState can
     * read its scroll offset.
     */
    private View trackInfoView;

    /**
     * Item whose info is being fetched; dialog 3 starts the fetch from it and it is parcelled
     * across restarts under GettingTrackInfo.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info task; cancelled when the progress dialog is cancelled and in onDestroy, and
     * cleared by the callbacks when they finish.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Whether the playlist is built by the PlaylistManager expansion rather than straight from
     * resources; drives saving, reloading and the refresh item.
     */
    private boolean playlistExpandable;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Share entries of the context menu are added only while this is true.
     */
    private boolean shareEnabled = false;

    /**
     * Controls whether the options menu keeps the share item, shown as a toolbar action, or
     * removes it.
     */
    private boolean shareMenuVisible = false;

    /**
     * Polls the service position once per second while playing and shows it on the seek bar and
     * time label. A position of -1 is shown as 0:00.
     */
    private Runnable seekRunnable = new Runnable() {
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
                        // Posted on the seek bar's queue so each run schedules the next one; the
                        // chain ends at the first run after playback stops or when the service or
                        // bar is gone.
                        seekBar.postDelayed(Podcast_1585086465_a88813c79d.this.seekRunnable, 1000);
                    }
                }
            }
        }
    };

    private TextView timeCurrentView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    private Playlist playlist;

    /**
     * Connection to AudioService; onStart and playTrackAt bind through it and onStop unbinds it.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service object is taken from the binder, which is assumed to be a ServiceBinder;
            // any other binder type throws ClassCastException.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist equal to this one, the
                // activity adopts the service's instance so both share the current index and
                // state. If the service has no playlist or an empty one, this playlist is pushed
                // to it. A service holding a different non-empty playlist is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        // The adapter is switched to the service's instance so rows show the live
                        // playback state.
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
                // A sync pass now can mark the service's current track as playing, streaming or
                // paused.
                startCacheSync();
                // A track index from the launch intent wins over autoPlayPending; both are cleared
                // so autoplay happens once per connection.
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
            // The goto_current_track item depends on the service, so the menu is rebuilt once it
            // is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService field stays set until onDestroy.
            audioBound = false;
        }
    };
    /**
     * Connection to AudioCacheService; bound in onStart after the service is started.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            // The switch and load pair matches the one in onStart when already bound; the LOADED
            // broadcast for either file triggers a sync pass in AudioCacheServiceReceiver.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.loadFile("Podcast_1585086465_a88813c79d_cache.dat");
            // Marks the audio service active only when it plays this screen's playlist.
            if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // The adapter reads download and playback states for each row from the cache
                // service.
                adapter.setCacheControl(audioCacheService);
            }
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The adapter is also told to drop the cache service, so rows stop reading a service
            // that is gone.
            cacheControl = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheControl(null);
            }
        }
    };
    private AudioService audioService;
    private boolean ringtoneEnabled = false;
    private AudioCacheService audioCacheService;
    private PlayerMode playMode = PlayerMode.STREAM;

    private Toast toast = null;

    private static boolean downloadEnabled = true;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1585086465_a88813c79d_activity_title);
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
        // Whether the parent screen can be reached, as answered by the shared navigation helper
        // for the material layout.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestSettingsPermission, which opens the system write-settings
     * screen. When the user comes back with the permission granted, the pending ringtone request
     * continues with the storage permission; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {

            boolean canWrite = canWriteSettings();
            if (canWrite) {
                // Both pending values must be set; a result arriving with no pending request does
                // nothing.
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

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                // Play pushes this playlist to the service and starts it at the playlist's current
                // index, or at 0 when there is no playlist.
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
                // Pause and stop act on whatever the service is playing, even another playlist.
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
                // When the service plays this playlist, the service moves the track; otherwise
                // only the local current index moves and the list is redrawn so the highlight
                // follows.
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
                        // Marked as a manual move; the playlist decides the next index, for
                        // example with its shuffle and repeat settings.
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
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist
                // the mode counts as OFF, so the first tap sets ONE_TRACK. Each step shows its
                // toast through setRepeatMode.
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
     * Menus built in onBuildItemMenu carry the row index as item id and the action as group id: 6
     * info, 1 to 3 ringtone types, 4 share, 11 download and play, 12 download, 13 cancel download,
     * 14 and 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. Any other group goes to the
     * superclass; handled groups return true even when a condition skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int trackIndex = menuItem.getItemId();
        // An item id of -1 does not name a row, so the superclass handles it.
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        this.pendingTrackItem = item;
                        // Dialog 3 is the progress dialog; onPrepareDialog starts the actual fetch
                        // for pendingTrackItem.
                        showDialog(3);
                    }
                }
                break;
            case 1:
                // Ringtone, notification and alarm choices first need the write-settings
                // permission; if it is held the storage permission is checked next, otherwise the
                // user is sent to the settings screen and onActivityResult continues.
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
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            // The share text is the track label wrapped in the listening_to
                            // string.
                            String shareText = formatTrackLabel(item);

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
                    // Only remote items that are not live streams can be downloaded; other rows
                    // ignore this choice.
                    if (item != null && item.isRemote() && item.type.isLiveStream() == false) {
                        // A new request code per call keeps each PendingIntent distinct, so a
                        // later download cannot overwrite the autoplay intent of an earlier one.
                        int requestCode = IdGenerator.nextId();
                        PendingIntent autoplayIntent = createPlayIntent(this, playlist, trackIndex,
                            item.title, requestCode);
                        if (autoplayIntent != null) {
                            // With a bound cache service the download starts directly; otherwise a
                            // DOWNLOAD intent carrying the same uri and autoplay intent starts the
                            // service.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(item.uri, false, true, autoplayIntent);
                            }
                            else {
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
            case 13:
                // Cancelling requires a bound cache service; with none the choice is ignored.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Stream and play both end in playTrackAt, which lets the service decide between
            // streaming and a cached file.
            case 14:
            case 15:
                playTrackAt(trackIndex);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current track of the playlist the
            // service plays; on any other row nothing happens.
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
            // Rewinding the current track seeks the service to 0 and resets the saved progress;
            // for other rows only the saved progress is reset, which needs the cache service. The
            // list is redrawn only when something changed.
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
            // Deletes the cached file directly when the cache service is bound, otherwise through
            // a DELETE intent.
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Used to register and unregister all four receivers; the same instance must be used for
        // both.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1585086465_a88813c79d_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows don't change the RecyclerView's own size, which setHasFixedSize lets it skip
        // measuring again.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppNameResolver.getAppNameResId(this);
        }

        boolean expandOnResume = false;

        // Restores the state written by onSaveInstanceState; the keys must stay identical in both
        // places. expandOnResume is set when the info dialog was showing or a fetch was pending.
        if (savedInstanceState != null) {
            infoDialogRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            expandOnResume = infoDialogRequested;
            lastErrorSource = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                expandOnResume = true;
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoComment = savedInstanceState.getString("TrackInfoShoutcast");
            infoUrl = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored status text is put back on the track title and stored again in
                // statusText.
                setTrackTitle(statusText);
            }

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // The playlist is created only when the manager isn't already loading one; otherwise its
        // broadcast will deliver it.
        if (Podcast_1585086465_a88813c79d_PlaylistManager.isLoading(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1585086465_a88813c79d_track_types,
                R.array.Podcast_1585086465_a88813c79d_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                boolean loadFromStorage = true;
                if (infoDialogRequested == false && expandOnResume == false) {
                    loadFromStorage = false;
                }
                // Passes 0 when the info dialog was showing or a fetch was pending, otherwise
                // DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms, as the manager's
                // MAX_AGE_MILLISECS extra.
                loadPlaylist((loadFromStorage) ? 0L : DateUtils.DAY_IN_MILLIS);
            }
            else {
                // A non-expandable playlist is built at once from the resource arrays, with the
                // same path, source, order and episode activity that expandPlaylist uses, and
                // shown immediately.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Podcast_1585086465_a88813c79d/podcast_playlist_3";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                    R.array.Podcast_1585086465_a88813c79d_track_files,
                    R.array.Podcast_1585086465_a88813c79d_track_titles,
                    R.array.Podcast_1585086465_a88813c79d_track_descriptions,
                    R.array.Podcast_1585086465_a88813c79d_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = currentPlayOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.activityClassName = "com.SoldeDex.andapps17.Podcast_1585086465_a88813c79d_Episode";
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else {
            // While the manager is busy, a fresh start works out the expandable flag again; a
            // restart keeps the saved values. A running expansion shows progress, which is
            // deferred through progressRunning until the menu exists.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast_1585086465_a88813c79d_track_types,
                    R.array.Podcast_1585086465_a88813c79d_track_files);
            }

            if (Podcast_1585086465_a88813c79d_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager =
            (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogIndex) {
        Dialog result = null;
        switch (dialogIndex) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it
                // every time the dialog is shown.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                infoDialogRequested = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            infoDialogRequested = false;
                        }
                    })
                    .create();
                break;
            case 3:
                // Indeterminate progress while track info is fetched. Cancelling it stops the task
                // and removes the dialog, so the next showDialog(3) builds a fresh one and
                // prepares a new fetch.
                ProgressDialog pd = new ProgressDialog(this);
                result = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // The share item is shown as a toolbar action with its icon when shareMenuVisible is set,
        // and removed otherwise.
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

        // The refresh item is kept in refreshMenuItem so showRefreshAction can expand it; progress
        // asked for before the menu existed starts here.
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

    @Override
    public void onDestroy() {
        // A fetch still running is cancelled so its callback does not act on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            // Opens the episode screen at the service's current track when it plays this playlist;
            // the playlist is handed over through the manager's static field. The break inside the
            // branch skips the no_current_track toast.
            case R.id.goto_current_track:
                result = true;
                if (playlist != null && audioService != null) {
                    boolean canGotoCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (canGotoCurrent && index != -1) {
                        Intent nextIntent = new Intent(this, Podcast_1585086465_a88813c79d_Episode.class);
                        nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        nextIntent.putExtra("TRACK_INDEX", index);
                        Podcast_1585086465_a88813c79d_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(nextIntent);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Repeat options need a playlist; they pass no message, so no toast is shown.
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
            // The scroll position is saved first so refreshList returns to it after the expanded
            // list arrives.
            case R.id.refresh:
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
            // With an active service track the text is listening_to with the now-playing title,
            // followed by a space and the track uri; the title part is left out when it equals
            // no_track. Without one, the playlist's current item is formatted instead, and the app
            // name is the last fallback.
            case R.id.share:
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
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        baseShareText = formatTrackLabel(playlist.getCurrentItem());
                    }
                }

                String shareText = baseShareText;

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

        // Items not handled above, including both shuffle options, go to the superclass.
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause lets restoreScrollPosition bring the list back after any later
        // refresh.
        saveScrollPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialogIndex, Dialog dialog) {
        super.onPrepareDialog(dialogIndex, dialog);
        View dialogView = null;
        switch (dialogIndex) {
            case 2:
                // Dialog 2 is filled only while infoDialogRequested is set and the view exists;
                // otherwise the dialog shows whatever it held before.
                if (infoDialogRequested == false || trackInfoView == null) {
                    return;
                }

                dialogView = trackInfoView;

                View headingView;
                View lineView;
                TextView textView;
                ScrollView scrollView;

                textView = (TextView) dialogView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title falls back to track_has_no_title instead of hiding the line.
                    textView.setText(infoTitle != null && infoTitle.length() > 0 ?
                        infoTitle : getString(R.string.track_has_no_title));
                }

                headingView = dialogView.findViewById(R.id.artist_heading);
                lineView = dialogView.findViewById(R.id.artist_line);
                textView = (TextView) dialogView.findViewById(R.id.artist_text);
                // Each optional section shows its heading, rule and text only when its value is
                // non-empty; otherwise all three are set to GONE so no empty heading remains.
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoArtist);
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

                headingView = dialogView.findViewById(R.id.album_heading);
                lineView = dialogView.findViewById(R.id.album_line);
                textView = (TextView) dialogView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoAlbum);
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

                headingView = dialogView.findViewById(R.id.year_heading);
                lineView = dialogView.findViewById(R.id.year_line);
                textView = (TextView) dialogView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoYear);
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

                headingView = dialogView.findViewById(R.id.shoutcast_heading);
                lineView = dialogView.findViewById(R.id.shoutcast_line);
                textView = (TextView) dialogView.findViewById(R.id.shoutcast_text);
                if (infoComment != null && infoComment.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoComment);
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

                headingView = dialogView.findViewById(R.id.description_heading);
                lineView = dialogView.findViewById(R.id.description_line);
                textView = (TextView) dialogView.findViewById(R.id.description_text);
                // The description section comes last, so the early return here skips only the
                // scroll restore.
                if (infoUrl == null || infoUrl.length() == 0) {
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
                    textView.setText(this.infoUrl);
                    textView.setVisibility(View.VISIBLE);

                    scrollView = (ScrollView) dialogView.findViewById(R.id.scrollview);

                    if (scrollView != null) {
                        // Posted so the scroll runs after the dialog has laid out its content;
                        // scrolling earlier would be clamped to the unmeasured height.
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
                // Dialog 3 starts the fetch for pendingTrackItem; with no item a toast is posted
                // and the progress dialog stays as it is.
                final AudioItem item = pendingTrackItem;
                if (item == null) {
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Podcast_1585086465_a88813c79d.this,
                                    R.string.no_track_info_available, Toast.LENGTH_SHORT)
                                    .show();
                            }
                        });
                    }
                    return;
                }

                // For live streams a metadata request is sent only when the uri differs from
                // lastErrorSource; otherwise the item's own info is shown right away.
                if (item.type.isLiveStream()) {
                    if (hasChangedHtml(item.uri)) {
                        pendingTrackItem = item;
                        MetadataTask metadataTask = new MetadataTask(new Podcast_1585086465_a88813c79d_StreamInfoCallback(this, item));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] {item.uri});
                        return;
                    }

                    if (mainHandler != null) {
                        mainHandler.post(new Podcast_1585086465_a88813c79d_ShowItemInfo(this, item));
                    }
                    return;
                }

                pendingTrackItem = item;

                final InfoCallback audioInfoListener = new Podcast_1585086465_a88813c79d_TrackInfoCallback(this, item);

                // Asset files are read from the APK assets. With audioFolder "audio" and uri
                // "ep1.mp3" the asset path is "audio/ep1.mp3"; with a null or empty folder the uri
                // alone is used.
                if (item.isAssetFile()) {
                    AudioFileInfoTask fileInfoTask = new AudioFileInfoTask(audioInfoListener);
                    trackInfoTask = fileInfoTask;
                    try {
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
                            mainHandler.post(new Podcast_1585086465_a88813c79d_ShowTrackInfoError(this));
                        }
                        return;
                    }
                }

                // All other items are read remotely from their uri.
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(audioInfoListener);
                trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[] {item.uri});
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto_current_track is visible only when the service plays this playlist and the playlist
        // has a current index.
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // The request code is the menu group stored in pendingGroup, so 1, 2 and 3 map to the
        // ringtone, notification and alarm types. The permission must be granted in the first
        // result slot.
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

        // Pending values are cleared after every result, granted or not, and also for codes
        // handled by the superclass.
        pendingGroup = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: a playlist already expanded is
        // expanded again, one saved to storage is reloaded with a one-day maximum age.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            PlaylistStatus status = Podcast_1585086465_a88813c79d_PlaylistManager.readStatus(this);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is in progress until the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when set; onCreate then reads null and doesn't resume a
        // fetch.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastErrorSource);

        outState.putBoolean("ShowingTrackInfo", infoDialogRequested);
        // The dialog's scroll offset is read only while it is showing; otherwise the key is absent
        // and onCreate restores 0.
        if (infoDialogRequested && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoComment);
        outState.putString("TrackInfoDescription", infoUrl);

        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Each receiver is registered only when its field is null and onStop nulls it after
        // unregistering, so a start after a stop never registers twice.
        if (playlistReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter(
                "com.SoldeDex.andapps17.Podcast_1585086465_a88813c79d.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                "com.SoldeDex.andapps17.Podcast_1585086465_a88813c79d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                "com.SoldeDex.andapps17.Podcast_1585086465_a88813c79d.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                "com.SoldeDex.andapps17.Podcast_1585086465_a88813c79d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                "com.SoldeDex.andapps17.Podcast_1585086465_a88813c79d.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The player mode is read again on each start, so preference changes made elsewhere apply
        // on return.
        playMode = PodcastPreferences.getPlayerMode(this);

        // Binding is skipped when a connection exists or a bind is already under way.
        if (!audioBound && !audioBindStarted) {
            audioBindStarted = true;
            Intent intent = new Intent("com.SoldeDex.andapps17.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.SoldeDex.andapps17.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started before binding, so it keeps running downloads after onStop
        // unbinds. When already bound, its files are loaded again instead, which triggers a sync
        // pass through the LOADED broadcast.
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent intent = new Intent("com.SoldeDex.andapps17.AudioCache.action.START", null,
                getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection,
                Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else {
            if (cacheBound && audioCacheService != null) {
                audioCacheService.switchTo("audio_cache.dat");
                audioCacheService.loadFile("Podcast_1585086465_a88813c79d_cache.dat");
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

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only for expandable playlists and only when the manager isn't
        // already saving or expanding, so two writes of the json file don't overlap.
        if (playlistExpandable) {
            if (Podcast_1585086465_a88813c79d_PlaylistManager.isSavingOrExpanding(this) == false) {
                savePlaylist();
            }
        }

        // The sync task is cancelled before the cache service field is cleared below; the task
        // keeps its own reference to the service it started with.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when either flag is set, covering a bind that hasn't connected yet.
        if (audioBound || audioBindStarted) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindStarted = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheControl(null);
        }

        // The save is requested with the current cache service reference, before it is set to null
        // below.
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

        // View references are dropped so callbacks after onStop don't touch them; setTrackTitle
        // and the receivers look them up again when needed.
        trackTitleView = null;

        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int background, int text) {
        // A background of -1 leaves the previous toolbar color in place.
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

    private static String buildEventName() {
        // Yields "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before Android 6.0 (API 23) no runtime write-settings permission exists, so the result
        // is always true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private boolean hasPhoneService() {
        boolean result = true;

        // A device without a telephony manager counts as having phone service; only
        // PHONE_TYPE_NONE reports false.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

    /**
     * Builds the listening_to text for an item. Without a title the uri alone is used. With a
     * title, the album, artist and date that are present follow in parentheses, then a space and
     * the uri. For example title "Ep 1", album "Show" and artist "Host" give "Ep 1 (Show, Host)
     * <uri>". A null item gives listening_to with an empty label.
     */
    private String formatTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            label = item.title;
            if (label == null || label.length() <= 0) {
                label = (item.uri != null && item.uri.length() > 0) ? item.uri : "";
            }
            else {
                String album = item.album;
                String artist = item.artist;
                String date = item.pubDate;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasDate = (date != null && date.length() > 0);

                if (hasAlbum || hasArtist || hasDate) {
                    label = label + " (";
                    if (hasAlbum) {
                        label = label + album;
                        if (hasArtist) {
                            label = label + ", " + artist;
                        }
                        if (hasDate) {
                            // The date string is parsed by DateParser and shown abbreviated with
                            // the date only, in the device's locale.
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

        label = getString(R.string.listening_to, label);

        return label;
    }

    /**
     * Static so the stream info callback can reach the activity's fields. The task fields are
     * cleared at once on the calling thread; the dialog changes are posted to the main thread,
     * where the progress dialog is removed and dialog 2 opened.
     */
    static void applyTrackInfo(final Podcast_1585086465_a88813c79d list, final AudioItem item, final StreamInfo info) {
        list.trackInfoTask = null;
        list.pendingTrackItem = null;

        if (list.mainHandler != null) {
            list.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    list.removeDialog(3);
                    if (info != null && info != StreamInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // A non-empty stream title is appended to the item title after two line
                        // separators.
                        list.infoTitle = (info.getStreamTitle().length() > 0) ?
                            item.title + newLine + newLine + info.getStreamTitle() : item.title;
                        // The comment lists online or offline status, current and unique
                        // listeners, peak and maximum listeners, and bitrate, one per line.
                        list.infoComment = list.getString((info.status != 0) ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + newLine +

                            list.getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners) +
                            newLine +
                            list.getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                            list.getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                            list.getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        // With no info, or the empty info object, only the item title is shown and
                        // the comment is cleared.
                        list.infoTitle = item.title;
                        list.infoComment = "";
                    }
                    list.infoArtist = "";
                    list.infoAlbum = "";
                    list.infoYear = "";

                    // The item uri is shown in the description section, and the old scroll offset
                    // is reset so the dialog opens at the top.
                    list.infoUrl = item.uri;

                    list.trackInfoScrollY = 0;

                    list.infoDialogRequested = true;

                    list.showDialog(2);
                    list.hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * Empties every info field, used before new track info is shown.
     */
    static void clearTrackInfo(Podcast_1585086465_a88813c79d list) {
        list.infoTitle = "";
        list.infoArtist = "";
        list.infoAlbum = "";
        list.infoYear = "";
        list.infoComment = "";
        list.infoUrl = "";
    }

    static void resetTrackInfoScroll(Podcast_1585086465_a88813c79d list) {
        list.trackInfoScrollY = 0;
    }

    /**
     * Marks the running fetch as finished without touching the dialogs.
     */
    static void clearTrackInfoRequest(Podcast_1585086465_a88813c79d list) {
        list.trackInfoTask = null;
        list.pendingTrackItem = null;
    }

    private boolean hasChangedHtml(String htmlToCheck) {
        // True for a non-null uri that differs from lastErrorSource; a null uri always gives
        // false.
        return (htmlToCheck != null && htmlToCheck.equals(lastErrorSource) == false);
    }

    /**
     * Stores the request, then asks for the storage permission if it is missing, showing the
     * rationale dialog first when the system asks for one. The answer lands in
     * onRequestPermissionsResult with the group as request code. With the permission already held
     * the ringtone is set at once and the request cleared.
     */
    private void requestDownloadPermission(int fileGroup, int fileIndex) {
        pendingGroup = fileGroup;
        pendingTrackIndex = fileIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener buttonListener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Podcast_1585086465_a88813c79d.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingGroup);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Cancel, and any button other than OK, drops the pending
                                    // request.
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
                            pendingGroup = -1;
                            pendingTrackIndex = -1;
                        }
                    };
                showConfirmDialog(message, buttonListener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingGroup);
            }
        }
        else {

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

            pendingGroup = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument.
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
     * Stores the request and asks the user to open the system write-settings screen for this
     * package; onActivityResult with code 50 continues the request on return.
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
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.SoldeDex.andapps17"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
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
                    pendingGroup = -1;
                    pendingTrackIndex = -1;
                }
            };
        showConfirmDialog(message, buttonListener, cancelListener);
    }

    /**
     * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE with
     * a synchronous commit.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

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
                // One Toast is created and reused, so quick taps replace the text instead of
                // stacking toasts.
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
     * Also stores the text in statusText, so it is saved across restarts even when the title view
     * isn't there.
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
     * The playlist's index is set before the service receives the playlist, so the service starts
     * from the chosen track. Nothing is played when the row has no item or the service is not
     * bound.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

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

            // Playback resumes at the position saved in the cache; a negative value means none is
            // saved and no SEEK_TO extra is sent.
            if (audioCacheService != null) {
                int progress = audioCacheService.getProgress(item.uri);
                if (progress >= 0) {
                    intent.putExtra("com.SoldeDex.andapps17.extra.SEEK_TO", progress);
                }
            }
            startService(intent);
            // The title view is looked up again by the next setTrackTitle.
            trackTitleView = null;

            // If the connection was lost, the same play intent is used to bind again.
            if (!audioBound) {
                audioBindStarted = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and phone service for the ringtone type only. Each failure shows its own toast; on success
     * SetRingtoneService gets the item, audio folder and type.
     */
    private void setAsRingtone(int index, int ringtoneType) {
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
     * Callers pass only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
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
     * The intent carries only the file name, so the playlist is handed to the manager through its
     * static field before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.SoldeDex.andapps17.Podcast_1585086465_a88813c79d.PlaylistManager.action.SAVE", null, this,
            Podcast_1585086465_a88813c79d_PlaylistManager.class);
        intent.putExtra("com.SoldeDex.andapps17.PlaylistManager.extra.FILENAME",
            "Podcast_1585086465_a88813c79d_playlist.json");
        Podcast_1585086465_a88813c79d_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Gives the service the new playlist while keeping its position. When the service's list
     * doesn't match but is the same playlist as the new one, the service's current index is kept
     * if its item is the service's current item; otherwise the current item is looked up in the
     * new list, first as an item and then by uri. For example, if the current item moved from
     * index 3 to 5, index 5 is set. A service holding a different playlist is left untouched.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.ensureInitialized();
                // Callers set the playlist field to newPlaylist before calling, so this compares
                // the service's list with the new one.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();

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

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied so rows draw the right play marker.
                newPlaylist.state = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private boolean isCachedFileOnDisk(AudioCacheService audioCacheService, String fileName) {
        // Null or empty file names count as missing, as does a file absent from the cache
        // directory.
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    private void startCacheSync() {
        // The field holds the latest task so onStop can cancel it.
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored; the episode screen receives the index and the playlist
        // through the manager's static field, with CLEAR_TOP so an existing episode screen is
        // reused.
        if (index < 0) return;

        Intent intent = new Intent(this, Podcast_1585086465_a88813c79d_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast_1585086465_a88813c79d_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.launchWithAd(this,
            new AdIntentLauncher(this, intent));
    }

    /**
     * Group ids must match the cases in onContextItemSelected and the item id is the row index.
     * Without a cache service only info and share entries are added.
     */
    @Override
    public final void onBuildItemMenu(ContextMenu menu, int menuIndex) {
        if (playlist == null || playlist.isValidIndex(menuIndex) == false) {
            return;
        }

        AudioItem item = playlist.getItem(menuIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (audioCacheService != null) {
            // Remote items not yet on disk get download, cancel and stream choices; local or
            // downloaded items get play, pause, stop, rewind and delete.
            if (item != null && item.isRemote() && item.isLocalFile() == false &&
                audioCacheService.hasFile(item.uri) == false) {

                if (downloadEnabled) {

                    boolean canCache = true;
                    if (audioCacheService != null) {
                        CacheItem.CacheState cacheState =
                            audioCacheService.getStatus(item.uri);
                        // Downloading is offered only when the item is not queued, downloading,
                        // downloaded or playing; download and play is also hidden while it
                        // streams.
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

                // Streaming is offered unless the item is already streaming, downloading,
                // downloaded or playing.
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

                boolean activePlaylist = (audioService != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()));
                boolean playingItem = (activePlaylist && playlist.isCurrentIndex(menuIndex));
                boolean playing = (playingItem && audioService.isPlaying());
                if (playing) {
                    menu.add(16, menuIndex, 0, R.string.audio_context_menu_pause);
                }

                // Stop appears for the current track while it plays or is paused, with rewind only
                // past position 0; other rows offer rewind when the cache holds saved progress.
                if (playingItem && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, menuIndex, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(18, menuIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, menuIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }
            }
            else {
                boolean activePlaylist = (audioService != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()));
                boolean playingItem = (activePlaylist && playlist.isCurrentIndex(menuIndex));
                // Here the state comes from the playlist, which updateServicePlaylist and the
                // service keep in sync; Preparing counts as buffering.
                AudioService.PlaybackState playbackState = playlist.state;
                boolean playing = (playingItem && playbackState == AudioService.PlaybackState.Playing);
                boolean buffering = (playbackState == AudioService.PlaybackState.Preparing);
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
                    if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, menuIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }

                if (item != null && audioCacheService.hasFile(item.uri)) {
                    menu.add(19, menuIndex, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        // Info is always offered, even for rows with no item; dialog 3 then shows
        // no_track_info_available.
        menu.add(6, menuIndex, 0, R.string.track_info_dialog_title);

        if (shareEnabled) {
            menu.add(4, menuIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Seeds the manager with an empty playlist carrying the path, source, order and episode
     * activity, then sends the resource array ids and the json file name. The manager saves after
     * expanding and answers with PLAYLIST_EXPANDED, which replaces the playlist and stops the
     * progress shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.SoldeDex.andapps17.Podcast_1585086465_a88813c79d.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Podcast_1585086465_a88813c79d_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Podcast_1585086465_a88813c79d/podcast_playlist_3";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = currentPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.SoldeDex.andapps17.Podcast_1585086465_a88813c79d_Episode";
        Podcast_1585086465_a88813c79d_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.SoldeDex.andapps17.PlaylistManager.extra.FILES_RES_ID",
            R.array.Podcast_1585086465_a88813c79d_track_files);
        intent.putExtra("com.SoldeDex.andapps17.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Podcast_1585086465_a88813c79d_track_titles);
        intent.putExtra("com.SoldeDex.andapps17.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Podcast_1585086465_a88813c79d_track_descriptions);
        intent.putExtra("com.SoldeDex.andapps17.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Podcast_1585086465_a88813c79d_track_types);
        intent.putExtra("com.SoldeDex.andapps17.PlaylistManager.extra.FILENAME",
            "Podcast_1585086465_a88813c79d_playlist.json");
        intent.putExtra("com.SoldeDex.andapps17.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private void refreshList() {
        if (recyclerView == null) return;

        // The first call creates the adapter, possibly with a null cache service that
        // cacheConnection sets later; later calls only swap the playlist and cache service.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this,
                    this,
                    playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast_1585086465_a88813c79d));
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

        if (playlist != null && audioService != null) {

            // Autoplay starts only when the service is stopped, or paused on another playlist, so
            // current playback isn't interrupted. autoPlayTrack is consumed even when playback
            // doesn't start.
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
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Supplies the shuffle mode for the playlists built in onCreate and expandPlaylist and
     * reapplied by PlaylistManagerReceiver.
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

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to the first row when nothing was saved; the preferences are private to
            // this activity.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, which comes when no row is fully visible, is stored as 0.
            if (index == RecyclerView.NO_POSITION) {

                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The player state and current track are stored along with the list
                        // position.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both service and playlist exist and the service holds the same playlist.
        boolean playingThis = (audioService != null &&
            playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));

        return playingThis;
    }

    private void showRefreshAction() {
        boolean startWhenReady;
        // With the menu item present the action view expands now; otherwise progressRunning is set
        // so onCreateOptionsMenu starts it once the item exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        }
        else {
            startWhenReady = true;
        }
        progressRunning = startWhenReady;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared so a later menu rebuild doesn't start the progress again.
        progressRunning = false;
    }

    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
            "com.SoldeDex.andapps17.Podcast_1585086465_a88813c79d.PlaylistManager.action.LOAD", null,
            this, Podcast_1585086465_a88813c79d_PlaylistManager.class);
        intent.putExtra("com.SoldeDex.andapps17.PlaylistManager.extra.FILENAME",
            "Podcast_1585086465_a88813c79d_playlist.json");
        // The manager uses this age to decide whether the stored json is still usable; onCreate
        // passes 0 or one day.
        intent.putExtra("com.SoldeDex.andapps17.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED; a read-only mount counts as
     * unavailable.
     */
    private static boolean isStorageMounted() {
        boolean result = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            result = true;
        }

        return result;
    }

    static PendingIntent createPlayIntent(Context context, Playlist playlist,
                                          int index, String name, int requestCode) {
        Intent playIntent = buildPlayIntent(context, playlist, index, name);
        // Wraps the play intent for the cache service to fire after a download; the caller's
        // request code keeps each PendingIntent separate.
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode,
            playIntent, 0);

        return pendingIntent;
    }

    /**
     * Builds a play request the service can run without this activity: track index, player type,
     * playlist id, the manager's action prefix and an optional title. It also carries a
     * PendingIntent that reloads the playlist json, so the service can get the playlist back if it
     * no longer holds it.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String name) {
        Intent intent = new Intent("com.SoldeDex.andapps17.audio.action.PLAY", null,
            context, AudioService.class);
        intent.putExtra("com.SoldeDex.andapps17.extra.TRACK_INDEX", index);
        intent.putExtra("com.SoldeDex.andapps17.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            intent.putExtra("com.SoldeDex.andapps17.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.SoldeDex.andapps17.extra.PLAYLIST_MANAGER_PREFIX",
            Podcast_1585086465_a88813c79d_PlaylistManager.getActionPrefix());

        if (name != null && name.isEmpty() == false) {
            intent.putExtra("com.SoldeDex.andapps17.extra.TITLE", name);
        }

        Intent loadPlaylistIntent = Podcast_1585086465_a88813c79d_PlaylistManager.createLoadIntent(
            context, "Podcast_1585086465_a88813c79d_playlist.json");
        // A fresh id per call keeps this PendingIntent from being merged with an earlier one that
        // has the same intent.
        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(context,
            IdGenerator.nextId(), loadPlaylistIntent, 0);
        intent.putExtra("com.SoldeDex.andapps17.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

        return intent;
    }
}
