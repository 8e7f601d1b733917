/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static helpers
 * such as getStatus and isLoading can read progress from other components. The working playlist
 * lives in a static field: LOAD and EXPAND replace it, while EXPAND and SAVE read it. CANCEL is
 * handled in onStartCommand on the main thread, which sets flags and cancels the loader and
 * expander; onHandleIntent checks those after loading or expanding.
 */
package com.SoldeDex.andapps17;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1585086390_71af6d832c_PlaylistManager extends IntentService {

	/**
	 * Actions and broadcasts share this prefix, so receivers must filter on the full constant
	 * strings.
	 */
	public static final String ACTION_PREFIX = "com.SoldeDex.andapps17.Podcast_1585086390_71af6d832c.PlaylistManager.";

	// Extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.SoldeDex.andapps17.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX  + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX  + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX  + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX  + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX  + "broadcast.ERROR";

	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX  + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX  + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX  + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX  + "extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX  + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX  + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX  + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX  + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX  + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * The status is stored under PREF_STATUS as the enum's name, and getStatus turns it back into
	 * a PlaylistStatus.
	 */
	private static final String PREFS = "com.SoldeDex.andapps17.Podcast_1585086390_71af6d832c.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";	

	/**
	 * Static, so the playlist outlives a single service instance and the queued intents that
	 * follow can reach it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Podcast_1585086390_71af6d832c_PlaylistManager() {
		super("Podcast_1585086390_71af6d832c_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file loads however old
	 * it is.
	 */
	static Intent createLoadIntent(Context ctx, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Podcast_1585086390_71af6d832c_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null without setting a new status if the loader reports cancellation but not
	 * failure. For example, with maxAgeMillisecs 86,400,000 and a file stamped 90,000,000 ms ago,
	 * age exceeds the limit, so the status becomes STALE and the result is null. A negative age,
	 * meaning a timestamp in the future, is also treated as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {	
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return result;
		try {
			long currentDate = System.currentTimeMillis();
			loader.open(this, filename);
			if (!(loader.isCancelled() || loader.hasFailed())) {
				long age = currentDate - loader.timestamp;
				if (maxAgeMillisecs > 0) {
					if (age < 0 || age > maxAgeMillisecs) {
						setStatus(PlaylistStatus.STALE);
						return result;
					}	
				}
				result = loader.toPlaylist(this);				
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent sends BROADCAST_PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(result);
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch(FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}			
		return result;
	}

	/**
	 * Returns UNKNOWN when nothing is stored. A stored name that matches no constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctxw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = ctxw.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING. On success the
	 * early return keeps the error tail from running, so only an IOException or bad input reaches
	 * it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Each transition goes to both the field and the preferences, so getStatus in other components
	 * sees the same state the service holds.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, which suits the worker thread that calls setStatus.
				editor.commit();
			}
		}
	}

	/**
	 * The current status name is included so receivers can tell which stage failed. The filename
	 * and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctxw) {
		return  (getStatus(ctxw) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading too.
	 */
	static boolean isLoading(ContextWrapper ctxw) {
		PlaylistStatus status = getStatus(ctxw);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);		
	}

	static boolean isSavingOrExpanding(ContextWrapper ctxw) {
		PlaylistStatus status = getStatus(ctxw);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);		
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, so broadcasts depend on onCreate having run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {	
		// The loader is left alone while saving, so an interrupted destroy does not cancel a save
		// in progress. A running or pending expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) { 
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing, the default is 24 * 60 * 60 * 1000 = 86,400,000 ms,
				// one day.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist result = loadPlaylist(filename, maxAge);

				// Cancellation can arrive through the flag set in onStartCommand, through the
				// loader's state, or through an expander that is still marked cancelled. Any of
				// these overrides a successful result.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}				

				// The loaded playlist becomes the current one, so later EXPAND and SAVE intents
				// work on it.
				if (result != null) {
					if (result != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = result;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// Reached when no result came back; EXTRA_STATUS then carries STALE, NOT_FOUND
					// or ERROR_LOADING, or still LOADING if nothing else was set.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expanding builds a new playlist from the current one plus tracks read from
				// string-array resources named by the intent.
				setStatus(PlaylistStatus.EXPANDING);
				String id = null;
				Playlist basePlaylist = getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				if (basePlaylist != null) {
					id = basePlaylist.id;
					// The resource ids default to 0 when their extras are missing.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// With a null filename and the flag set to true, dontSave is false:
					// "".equals(null) is false and the negated flag is false. savePlaylist then
					// receives null and reports ERROR_SAVING.
					boolean dontSave = "".equals(filename) || !intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder takes the base id and name, then copies the description,
							// author, image URL and language, then adds tracks from four parallel
							// arrays.
							expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descResId);
								String[] types = resources.getStringArray(typesResId);
								Playlist.PlaylistBuilder builder = expander;
								builder.description = basePlaylist.description;
								builder.author = basePlaylist.author;
								builder.imageUrl = basePlaylist.imageUrl;
								builder.language = basePlaylist.language;
								expandedPlaylist = builder
										.addTracks(files,titles,descriptions,types).build();
							}								
						} 
					}

					// The expander can be cancelled from the main thread while build runs, so the
					// result is discarded in that case.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}

					if (expandedPlaylist != null) {
						// The expanded playlist replaces the current one before the broadcast, so
						// a later SAVE writes the expanded version.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving here overwrites EXPANDED with SAVING and then SAVED or
						// ERROR_SAVING, and it sends its own broadcast.
						if (!dontSave) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// Without a current playlist there is nothing to expand, so the error carries
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVE writes whatever playlist the static field holds at this moment.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlistToSave = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				// stopSelf leads to onDestroy, which cancels the loader and expander as well.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
