/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a stored playlist file and
 * accepts it only if it is young enough, then keeps it in a static slot. An expand rebuilds that
 * playlist with tracks from string array resources and replaces the slot, and a save writes the
 * slot's playlist to a named file. Each step records a PlaylistStatus both in a field and in
 * private shared preferences, so the static query helpers can check progress from any context.
 * Cancel requests are caught in onStartCommand on the main thread, which stops the loader or
 * builder while onHandleIntent is still working.
 */
package com.SoldeDex.andapps17;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import com.SoldeDex.andapps17.Playlist.PlaylistBuilder;
import com.SoldeDex.andapps17.Playlist.PlaylistLoader;
import com.SoldeDex.andapps17.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1585086062_9868f10934_PlaylistManager extends IntentService {

	private static final String prefix = "com.SoldeDex.andapps17.Podcast_1585086062_9868f10934.PlaylistManager.";
	/* Extras use a shorter prefix than actions and broadcasts. */
	private static final String extraPrefix = "com.SoldeDex.andapps17.PlaylistManager.";
	/**
	 * Preferences file that holds the status under the key "STATUS"; storeStatus writes it and the
	 * static helpers read it.
	 */
	private static final String PREFS_NAME = "com.SoldeDex.andapps17.Podcast_1585086062_9868f10934.PlaylistManager";

	private static final String ACTION_LOAD = prefix + "action.LOAD";
	private static final String ACTION_EXPAND = prefix + "action.EXPAND";
	private static final String ACTION_SAVE = prefix + "action.SAVE";
	private static final String ACTION_CANCEL = prefix + "action.CANCEL";

	/* The following extras may be used in Intents sent to this service: */
	private static final String EXTRA_FILENAME = extraPrefix + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix
		+ "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = extraPrefix
		+ "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = extraPrefix
		+ "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix
		+ "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix
		+ "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix
		+ "extra.SAVE_AFTER_EXPANDING";

	/* The following extras may be included in Intents broadcast by this
	 * service: */
	private static final String EXTRA_STATUS = extraPrefix + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";

	/* The following broadcasts are sent by the service: */
	private static final String BROADCAST_PLAYLIST_LOADED = prefix
		+ "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = prefix
		+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = prefix
		+ "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = prefix
		+ "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = prefix + "broadcast.ERROR";

	/**
	 * onStartCommand writes these on the main thread while onHandleIntent reads them on the worker
	 * thread, hence volatile; savePlaylist also reuses fileTask, so it may hold either a loading
	 * or a saving loader.
	 */
	private volatile PlaylistLoader fileTask;
	private volatile PlaylistBuilder expandTask;
	private volatile boolean cancelled;

	/**
	 * Mirrors the stored status; broadcastError and the not-loaded broadcast send its name, so it
	 * must be updated before either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	// Store a reference to the loaded playlist
	static private Playlist loadedPlaylist = null;

	public static String getPrefix() {
		return prefix;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist p) {
		loadedPlaylist = p;
	}

	/**
	 * These helpers read the persisted status, so they report the last stored value rather than
	 * whether the service is running at that moment.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus currentStatus = readStatus(cw);
		return (currentStatus == PlaylistStatus.LOADING
			|| currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus currentStatus = readStatus(cw);
		return (currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus currentStatus = readStatus(cw);
		return (currentStatus == PlaylistStatus.SAVING
			|| currentStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Falls back to UNKNOWN when nothing is stored; storeStatus writes name(), so valueOf maps the
	 * string back to the same constant, and a string that names no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(PREFS_NAME,
			Context.MODE_PRIVATE);
		if (null != sp && sp.contains("STATUS")) {
			currentStatus = PlaylistStatus.valueOf(sp.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name())
			);
		}
		return currentStatus;
	}

	/**
	 * Builds an explicit intent to load filename with no age limit; the caller still has to start
	 * the service with it.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent serviceIntent = new Intent(ACTION_LOAD, null, context,
			Podcast_1585086062_9868f10934_PlaylistManager.class);
		serviceIntent.putExtra(EXTRA_FILENAME, filename);
		/* A maximum age of zero accepts the stored playlist whatever its
		 * age. */
		serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return serviceIntent;
	}

	public Podcast_1585086062_9868f10934_PlaylistManager() {
		super("Podcast_1585086062_9868f10934_PlaylistManager");
	}

	/**
	 * Keeps the field and the persisted copy in step; commit writes synchronously, so a helper
	 * called right after this sees the new value.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status);
	}

	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = this.getSharedPreferences(PREFS_NAME,
			Context.MODE_PRIVATE);
		if (null != sp) {
			SharedPreferences.Editor sedit = sp.edit();
			if (null != sedit) {
				sedit.putString(key, status.name());
				sedit.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, fileTask holds the saving loader, so it is left alone; otherwise a pending
		// or running load is stopped by setting its state.
		if (status != PlaylistStatus.SAVING && fileTask != null) {
			// Interrupt any previous load task
			if (fileTask.isPending() || fileTask.isRunning()) {
				fileTask.state = LoaderState.CANCELLED;
			}
		}
		if (expandTask != null) {
			if (expandTask.isPending() || expandTask.isRunning()) {
				expandTask.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		// IntentService hands intents to this method one at a time, so a later request waits until
		// this one returns.
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			updateStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
				DateUtils.DAY_IN_MILLIS);
			// A null or empty filename is reported as ERROR_LOADING before any file is touched;
			// when no age extra is present, maxAge defaults to one day.
			if (filename == null || "".equals(filename)) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = null;
			// Returns a playlist only when the file was young enough (status FRESH); otherwise
			// null, with status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the loader
			// was cancelled.
			playlist = loadPlaylist(filename, maxAge);
			/* If we were cancelled while loading then at this point we
			 * can finish this method. */
			if (cancelled == true || (fileTask != null && fileTask.isCancelled())
				|| (expandTask != null && expandTask.isCancelled())) {
				// This also catches a loader cancelled mid-read, whose status loadPlaylist left at
				// LOADING.
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The playlist becomes the shared one before receivers hear of it, so they can
				// fetch it through getLoadedPlaylist.
				loadedPlaylist = playlist;
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcast);
			} else {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status says why nothing was loaded, for example STALE when the file is older
				// than maxAge.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
			return;
		}

		if (ACTION_EXPAND.equals(action)) {
			updateStatus(PlaylistStatus.EXPANDING);

			String newPlaylistName = null;
			Playlist expandedPlaylist = null;
			boolean shouldSave = false;
			// Expansion works on the playlist left by an earlier load or expansion; without one it
			// fails at once.
			Playlist playlist = loadedPlaylist;
			if (playlist == null) {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String loadedPlaylistUniqueId = playlist.id;
			// Each id names a string array resource; the four arrays go to addTracks in this
			// order.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(
				EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(
				EXTRA_TRACK_TYPES_RES_ID, 0);
			newPlaylistName = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs both the flag and a name other than ""; a null name passes this test,
			// and savePlaylist then reports ERROR_SAVING.
			shouldSave = (!"".equals(newPlaylistName)
				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			if (cancelled == true) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources r = getResources();

				if (null != r) {
					// The builder keeps the loaded playlist's id and name and copies its author,
					// image URL, description and link.
					expandTask = new PlaylistBuilder(playlist.id,
						playlist.name);
					if (null != expandTask) {
						String[] files = r.getStringArray(filesResId);
						String[] titles = r.getStringArray(titlesResId);
						String[] descriptions = r.getStringArray(
							descriptionsResId);
						String[] trackTypes = r.getStringArray(trackTypesResId);
						PlaylistBuilder builder = expandTask;
						builder.author = playlist.author;
						builder.imageUrl = playlist.imageUrl;
						builder.description = playlist.description;
						builder.link = playlist.link;
						expandedPlaylist = builder
							.addTracks(files, titles, descriptions, trackTypes)
							.build();
					}
				}
			}
			// A cancel that arrives from onStartCommand during the build takes precedence over any
			// result.
			if (expandTask != null && expandTask.isCancelled()) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPlaylistUniqueId);
			} else if (expandedPlaylist != null) {
				// AudioService hears of the new playlist before the broadcast goes out, and the
				// shared slot is replaced, so a later save writes the expanded version.
				updateStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					loadedPlaylist = expandedPlaylist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID,
						expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				// The save runs in this same call, so its SAVED or ERROR_SAVING broadcast follows
				// the EXPANDED one.
				if (shouldSave) {
					savePlaylist(expandedPlaylist, newPlaylistName);
				}
			} else {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, loadedPlaylistUniqueId);
			}
			return;
		}

		if (ACTION_SAVE.equals(action)) {
			updateStatus(PlaylistStatus.SAVING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Writes whatever playlist is shared at this moment; if none is loaded the call
			// reports ERROR_SAVING.
			savePlaylist(loadedPlaylist, filename);
			return;
		}

		if (ACTION_CANCEL.equals(action)) {
			/* Nothing to do here. onStartCommand() should already have
			 * been triggered and cancelled the task. */
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		/* Capture cancel actions here. If we wait to deal with it in our
		 * implementation of onHandleIntent() then we might already be
		 * working on a task that we would like to cancel. With this
		 * implementation onStartCommand() is called on the main thread
		 * and in parallel to any ongoing work in onHandleIntent(). */
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onHandleIntent sees the flag at its next check, and the loader and builder are
				// also stopped directly.
				cancelled = true;
				if (fileTask != null) {
					// Interrupt any previous load task
					fileTask.state = LoaderState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				// Asks the service to stop; onDestroy then cancels any task that is still pending
				// or running.
				stopSelf();
			}
		}
		// The cancel intent is still passed on, so it is queued and reaches onHandleIntent, where
		// it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		fileTask = new PlaylistLoader();
		if (null != fileTask) {
			try {
				// The time is taken before opening, so time spent reading the file does not count
				// toward the age.
				long now = System.currentTimeMillis();
				fileTask.open(this, filename);
				if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
					long age = now - fileTask.timestamp;
					// Example: with maxAge of one day (86,400,000 ms), a file stamped ten hours
					// ago has an age of 36,000,000 and is FRESH; a future timestamp gives a
					// negative age, which is STALE unless maxAge is 0 or less.
					if (maxAge <= 0 || ((age >= 0) && (age <= maxAge))) {
						playlist = fileTask.toPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						updateStatus(PlaylistStatus.STALE);
					}
				} else if (fileTask.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file is kept apart from other read errors as NOT_FOUND.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);

			// fileTask is replaced by a loader that wraps the playlist, which is why onDestroy
			// leaves it alone while SAVING.
			if (null != (fileTask = new PlaylistLoader(playlist))) {
				try {
					fileTask.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
					// Fall through to errors
				}
			}
		}
		// Reached for a null playlist, a null or empty filename, or a failed write.
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells receivers which step failed, for example CANCELLED_LOADING or
		// ERROR_SAVING.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
}
