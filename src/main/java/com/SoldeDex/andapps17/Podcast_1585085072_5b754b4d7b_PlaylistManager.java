/*
 * Runs playlist loading, expanding and saving as queued work on an IntentService worker thread,
 * driven by LOAD, EXPAND, SAVE and CANCEL intent actions. Each step records a PlaylistStatus in a
 * field and in private SharedPreferences, so static helpers such as isLoading can report progress
 * without a service reference. Results go out as local broadcasts carrying a filename, playlist id
 * or status name. A static current playlist links the steps: LOAD sets it, EXPAND reads and
 * replaces it, and SAVE writes it out. CANCEL is caught in onStartCommand on the main thread and
 * stops the loader and builder mid-work.
 */
package com.SoldeDex.andapps17;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.SoldeDex.andapps17.Playlist.PlaylistBuilder;
import com.SoldeDex.andapps17.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1585085072_5b754b4d7b_PlaylistManager extends IntentService
{

    /**
     * The string names the worker thread; the in-memory status starts as UNKNOWN and is not
     * written to preferences until the first setStatus call.
     */
    public Podcast_1585085072_5b754b4d7b_PlaylistManager()
    {
        super("Podcast_1585085072_5b754b4d7b_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds an explicit LOAD intent for this service. Max age 0 turns off the staleness check in
     * loadPlaylist; an intent without that extra would instead get the one-day default read in
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.SoldeDex.andapps17.Podcast_1585085072_5b754b4d7b.PlaylistManager.action.LOAD", null, context, Podcast_1585085072_5b754b4d7b_PlaylistManager.class);
        intent.putExtra("com.SoldeDex.andapps17.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.SoldeDex.andapps17.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Opens the stored playlist, converts it and hands it to AudioService, returning null on
     * staleness, failure or cancellation. Each outcome except cancellation sets its own status,
     * which onHandleIntent then places in the NOT_LOADED broadcast. The new loader is kept in
     * playlistStore so onStartCommand and onDestroy can cancel it mid-load.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        playlistStore = new PlaylistLoader();
        if(playlistStore != null)
        {
            PlaylistStatus failure;
            try
            {
                // The clock is read before open, so time spent reading the file does not count
                // toward the age.
                long now = System.currentTimeMillis();
                playlistStore.open(this, filename);
                if(!playlistStore.isCancelled() && !playlistStore.hasFailed())
                {
                    // A positive max age rejects stored playlists that are too old or dated in the future
                    long age = now - playlistStore.timestamp;
                    // Example: with maxAge 86400000 (one day) and a timestamp 172800000 ms old,
                    // age exceeds maxAge, so the status becomes STALE and null is returned; maxAge
                    // 0 skips the test entirely.
                    if(maxAge > 0L && (age < 0L || age > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = playlistStore.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if(playlistStore.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // A cancelled load returns null here without changing the status, so it stays
                // LOADING until onHandleIntent sets it.
                return playlist;
            }
            catch(FileNotFoundException e)
            {
                // This catch comes first because FileNotFoundException is a subclass of
                // IOException, so a missing file gets NOT_FOUND rather than the general load
                // error.
                failure = PlaylistStatus.NOT_FOUND;
            }
            catch(IOException e)
            {
                e.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only from the two catch blocks; the result stays null.
            setStatus(failure);
        }
        return playlist;
    }

    /**
     * Static so callers without a service instance can query progress. Returns UNKNOWN when
     * nothing has been stored yet; the stored text is mapped back with valueOf, so it must be an
     * enum constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.SoldeDex.andapps17.Podcast_1585085072_5b754b4d7b.PlaylistManager", Context.MODE_PRIVATE);
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        if(prefs != null)
        {
            if(prefs.contains("STATUS"))
                currentStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return currentStatus;
    }

    /**
     * Common prefix of the action and broadcast strings; the extra keys use a different prefix
     * without the podcast part.
     */
    public static String getActionPrefix()
    {
        return "com.SoldeDex.andapps17.Podcast_1585085072_5b754b4d7b.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE operate on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to filename, moving status from SAVING to SAVED and sending
     * PLAYLIST_SAVED. A null playlist, a null or empty filename, or an IOException all fall
     * through to ERROR_SAVING and an error broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new PlaylistLoader(playlist);
            if(playlistStore == null)
                return;
            try
            {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                return;
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * The status name is read from the field, so setStatus must run before this for receivers to
     * see which failure occurred; filename and playlist id are added only when non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.SoldeDex.andapps17.Podcast_1585085072_5b754b4d7b.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.SoldeDex.andapps17.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("com.SoldeDex.andapps17.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("com.SoldeDex.andapps17.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendSavedBroadcast(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.SoldeDex.andapps17.Podcast_1585085072_5b754b4d7b.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.SoldeDex.andapps17.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Keeps the field and the stored copy in step: the field feeds the broadcasts, the stored copy
     * feeds readStatus.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        putStatus("STATUS", newStatus);
    }

    private void putStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences("com.SoldeDex.andapps17.Podcast_1585085072_5b754b4d7b.PlaylistManager", MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call right after sees the new
                // value.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts as both loading and busy, SAVING only as busy, and LOADING only as loading.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isBusy(ContextWrapper contextWrapper)
    {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast method depends on this; it is set before any intent reaches
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A load in progress is marked cancelled, except while status is SAVING, so an ongoing
        // save keeps its loader; a pending or running expansion is cancelled.
        if(status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
            playlistStore.state = PlaylistLoader.LoaderState.CANCELLED;
        if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService hands intents to this method one at a time, so LOAD, EXPAND and SAVE never
        // overlap within one instance.
        if(intent == null)
            return;
        String action = intent.getAction();
        if("com.SoldeDex.andapps17.Podcast_1585085072_5b754b4d7b.PlaylistManager.action.LOAD".equals(action))
        {
            // LOADING is stored before validation; a missing or empty filename then moves straight
            // to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.SoldeDex.andapps17.PlaylistManager.extra.FILENAME");
            // A missing extra defaults to one day; createLoadIntent passes 0, which disables the
            // check.
            long maxAge = intent.getLongExtra("com.SoldeDex.andapps17.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if(filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation is tested before the result, so even a fully loaded playlist is
            // reported as CANCELLED_LOADING once cancel has arrived. playlistExpander can still
            // hold the builder from an earlier EXPAND on this instance.
            if(cancelled || playlistStore != null && playlistStore.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
            } else
            if(playlist != null)
            {
                if(playlist != null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.SoldeDex.andapps17.Podcast_1585085072_5b754b4d7b.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    // Only a successful load replaces the shared current playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra("com.SoldeDex.andapps17.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra("com.SoldeDex.andapps17.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else
            {
                // The status carried here tells receivers why, for example STALE, NOT_FOUND or
                // ERROR_LOADING as set by loadPlaylist.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.SoldeDex.andapps17.Podcast_1585085072_5b754b4d7b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                broadcastIntent.putExtra("com.SoldeDex.andapps17.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.SoldeDex.andapps17.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            return;
        }
        if("com.SoldeDex.andapps17.Podcast_1585085072_5b754b4d7b.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion builds on whatever playlist the last LOAD, EXPAND or setCurrentPlaylist
            // left; with none it ends as ERROR_EXPANDING with no id or filename.
            Playlist playlist = currentPlaylist;
            if(playlist != null)
            {
                String playlistId = playlist.id;
                Playlist expandedPlaylist = null;
                boolean shouldSave = false;
                // Each id defaults to 0 when absent; the four arrays they name are passed together
                // to addTracks.
                int filesResId = intent.getIntExtra("com.SoldeDex.andapps17.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.SoldeDex.andapps17.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.SoldeDex.andapps17.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.SoldeDex.andapps17.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.SoldeDex.andapps17.PlaylistManager.extra.FILENAME");
                // Saving is requested only for a non-empty filename; a missing filename still
                // reads the flag, and savePlaylist then ends in ERROR_SAVING.
                if(!"".equals(filename))
                    shouldSave = intent.getBooleanExtra("com.SoldeDex.andapps17.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                // Catches a CANCEL that arrived before the build started.
                if(cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlist.id);
                    return;
                } else
                if(playlist != null)
                {
                    Resources resources = getResources();
                    if(resources != null)
                    {
                        // The builder starts from the current playlist's id and name and copies
                        // its author, image, description and link before the resource tracks are
                        // added.
                        playlistExpander = new PlaylistBuilder(playlist.id, playlist.name);
                        if(playlistExpander != null)
                        {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            PlaylistBuilder builder = playlistExpander;
                            builder.author = playlist.author;
                            builder.imageUrl = playlist.imageUrl;
                            builder.description = playlist.description;
                            builder.link = playlist.link;
                            expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during the build is seen only after it returns; the result is then
                // dropped without touching currentPlaylist.
                if(playlistExpander != null && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }
                if(expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService, the broadcast and currentPlaylist all get the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if(expandedPlaylist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.SoldeDex.andapps17.Podcast_1585085072_5b754b4d7b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra("com.SoldeDex.andapps17.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // savePlaylist sets its own SAVING, SAVED or ERROR_SAVING status, replacing
                    // EXPANDED.
                    if(shouldSave)
                    {
                        savePlaylist(expandedPlaylist, filename);
                        return;
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
                return;
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }
        }
        if("com.SoldeDex.andapps17.Podcast_1585085072_5b754b4d7b.PlaylistManager.action.SAVE".equals(action))
        {
            // Writes the shared current playlist; savePlaylist sets SAVING again and reports
            // ERROR_SAVING when there is no playlist or filename.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.SoldeDex.andapps17.PlaylistManager.extra.FILENAME"));
            return;
        }
        if("com.SoldeDex.andapps17.Podcast_1585085072_5b754b4d7b.PlaylistManager.action.CANCEL".equals(action))
        {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so it reaches the loader and
        // builder while onHandleIntent is still busy with an earlier intent. The CANCEL intent is
        // still passed on and later reaches onHandleIntent, which ignores it.
        if(intent != null && "com.SoldeDex.andapps17.Podcast_1585085072_5b754b4d7b.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            // Read by the LOAD and EXPAND cancellation checks on the worker thread.
            cancelled = true;
            if(playlistStore != null)
                playlistStore.state = PlaylistLoader.LoaderState.CANCELLED;
            if(playlistExpander != null)
                playlistExpander.cancel();
            // stopSelf leads to onDestroy, which checks the loader and builder again under its own
            // conditions.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile PlaylistBuilder playlistExpander;
    private volatile PlaylistLoader playlistStore;
    private volatile PlaylistStatus status;
}
