/*
 * Runs load, expand and save requests for a playlist one at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast carrying the filename, playlist id or
 * status name. Every step goes through setStatus, which keeps the status in a field and in private
 * shared preferences, so the static isExpanding-style checks can read it from other components. A
 * loaded or expanded playlist becomes the static currentPlaylist and is handed to AudioService.
 * Expand and save work on that shared playlist, so a load or setCurrentPlaylist must come first.
 * Cancel intents are handled in onStartCommand on the main thread by flagging the running loader
 * or builder, which onHandleIntent then checks.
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

public class Podcast_1585086339_a348fe9762_PlaylistManager extends IntentService
{
    /**
     * Shared prefix of every action and broadcast name here, exposed through getActionPrefix.
     */
    private static final String ACTION_PREFIX = "com.SoldeDex.andapps17.Podcast_1585086339_a348fe9762.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Private preferences file; the shown code writes only the STATUS key to it, through
     * saveStatus, and reads it in readStatus.
     */
    private static final String PREF_FILE = "com.SoldeDex.andapps17.Podcast_1585086339_a348fe9762.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final String EXTRA_FILENAME = "com.SoldeDex.andapps17.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.SoldeDex.andapps17.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.SoldeDex.andapps17.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.SoldeDex.andapps17.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.SoldeDex.andapps17.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * The four resource-ID extras name string arrays read during expand; a missing extra yields 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.SoldeDex.andapps17.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.SoldeDex.andapps17.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.SoldeDex.andapps17.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.SoldeDex.andapps17.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * Volatile because the worker thread in onHandleIntent creates these, while onStartCommand and
     * onDestroy on the main thread cancel them.
     */
    private volatile Playlist.PlaylistLoader fileHandler;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a cancel intent in onStartCommand; the load branch checks it after loading and
     * the expand branch before reading resources.
     */
    private volatile boolean cancelled;
    /**
     * Last value given to setStatus; used for broadcast extras, and by onDestroy to spare a
     * running save.
     */
    private volatile PlaylistStatus status;
    /**
     * Static, so it outlives each service instance; it is the input of expand and save and is
     * replaced by each successful load or expand.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    public Podcast_1585086339_a348fe9762_PlaylistManager() 
    {
        super("Podcast_1585086339_a348fe9762_PlaylistManager");
        // Only the field starts as UNKNOWN; the stored preference keeps its previous value until
        // the first setStatus.
        status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * @return a new playlist manager intent created for loading the playlist file with <code>filename</code>;
     * can be sent explicitly to {@link Podcast_1585086339_a348fe9762_PlaylistManager} e.g. like this:<br>
     * {@code startService(Podcast_1585086339_a348fe9762_PlaylistManager.createLoadIntent(myContext, "/sdcard/myfile.apl"));} 
     */
    static Intent createLoadIntent(Context context, String filename)
    {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1585086339_a348fe9762_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// a maximum age of 0 milliseconds means the file is loaded regardless of its age
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
    /**
     * Returns null whenever no playlist was created; the reason is left in status (STALE,
     * NOT_FOUND, ERROR_LOADING), except after a cancel of the loader, where status stays as the
     * caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
    	Playlist playlist = null;
    	// Kept in a field so a cancel or onDestroy on the main thread can mark it cancelled while
    	// open runs.
    	fileHandler = new Playlist.PlaylistLoader();
    	if (fileHandler != null)
    	{
        	try {
        		// The time is taken before opening, so a slow read does not count toward the
        		// file's age.
        		long now = System.currentTimeMillis();
        		fileHandler.open(this, filename);
        		if (!fileHandler.isCancelled() && !fileHandler.hasFailed())
        		{
            		// the file age is only checked if maxAgeMillis is greater than zero
            		long age = now - fileHandler.timestamp;
        			// Example: with the one-day default (86,400,000 ms) a file stamped two hours
        			// earlier has age 7,200,000 and is FRESH; one stamped 25 hours earlier, or
        			// with a future timestamp (negative age), is STALE.
        			if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
        			{
    	            	playlist = fileHandler.toPlaylist(this);
        				setStatus(PlaylistStatus.FRESH);
        				// set playlist in AudioService
        				AudioService.onPlaylistLoaded(playlist);
        			}
        			else
        			{
            			setStatus(PlaylistStatus.STALE);
        			}
        		}
        		else if (fileHandler.hasFailed())
        		{
        			// A loader cancelled without failing sets no status here, which lets
        			// onHandleIntent report CANCELLED_LOADING.
        			setStatus(PlaylistStatus.ERROR_LOADING);
        		}
			} 
        	catch (FileNotFoundException e) {
        		// FileNotFoundException is caught before its superclass IOException, so a missing
        		// file gives NOT_FOUND rather than ERROR_LOADING.
        		setStatus(PlaylistStatus.NOT_FOUND);
			}
        	catch (IOException e) {
				e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return playlist;
    }
    
    /**
     * Returns UNKNOWN when no status was ever stored.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences pref = contextWrapper.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    	if (pref != null && pref.contains(PREF_STATUS))
    	{
        	String statusName = pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
        	status = PlaylistStatus.valueOf(statusName);
    	}
    	return status;
    }
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }
    
    /**
     * Bad arguments give ERROR_SAVING and an error broadcast without touching the file system;
     * otherwise the loader is kept in fileHandler, where onDestroy sees SAVING and leaves it
     * running.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        fileHandler = new Playlist.PlaylistLoader(playlist);
        if (fileHandler != null)
        {
        	try {
				fileHandler.save(this, filename);
	            setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// The return skips the error path below, which is reached only when save threw.
				return;
			}
        	catch (IOException e) {
				e.printStackTrace();
			}
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Stores the current status in the shared preferences, from where it can be read
     * with {@link #readStatus(ContextWrapper)}.
     * @param status new status
     */
    private void setStatus(PlaylistStatus status)
    {
    	// The field feeds extras of broadcasts sent right after a status change; the stored copy
    	// is what the static checks read.
    	this.status = status;
        saveStatus(PREF_STATUS, status);
    }
    
    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void saveStatus(String name, PlaylistStatus status)
    {
        SharedPreferences pref = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
        if (pref != null)
        {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null)
            {
            	edit.putString(name, status.name());
            	// commit writes synchronously, so the stored status is current before the
            	// broadcast that follows it.
            	edit.commit();
            }
        }
    }
    
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All failures share one action, so receivers tell them apart by this status name, e.g.
        // ERROR_SAVING versus CANCELLED_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        // Null values are left out; load and save failures send only a filename, expand failures
        // at most a playlist id.
        if (filename != null)
        {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    /** 
     * @param contextWrapper Context needed to access shared preferences
     * @return true if currently a playlist gets expanded
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
    	return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /** 
     * @param contextWrapper Context needed to access shared preferences
     * @return true if currently a playlist gets loaded or expanded
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /** 
     * @param contextWrapper Context needed to access shared preferences
     * @return true if currently a playlist gets saved or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast helper uses this manager, so nothing may broadcast before onCreate.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

	@Override
    public void onDestroy()
    {
		// cancels a running load task, unless the playlist is being saved
		if (status != PlaylistStatus.SAVING && fileHandler != null && (fileHandler.isRunning() || fileHandler.isPending()))
		{
			// The save path also stores its loader in fileHandler, which is why the SAVING check
			// above keeps a save from being cut off here.
			fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// cancels running expand tasks
		if (expander != null)
		{
			if(expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
    }
	
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService may pass a null intent; it is ignored.
        if (intent == null)
            return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            // LOADING is stored before the filename check, so isLoadingOrExpanding is true from
            // the moment this intent is taken up.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation wins over the result: a playlist that finished loading as a cancel
            // arrived is not broadcast, and CANCELLED_LOADING replaces FRESH.
            if (cancelled || (fileHandler != null && fileHandler.isCancelled()) || (expander != null && expander.isCancelled()))
            {
            	setStatus(PlaylistStatus.CANCELLED_LOADING);
            	broadcastError(filename, null);
            	return;
            }
            if (playlist != null)
            {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaced before the broadcast, so receivers calling getCurrentPlaylist get the
                // new playlist.
                setCurrentPlaylist(playlist);
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(loadedIntent);
            }
            else
            {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // No cancel happened here, so the status is the reason loadPlaylist left, e.g.
                // STALE for a file older than the limit.
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notLoadedIntent);
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Read once, so a concurrent setCurrentPlaylist cannot change which playlist is
            // expanded.
            final Playlist playlist = currentPlaylist;
            if (playlist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            Playlist newPlaylist = null;
            // Callers must supply all four IDs; for an ID of 0, Resources.getStringArray throws
            // NotFoundException.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test, so with the flag set savePlaylist still runs and
            // reports ERROR_SAVING; only an empty filename skips the save.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        	if (cancelled)
        	{
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, playlist.id);
        		return;
        	}
        	else
        	{
        		if (playlist != null)
        		{
        			Resources resources = getResources();
        			if (resources != null)
        			{
            			// Kept in a field so onStartCommand and onDestroy can cancel it; the
            			// builder gets the old id and name.
            			expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
            			if (expander != null)
            			{
            				final String[] mediaFiles = resources.getStringArray(filesResId); 
            				final String[] mediaTitles = resources.getStringArray(titlesResId);
            				final String[] mediaDescriptions = resources.getStringArray(descriptionsResId);
            				final String[] mediaTypes = resources.getStringArray(trackTypesResId);
            				
            	            expander.description = playlist.description;
        	            	expander.author = playlist.author;
        	            	expander.category = playlist.category;
        	            	expander.imageUrl = playlist.imageUrl;
        	            	
        	            	newPlaylist = expander
        						.addTracks(mediaFiles, mediaTitles, mediaDescriptions, mediaTypes)
        						.build();
        				}
            		}
        		}
        	}

        	// Checked after build, so a cancel during building gives CANCELLED_EXPANDING even when
        	// a playlist was produced.
        	if (expander != null && expander.isCancelled())
        	{
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, playlistId);
            	return;
        	}
        	else if (newPlaylist != null)
        	{
	            // AudioService gets the new playlist, then currentPlaylist is replaced and the
	            // broadcast sent; the save runs last, so any save failure arrives after the
	            // expanded broadcast.
	            setStatus(PlaylistStatus.EXPANDED);
	            // set playlist in AudioService
				if (playlist != null)
				{
    				AudioService.onPlaylistExpanded(newPlaylist);
				}
				
                if (newPlaylist != null)
                {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(newPlaylist);
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }
                if (saveAfterExpanding)
                {
                	savePlaylist(newPlaylist, filename);
                }
        	}
        	else 
        	{
        		// newPlaylist is null here when getResources returned null or build gave no
        		// playlist.
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, playlistId);
        	}
        }
        else if (ACTION_SAVE.equals(action))
        {
            // Stored here as well, so isSavingOrExpanding is true even before savePlaylist checks
            // its arguments.
            setStatus(PlaylistStatus.SAVING);
            // With nothing loaded or set yet, currentPlaylist is null and the save ends in
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action))
        {
        	// cancelling is handled in onStartCommand
        }
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
        // Runs on the main thread while onHandleIntent may be busy on the worker thread, so the
        // cancel takes effect now instead of waiting in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
        	// the running task should be cancelled
        	cancelled = true;
			if (fileHandler != null)
			{
				fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			// stopSelf() without a start id stops the whole service, not only this request.
			stopSelf();
        } 
	    // The superclass queues every intent, this cancel one included; onHandleIntent ignores it.
	    return super.onStartCommand(intent, flags, startId);
    }
}
