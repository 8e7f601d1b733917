package com.SoldeDex.andapps17;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists on its single worker thread, reporting
 * each outcome through local broadcasts and a status persisted in shared preferences.
 */
public class Podcast_1585086255_69ca9f689d_PlaylistManager extends IntentService {
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * reads it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so activities and later intents share the same playlist; an expand with no current
	 * playlist fails with ERROR_EXPANDING.
	 */
	private static Playlist currentPlaylist;
	
	private static final String ACTION_PREFIX = "com.SoldeDex.andapps17.Podcast_1585086255_69ca9f689d.PlaylistManager.";
	
	// Intents sent to the service to choose desired behavior 
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Extras sent to the service in the intents for loading and saving the playlists
	public static final String EXTRA_FILENAME = "com.SoldeDex.andapps17.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.SoldeDex.andapps17.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Extras used in the intents for expanding the playlists
	public static final String EXTRA_FILES_RES_ID = "com.SoldeDex.andapps17.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.SoldeDex.andapps17.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.SoldeDex.andapps17.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.SoldeDex.andapps17.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.SoldeDex.andapps17.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.SoldeDex.andapps17.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Extras sent from the service in the intents to inform about problems
	public static final String EXTRA_STATUS = "com.SoldeDex.andapps17.PlaylistManager.extra.STATUS";
	
	// Preferences to store the playlists status
	public static final String PREF_PLAYLIST_MANAGER = "com.SoldeDex.andapps17.Podcast_1585086255_69ca9f689d.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";
	
	// Broadcasts sent by the service when it finishes its work.
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	public static String actionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Creates an intent that loads the given playlist file regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1585086255_69ca9f689d_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the stored file whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
    /**
     * Creates the service.
     * 
     */
    public Podcast_1585086255_69ca9f689d_PlaylistManager() {
        super("Podcast_1585086255_69ca9f689d_PlaylistManager");
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel any pending operation.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Resources resources;
		
    	if(intent != null) {
        	final String action = intent.getAction();
       		if (ACTION_LOAD.equals(action)) {
       			final String filename;
       			Playlist playlist = null;

       			setStatus(PlaylistStatus.LOADING);
       			// Gets the filename and the acceptable maximum age for the stored playlist
           		filename = intent.getStringExtra(EXTRA_FILENAME);
           		// Without this extra the default accepts files up to one day old.
           		long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
           		if (filename != null && !"".equals(filename)) {
           			// Tries to load the serialized file.
               		playlist = loadPlaylist(filename, maxAge);
               		// Has the user decided to cancel the operation?
               		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
               			setStatus(PlaylistStatus.CANCELLED_LOADING);
               			broadcastError(filename, null);
               		} else {
                		
                		// If the playlist was loaded, broadcast a
                		// PLAYLIST_LOADED intent to all our receivers.
                		if (playlist != null) {
                			if (playlist != null) {
                				Intent broadcastIntent = new Intent();
                				broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                				// The playlist becomes current before the broadcast, so receivers
                				// can read it through getCurrentPlaylist.
                				Podcast_1585086255_69ca9f689d_PlaylistManager.currentPlaylist = playlist;
                				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                				broadcastManager.sendBroadcast(broadcastIntent);
                			}
                		} else {
                			Intent broadcastIntent = new Intent();
                			broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                			// The status here is whatever loadPlaylist left: NOT_FOUND, STALE or
                			// ERROR_LOADING, letting receivers tell why nothing was loaded.
                			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    	    broadcastManager.sendBroadcast(broadcastIntent);
                		}
               		}
	           	} else {
	           		setStatus(PlaylistStatus.ERROR_LOADING);
	           		broadcastError(filename, null);
	           	}
        	} else if (ACTION_EXPAND.equals(action)) {
       			setStatus(PlaylistStatus.EXPANDING);
       			// Captured once so a concurrent setCurrentPlaylist cannot change the list being
       			// expanded midway.
       			Playlist playlist = null, originalList = currentPlaylist;
       			String playlistId;
           		int filesResId;
           		int titlesResId;
           		int descriptionsResId;
           		int trackTypesResId;
	       		final String filename;
	       		boolean saveAfterExpanding = false;
           		String[] files;
           		String[] titles;
           		String[] descriptions;
           		String[] trackTypes;
           		
           		if(originalList != null) {
	           		playlistId = originalList.id;
			        // Gets the parameters from the intent
			        filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			        titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			        descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			        trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	           		// Sets the name for serializing the playlist
	           		filename = intent.getStringExtra(EXTRA_FILENAME);
	           		// Should the playlist be serialized?
	           		if (!"".equals(filename)) {
	           			saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	           		}
	           		if(!cancelled) {
	                   if(originalList != null) {
	                   		if((resources = getResources()) != null) {
	           	               	if ((expander = new Playlist.PlaylistBuilder(originalList.id, originalList.name)) != null) {
		           	               	files = resources.getStringArray(filesResId);
		           	               	titles = resources.getStringArray(titlesResId);
		           	               	descriptions = resources.getStringArray(descriptionsResId);
		           	               	trackTypes = resources.getStringArray(trackTypesResId);
		           	               	expander.description = originalList.description;
		           	               	expander.imageUrl = originalList.imageUrl;
		           	               	expander.author = originalList.author;
		           	               	expander.language = originalList.language;
		           	               	playlist = expander
		           	                        .addTracks(files, titles, descriptions, trackTypes)
		           	                        .build();
	           	                }
	                   		}
	                   }
	           		} else {
		           		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		           		broadcastError(null, originalList.id);
		           		playlist = null;
		           		return;
	           		}
	           		
    				// Checked even after a successful build, because a cancel from onStartCommand
    				// can land while the expander runs.
    				if(expander != null && expander.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistId);
    				} else if (playlist != null) {
                		setStatus(PlaylistStatus.EXPANDED);
                		AudioService.onPlaylistExpanded(playlist);
                		if (playlist != null) {
                			Intent broadcastIntent = new Intent();
                			broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                			Podcast_1585086255_69ca9f689d_PlaylistManager.currentPlaylist = playlist;
                			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                			broadcastManager.sendBroadcast(broadcastIntent);
                		}
                		if(saveAfterExpanding) {
                    		// Saving runs on this worker thread, so the EXPANDED broadcast goes
                    		// out before the file exists.
                    		savePlaylist(playlist, filename);
                    	}
                	} else {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, playlistId);
                	}
           		} else {
	           		setStatus(PlaylistStatus.ERROR_EXPANDING);
	           		broadcastError(null, null);
	           	}
	       	} else if (ACTION_SAVE.equals(action)) {
       			final String filename;

       			setStatus(PlaylistStatus.SAVING);
           	    filename = intent.getStringExtra(EXTRA_FILENAME);
           	    savePlaylist(currentPlaylist, filename);
           	} else if (ACTION_CANCEL.equals(action)) {
	           	// Cancelling is handled in onStartCommand().
           	}
       	}
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
	       	final String action = intent.getAction();
	       	if (ACTION_CANCEL.equals(action)) {
	       		// Cancels loading or expanding operations.
       			cancelled = true;
	       		if (loader != null) {
	       			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	       		}
	       		if (expander != null) {
	       			expander.cancel();
	       		}
	       		// Stopping the service also triggers onDestroy, which cancels the loader and
	       		// expander again.
	       		stopSelf();
	       	}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
     * Loads a serialized playlist.
	 * @param filename the base name of the serialized playlist file
 	 * @param maxAgeMillis the maximum accepted age, or 0 for any age
     * @return the loaded playlist, or null
     */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		long currentTime;
		long age;
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if(loader == null) return playlist;
		try {
			currentTime = System.currentTimeMillis();
		   	loader.open(this, filename);//Loads the saved serialized file
            // A cancelled load leaves the status at LOADING and returns null.
            if(!loader.isCancelled() && !loader.hasFailed()) {
    	       	age = currentTime - loader.timestamp;
    	        // A negative age (timestamp in the future, e.g. after a clock change) is treated
    	        // as stale unless maxAgeMillis is 0 or less.
    	        if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
    	        	playlist = loader.toPlaylist(this);
    	           	setStatus(PlaylistStatus.FRESH);
    	           	AudioService.onPlaylistLoaded(playlist);
    	        } else {
    	        	setStatus(PlaylistStatus.STALE);
    	        }
            } else if(loader.hasFailed()) {
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
		} catch (FileNotFoundException e) {
			// File not found
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			// Other I/O exceptions
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Serializes a playlist. Runs in this service's background thread.
	 * 
	 * @param originalList The playlist to serialize.
	 * @param filename The base name of the serialized playlist file.
	 */
	private void savePlaylist(Playlist originalList, String filename) {
        if (originalList != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
	    	// Reuses the loader field, so a cancel arriving during a save marks this saving loader
	    	// as cancelled.
	    	loader = new Playlist.PlaylistLoader(originalList);
	        if(loader != null) {
	           	try {
	        		loader.save(this, filename);
	           		setStatus(PlaylistStatus.SAVED);
	           		broadcastSaved(filename);
	           		return;
	        	} catch (IOException e) {
	           		e.printStackTrace();
	        	}
	        }
        }
   		// Reached for a null list, an empty or null filename, or an IOException while writing.
   		setStatus(PlaylistStatus.ERROR_SAVING);
   		broadcastError(filename, null);
	}

	/**
	 * Saves the playlist status
	 * 
	 * @param status The new playlist status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persisted so other components can query the status through readStatus even without
		// binding to the service.
		putStatus(PREF_STATUS, status);
	}
	
	/**
	 * Sends a broadcast to our receivers that the playlist is serialized.
	 * 
	 * @param filename the base name of the serialized playlist's file
	 */
	private void broadcastSaved(String filename) {
		// The broadcast has the playlist's filename
		Intent broadcastIntent = new Intent();
       	// All our receivers know this action is mine.
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
       	// Used to set the scope of the intent filter
       	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
       	// Appends the playlist's filename to the broadcast intent
       	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
       	// Broadcasts a simple intent to our receivers
       	broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Saves the playlist status
	 * 
	 * @param key The preference key.
	 * @param status The new playlist status.
	 */
	private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences myPrefs = getSharedPreferences(PREF_PLAYLIST_MANAGER,
                MODE_PRIVATE);
        if (myPrefs != null) {
	        SharedPreferences.Editor editor = myPrefs.edit();
	        if(editor != null) {
		        editor.putString(key, status.name());
		        // commit() writes synchronously, so the status is on disk before the following
		        // broadcast is sent.
		        editor.commit();
	        }
        }
	}
	
	/**
	 * Sends a broadcast to our receivers that an error happened while loading, expanding or saving a playlist.
	 * 
	 * @param filename the base name of the serialized playlist's file
	 * @param playlistId the ID of the affected playlist
     */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
       	// All our receivers know this action is mine.
       	broadcastIntent.setAction(ACTION_ERROR);
       	// Used to set the scope of the intent filter
       	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
       	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
       	if (filename != null) {
       		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
       	}
       	if (playlistId != null) {
       		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
       	}
       	// Broadcasts a simple intent to our receivers
       	broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * @return the status
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREF_PLAYLIST_MANAGER,
                MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
        	status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
	}

	/**
	 * @param newList the current playlist used in the application
	 */
	static void setCurrentPlaylist(Playlist newList) {
		currentPlaylist = newList;
	}

	/**
	 * @return the currentList
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * @return true if the service is expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
       	return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @return true if the service is loading or expanding the playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		// Reads the persisted value, which can stay LOADING or EXPANDING if the process died
		// mid-operation.
		PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @return true if the service is serializing or expanding the playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
