/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, download,
 * cancel or delete its cached audio. The activity binds to a playback service and a cache service
 * in onStart and unbinds both in onStop; until a connection callback arrives, the matching field
 * is null and the helpers check for that. Three local broadcast receivers registered in onStart
 * feed playback state, position, download progress and cache status back into the view, filtered
 * to the episode at trackIndex. Menu visibility and the status text are recomputed from the cache
 * status whenever such an event arrives.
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

public class Podcast_1585086390_71af6d832c_Episode extends AndromoActivity {
	/**
	 * Handles cache service broadcasts. Most actions carry a source URI and are ignored unless it
	 * equals the URI of the episode shown, so events for other episodes in the playlist leave this
	 * screen untouched.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A load broadcast names a cache file rather than an episode; only the two file names
			// this activity selects and loads in its cache connection cause a menu refresh.
			if ("com.SoldeDex.andapps17.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.SoldeDex.andapps17.extra.FILENAME");
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1585086390_71af6d832c_cache.dat"))) {
					updateMenuItems();
				}
			}
			else if ("com.SoldeDex.andapps17.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.SoldeDex.andapps17.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					updateMenuItems();
				}
			}
			else if ("com.SoldeDex.andapps17.AudioCache.broadcast.DOWNLOADED".equals(action) ||
						"com.SoldeDex.andapps17.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.SoldeDex.andapps17.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					hideDownloadProgress();
					updateMenuItems();
					showCacheStatus(CacheItem.CacheState.DOWNLOADED);
					// When the player is on this track and its position is known, the position is
					// stored together with the new status, so the resume point is kept. -1 means
					// no position, and then only the status is set.
					if (audioCacheService != null && playlist != null) {
						int progress = -1;
						if (isPlayingCurrentTrack()) {
							progress = audioService.getCurrentPosition();
						}
						if (progress != -1) {
							audioCacheService.setProgressWithStatus(uri, progress, CacheItem.CacheState.DOWNLOADED);
						}
						else {
							audioCacheService.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			}
			else if ("com.SoldeDex.andapps17.AudioCache.broadcast.DELETED".equals(action)) {
				final String uri = intent.getStringExtra("com.SoldeDex.andapps17.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					//Display message, then after 4.5 secs replace it with download status 
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						// The runnable reads the playback and cache state when it fires, not now,
						// so the status shown after the delay reflects anything that changed
						// during those 4.5 seconds.
						handler.postDelayed(new Runnable() {
	                        public void run() {
	                        	// Player state wins over cache state: playing or paused is shown
	                        	// whatever the cache says; otherwise the cache status of whichever
	                        	// episode is shown when the runnable runs, which may differ if the
	                        	// user moved on.
	                        	if (audioService != null) {
	                        		if (audioService.isPlaying()) {
	                        			showCacheStatus(CacheItem.CacheState.PLAYING);
	                        		}
	                        		else if (audioService.isPaused()) {
	                        			showCacheStatus(CacheItem.CacheState.PAUSED);
	                        		}
	                        		else if (audioCacheService != null) {
	                        			showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
	                        		}
	                        	}
	                        	else if (audioCacheService != null) {
	                        		showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
	                        	}
	                            updateMenuItems();
	                        }
	                    }, 4500);
					}
					Toast.makeText(Podcast_1585086390_71af6d832c_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.SoldeDex.andapps17.AudioCache.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.SoldeDex.andapps17.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					showCacheStatus(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			}
			else if ("com.SoldeDex.andapps17.AudioCache.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.SoldeDex.andapps17.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					// A non-empty error text from the service replaces the generic error label;
					// without one the ERROR state label is shown.
					String errorMessage = intent.getStringExtra("com.SoldeDex.andapps17.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else {
						showCacheStatus(CacheItem.CacheState.ERROR);
					}
					updateMenuItems();
				}
			}
			else if ("com.SoldeDex.andapps17.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String uri = intent.getStringExtra("com.SoldeDex.andapps17.extra.FILE");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					String state = intent.getStringExtra("com.SoldeDex.andapps17.extra.STATUS");
					if (state != null) {
						// valueOf throws IllegalArgumentException when the extra is not the name
						// of a CacheState constant, so the sender must put enum names in this
						// extra.
						CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(state);
						showCacheStatus(cacheState);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Mirrors the playback service's state, position and track changes into the controls of this
	 * screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.SoldeDex.andapps17.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.SoldeDex.andapps17.extra.STATE");
				int playerType = intent.getIntExtra("com.SoldeDex.andapps17.extra.PLAYER_TYPE", 0);
				AudioItem item = (AudioItem)intent.getParcelableExtra("com.SoldeDex.andapps17.extra.CURRENT_ITEM");
				// A state change counts only when it comes from player type 2, the type this
				// activity sets, and the playlist's current index and item are the episode shown;
				// any other change, such as another screen's player or another track, falls to the
				// reset branch below.
				if (playerType == 2 && playlist != null && item != null &&
						playlist.getCurrentIndex() == trackIndex && item.isSameItem(playlist.getCurrentItem())) {
					// The state extra must be a PlaybackState name; valueOf throws on anything
					// else, including null.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					setPlayPauseVisibility(playbackState == AudioService.PlaybackState.Playing); 
					
					if (playbackState == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						stopBlinking();
						CacheItem.CacheState cacheState = resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING);
						showCacheStatus(cacheState);
						updateGotoTrackItem();
					}
					else if (playbackState == AudioService.PlaybackState.Paused) {
						startBlinking();
						showCacheStatus(CacheItem.CacheState.PAUSED);
					}
					else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						stopBlinking();
						CacheItem.CacheState cacheState = resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED);
						showCacheStatus(cacheState);
					}
					else if (playbackState == AudioService.PlaybackState.Preparing) {
						// Buffering is announced only for remote items with no cached file, since
						// a cached file plays from local storage.
						stopBlinking();
						if (playlist != null) {
							AudioItem playlistItem = playlist.getItem(trackIndex);
							if (playlistItem != null && playlistItem.isRemote()) {
								if (audioCacheService == null || !audioCacheService.hasFile(playlistItem.uri)) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
				}
				else {
					resetSeekBar();
					setPlayPauseVisibility(false);
					stopBlinking();
				}
			}
			else if ("com.SoldeDex.andapps17.broadcast.POSITION_CHANGED".equals(action)) {
				String uri = intent.getStringExtra("com.SoldeDex.andapps17.extra.FILE");
				// Each position update moves the seek bar and also stores the position in the
				// cache service, so the resume point follows playback even after this screen
				// stops.
				if (isCurrentFile(uri)) {
					// Milliseconds, the same unit as the seek bar maximum set from the service
					// duration.
					int nextPos = intent.getIntExtra("com.SoldeDex.andapps17.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(nextPos);
						setCurrentTimeText(TimeFormatter.formatMillis(nextPos));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(uri, nextPos);
					}
				}
			}
			else if ("com.SoldeDex.andapps17.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else if ("com.SoldeDex.andapps17.broadcast.TRACK_CHANGED".equals(action)) {
				// -1 when the extra is missing; showTrack leaves everything as it is when the
				// playlist returns no item for the index.
				int currentTrackIndex = intent.getIntExtra("com.SoldeDex.andapps17.extra.TRACK_INDEX", -1);
				if (currentTrackIndex != trackIndex) {
					showTrack(currentTrackIndex);
				}
			}
			else if ("com.SoldeDex.andapps17.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					showCacheStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Shows byte-level download progress and the end of a download for the episode shown.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.SoldeDex.andapps17.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.SoldeDex.andapps17.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					long progress = intent.getLongExtra("com.SoldeDex.andapps17.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.SoldeDex.andapps17.extra.TOTAL_BYTES", 0);
					// With an unknown total (0 or less) only the byte count is shown and the
					// progress bar is left as it was.
					if (total > 0) {
						setStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
						// Both counts pass through the same conversion before reaching the
						// int-based progress bar, so max and progress stay in one unit and keep
						// their ratio.
						int iProgress = TimeFormatter.toProgressUnits(progress);
						int iTotal = TimeFormatter.toProgressUnits(total);
						if (downloadProgressBar == null) {
							downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgressBar != null) {
							downloadProgressBar.setMax(iTotal);
							downloadProgressBar.setProgress(iProgress);
							// The bar hides itself once progress reaches the total, for example
							// 500 of 500 units.
							downloadProgressBar.setVisibility(iProgress < iTotal ? View.VISIBLE : View.GONE);
						}
					}
					else {
						setStatusMessage(TimeFormatter.formatByteCount(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}
					updateMenuItems();
				}
			}
			else if ("com.SoldeDex.andapps17.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.SoldeDex.andapps17.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					showCacheStatus(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("com.SoldeDex.andapps17.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.SoldeDex.andapps17.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("com.SoldeDex.andapps17.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else {
						showCacheStatus(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Plays in the mode read from the preferences in onStart.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			playTrack(streamMode);
			getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * -1 until onCreate looks the index up through AppNameResolver.
	 */
	int activityNameId = -1;
	private ImageButton playButton; //R.id.play
	private ImageButton pauseButton; //R.id.pause
	private TextView timeCurrentView;  //R.id.time_current
	private TextView timeTotalView;  //R.id.time_total
	private SeekBar seekBar;    //R.id.seekbar
	/**
	 * Looked up lazily and cleared in onStop, so the first use after a restart finds the view
	 * again.
	 */
	private TextView statusTextView;
	private View buttonsView;          //R.id.buttons;
	private ProgressBar downloadProgressBar; //R.id.download_progress;

	/**
	 * When the playback service already holds the same playlist, its instance replaces this one on
	 * connection, so both sides see the same current index and state.
	 */
	private Playlist playlist;
	/**
	 * Index of the episode shown; -1 until showTrack finds an item. Saved under "Track" so a
	 * recreated activity shows the same episode.
	 */
	private int trackIndex = -1;

	/**
	 * The requested flags keep onStart from binding again while a connection is pending; the bound
	 * flags are set by the connection callbacks. onStop unbinds when either flag of a pair is set.
	 */
	private boolean serviceBound;
	private boolean serviceBindRequested;
	private boolean cacheServiceBound;
	private boolean cacheServiceBindRequested;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * While false, onCreateOptionsMenu removes the share action.
	 */
	private boolean shareEnabled = false;

	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private MenuItem gotoCurrentTrackItem;
	/**
	 * Static, so shared by every instance; when false, onPrepareOptionsMenu hides the download
	 * items and the context menu leaves out the download entries.
	 */
	private static boolean downloadsEnabled = true;

	private LocalBroadcastManager localBroadcastManager;

	private static NavigationHelper parentNavigator = new NavigationHelper();

	/**
	 * STREAM until onStart replaces it with the stored preference.
	 */
	private PlayerMode streamMode = PlayerMode.STREAM;

	/**
	 * Created with the activity on the main thread, so runnables posted to it may touch views.
	 */
	private final Handler handler = new Handler();
	private boolean blinkVisible;
	// Toggles the current time text while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
	        	timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
	            // Flipped after each tick so successive ticks alternate between visible and
	            // invisible.
	            blinkVisible = !blinkVisible;
            }
        }
	});
	private int toolbarSwatchColor;

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	/**
	 * Looks the seek bar up only when the held reference is null; onStop clears it and
	 * updateSeekBar overwrites it on every call.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/**
	 * Uses the cache service's status unless it is NONE or the service is unbound, then the
	 * fallback. For example a downloaded episode shows DOWNLOADED while playing, while one never
	 * cached shows PLAYING.
	 */
	private CacheItem.CacheState resolveCacheStatus(final String uri, CacheItem.CacheState defaultState) {
		CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
		if (audioCacheService != null) {
			cacheState = audioCacheService.getStatus(uri);
		}
		if (cacheState == CacheItem.CacheState.NONE) {
			cacheState = defaultState;
		}
		return cacheState;
	}
	
	/**
	 * -1 means no colour was given: the text colour of the toolbar theme is used if that attribute
	 * resolves, otherwise toolbarIconColor keeps its previous value. The resulting colour tints
	 * the play and pause icons and the time, status, track and date texts.
	 */
	private void applyToolbarColor(int themeColor) {
		if (themeColor == -1) {
			int theme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeAttributes(this, theme));
				toolbarIconColor = themeColor;
			}
		}
		else {
			toolbarIconColor = themeColor;
		}
		
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(toolbarIconColor);
		}
		TextView status = (TextView)findViewById(R.id.status_text);
		if (status != null) {
			status.setTextColor(toolbarIconColor);
		}
		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(toolbarIconColor);
		}
		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(toolbarIconColor);
		}
		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(toolbarIconColor);
		}
	}

	/**
	 * The play intent is delivered through startService each time, but the service is bound only
	 * once; when already bound the seek bar is refreshed here, because no connection callback will
	 * do it.
	 */
	private void startAndBindAudioService(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updateSeekBar();
		}
	}
		
	/**
	 * Adds the entry only if its id is not in the menu yet, so building the menu again does not
	 * duplicate entries.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleId) {
		MenuItem item = menu.findItem(itemId);
		if (item == null) {
			item = menu.add(Menu.NONE, itemId, Menu.NONE, titleId);
		}
	}

	/**
	 * STOPPED and READY clear the status line, since neither needs a message; every other state
	 * shows its label.
	 */
	private void showCacheStatus(CacheItem.CacheState cacheState) {
		if (statusTextView == null) {
			statusTextView = (TextView)findViewById(R.id.status_text);
		}
		if (statusTextView != null) {
			if (cacheState == CacheItem.CacheState.STOPPED || cacheState == CacheItem.CacheState.READY) {
				statusTextView.setText("");
			}
			else {
				statusTextView.setText(cacheState.getLabel(this));
			}
		}
	}

	/**
	 * Picks how to play the shown episode: local and asset files play directly, remote files play
	 * from the cache when present, otherwise STREAM mode streams and any other mode starts a cache
	 * download. Live streams and items that are neither local nor remote do nothing.
	 */
	private void playTrack(PlayerMode mode) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		// The service gets this playlist and player type 2 before the play intent, so its later
		// broadcasts carry the type AudioServiceReceiver accepts.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}
		if (item.isLocalFile() || item.isAssetFile()) {
			Intent intent = new Intent("com.SoldeDex.andapps17.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.SoldeDex.andapps17.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.SoldeDex.andapps17.extra.PLAYER_TYPE", 2);
			// Playback starts from the seek bar position, which may be a restored resume point,
			// and the same position is stored as cache progress.
			int position = getSeekPosition();
			intent.putExtra("com.SoldeDex.andapps17.extra.SEEK_TO", position);
			if (audioCacheService != null) {
				audioCacheService.setProgress(item.uri, position);
			}
			showCacheStatus(CacheItem.CacheState.PLAYING);
			startAndBindAudioService(intent);
			return;
		}
		if (item.isLiveStream() || !item.isRemote()) {
			return;
		}
		if (audioCacheService == null) {
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}
		if (audioCacheService.hasFile(item.uri)) {
			Intent intent = new Intent("com.SoldeDex.andapps17.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.SoldeDex.andapps17.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.SoldeDex.andapps17.extra.PLAYER_TYPE", 2);
			int position = getSeekPosition();
			intent.putExtra("com.SoldeDex.andapps17.extra.SEEK_TO", position);
			audioCacheService.setProgress(item.uri, position);
			// The status reads STREAMING only when the service is already on this file and
			// streaming it; otherwise PLAYING.
			showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
					? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
			startAndBindAudioService(intent);
			return;
		}
		if (mode == PlayerMode.STREAM) {
			Intent intent = new Intent("com.SoldeDex.andapps17.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.SoldeDex.andapps17.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.SoldeDex.andapps17.extra.PLAYER_TYPE", 2);
			int position = getSeekPosition();
			intent.putExtra("com.SoldeDex.andapps17.extra.SEEK_TO", position);
			audioCacheService.setProgress(item.uri, position);
			// In stream mode the status reads PLAYING only when the service is on this file and
			// already playing the cached copy; otherwise STREAMING.
			showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile()
					? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
			startAndBindAudioService(intent);
			return;
		}
		// Reached only in a non-stream mode for a remote file with no cached copy; canDownload
		// refuses episodes already queued, downloading, downloaded or playing.
		if (canDownload(item.uri)) {
			String uri = item.uri;
			if (uri != null && uri.length() > 0) {
				// Downloads need external storage; without it a toast says so and nothing starts.
				if (StorageUtils.isExternalStorageAvailable()) {
					audioCacheService.setProgress(item.uri, getSeekPosition());
					if (!audioCacheService.download(uri, true)) {
						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					}
					return;
				}
				Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Only one of play and pause is visible, and the surrounding buttons area gets the listener
	 * matching the visible button, so tapping the area does what that button does.
	 */
	private void setPlayPauseVisibility(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * False while the cache service is unbound, so no download is offered before the connection
	 * exists.
	 */
	private boolean canDownload(final String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);
		return cacheState != CacheItem.CacheState.QUEUED &&
				cacheState != CacheItem.CacheState.DOWNLOADING &&
				cacheState != CacheItem.CacheState.DOWNLOADED &&
				cacheState != CacheItem.CacheState.PLAYING;
	}
	
	/**
	 * Makes index the shown episode and fills title, position, date, description, times, cache
	 * status and menus from its item. An index with no item changes nothing, trackIndex included.
	 */
	private void showTrack(int index) {
		if (playlist == null) {
			return;
		}
		final AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}
		trackIndex = index;
		
		String title = item.title;
		String description = item.description;
		String publishedDate = "";
		// A date the parser reads becomes relative text at minute resolution with abbreviated
		// units and month; one it cannot read is shown as the raw string.
		if (item.pubDate != null && item.pubDate.length() > 0) {
			Date date = DateParser.parse(item.pubDate);
			Date nowDate = new Date();
			if (date != null) {
				publishedDate = DateUtils.getRelativeTimeSpanString(date.getTime(), nowDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else {
				publishedDate = item.pubDate;
			}
		}
		
		TextView titleText = (TextView)findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(title);
		}
		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// One-based: trackIndex 0 in a 12-item playlist reads "1 of 12" through the x_of_y
			// string.
			final String sTrack = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackText != null) {
				trackText.setText(sTrack);
				trackText.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (trackText != null) {
				trackText.setVisibility(View.GONE);
			}
		}
		
		TextView pubDateText = (TextView)findViewById(R.id.date_text);
		if (publishedDate != null && publishedDate.length() > 0) {
			if (pubDateText != null) {
				pubDateText.setText(publishedDate);
				pubDateText.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (pubDateText != null) {
				pubDateText.setVisibility(View.GONE);
			}
		}

		TextView descriptionText = (TextView)findViewById(R.id.description_text);
		if (descriptionText != null) {
			// A null description shows the no_description text; an empty one is shown as it is.
			descriptionText.setText(description != null ? description : getString(R.string.no_description));
		}

		TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView)findViewById(R.id.artist_text);
		String artistValue = "";
		if (artistValue.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(artistValue);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else {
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

		String uri = item.uri;
		refreshCacheStatus(uri);
		// The download bar stays only while this episode is downloading, so switching tracks does
		// not leave another episode's bar on screen.
		if (getCacheStatus(uri) != CacheItem.CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}
		// The item duration is in seconds and the seek bar works in milliseconds, so a 90-second
		// item sets the maximum to 90000.
		if (item.duration > 0) {
			setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000);
			}
		}
		// Restored after the maximum is set, so the seek bar does not cut the saved position.
		restoreCachedProgress(uri);
		// Menu state and controls depend on trackIndex, so they are refreshed after it changes.
		updateGotoTrackItem();
		updateMenuItems();
		syncWithService();
		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(AppNameResolver.getName(this, activityNameId)).append(")");
	}
	
	/**
	 * True when the service holds this playlist, whatever track it is on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	private boolean isDownloading(final String fromUri) {
		if (audioCacheService == null) {
			return false;
		}
		return audioCacheService.getStatus(fromUri) == CacheItem.CacheState.DOWNLOADING;
	}
	
	/**
	 * Compares with the playlist's own current index, not the service's track index.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}
	
	private boolean isQueuedOrDownloading(final String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);
		return cacheState == CacheItem.CacheState.QUEUED ||
				cacheState == CacheItem.CacheState.DOWNLOADING;
	}
	
	/**
	 * True when the service holds this playlist and is on the shown track; it does not check
	 * whether playback is running, so a paused or stopped player also counts.
	 */
	private boolean isPlayingCurrentTrack() {
		return audioService != null && playlist != null && 
			playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.trackIndex == trackIndex;
	}

	/**
	 * Null or empty URIs never match, which also covers getCurrentUri returning an empty string
	 * when no item is shown.
	 */
	private boolean isCurrentFile(String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
	}
	
	private CacheItem.CacheState getCacheStatus(String uri) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(uri);
		}
		return CacheItem.CacheState.NONE;
	}
	
	/**
	 * Does nothing unless the service is on this episode; the cache status is set to PAUSED before
	 * the pause intent is sent.
	 */
	private void pausePlayback() {
		if (isPlayingCurrentTrack()) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
			}
			Intent intent = new Intent("com.SoldeDex.andapps17.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}
	
	/**
	 * Returns an empty string, never null, when there is no playlist or no item at trackIndex, so
	 * callers can compare against it directly.
	 */
	private String getCurrentUri() {
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				return audioItem.uri;
			}
		}
		return "";
	}

	/**
	 * Milliseconds, or 0 when the seek bar is not in the layout.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}
	
	private void setCurrentTimeText(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}
	
	private void setStatusMessage(String message) {
		if (statusTextView == null) {
			statusTextView = (TextView)findViewById(R.id.status_text);
		}
		if (statusTextView != null) {
			statusTextView.setText(message);
		}
	}
	
	/**
	 * Leaves the status text unchanged while the cache service is unbound.
	 */
	private void refreshCacheStatus(String uri) {
		if (audioCacheService != null) {
			showCacheStatus(audioCacheService.getStatus(uri));
		}
	}
	
	private void hideDownloadProgress() {
		if (downloadProgressBar == null) {
			downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgressBar != null) {
			downloadProgressBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Only a positive saved position is applied; 0 or less leaves the bar and time text as they
	 * are.
	 */
	private void restoreCachedProgress(String uri) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(uri);
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					String cachedTime = TimeFormatter.formatMillis(progress);
					setCurrentTimeText(cachedTime);
				}
			}
		}
	}

	private void resetSeekBar() {
		if (getSeekBar() != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void setTotalTimeText(String time) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}

	/**
	 * Matches the controls to the service's current state in the same way AudioServiceReceiver
	 * handles a state broadcast, without checking which playlist or track the service is on.
	 * Preparing only sets the buffering message and returns, as does any other state, so the
	 * status text is left alone in those cases.
	 */
	private void syncWithService() {
		if (audioService != null) {
			boolean playing = audioService.isPlaying();
			setPlayPauseVisibility(playing);
			
			CacheItem.CacheState cacheState;
			AudioService.PlaybackState playbackState = audioService.getState();
			if (playbackState == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				stopBlinking();
				cacheState = resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING);
			}
			else if (playbackState == AudioService.PlaybackState.Paused) {
				startBlinking();
				cacheState = CacheItem.CacheState.PAUSED;
			}
			else if (playbackState == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				stopBlinking();
				cacheState = resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED);
			}
			else if (playbackState == AudioService.PlaybackState.Preparing) {
				stopBlinking();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote()) {
						if (audioCacheService == null || !audioCacheService.hasFile(item.uri)) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
				return;
			}
			else {
				return;
			}
			showCacheStatus(cacheState);
		}
	}
	
	/**
	 * Looks the seek bar up again on each call. When the service is prepared on this episode the
	 * bar and both times come from the service; otherwise the bar shows the saved cache progress
	 * or 0. The change listener and play/pause state are reset afterwards.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean inSeekMode = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.trackIndex == trackIndex;
			if (audioService.isPrepared() && inSeekMode) {
				seekBar.setMax(audioService.getDuration());
				int pos = audioService.getCurrentPosition();
				String valueText;
				if (pos > 0) {
					seekBar.setProgress(pos);
					valueText = TimeFormatter.formatMillis(pos);
				}
				else {
					seekBar.setProgress(0);
					valueText = "0:00";
				}
				setCurrentTimeText(valueText);
				int totalTime = audioService.getDuration();
				if (totalTime > 0) {
					String totalText = TimeFormatter.formatMillis(totalTime);
					setTotalTimeText(totalText);
				}
				else {
					setTotalTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					// Starts the once-a-second polling loop; seekBarUpdater posts itself again
					// while playback continues.
					seekBar.postDelayed(seekBarUpdater, 1000L);
				}
			}
			else {
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}
				if (audioCacheService != null && item != null) {
					String uri = item.uri;
					int cachedProgress = audioCacheService.getProgress(uri);
					if (cachedProgress > 0) {
						seekBar.setProgress(cachedProgress);
						String cachedTime = TimeFormatter.formatMillis(cachedProgress);
						setCurrentTimeText(cachedTime);
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				else {
					seekBar.setProgress(0);
				}
			}
			// Reattached on each call and reacts only to user drags. When the service is on this
			// episode the drag seeks playback; either way the position is stored as resume point,
			// so a drag before play sets where playback starts.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean inSeekMode = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
							audioService.trackIndex == trackIndex;
						if (inSeekMode) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.formatMillis(progress));
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentUri(), progress);
						}
					}
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			// Pause is shown only when the service is playing this episode; playback of another
			// track leaves the play button up.
			boolean playing = audioService.isPlaying();
			boolean visible = playing && inSeekMode;
			setPlayPauseVisibility(visible);
		}
	}

	/**
	 * Stops rescheduling when the player is neither playing nor paused. A paused player gets one
	 * last update and no further posts until updateSeekBar posts again.
	 */
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null) {
				if (!audioService.isPlaying() && !audioService.isPaused()) {
					return;
				}
				boolean inSeekMode = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
					audioService.trackIndex == trackIndex;
				// The loop keeps running while the service plays, even on another track; only the
				// bar update is skipped then.
				if (inSeekMode) {
					int pos = audioService.getCurrentPosition();
					if (pos > 0) {
						seekBar.setProgress(pos);
						String valueText = TimeFormatter.formatMillis(pos);
						setCurrentTimeText(valueText);
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekBarUpdater, 1000L);
				}
			}
		}
	};
	
	/**
	 * Shows the go-to-current-track action when the service holds this playlist but the playlist's
	 * current index differs from the shown one; the menu is invalidated only when visibility
	 * changes.
	 */
	private void updateGotoTrackItem() {
		boolean show;
		if (gotoCurrentTrackItem != null) {
			final boolean visible = gotoCurrentTrackItem.isVisible();

			show = false;
			if (audioService != null && trackIndex != -1) {
				if (isPlaylistActive() && !isCurrentTrack()) {
					show = true;
				}
			}

			if (visible != show) {
				gotoCurrentTrackItem.setVisible(show);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Recomputes download, cancel and delete visibility from the cache status; without the cache
	 * service or a playlist all three are hidden. The menu is invalidated only if something
	 * changed, so frequent progress broadcasts do not rebuild it each time.
	 */
	private void updateMenuItems() {
		String uri;
		AudioItem playlistItem;
		if (audioCacheService != null && playlist != null) {
			boolean mustInvalidateMenu = false;
			uri = getCurrentUri();
			playlistItem = playlist.getItem(trackIndex);
			// Download options apply only to remote episodes with no cached file.
			final boolean showDownloadOptions = playlistItem != null && playlistItem.isRemote() &&
				!audioCacheService.hasFile(uri);
	
			boolean show;
			if (downloadItem != null) {
				final boolean visible = downloadItem.isVisible();
				show = showDownloadOptions && canDownload(uri);
				if (visible != show) {
					downloadItem.setVisible(show);
					mustInvalidateMenu = true;
				}
			}
			if (cancelDownloadItem != null) {
				final boolean visible = cancelDownloadItem.isVisible();
				show = showDownloadOptions && isDownloading(uri);
				if (visible != show) {
					cancelDownloadItem.setVisible(show);
					mustInvalidateMenu = true;
				}
			}
			if (deleteItem != null) {
				final boolean visible = deleteItem.isVisible();
				show = audioCacheService.hasFile(getCurrentUri());
				if (visible != show) {
					deleteItem.setVisible(show);
					mustInvalidateMenu = true;
				}
			}
			if (mustInvalidateMenu) {
				supportInvalidateOptionsMenu();
			}
		}
		else {
			boolean mustInvalidateMenu = false;
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				mustInvalidateMenu = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				mustInvalidateMenu = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				mustInvalidateMenu = true;
			}
			if (mustInvalidateMenu) {
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Restores the time text to visible, since blinking may stop while it is hidden; skipped when
	 * the time view was never looked up.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * On connect, calls switchTo and loadFile with this activity's two cache file names, the same
	 * pair onStart repeats when a connection already exists, and then shows the episode's cache
	 * status and menus.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// service.get() may yield null; the bound flag is set anyway, and the rest of the
			// setup is skipped.
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).service.get();
			cacheServiceBound = true;
			if (audioCacheService != null) {
				audioCacheService.switchTo("audio_cache.dat");
				audioCacheService.loadFile("Podcast_1585086390_71af6d832c_cache.dat");
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						refreshCacheStatus(audioItem.uri);
						boolean matchTrackIndex = false;
						if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && 
								audioService.trackIndex == trackIndex) {
							matchTrackIndex = true;
						}
						// Saved progress is restored only when the player is not on this episode;
						// otherwise the live position from the service owns the seek bar.
						if (!matchTrackIndex) {
							restoreCachedProgress(audioItem.uri);
						}
					}
					updateMenuItems();
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService)((ServiceBinder)binder).service.get();
			if (audioService == null) {
				return;
			}
			serviceBound = true;
			updateSeekBar();
			
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// An identical playlist in the service is adopted so the current index and
					// state are shared. A different one is replaced only when it is not preparing,
					// playing or paused, so connecting here does not take over audio that is in
					// use.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
					}
					else if (servicePlaylist.state != AudioService.PlaybackState.Preparing &&
							servicePlaylist.state != AudioService.PlaybackState.Playing &&
							servicePlaylist.state != AudioService.PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				supportInvalidateOptionsMenu();
				
				// A player already paused on this episode starts the blink now, because no state
				// broadcast will arrive until playback changes.
				if (audioService != null && playlist != null && playlist.getCurrentIndex() == trackIndex && 
						audioService.state == AudioService.PlaybackState.Paused) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null && audioItem.isSameItem(audioService.getCurrentItem())) {
						startBlinking();
					}
				}
			}
			else {
				// Is player playing podcast from another activity?
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
					String activityClassName = Podcast_1585086390_71af6d832c_Episode.this.getClass().getName();
					// The service's playlist is adopted only if its owner matches this activity:
					// the exact class name, or a class name containing the owner name.
					if (activityClassName.equals(servicePlaylist.activityClassName) || activityClassName.contains(servicePlaylist.ownerName)) {
						playlist = servicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
			audioService = null;
		}
	};

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isToolbarEnabled() { return true; }
	@Override
	protected boolean isDetailActivity() { return true; }

	@Override
	protected boolean isParentReachable() {
		return parentNavigator.isReachable(this, "material");
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1585086390_71af6d832c_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	
	/**
	 * Default icon colour used until the theme or the swatch supplies one.
	 */
	private int toolbarIconColor = 0xDFFFFFFF;
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	
	/**
	 * A swatch of -1 leaves the control and header backgrounds as they are; the icon colour is
	 * applied either way, with -1 falling back to the toolbar theme in applyToolbarColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarIconColor) {
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
	        LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
	        if (layout != null) {
	        	layout.setBackgroundColor(toolbarSwatchColor);
	        }
	        layout = (LinearLayout)findViewById(R.id.episode_header);
	        if (layout != null) {
	        	layout.setBackgroundColor(toolbarSwatchColor);
	        }
		}
		
		applyToolbarColor(toolbarIconColor);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Ids 11 to 19 are the entries built in onCreateContextMenu. Most cases return at once; the
	 * two play cases and a started download-and-play break out to the shared return after the
	 * switch.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		AudioItem audioItem;
		switch (item.getItemId()) {
			case 11:
				// Download and play
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
					    // The pending intent gets a new id from IdGenerator and goes to the cache
					    // service with the download; when the service is unbound the same request
					    // is sent as a DOWNLOAD start intent with AUTOPLAY set and the pending
					    // intent attached.
					    final int broadcastId = IdGenerator.nextId();
						PendingIntent pendingIntent = Podcast_1585086390_71af6d832c.createPlayPendingIntent(
								Podcast_1585086390_71af6d832c_Episode.this, playlist, trackIndex, audioItem.title, broadcastId);
						if (audioCacheService != null) {
							audioCacheService.downloadFile(getCurrentUri(), false, true, pendingIntent);
						}
						else {
							intent = new Intent("com.SoldeDex.andapps17.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.SoldeDex.andapps17.extra.FROM_URI", getCurrentUri());
							intent.putExtra("com.SoldeDex.andapps17.extra.AUTOPLAY", true);
							intent.putExtra("com.SoldeDex.andapps17.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						break;
					}
				}
				return true;
			case 12:
				if (audioCacheService != null) {
					// Without a bound service the download is requested through a start intent,
					// which also starts the service.
					audioCacheService.download(getCurrentUri(), false);
				}
				else {
					intent = new Intent("com.SoldeDex.andapps17.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.SoldeDex.andapps17.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.SoldeDex.andapps17.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case 13:
				if (audioCacheService != null) {
					// Cancelling needs the bound service; while it is unbound this entry does
					// nothing.
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return true;
			case 14:
				playTrack(PlayerMode.STREAM);
				break;
			case 15:
				playTrack(streamMode);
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
				// Seeks the service to 0 and clears the saved progress of the playlist's current
				// item, which may not be the shown one; the bar is reset only when the service is
				// on the shown episode.
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null) {
						if (isPlayingCurrentTrack()) {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
				return true;
			case 19:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentUri());
				}
				else {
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

	/**
	 * Inflates the controls, wires play and pause, registers the buttons for the context menu and
	 * restores trackIndex from the saved bundle, so onStart can show the same episode again.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1585086390_71af6d832c_activity_title);

		// Set up controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// NO_ID keeps the inflated layout's own id instead of replacing it with the stub's.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Long-pressing play, pause or the buttons area opens the menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (activityNameId == -1) {
			activityNameId = AppNameResolver.getIndex(this, "com.SoldeDex.andapps17.Podcast_1585086390_71af6d832c");
		}

		if (savedInstanceState != null) {
			// getInt returns 0 when the key is missing; onSaveInstanceState writes it on every
			// save.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1585086390_71af6d832c_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}
		
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		applyToolbarColor(-1);
    }

	/**
	 * Builds entries from the current state; only the header is set while the cache service or
	 * playlist is missing. Uncached remote episodes get download, cancel, stream, pause and stop
	 * choices, other episodes get play, pause and stop, and rewind and delete are added when the
	 * bar is past 0 or a cached file exists.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService != null && playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			final boolean showDownloadOptions = audioItem != null && audioItem.isRemote() &&
				!audioCacheService.hasFile(getCurrentUri());
			if (showDownloadOptions) {
				if (downloadsEnabled && canDownload(getCurrentUri())) {
					addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentUri())) {
					addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				boolean canStream = false;
				CacheItem.CacheState cacheState;
				if (audioCacheService != null) {
					cacheState = audioCacheService.getStatus(getCurrentUri());
					// Streaming is offered only when the episode is not already streaming,
					// downloading, downloaded, playing or paused.
					canStream = cacheState != CacheItem.CacheState.STREAMING &&
							cacheState != CacheItem.CacheState.DOWNLOADING &&
							cacheState != CacheItem.CacheState.DOWNLOADED &&
							cacheState != CacheItem.CacheState.PLAYING && 
							cacheState != CacheItem.CacheState.PAUSED;
				}
				if (canStream) {
					addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() ||
					audioService.isPaused())) {
					addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else {
				if (audioService == null) {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
					}
				}
				else {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
					}
					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrentTrack() && (audioService.isPlaying() ||
						audioService.isPaused())) {
						addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			if (seekBar != null) {
				if (seekBar.getProgress() > 0) {
					addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
				}
			}
			if (audioCacheService.hasFile(getCurrentUri())) {
				addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Keeps references to the items that updateMenuItems and onPrepareOptionsMenu toggle; they
	 * stay null until the menu is first created, and those methods skip null items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Loads the content ad again when the base activity signals a delayed ad load.
	 */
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
	 * Reuses this activity for another episode: adopts the manager's current playlist when it has
	 * one and shows the index from the new intent; an intent without TRACK_INDEX keeps the shown
	 * episode.
	 */
	@Override
	public void onNewIntent(Intent intent) {
        if (intent != null) {
        	setIntent(intent);
        	Playlist currentPlaylist = Podcast_1585086390_71af6d832c_PlaylistManager.getCurrentPlaylist();
        	if (currentPlaylist != null) {
        		playlist = currentPlaylist;
        	}
        	int index = intent.getIntExtra("TRACK_INDEX", -1);
        	if (index != -1) {
        		showTrack(index);
        	}
        }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return true;
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentUri());
				}
				else {
					intent = new Intent("com.SoldeDex.andapps17.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.SoldeDex.andapps17.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;
			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentUri(), false);
				}
				else {
					intent = new Intent("com.SoldeDex.andapps17.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.SoldeDex.andapps17.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.SoldeDex.andapps17.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			// Shows the playlist's current track, or a toast when the playlist has no current
			// index (-1) or there is no playlist.
			case R.id.goto_current_track:
				if (playlist != null) {
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1) {
						showTrack(currentTrack);
					}
					else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			case R.id.rewind:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						final AudioItem rewindItem = playlist.getCurrentItem();
						if (rewindItem != null) {
							audioCacheService.setProgress(rewindItem.uri, 0);
						}
					}
					if (getSeekBar() != null) {
						if (isPlayingCurrentTrack()) {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
				return true;
			// Builds "title (artist, album, date)" from only the parts present, followed by a
			// space and the URI; for example title, artist and a parseable date give "Title
			// (Artist, date)" then the URI. With none of the three the title alone precedes the
			// URI, and with no playlist the activity title is shared.
			case R.id.share: {
				String shareText = "";
				String text = getTitle().toString();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String title = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String pubDate = audioItem.pubDate;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = pubDate != null && pubDate.length() > 0;
						if (hasArtist || hasAlbum || hasDate) {
							String details = title + " (";
							if (hasArtist) {
								details = details + artist;
								if (hasAlbum) {
									details = details + ", " + album;
								}
								if (hasDate) {
									// An unparseable date is left out of the shared text rather
									// than shown raw.
									Date date = DateParser.parse(pubDate);
									if (date != null) {
										details = details + ", " + DateUtils.formatDateTime(this, date.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasAlbum) {
								details = details + album;
								if (hasDate) {
									Date date = DateParser.parse(pubDate);
									if (date != null) {
										details = details + ", " + DateUtils.formatDateTime(this, date.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasDate) {
								Date date = DateParser.parse(pubDate);
								if (date != null) {
									details = details + DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							title = details + ")";
						}
						shareText = title + " " + audioItem.uri;
					}
					text = shareText;
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
				startActivity(intent);
				return true;
			}
			case R.id.stop:
				if (isPlaylistActive()) {
					intent = new Intent("com.SoldeDex.andapps17.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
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
	 * Sets visibility from scratch before each display. Go-to-current shows when the service holds
	 * this playlist and its current index is set and differs from the shown one; the download
	 * items follow the rules of updateMenuItems, except that cancel also shows while the download
	 * is queued.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				boolean visible = playlistIsActive && currentTrack != -1 && currentTrack != trackIndex;
				gotoCurrentTrackItem.setVisible(visible);
			}
			else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		
		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			final boolean showDownloadOptions = item != null && item.isRemote() &&
				!audioCacheService.hasFile(uri);
			if (downloadItem != null) {
				downloadItem.setVisible(showDownloadOptions && canDownload(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(showDownloadOptions && isQueuedOrDownloading(uri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioCacheService.hasFile(getCurrentUri()));
			}
		}
		else {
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
        // Call the superclass so it can restore the view hierarchy  ...
        super.onRestoreInstanceState(savedInstanceState);
    }      

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override    
    public void onSaveInstanceState(Bundle savedInstanceState) {  
  
        // Call the superclass so it can save the view hierarchy state  
        super.onSaveInstanceState(savedInstanceState);
  
        // Only the index is saved; the playlist comes back from the playlist manager in onStart.
        savedInstanceState.putInt("Track", trackIndex);
	}
	
	/**
	 * Takes the manager's playlist if none is held, shows the saved or requested track, reads the
	 * player mode, binds both services unless a bind is pending, and registers the three
	 * receivers, each created once per start and stop cycle.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		if (playlist == null) {
			playlist = Podcast_1585086390_71af6d832c_PlaylistManager.getCurrentPlaylist();
		}

		int index;
		if (playlist != null) {
			if (trackIndex != -1) {
				index = trackIndex;
				showTrack(index);
			}
			else {
				Intent intent = getIntent();
				if (intent != null) {
					index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}
		streamMode = PodcastPreferences.getPlayerMode(this);

		// The playback service is only bound here; it is started when the user plays.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			
			Intent audioServiceIntent = new Intent("com.SoldeDex.andapps17.audio.action.START", null, getApplicationContext(), AudioService.class);
			audioServiceIntent.putExtra("com.SoldeDex.andapps17.extra.PLAYER_TYPE", 2);
			
		    bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound && !cacheServiceBindRequested) {
		    cacheServiceBindRequested = true;

			Intent audioCacheServiceIntent = new Intent("com.SoldeDex.andapps17.AudioCache.action.START", null, getApplicationContext(),
					AudioCacheService.class);
			startService(audioCacheServiceIntent);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds; BIND_IMPORTANT raises its priority while bound.
			bindService(audioCacheServiceIntent, audioCacheServiceConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheServiceBound && audioCacheService != null) {
			// With an existing connection the callback will not fire again, so its two cache-file
			// calls are repeated here.
			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.loadFile("Podcast_1585086390_71af6d832c_cache.dat");
		}

		if (audioServiceReceiver == null) {
			IntentFilter musicReceiverFilter = new IntentFilter("com.SoldeDex.andapps17.broadcast.STATE_CHANGED");
			musicReceiverFilter.addAction("com.SoldeDex.andapps17.broadcast.NOW_PLAYING_TEXT_CHANGED");
			musicReceiverFilter.addAction("com.SoldeDex.andapps17.broadcast.POSITION_CHANGED");
			musicReceiverFilter.addAction("com.SoldeDex.andapps17.broadcast.TRACK_CHANGED");
			musicReceiverFilter.addAction("com.SoldeDex.andapps17.broadcast.ERROR");
			musicReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, musicReceiverFilter);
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
		
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.SoldeDex.andapps17.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.SoldeDex.andapps17.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.SoldeDex.andapps17.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.SoldeDex.andapps17.AudioCache.broadcast.DELETED");
			filter.addAction("com.SoldeDex.andapps17.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.SoldeDex.andapps17.AudioCache.broadcast.ERROR");
			filter.addAction("com.SoldeDex.andapps17.AudioCache.broadcast.LOADED");
			filter.addAction("com.SoldeDex.andapps17.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
			}
		}
		// Runs last so the bar shows whatever the service or cache already holds for the shown
		// track.
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saves cache state through the static requestSave while the service reference is still
		// held, before the unbinding below clears it.
		AudioCacheService.requestSave(this, audioCacheService);

		// Unbinding also covers a bind that was requested but not yet connected; all flags are
		// reset so the next onStart binds again.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
			audioService = null;
		}
		if (cacheServiceBound || cacheServiceBindRequested) {
			unbindService(audioCacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBindRequested = false;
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
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// Cleared so the lazy lookups find fresh views after a restart.
		statusTextView = null;
		seekBar = null;
	}
}
