/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step is also saved as a PlaylistStatus name
 * in SharedPreferences, so static helpers such as readStatus and isLoading can ask for progress
 * from any context. The static currentPlaylist is shared state: a successful load sets it, expand
 * reads it and replaces it with the built result, and save writes it out. An expand therefore
 * needs an earlier successful load or a setCurrentPlaylist call. Cancel requests are handled in
 * onStartCommand on the main thread, which flags the loader and expander that the worker thread
 * keeps in volatile fields.
 */
package com.SoldeDex.andapps17;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast_1585086465_a88813c79d_PlaylistManager extends IntentService {
    /**
     * Shared by the action strings and the broadcast strings; getActionPrefix hands it out to
     * callers.
     */
    private static final String ACTION_PREFIX = "com.SoldeDex.andapps17.Podcast_1585086465_a88813c79d.PlaylistManager.";

    private static final String EXTRA_PREFIX = "com.SoldeDex.andapps17.PlaylistManager.";

    /**
     * Name of the preferences file that readStatus and writeStatus both open in MODE_PRIVATE.
     */
    private static final String PREF_NAME = "com.SoldeDex.andapps17.Podcast_1585086465_a88813c79d.PlaylistManager";


    // SharedPreferences key strings
    private static final String PREF_STATUS = "STATUS";

    // IntentService action strings
    private static final String ACTION_LOAD = ACTION_PREFIX+"action"+".LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX+"action"+".EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX+"action"+".SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX+"action"+".CANCEL";

    // IntentService extra strings
    private static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra"+".FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra"+".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra"+".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra"+".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra"+".TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"extra"+".MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra"+".SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX+"extra"+".STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra"+".PLAYLIST_ID";

    // Broadcasting strings
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast"+".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast"+".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast"+".PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast"+".PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX+"broadcast"+".ERROR";

    // Static member variables
    private static Playlist currentPlaylist = null;


    // Instance member variables
    private volatile PlaylistStatus status;
    /**
     * Set to true by onStartCommand on a cancel request and not cleared anywhere in this class, so
     * it stays true for the rest of this service instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate; every broadcast helper needs it, so none can run before onCreate.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread; savePlaylist reuses the loader field.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The status field starts as UNKNOWN in memory, but preferences keep whatever value was last
     * written until setStatus runs again.
     */
    public Podcast_1585086465_a88813c79d_PlaylistManager() {
        super("Podcast_1585086465_a88813c79d_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Sets a max age of 0L, which turns off the staleness check in loadPlaylist (it needs
     * maxAgeMillis > 0), so a saved playlist of any age is accepted.
     */
    static Intent createLoadIntent (Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Podcast_1585086465_a88813c79d_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns the loaded playlist only when the loader finished, did not fail, and passed the age
     * check; in every other case it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long nowMillis = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: maxAgeMillis 86,400,000 (one day) with a timestamp two days old
                    // gives age 172,800,000 > max, so STALE; a timestamp in the future gives a
                    // negative age and is also STALE.
                    long age = nowMillis - loader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before currentPlaylist changes; onHandleIntent only
                        // sets currentPlaylist after it has checked for cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when the key is absent; PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS)) {
            status  = PlaylistStatus.valueOf(settings.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets callers supply the playlist that expand and save act on without loading one first.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a worker thread that
     * runs independently from other application logic.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent; intents from createLoadIntent
                // always carry 0L instead.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                       DateUtils.DAY_IN_MILLIS);
                // A null or empty filename is reported as ERROR_LOADING, and the error broadcast
                // then has no filename extra when it was null.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked before the result, so a playlist loaded just before a cancel is
                    // thrown away and currentPlaylist is left as it was. The expander test reads
                    // the builder from the latest expand request, if there was one.
                    if (cancelled || (loader != null && loader.isCancelled()
                            || expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // Carries the status loadPlaylist left, for example STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String mainPlaylistId = playlist.id;
                    // A missing extra gives 0, which is not a valid resource ID, so getStringArray
                    // below would throw Resources.NotFoundException; all four IDs must be
                    // supplied.
                    int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a null filename with the flag set still turns
                    // saving on; savePlaylist then rejects it as ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // Returns before building, so no expanded or cancelled-expand broadcast beyond
                    // this error is sent.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so onStartCommand or onDestroy can cancel it while
                            // addTracks runs; the main playlist's metadata is copied onto the
                            // expanded one.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(fileResId);
                                String[] titles = resources.getStringArray(titleResId);
                                String[] descriptions = resources.getStringArray(descriptionResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.category = playlist.category;
                                expander.language = playlist.language;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel seen after building wins over a built result, which is then
                    // dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, mainPlaylistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // After AudioService is told, currentPlaylist is replaced, so a later save
                        // request writes the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Runs on the same worker thread within this request, so status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, mainPlaylistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // A null currentPlaylist or missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager
                .getInstance(this);
    }

    /**
     * While status is SAVING, the loader holds the playlist being written and is not flagged; an
     * expander is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind the request in progress. The cancel intent is still passed on and
     * reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Replaces the loader field with one that wraps the playlist, then broadcasts either saved or
     * an error carrying the filename.
     */
    private void savePlaylist(Playlist playlistToWrite, String filename) {
        if (playlistToWrite == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlistToWrite);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Keeps the in-memory status and the stored value in step. commit() writes synchronously on
     * the calling worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so setStatus must run first, as it does at every call site
     * here.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Counts EXPANDING as loading too; like the other checks, it reads the stored value, which can
     * stay as LOADING if the service stops before finishing.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
}
