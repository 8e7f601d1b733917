/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, download,
 * cancel or delete it. In onStart it binds to an audio playback service and an audio cache service
 * and registers local receivers for playback, cache and downloader broadcasts; onStop persists the
 * cache, unbinds both services and unregisters every receiver. The shown episode is the pair of
 * playlist and trackIndex, and most helpers read both. showTrack fills the views for an index and
 * then lines up status text, seek bar, controls and menus with the services. Playback commands go
 * to the audio service as intents, while per-uri positions and cache states are kept in the cache
 * service.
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

import com.SoldeDex.andapps17.CacheItem.CacheState;

import java.util.Date;

/**
 * Every play or start intent sent from here, and every playlist handed to the audio service,
 * carries player type 2. State broadcasts are applied to the controls only when they carry that
 * same type.
 */
public class Podcast_1585086465_a88813c79d_Episode extends AndromoActivity
{
	// Options menu items
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	// Audio controls
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	/**
	 * -1 means no episode is shown yet. showTrack sets it only after the playlist returns an item
	 * for the index, and onCreate can also restore it from the "Track" entry of the saved state.
	 */
	private int trackIndex = -1;
	/**
	 * True from the bindService call until onStop. It stops onStart from binding a second time
	 * while a connection is still pending.
	 */
	private boolean serviceBinding;
	/**
	 * Set only once onServiceConnected has a live service. onStop unbinds when either flag is set,
	 * so a bind that is still pending is released as well.
	 */
	private boolean serviceBound;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioService audioService;
	private Playlist playlist;
	/**
	 * While false, onCreateOptionsMenu removes the share item, so the R.id.share branch of
	 * onOptionsItemSelected is not reachable from the menu.
	 */
	private boolean showShare = false;
	private TextView statusText;
	private ProgressBar downloadProgress;
	private View controlsView;
	private TextView totalTimeView;
	/**
	 * Resolved once in onCreate from the podcast's class name, then used by showTrack to build a
	 * display name.
	 */
	int lookupId = -1;
	/**
	 * Sets what the play button does for a remote episode that is not cached: STREAM plays it
	 * straight away, and any other mode queues a download. onStart replaces the default with the
	 * stored preference.
	 */
	private PlayerMode playMode = PlayerMode.STREAM;
	/**
	 * Shared by every instance and used only by isParentReachable.
	 */
	private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

	/**
	 * Created when the activity is constructed, so its posts run on the UI thread. Used for the
	 * delayed status restore after a cached file is deleted.
	 */
	private final Handler handler = new Handler();

	/**
	 * Default tint until applyTextColor replaces it. With -1 and no toolbar theme it keeps
	 * whatever value it already holds.
	 */
	private int themeColor = 0xdfffffff;

	// Audio cache
	private AudioCacheService audioCacheService;
	private boolean cacheBinding;
	private boolean cacheBound;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;

	// Blinking current time
	private TextView statusView;
	/**
	 * Flipped on every blink tick, so two ticks return the label to its first visibility.
	 */
	private boolean statusVisible;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Static, so it applies to every instance. It gates the download entries in both the context
	 * menu and the options menu.
	 */
	private static boolean downloadEnabled = true;
	private int toolbarColor;

	/**
	 * Looks the view up lazily and keeps it. onStop clears the field, so the next call after a
	 * restart finds the view again.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Skips an id that is already in the menu, so the menu stays free of duplicate entries if it
	 * is built more than once.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int resourceId)
	{
		if (menu.findItem(itemId) == null)
		{
			menu.add(Menu.NONE, itemId, Menu.NONE, resourceId);
		}
	}

	/**
	 * STOPPED and READY clear the status line. Every other state shows its own label, for example
	 * PAUSED shows the paused label and DOWNLOADED the downloaded label.
	 */
	private void updateStatusState(CacheItem.CacheState status)
	{
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}

		if (statusText != null)
		{
			if (status == CacheState.STOPPED || status == CacheState.READY)
			{
				statusText.setText("");
			}
			else
			{
				statusText.setText(status.getLabel(this));
			}
		}
	}

	private void pausePlayback()
	{
		// Pausing is allowed only when the service holds this playlist and sits on the shown
		// track. Without this check, pausing from a different episode's screen would stop another
		// episode.
		boolean canPause = audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.trackIndex == trackIndex;

		if (canPause)
		{
			if (audioCacheService != null)
			{
				// The cache entry is marked PAUSED before the intent goes out, so the stored state
				// is already correct even before the service's state broadcast arrives.
				audioCacheService.setStatus(getCurrentUri(), CacheState.PAUSED);
			}

			Intent intent = new Intent("com.SoldeDex.andapps17.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			// The service pauses in response to this intent. The buttons change later, when
			// STATE_CHANGED reports Paused.
			startService(intent);
		}
	}

	private void startBlinking()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	private void stopBlinking()
	{
		// Stopping the timer can leave the label on an invisible phase, so it is forced visible
		// again here.
		if (blinkTimer != null && statusView != null)
		{
			blinkTimer.stop();
			statusView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each tick shows or hides the current-time label according to statusVisible and then inverts
	 * the flag, which makes the label blink while playback is paused.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (statusView != null)
			{
				statusView.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
				statusVisible = !statusVisible;
			}
		}
	});

	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex. isCurrentFile
	 * rejects empty input, so that result does not count as a match there.
	 */
	private String getCurrentUri()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				return item.uri;
			}
		}

		return "";
	}

	private void updateGotoItem()
	{
		if (gotoTrackItem != null)
		{
			// The current visibility is read first so the menu is invalidated only when something
			// actually changes.
			boolean visible = gotoTrackItem.isVisible();
			// True only while the service holds this playlist and a track is shown. The service
			// may be paused or stopped at that moment; only the playlist comparison is made.
			boolean playing = audioService != null && isPlaylistPlaying() && trackIndex != -1;
			boolean current = isCurrentTrack();

			// The item is shown when the playlist's current index differs from the shown track.
			// For example, with the service on episode 4 and this screen on episode 7, the user
			// can jump back to 4.
			boolean canShow = playing && !current;
			if (visible != canShow)
			{
				gotoTrackItem.setVisible(canShow);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Returns NONE while the cache service is unbound, so callers treat an unbound cache like an
	 * unknown file.
	 */
	private CacheItem.CacheState getCacheState(String uri)
	{
		CacheItem.CacheState status = CacheItem.CacheState.NONE;
		if (audioCacheService != null)
		{
			status = audioCacheService.getStatus(uri);
		}
		return status;
	}

	private boolean canDownload(String uri)
	{
		// Stays false while the cache service is unbound, so no download is offered then.
		boolean result = false;

		if (audioCacheService != null)
		{
			CacheItem.CacheState status = audioCacheService.getStatus(uri);

			// A file that is queued, downloading, downloaded or playing cannot be downloaded
			// again. Every other state, including NONE, ERROR and CANCELLED, allows a new
			// download.
			if (status == CacheItem.CacheState.QUEUED ||
					status == CacheItem.CacheState.DOWNLOADING ||
					status == CacheItem.CacheState.DOWNLOADED ||
					status == CacheItem.CacheState.PLAYING)
			{
				result = false;
			}
			else
			{
				result = true;
			}
		}

		return result;
	}

	private boolean isCurrentFile(String uri)
	{
		boolean result = false;
		// A null or empty uri is rejected before the comparison with getCurrentUri.
		if (uri != null && uri.length() > 0)
		{
			result = uri.equals(getCurrentUri());
		}

		return result;
	}

	private boolean isPlaylistPlaying()
	{
		// Compares playlists only. It ignores the track index and whether the service is actually
		// playing.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isCurrentTrack()
	{
		// Uses the playlist's own current index rather than the service's track index.
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Recomputes the three download-related options items and invalidates the menu only when a
	 * visibility changed, so it can be called from every broadcast without rebuilding the menu
	 * each time.
	 */
	private void updateMenuItems()
	{
		boolean needUpdate = false;

		if (audioCacheService != null && playlist != null)
		{
			String uri = getCurrentUri();

			boolean download = false;

			// Only remote items that are not yet cached count as downloadable. Local and asset
			// items leave download false, which also hides the cancel item.
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				if (item.isRemote())
				{
					download = !audioCacheService.hasFile(uri);
				}
			}

			if (downloadItem != null)
			{
				boolean visible = downloadItem.isVisible();
				// Requires both a missing file and a state that canDownload accepts, so a queued
				// file hides this item and shows the cancel item instead.
				boolean canShow = download && canDownload(uri);

				if (visible != canShow)
				{
					downloadItem.setVisible(canShow);
					needUpdate = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				boolean visible = cancelDownloadItem.isVisible();
				// Here the cancel item follows the DOWNLOADING state only.
				boolean canShow = download && isDownloading(uri);

				if (visible != canShow)
				{
					cancelDownloadItem.setVisible(canShow);
					needUpdate = true;
				}
			}

			if (deleteItem != null)
			{
				boolean visible = deleteItem.isVisible();
				// Delete depends on the cached file alone, whatever kind of item is shown.
				boolean canShow = audioCacheService.hasFile(getCurrentUri());

				if (visible != canShow)
				{
					deleteItem.setVisible(canShow);
					needUpdate = true;
				}
			}
		}
		else
		{
			// With no cache service or no playlist, none of the three items can act, so each
			// visible one is hidden.
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				needUpdate = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				needUpdate = true;
			}

			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				needUpdate = true;
			}
		}

		// One invalidation covers any number of changes made above.
		if (needUpdate)
		{
			supportInvalidateOptionsMenu();
		}
	}

	private boolean isDownloading(String uri)
	{
		boolean result = false;

		if (audioCacheService != null)
		{
			CacheItem.CacheState status = audioCacheService.getStatus(uri);
			// Only the active DOWNLOADING state counts; QUEUED does not.
			result = status == CacheState.DOWNLOADING;
		}

		return result;
	}

	private boolean isQueuedOrDownloading(String uri)
	{
		boolean result = false;

		if (audioCacheService != null)
		{
			CacheItem.CacheState status = audioCacheService.getStatus(uri);
			// Counts both the waiting and the active states, which is the set for which the
			// context menu offers cancel.
			result = status == CacheState.QUEUED
					|| status == CacheState.DOWNLOADING;
		}

		return result;
	}

	/**
	 * Sends a play request for the shown track or queues a download, depending on where the file
	 * lives and on the mode. Local and asset files play directly. Live streams do nothing here.
	 * Remote files play from the cache when a copy exists; otherwise they stream in STREAM mode,
	 * and in any other mode a download is requested. Nothing happens if trackIndex is not a valid
	 * index.
	 */
	private void playWithMode(PlayerMode mode)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(trackIndex))
			{

				if (audioService != null)
				{
					// The service is given this playlist and marked active before the intent, so
					// TRACK_INDEX in the intent refers to positions in this list.
					audioService.setPlaylist(playlist);

					audioService.playerType = 2;
					audioService.setActive(true);
				}

				AudioItem item = playlist.getItem(trackIndex);
				if (item != null)
				{
					if (item.isLocalFile() || item.isAssetFile())
					{
						Intent intent = new Intent("com.SoldeDex.andapps17.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
						intent.putExtra("com.SoldeDex.andapps17.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.SoldeDex.andapps17.extra.PLAYER_TYPE", 2);
						// Playback resumes where the bar points. For example, a bar at 90000
						// starts playback at 90000 ms. The same value is stored as the file's
						// saved progress.
						int seekTo = getSeekPosition();
						intent.putExtra("com.SoldeDex.andapps17.extra.SEEK_TO", seekTo);
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(item.uri, seekTo);
						}
						updateStatusState(CacheState.PLAYING);
						startAndBindService(intent);
					}
					else if (item.isLiveStream())
					{
						// Nothing to play for this kind of item
					}
					else if (item.isRemote())
					{
						if (audioCacheService != null)
						{
							if (audioCacheService.hasFile(item.uri))
							{
								Intent intent = new Intent("com.SoldeDex.andapps17.audio.action.PLAY", null,
										getApplicationContext(), AudioService.class);
								intent.putExtra("com.SoldeDex.andapps17.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.SoldeDex.andapps17.extra.PLAYER_TYPE", 2);
								int seekTo = getSeekPosition();
								intent.putExtra("com.SoldeDex.andapps17.extra.SEEK_TO", seekTo);
								audioCacheService.setProgress(item.uri, seekTo);

								// If the service is already on this file and streaming it, the
								// label stays STREAMING; otherwise the cached copy is about to
								// play and the label shows PLAYING.
								boolean isPlaying = audioService != null
										&& isCurrentFile(audioService.getCurrentItem().uri)
										&& audioService.isStreaming();

								CacheState newStatus = isPlaying ? CacheState.STREAMING : CacheState.PLAYING;
								updateStatusState(newStatus);
								startAndBindService(intent);
							}
							else if (mode == PlayerMode.STREAM)
							{
								Intent intent = new Intent("com.SoldeDex.andapps17.audio.action.PLAY", null,
										getApplicationContext(), AudioService.class);
								intent.putExtra("com.SoldeDex.andapps17.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.SoldeDex.andapps17.extra.PLAYER_TYPE", 2);
								int seekTo = getSeekPosition();
								intent.putExtra("com.SoldeDex.andapps17.extra.SEEK_TO", seekTo);
								audioCacheService.setProgress(item.uri, seekTo);

								// This is the reverse case: if the service already plays a cached
								// copy of this file, the label shows PLAYING, and otherwise
								// STREAMING.
								boolean isPlaying = audioService != null
										&& isCurrentFile(audioService.getCurrentItem().uri)
										&& audioService.isPlayingCachedFile();

								CacheState newStatus = isPlaying ? CacheState.PLAYING : CacheState.STREAMING;
								updateStatusState(newStatus);
								startAndBindService(intent);
							}
							else
							{
								// Download mode: a download is requested only if canDownload
								// accepts the current state and the uri is not empty.
								if (canDownload(item.uri))
								{
									String fileUri = item.uri;
									if (fileUri != null && fileUri.length() > 0)
									{
										// External storage must be available before a download is
										// requested; otherwise a toast reports the problem and
										// nothing is queued.
										if (StorageUtils.isExternalStorageAvailable())
										{
											// The current bar position is saved first, so the
											// episode can resume there once the download finishes.
											audioCacheService.setProgress(item.uri, getSeekPosition());
											if (!audioCacheService.download(fileUri, true))
											{
												Toast.makeText(this, R.string.error_unable_to_start_download,
														Toast.LENGTH_LONG).show();
											}
										}
										else
										{
											Toast.makeText(this, R.string.error_external_storage_not_available,
													Toast.LENGTH_LONG).show();
										}
									}
								}
							}
						}
						else
						{
							// A remote file cannot be streamed, played from the cache or
							// downloaded without the cache service, so the user is told the cache
							// is unreachable.
							Toast.makeText(this, R.string.error_unable_to_access_cache,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	/**
	 * The service is started so it keeps running on its own, and then bound only if no connection
	 * exists yet. When it is already bound, onServiceConnected will not fire again, so the seek
	 * bar is refreshed here instead.
	 */
	private void startAndBindService(Intent intent)
	{
		startService(intent);
		if (!serviceBound)
		{
			// Marked before bindService so onStop unbinds even if the connection has not
			// completed.
			serviceBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			refreshSeekBar();
		}
	}

	/**
	 * Returns 0 when the seek bar is not in the layout, so playback then starts from the
	 * beginning.
	 */
	private int getSeekPosition()
	{
		if (getSeekBar() != null)
		{
			return seekBar.getProgress();
		}

		return 0;
	}

	/**
	 * Shows either play or pause, never both. The controls container gets the matching listener,
	 * so a tap anywhere on it does what the visible button would do.
	 */
	private void updateControlButtons(boolean isPlaying)
	{
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (controlsView == null)
		{
			controlsView = findViewById(R.id.buttons);
		}

		if (controlsView != null)
		{
			controlsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}

		if (playButton != null)
		{
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null)
		{
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}

	}

	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		// Only the seek bar and the current time are reset; the total-time label keeps its value.
		setCurrentTime("0:00");
	}

	/**
	 * Copies the service's playback state into the buttons, seek bar, blinking label and status
	 * line. Preparing shows the buffering text only for a remote item that is not cached yet.
	 * Nothing happens while the service is unbound.
	 */
	private void syncWithService()
	{
		if (audioService != null)
		{
			boolean isPlaying = audioService.isPlaying();

			updateControlButtons(isPlaying);

			AudioService.PlaybackState state = audioService.getState();
			if (state == AudioService.PlaybackState.Playing)
			{
				refreshSeekBar();
				stopBlinking();

				String uri = getCurrentUri();
				// A more specific cache state, such as STREAMING or DOWNLOADED, takes precedence
				// over the generic PLAYING label.
				CacheItem.CacheState status = getCacheStateOr(uri, CacheItem.CacheState.PLAYING);
				updateStatusState(status);

			}
			else if (state == AudioService.PlaybackState.Paused)
			{
				startBlinking();
				updateStatusState(CacheItem.CacheState.PAUSED);
			}
			else if (state == AudioService.PlaybackState.Stopped)
			{
				resetSeekBar();
				stopBlinking();

				String uri = getCurrentUri();
				CacheItem.CacheState status = getCacheStateOr(uri, CacheItem.CacheState.STOPPED);
				updateStatusState(status);
			}
			else if (state == AudioService.PlaybackState.Preparing)
			{
				stopBlinking();

				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);

					if (item != null)
					{
						boolean needDownload = item.isRemote()
								&& (audioCacheService == null || !audioCacheService.hasFile(item.uri));

						if (needDownload)
						{
							setStatusText(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the cache service's state for the file, or alternateState when that state is NONE or
	 * the cache is unbound. For example, an uncached file with alternateState STOPPED yields
	 * STOPPED.
	 */
	private CacheItem.CacheState getCacheStateOr(String fileName, CacheState alternateState)
	{
		CacheItem.CacheState status = CacheItem.CacheState.NONE;
		if (audioCacheService != null)
		{
			status = audioCacheService.getStatus(fileName);
		}

		if (status == CacheItem.CacheState.NONE)
		{
			status = alternateState;
		}
		return status;
	}

	private void refreshSeekBar()
	{
		// The view is looked up again on every call, unlike getSeekBar, which reuses a cached
		// reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null)
		{
			boolean isSameList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());

			boolean isCurrentEpisode = isSameList && audioService.trackIndex == trackIndex;

			// Live values are used only when the service has a prepared player on this very
			// episode. For any other episode the saved progress from the cache is shown instead.
			if (audioService.isPrepared() && isCurrentEpisode)
			{
				// Duration and position are in milliseconds, the same unit showTrack uses when it
				// sets the maximum from item.duration * 1000.
				seekBar.setMax(audioService.getDuration());

				int current = audioService.getCurrentPosition();
				if (current > 0)
				{
					seekBar.setProgress(current);
					setCurrentTime(TimeFormatter.formatMillis(current));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int total = audioService.getDuration();

				setTotalTime(total > 0 ? TimeFormatter.formatMillis(total)
						: "0:00");

				// Starts the one-second update loop. progressUpdater posts itself again only while
				// the service keeps playing.
				if (audioService.isPlaying())
				{
					// Now, kick off the progress loop
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				AudioItem item = null;

				if (playlist != null)
				{
					item = playlist.getItem(trackIndex);
				}

				// Restores the position saved for this uri, for example 90000 ms from an earlier
				// session. Without a cache service or an item the bar drops to 0 and the time
				// label keeps its text.
				if (audioCacheService != null && item != null)
				{
					int progress = audioCacheService.getProgress(item.uri);

					if (progress > 0)
					{
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatMillis(progress));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
			}

			// A new listener is installed on each refresh and replaces the old one.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only drags by the user are handled, so setProgress calls made by this class
					// do not feed back into a seek.
					if (fromUser && audioService != null)
					{
						boolean isSameList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isCurrentEpisode = isSameList && audioService.trackIndex == trackIndex;

						// The service seeks only when it is on this episode. Otherwise the moved
						// bar only records a position, which playWithMode later reads as the start
						// point.
						if (isCurrentEpisode)
						{
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatMillis(progress));
						if (audioCacheService != null)
						{
							// The position is saved in either case so it survives leaving the
							// screen.
							audioCacheService.setProgress(getCurrentUri(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});

			// The pause button is shown only when the service is playing this episode, not just
			// any track.
			boolean isPlaying = audioService.isPlaying() && isCurrentEpisode;
			updateControlButtons(isPlaying);
		}
	}

	private void setTotalTime(String timeString)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(timeString);
		}
	}

	private void setCurrentTime(String timeString)
	{
		if (statusView == null)
		{
			statusView = (TextView) findViewById(R.id.time_current);
		}

		if (statusView != null)
		{
			statusView.setText(timeString);
		}
	}

	private void setStatusText(String text)
	{
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}

		if (statusText != null)
		{
			statusText.setText(text);
		}
	}

	/**
	 * Makes index the shown episode and fills the title, track counter, date and description
	 * views. It then refreshes status, download progress, seek bar range and position, menus and
	 * controls. An index with no item leaves everything unchanged, including trackIndex.
	 */
	private void showTrack(int index)
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				trackIndex = index;

				String title = item.title;
				String description = item.description;

				String dateString = "";

				// Publish date
				if (item.pubDate != null && item.pubDate.length() > 0)
				{
					// A parseable date is shown relative to now at minute resolution with
					// abbreviated units, for example an episode published three hours ago. A date
					// that cannot be parsed is shown as the raw feed text.
					Date date = DateParser.parse(item.pubDate);
					Date now = new Date();
					if (date != null)
					{
						dateString = DateUtils.getRelativeTimeSpanString(
								date.getTime(), now.getTime(),
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else
					{
						dateString = item.pubDate;
					}
				}

				TextView tView = (TextView)findViewById(R.id.title_text);
				if (tView != null)
				{
					tView.setText(title);
				}

				tView = (TextView)findViewById(R.id.track_text);
				if (this.trackIndex != -1 && playlist != null)
				{
					// The counter is one-based: trackIndex 0 in a 12-item playlist passes 1 and 12
					// to the x_of_y string.
					String trackString = getString(R.string.x_of_y,
							this.trackIndex + 1, playlist.size());

					if (tView != null)
					{
						tView.setText(trackString);
						tView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (tView != null)
					{
						tView.setVisibility(View.GONE);
					}
				}

				tView = (TextView)findViewById(R.id.date_text);
				if (dateString != null && dateString.length() > 0)
				{
					if (tView != null)
					{
						tView.setText(dateString);
						tView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (tView != null)
					{
						tView.setVisibility(View.GONE);
					}
				}

				tView = (TextView)findViewById(R.id.description_text);
				if (tView != null)
				{
					// A missing description is replaced with the no_description string rather than
					// left blank.
					tView.setText(description != null ? description :
							getString(R.string.no_description));
				}

				int visibility = "".length() > 0 ? View.VISIBLE : View.GONE;
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = (View)findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);

				if ("".length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(visibility);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(visibility);
					}

					if (artistText != null)
					{
						artistText.setText("");
						artistText.setVisibility(visibility);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(visibility);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(visibility);
					}

					if (artistText != null)
					{
						artistText.setVisibility(visibility);
					}
				}

				// The status line follows the cache state of the newly shown uri.
				updateCacheStatus(item.uri);

				CacheItem.CacheState cacheState = getCacheState(item.uri);

				// The download bar stays visible only while this episode is downloading, so
				// switching episodes hides a bar that belongs to another file.
				if (cacheState != CacheState.DOWNLOADING)
				{
					hideDownloadProgress();
				}

				// The duration is in seconds and the bar works in milliseconds, so 1500 s becomes
				// a maximum of 1500000. With no positive duration, the previous maximum and
				// total-time label stay as they were.
				if (item.duration > 0)
				{
					String duration = TimeFormatter.formatSeconds(item.duration);

					setTotalTime(duration);
					if (getSeekBar() != null)
					{
						seekBar.setMax(item.duration * 1000);
					}
				}

				// Saved progress is restored after the duration is set, so the old maximum does
				// not cut a saved value beyond it.
				restoreProgress(item.uri);

				// Menus are refreshed before syncWithService so they reflect the new trackIndex.
				updateGotoItem();
				updateMenuItems();

				syncWithService();

				String name = getActivityTitleForAnalytics();
				name = "Podcast";
				name = name + " (" + AppNameResolver.getName(this, lookupId) + ")";
			}
		}
	}

	/**
	 * Only a positive saved position is applied. A missing or zero value leaves the bar as it is,
	 * and an unbound cache skips the restore entirely.
	 */
	private void restoreProgress(String fileName)
	{
		if (audioCacheService != null)
		{
			int progress = audioCacheService.getProgress(fileName);

			if (progress > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatMillis(progress));
				}
			}
		}
	}

	/**
	 * Caches the view reference the first time it is found. The downloader receiver reuses the
	 * same field when it shows progress.
	 */
	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}

		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}

	}

	/**
	 * Does nothing while the cache service is unbound, so the previous status text remains.
	 */
	private void updateCacheStatus(String fileName)
	{
		if (audioCacheService != null)
		{
			CacheItem.CacheState status = audioCacheService.getStatus(fileName);
			updateStatusState(status);
		}
	}

	/**
	 * True when the service holds this playlist at the shown index, whether it is playing, paused
	 * or stopped. It is false while the service is unbound.
	 */
	private boolean isCurrentTrackPlaying()
	{
		boolean result = false;
		if (audioService != null && playlist != null)
		{
			result = playlist.isSamePlaylist(audioService.getPlaylist())
					&& audioService.trackIndex == trackIndex;
		}

		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The local broadcast manager is fetched before onStart, which registers the receivers
		// with it.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1585086465_a88813c79d_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			// The stub is replaced by the episode controls layout. The play and pause buttons
			// looked up just below exist only after this inflation.
			stub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking the
			// stub's id.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// Registering the buttons and the controls container for a context menu makes a long
			// press open onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (controlsView == null)
		{
			controlsView = findViewById(R.id.buttons);
		}

		if (controlsView != null)
		{
			registerForContextMenu(controlsView);
		}

		if (lookupId == -1)
		{
			lookupId = AppNameResolver.getIndex(this, "com.SoldeDex.andapps17.Podcast_1585086465_a88813c79d");
		}

		if (savedInstanceState != null)
		{
			// Reads the key that onSaveInstanceState writes.
			trackIndex = savedInstanceState.getInt("Track");

			if (playlist != null)
			{
				if (trackIndex != -1)
				{
					showTrack(trackIndex);
				}
			}
		}

		if (playlist != null)
		{
			if (trackIndex == -1)
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					// Launch intents name the episode through the TRACK_INDEX extra, which
					// defaults to -1.
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					playlist = Podcast_1585086465_a88813c79d_PlaylistManager.getCurrentPlaylist();
					showTrack(index);
				}
			}
		}

		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The hardware volume keys now change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 makes applyTextColor take the text color from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyTextColor(-1);
	}

	/**
	 * Called when an existing instance is brought back with a new intent. setIntent replaces the
	 * stored intent so later reads of TRACK_INDEX see the new value. A -1 index keeps the current
	 * episode on screen.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);

			// The manager's current playlist replaces the old one only when it exists.
			Playlist newPlaylist = Podcast_1585086465_a88813c79d_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
			{
				playlist = newPlaylist;
			}

			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1)
			{
				showTrack(index);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saved under "Track", the key onCreate reads back.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The playlist is taken from the manager the first time the activity starts and kept
		// across later restarts.
		if (playlist == null)
		{
			playlist = Podcast_1585086465_a88813c79d_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null)
		{
			int index = -1;
			// A track already on screen is shown again, which refreshes views that may have
			// changed while the activity was stopped. Otherwise the intent's index is used.
			if (trackIndex != -1)
			{
				index = trackIndex;
				showTrack(index);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					index = intent.getIntExtra("TRACK_INDEX", -1);

					if (index != -1)
					{
						showTrack(index);
					}
				}
			}
		}

		// Read on every start, so a mode changed in preferences applies as soon as the user comes
		// back.
		playMode = PodcastPreferences.getPlayerMode(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			// The START action is only bound, not started. The service runs on its own only after
			// a play request calls startService.
			Intent intent = new Intent("com.SoldeDex.andapps17.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.SoldeDex.andapps17.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBinding)
		{
			cacheBinding = true;
			Intent intent = new Intent("com.SoldeDex.andapps17.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			// The cache service is both started and bound. BIND_IMPORTANT asks the system to treat
			// it as important as this client while bound.
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && audioCacheService != null)
		{
			// When the cache is already bound, onServiceConnected will not run again, so the same
			// switchTo and loadFile sequence is repeated here, in the same order.
			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.loadFile("Podcast_1585086465_a88813c79d_cache.dat");
		}

		// Register audio service receiver
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.SoldeDex.andapps17.broadcast.STATE_CHANGED");
			filter.addAction("com.SoldeDex.andapps17.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.SoldeDex.andapps17.broadcast.POSITION_CHANGED");
			filter.addAction("com.SoldeDex.andapps17.broadcast.TRACK_CHANGED");
			filter.addAction("com.SoldeDex.andapps17.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}


		// Register file downloader receiver
		if (fileDownloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.SoldeDex.andapps17.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.SoldeDex.andapps17.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.SoldeDex.andapps17.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.SoldeDex.andapps17.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		// Register audio cache service receiver
		if (audioCacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.SoldeDex.andapps17.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.SoldeDex.andapps17.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.SoldeDex.andapps17.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.SoldeDex.andapps17.AudioCache.broadcast.DELETED");
			filter.addAction("com.SoldeDex.andapps17.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.SoldeDex.andapps17.AudioCache.broadcast.ERROR");
			filter.addAction("com.SoldeDex.andapps17.AudioCache.broadcast.LOADED");
			filter.addAction("com.SoldeDex.andapps17.AudioCache.broadcast.DOWNLOADING");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}

		// On a first start audioService is still null and this does nothing. The audio connection
		// callback refreshes the bar once the service arrives.
		refreshSeekBar();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Saving happens before the reference is dropped below, so positions and states recorded
		// during this session reach storage.
		AudioCacheService.requestSave(this, audioCacheService);

		if (serviceBound || serviceBinding)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}

		if (cacheBound || cacheBinding)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Cached view references are cleared so they are looked up again after a restart. Clearing
		// seekBar also ends a running progressUpdater loop at its next tick.
		statusText = null;
		seekBar = null;
	}

	/**
	 * Tints the controls area and episode header with the toolbar's primary color. -1 means no
	 * color was provided, in which case the backgrounds are left alone but the text color is still
	 * applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int textColor)
	{
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}

			LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
			if (header != null)
			{
				header.setBackgroundColor(toolbarColor);
			}
		}

		applyTextColor(textColor);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	// Context menu items
	private static final int CONTEXT_ITEM_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_ITEM_DOWNLOAD = 12;
	private static final int CONTEXT_ITEM_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_ITEM_STREAM = 14;
	private static final int CONTEXT_ITEM_PLAY = 15;
	private static final int CONTEXT_ITEM_PAUSE = 16;
	private static final int CONTEXT_ITEM_STOP = 17;
	private static final int CONTEXT_ITEM_REWIND = 18;
	private static final int CONTEXT_ITEM_DELETE = 19;

	/**
	 * Builds the long-press menu for the play and pause controls. It stays empty unless both the
	 * cache service and a playlist are present. Remote episodes that are not cached get download,
	 * cancel and stream choices; all other episodes get play, pause and stop. Rewind and delete
	 * are added in both cases when they apply.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		// Returns early on a null menu, so the calls that follow do not dereference it.
		if (menu == null)
		{
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isRemote() && !audioCacheService.hasFile(getCurrentUri()))
			{
				if (downloadEnabled && canDownload(getCurrentUri()))
				{
					addMenuItem(menu, CONTEXT_ITEM_DOWNLOAD_AND_PLAY,
							R.string.audio_context_menu_download_and_play);

					addMenuItem(menu, CONTEXT_ITEM_DOWNLOAD,
							R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentUri()))
				{
					addMenuItem(menu, CONTEXT_ITEM_CANCEL_DOWNLOAD,
							R.string.audio_context_menu_cancel_download);
				}

				String fileName = getCurrentUri();

				CacheState cacheState = getCacheState(fileName);

				// Streaming is not offered while the file is already streaming, downloading,
				// downloaded, playing or paused. For example, a file in QUEUED or ERROR can still
				// be streamed.
				boolean canStream = cacheState != CacheState.STREAMING
						&& cacheState != CacheState.DOWNLOADING
						&& cacheState != CacheState.DOWNLOADED
						&& cacheState != CacheState.PLAYING
						&& cacheState != CacheState.PAUSED;

				if (canStream)
				{
					addMenuItem(menu, CONTEXT_ITEM_STREAM, R.string.audio_context_menu_stream);
				}

				// isCurrentTrackPlaying is false when audioService is null, so audioService is
				// dereferenced only when it is bound.
				if (isCurrentTrackPlaying() && audioService.isPlaying())
				{
					addMenuItem(menu, CONTEXT_ITEM_PAUSE, R.string.audio_context_menu_pause);
				}

				if (isCurrentTrackPlaying()
						&& (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, CONTEXT_ITEM_STOP, R.string.audio_context_menu_stop);
				}
			}
			else
			{
				if (audioService != null)
				{
					if (!isCurrentTrackPlaying() || !audioService.isPlaying())
					{
						addMenuItem(menu, CONTEXT_ITEM_PLAY, R.string.audio_context_menu_play);
					}

					if (isCurrentTrackPlaying() && audioService.isPlaying())
					{
						addMenuItem(menu, CONTEXT_ITEM_PAUSE, R.string.audio_context_menu_pause);
					}

					if (isCurrentTrackPlaying()
							&& (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItem(menu, CONTEXT_ITEM_STOP, R.string.audio_context_menu_stop);
					}
				}
				else
				{
					// audioService is null on this branch, so isCurrentTrackPlaying returns false
					// and the condition is decided before audioService is dereferenced. Play is
					// offered as the only playback choice.
					if (!isCurrentTrackPlaying() || !audioService.isPlaying())
					{
						addMenuItem(menu, CONTEXT_ITEM_PLAY, R.string.audio_context_menu_play);
					}
				}
			}


			// Reads the seekBar field directly, so after onStop clears it no rewind entry appears
			// until the bar is looked up again.
			if (seekBar != null && (seekBar.getProgress() > 0))
			{
				addMenuItem(menu, CONTEXT_ITEM_REWIND, R.string.audio_context_menu_rewind);
			}

			// Delete is offered only for a file that exists in the cache.
			if (audioCacheService.hasFile(getCurrentUri()))
			{
				addMenuItem(menu, CONTEXT_ITEM_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Carries out a context menu choice for the shown episode. Download, cancel and delete go to
	 * the cache service, or to a started AudioCacheService intent when the binding is missing.
	 * Play and stream go through playWithMode, and pause, stop and rewind go through the audio
	 * service. Unknown ids fall through to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AudioItem audioItem = null;
		Intent intent = null;

		switch (item.getItemId())
		{
			case CONTEXT_ITEM_DOWNLOAD_AND_PLAY:
				if (playlist != null)
				{
					audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						// A fresh id from IdGenerator ties the pending intent to its own
						// notification.
						int notificationId = IdGenerator.nextId();

						PendingIntent playIntent = Podcast_1585086465_a88813c79d.createPlayIntent(this,
								playlist, trackIndex, audioItem.title,
								notificationId);
						if (audioCacheService != null)
						{
							// The pending play intent lets the cache service start this episode
							// once the download completes.
							audioCacheService.downloadFile(getCurrentUri(), false, true, playIntent);
						}
						else
						{
							// Without a bound cache service, the same request is sent as a
							// started-service intent with the autoplay extras attached.
							intent = new Intent("com.SoldeDex.andapps17.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.SoldeDex.andapps17.extra.FROM_URI", getCurrentUri());
							intent.putExtra("com.SoldeDex.andapps17.extra.AUTOPLAY", true);
							intent.putExtra("com.SoldeDex.andapps17.extra.AUTOPLAY_INTENT", playIntent);
							startService(intent);
						}
						break;
					}
				}
				return true;

			case CONTEXT_ITEM_DOWNLOAD:
				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentUri(), false);
				}
				else
				{
					intent = new Intent("com.SoldeDex.andapps17.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.SoldeDex.andapps17.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.SoldeDex.andapps17.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			// Play and stream break out of the switch, so they reach the title lookup after it and
			// return true.
			case CONTEXT_ITEM_PLAY:
				playWithMode(playMode);
				break;

			case CONTEXT_ITEM_STREAM:
				playWithMode(PlayerMode.STREAM);
				break;

			case CONTEXT_ITEM_PAUSE:
				if (isCurrentTrackPlaying())
				{
					pausePlayback();
				}
				return true;

			case CONTEXT_ITEM_STOP:
				if (isPlaylistPlaying())
				{
					intent = new Intent("com.SoldeDex.andapps17.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			case CONTEXT_ITEM_REWIND:
				if (isPlaylistPlaying())
				{
					// isPlaylistPlaying is false while the service is unbound, so seekTo is called
					// only on a live service.
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						// The saved progress that is cleared belongs to the playlist's current
						// item, which is the one the service is on, not necessarily the one shown.
						AudioItem episode = playlist.getCurrentItem();
						if (episode != null)
						{
							audioCacheService.setProgress(episode.uri, 0);
						}
					}

					if (getSeekBar() != null)
					{
						// The bar is reset only when this screen shows the track the service is
						// on; otherwise it keeps showing the other episode's position.
						if (isCurrentTrackPlaying())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;

			case CONTEXT_ITEM_CANCEL_DOWNLOAD:
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return true;

			case CONTEXT_ITEM_DELETE:
				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(getCurrentUri());
				}
				else
				{
					intent = new Intent("com.SoldeDex.andapps17.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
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

	// Options menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The references kept here let updateMenuItems and updateGotoItem change visibility later
		// without searching the menu again.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShare)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The superclass finishes the menu using the same inflater.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Runs each time the menu is shown or invalidated and sets every managed item from current
	 * state. The download items additionally require downloadEnabled.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				// Shown when another track of this playlist is the current one
				gotoTrackItem.setVisible(playing
						&& (index != -1)
						&& (index != trackIndex));
			}
			else
			{
				gotoTrackItem.setVisible(false);
			}
		}

		// Unlike updateMenuItems, this check also requires downloadEnabled, so disabling downloads
		// hides all three items here.
		if (downloadEnabled && audioCacheService != null && playlist != null)
		{
			String fileName = getCurrentUri();

			boolean download = false;
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				if (item.isRemote())
				{
					download = !audioCacheService.hasFile(fileName);
				}
			}

			if (downloadItem != null)
			{
				downloadItem.setVisible(download && canDownload(fileName));
			}

			if (cancelDownloadItem != null)
			{
				// Here the cancel item is shown for QUEUED as well as DOWNLOADING.
				cancelDownloadItem.setVisible(download && isQueuedOrDownloading(fileName));
			}

			if (deleteItem != null)
			{
				deleteItem.setVisible(audioCacheService.hasFile(getCurrentUri()));
			}
		}
		else
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}

			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}

			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles options items for the shown episode. Every handled item returns true except
	 * preferences, which stores an intent and falls through to the shared startActivity below. Ids
	 * not listed here go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent = null;
		switch (item.getItemId())
		{
			case R.id.stop:
				if (isPlaylistPlaying())
				{
					intent = new Intent("com.SoldeDex.andapps17.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			case R.id.rewind:
				if (isPlaylistPlaying())
				{
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						AudioItem episode = playlist.getCurrentItem();
						if (episode != null)
						{
							audioCacheService.setProgress(episode.uri, 0);
						}
					}

					if (getSeekBar() != null)
					{
						if (isCurrentTrackPlaying())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;

			case R.id.download:
				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentUri(), false);
				}
				else
				{
					intent = new Intent("com.SoldeDex.andapps17.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.SoldeDex.andapps17.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.SoldeDex.andapps17.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case R.id.cancel_download:
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return true;

			case R.id.delete:
				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(getCurrentUri());
				}
				else
				{
					intent = new Intent("com.SoldeDex.andapps17.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.SoldeDex.andapps17.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;

			// Builds the text "title (artist, album, date) uri", where each of the three parts is
			// optional. For example, a title and a parseable date with no artist or album give
			// "title (formatted date) uri".
			case R.id.share:
				String title = getTitle().toString();
				String message = "";

				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						String name = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String date = audioItem.pubDate;

						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = date != null && date.length() > 0;

						if (hasArtist || hasAlbum || hasDate)
						{
							Date theDate;
							name += " (";

							if (hasArtist)
							{
								name +=	artist;
								if (hasAlbum)
								{
									name += ", " + album;
								}

								if (hasDate)
								{
									theDate = DateParser.parse(date);
									if (theDate != null)
									{
										name += ", " + DateUtils.formatDateTime(this, theDate.getTime(),
												DateUtils.FORMAT_ABBREV_ALL
														| DateUtils.FORMAT_SHOW_DATE);

									}
								}
							}
							else if (hasAlbum)
							{
								name += album;
								if (hasDate)
								{
									theDate = DateParser.parse(date);
									if (theDate != null)
									{
										name += ", " + DateUtils.formatDateTime(this, theDate.getTime(),
												DateUtils.FORMAT_ABBREV_ALL
														| DateUtils.FORMAT_SHOW_DATE);

									}
								}
							}
							else if (hasDate)
							{
								theDate = DateParser.parse(date);
								if (theDate != null)
								{
									name += DateUtils.formatDateTime(this, theDate.getTime(),
											DateUtils.FORMAT_ABBREV_ALL
													| DateUtils.FORMAT_SHOW_DATE);
								}
							}

							name += ")";
						}

						name += " ";
						name += audioItem.uri;

						message = name;
					}

					// With a playlist present, the built message replaces the activity title as
					// the text that is shared.
					title = message;
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				// The chosen text is passed into the listening_to format string and sent as plain
				// text to any app that accepts ACTION_SEND.
				shareIntent.putExtra(Intent.EXTRA_TEXT,
						getString(R.string.listening_to, title));
				startActivity(shareIntent);
				return true;

			case R.id.goto_current_track:
				int index = -1;
				if (playlist != null)
				{
					// Jumps to the playlist's current index, which is the track the service moved
					// to, and shows a toast when there is none.
					index = playlist.getCurrentIndex();

					if (index != -1)
					{
						showTrack(index);
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track,
								Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				return true;

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;
		}

		if (intent != null)
		{
			startActivity(intent);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{
		// The activity finishes before the default back handling runs.
		finish();
		super.onBackPressed();
	}

	// Listeners
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			playWithMode(playMode);
			getActivityTitleForAnalytics();
		}
	}

	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			pausePlayback();
		}
	}

	/**
	 * Kept as single instances so updateControlButtons can switch the container between them
	 * without creating new listeners.
	 */
	private Podcast_1585086465_a88813c79d_Episode.PlayClickListener playClickListener = new Podcast_1585086465_a88813c79d_Episode.PlayClickListener();
	private Podcast_1585086465_a88813c79d_Episode.PauseClickListener pauseClickListener = new Podcast_1585086465_a88813c79d_Episode.PauseClickListener();

	/**
	 * Runs once per second while the service plays. It updates the bar only when the service is on
	 * the shown episode. It stops rescheduling when playback stops or when onStop has cleared
	 * seekBar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar != null)
			{
				// Paused playback still gets one update, so the bar lands on the paused position,
				// but it does not schedule another tick.
				if (audioService != null && (audioService.isPlaying() || audioService.isPaused()))
				{
					boolean isSameList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrentEpisode = isSameList && audioService.trackIndex == trackIndex;

					if (isCurrentEpisode)
					{
						final int current = audioService.getCurrentPosition();
						if (current > 0)
						{
							seekBar.setProgress(current);
							setCurrentTime(TimeFormatter.formatMillis(current));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}

				if (audioService != null && audioService.isPlaying())
				{
					// Continue the progress update loop
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Reacts to cache service broadcasts for the shown episode. Every branch except LOADED
	 * compares the uri extra with getCurrentUri, so events for other files are ignored.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.SoldeDex.andapps17.AudioCache.broadcast.LOADED".equals(action))
			{
				final String filePath = intent.getStringExtra("com.SoldeDex.andapps17.extra.FILENAME");
				if (filePath != null)
				{
					// Only the two cache files this screen loads in onServiceConnected trigger a
					// menu refresh.
					if (filePath.equals("audio_cache.dat")
							|| filePath.equals("Podcast_1585086465_a88813c79d_cache.dat"))
					{

						updateMenuItems();
					}
				}
			}
			else if ("com.SoldeDex.andapps17.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.SoldeDex.andapps17.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentUri()))
					{
						updateMenuItems();
					}
				}
			}
			else if ("com.SoldeDex.andapps17.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.SoldeDex.andapps17.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fileName = intent.getStringExtra("com.SoldeDex.andapps17.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0)
				{
					if (fileName.equals(getCurrentUri()))
					{
						hideDownloadProgress();
						updateMenuItems();
						updateStatusState(CacheState.DOWNLOADED);

						// On completion the current playback position is saved with the DOWNLOADED
						// state when the service is on this track. Otherwise only the state is saved.
						if (audioCacheService != null && playlist != null)
						{
							// -1 marks that no live position is available, in which case only the
							// DOWNLOADED state is stored.
							int progress = -1;
							if (isCurrentTrackPlaying())
							{
								progress = audioService.getCurrentPosition();
							}

							if (progress != -1)
							{
								audioCacheService.setProgressWithStatus(
										fileName,
										progress,
										CacheState.DOWNLOADED);
							}
							else
							{
								audioCacheService.setStatus(fileName, CacheState.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.SoldeDex.andapps17.AudioCache.broadcast.DELETED".equals(action))
			{
				String fileName = intent.getStringExtra("com.SoldeDex.andapps17.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0)
				{
					if (fileName.equals(getCurrentUri()))
					{
						// The "deleted" text stays for 4500 ms. After that, the status line shows
						// PLAYING or PAUSED from the service, or the cache state when neither
						// applies.
						setStatusText(context.getString(R.string.status_deleted));

						if (handler != null)
						{
							handler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									if (audioService != null)
									{
										if (audioService.isPlaying())
										{
											updateStatusState(CacheState.PLAYING);
										}
										else if (audioService.isPaused())
										{
											updateStatusState(CacheState.PAUSED);
										}
										else if (audioCacheService != null)
										{
											updateStatusState(audioCacheService.getStatus(getCurrentUri()));
										}
									}
									else
									{
										if (audioCacheService != null)
										{
											updateStatusState(audioCacheService.getStatus(getCurrentUri()));
										}
									}

									updateMenuItems();
								}
							}, 4500L);
						}

						// The toast is shown immediately, independent of the delayed status
						// restore.
						Toast.makeText(Podcast_1585086465_a88813c79d_Episode.this, context.getString(R.string.downloaded_file_deleted),
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.SoldeDex.andapps17.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.SoldeDex.andapps17.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0)
				{
					if (fileName.equals(getCurrentUri()))
					{
						updateStatusState(CacheState.CANCELLED);
						updateMenuItems();
					}
				}
			}
			else if ("com.SoldeDex.andapps17.AudioCache.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.SoldeDex.andapps17.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0)
				{
					if (fileName.equals(getCurrentUri()))
					{
						String errorMessage = intent.getStringExtra("com.SoldeDex.andapps17.extra.ERROR_MESSAGE");

						if (errorMessage != null && errorMessage.length() > 0)
						{
							setStatusText(context.getString(R.string.error_message, errorMessage));
						}
						else
						{
							updateStatusState(CacheState.ERROR);
						}

						updateMenuItems();
					}
				}
			}
			else if ("com.SoldeDex.andapps17.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// This action names the file in the FILE extra, not in FROM_URI.
				String fileName = intent.getStringExtra("com.SoldeDex.andapps17.extra.FILE");
				if (fileName != null && fileName.length() > 0)
				{
					if (fileName.equals(getCurrentUri()))
					{
						String status = intent.getStringExtra("com.SoldeDex.andapps17.extra.STATUS");

						if (status != null)
						{
							// The STATUS extra must be the exact name of a CacheState constant;
							// Enum.valueOf throws IllegalArgumentException for any other text.
							CacheItem.CacheState cacheState = CacheState.valueOf(status);
							updateStatusState(cacheState);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	// File downloader service receiver
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.SoldeDex.andapps17.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.SoldeDex.andapps17.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentUri()))
					{
						long progress = intent.getLongExtra("com.SoldeDex.andapps17.extra.PROGRESS_BYTES", 0L);
						long total = intent.getLongExtra("com.SoldeDex.andapps17.extra.TOTAL_BYTES", 0L);

						// With a known total, the bar's maximum and value are both converted by
						// toProgressUnits, and the bar hides once the converted progress reaches
						// the converted total. A total of 0 means the size is unknown, so only the
						// byte count is shown.
						if (total > 0)
						{
							setStatusText(TimeFormatter.formatProgress(context, progress, total,
									context.getString(R.string.downloading_x_of_y_bytesize)));


							if (downloadProgress == null)
							{
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}

							if (downloadProgress != null)
							{
								downloadProgress.setMax(TimeFormatter.toProgressUnits(total));
								downloadProgress.setProgress(TimeFormatter.toProgressUnits(progress));

								boolean isVisible = TimeFormatter.toProgressUnits(progress) < TimeFormatter.toProgressUnits(total);
								downloadProgress.setVisibility(isVisible ? View.VISIBLE : View.GONE);
							}
						}
						else
						{
							setStatusText(TimeFormatter.formatByteCount(context, progress,
									context.getString(R.string.downloading_x_bytesize)));
						}

						// Refreshes the menus so the download, cancel and delete items follow the
						// new state.
						updateMenuItems();
					}
				}
			}
			else if ("com.SoldeDex.andapps17.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.SoldeDex.andapps17.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentUri()))
					{
						updateStatusState(CacheState.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
			else if ("com.SoldeDex.andapps17.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.SoldeDex.andapps17.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentUri()))
					{
						String errorMessage = intent.getStringExtra("com.SoldeDex.andapps17.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
						{
							setStatusText(context.getString(R.string.error_message, errorMessage));
						}
						else
						{
							updateStatusState(CacheState.ERROR);
						}

						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Updates the screen from audio service broadcasts: playback state, seek position, track
	 * changes and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.SoldeDex.andapps17.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.SoldeDex.andapps17.extra.STATE");
				int playerType = intent.getIntExtra("com.SoldeDex.andapps17.extra.PLAYER_TYPE", 0);
				AudioItem current = intent.getParcelableExtra("com.SoldeDex.andapps17.extra.CURRENT_ITEM");

				// A state change is applied only when it comes from player type 2, the playlist's
				// current index is the shown track and the broadcast item matches that current
				// item. Any other state change resets the controls to a stopped look.
				if (playerType == 2 && playlist != null && current != null
						&& playlist.getCurrentIndex() == trackIndex
						&& current.isSameItem(playlist.getCurrentItem()))
				{
					// The state extra must name a PlaybackState constant; valueOf is evaluated
					// again for each comparison below.
					updateControlButtons(AudioService.PlaybackState.valueOf(state) ==
							AudioService.PlaybackState.Playing);

					if (AudioService.PlaybackState.valueOf(state) ==
							AudioService.PlaybackState.Playing)
					{
						refreshSeekBar();
						stopBlinking();

						String fileName = getCurrentUri();
						CacheItem.CacheState status = getCacheStateOr(fileName, CacheItem.CacheState.PLAYING);
						updateStatusState(status);
					}
					else
					{
						if (AudioService.PlaybackState.valueOf(state) ==
								AudioService.PlaybackState.Paused)
						{
							startBlinking();
							updateStatusState(CacheState.PAUSED);
						}
						else if (AudioService.PlaybackState.valueOf(state) ==
								AudioService.PlaybackState.Stopped)
						{
							resetSeekBar();
							stopBlinking();

							String fileName = getCurrentUri();
							CacheItem.CacheState status = getCacheStateOr(fileName, CacheState.STOPPED);
							updateStatusState(status);
						}
						else if (AudioService.PlaybackState.valueOf(state) ==
								AudioService.PlaybackState.Preparing)
						{
							stopBlinking();

							if (playlist != null)
							{
								AudioItem item = playlist.getItem(trackIndex);

								if (item != null)
								{
									boolean needDownload = item.isRemote()
											&& (audioCacheService == null
											|| !audioCacheService.hasFile(item.uri));

									if (needDownload)
									{
										setStatusText(getString(R.string.buffering));
									}
								}
							}
						}
					}

					// When playback starts, the go-to item is refreshed because the current track
					// may now differ from the one shown.
					if (AudioService.PlaybackState.valueOf(state)
							== AudioService.PlaybackState.Playing)
					{
						updateGotoItem();
					}
				}
				else
				{
					resetSeekBar();
					updateControlButtons(false);
					stopBlinking();
				}
			}
			else if ("com.SoldeDex.andapps17.broadcast.POSITION_CHANGED".equals(action))
			{
				String fileName = intent.getStringExtra("com.SoldeDex.andapps17.extra.FILE");

				// isCurrentFile ignores a missing or empty FILE extra, so only positions for the
				// shown episode move the bar.
				if (isCurrentFile(fileName))
				{
					int seekPosition = intent.getIntExtra("com.SoldeDex.andapps17.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatMillis(seekPosition));
					}

					if (audioCacheService != null)
					{
						// Each reported position is also saved, so the episode resumes there
						// later.
						audioCacheService.setProgress(fileName, seekPosition);
					}
				}
			}
			else if ("com.SoldeDex.andapps17.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Nothing to update for the now playing text
			}
			else if ("com.SoldeDex.andapps17.broadcast.TRACK_CHANGED".equals(action))
			{
				int index = intent.getIntExtra("com.SoldeDex.andapps17.extra.TRACK_INDEX", -1);
				// When the service moves to another track, the screen follows it. A broadcast for
				// the track already shown is ignored.
				if (index != trackIndex)
				{
					showTrack(index);
				}
			}
			else if ("com.SoldeDex.andapps17.broadcast.ERROR".equals(action))
			{
				// The error state is shown only while the audio service is bound.
				if (audioService != null)
				{
					updateStatusState(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Receives the cache service once bound, switches it to the shared cache file and loads this
	 * podcast's cache file, then refreshes the shown episode's status, saved position and menus.
	 * onServiceDisconnected clears the reference and the bound flag.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName component, IBinder binder)
		{
			// The binder exposes the service through a reference object whose get() can return
			// null, which is checked below.
			audioCacheService = (AudioCacheService)
					((ServiceBinder) binder).service.get();

			cacheBound = true;
			if (audioCacheService != null)
			{
				audioCacheService.switchTo("audio_cache.dat");
				audioCacheService.loadFile("Podcast_1585086465_a88813c79d_cache.dat");

				if (playlist != null)
				{
					AudioItem episode = playlist.getItem(trackIndex);
					if (episode != null)
					{
						updateCacheStatus(episode.uri);

						// There might be a sound being played.
						boolean playing = audioService != null
								&& playlist.isSamePlaylist(audioService.getPlaylist())
								&& audioService.trackIndex == trackIndex;
						// The saved position is restored only when the service is not on this
						// episode, so a live position set by refreshSeekBar is not overwritten.
						if (!playing)
						{
							restoreProgress(episode.uri);
						}
					}

					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName component)
		{
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Reconciles the activity's playlist with the service's playlist once the audio service is
	 * bound. With no playlist of its own, the activity adopts the service's playlist when that
	 * playlist belongs to this activity. onServiceDisconnected clears the reference and the bound
	 * flag.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName component, IBinder binder)
		{
			audioService = (AudioService)((ServiceBinder)binder).service.get();
			// A service that is already gone leaves the binding flags as they are, so the activity
			// is not marked as bound.
			if (audioService == null)
			{
				return;
			}

			serviceBound = true;

			refreshSeekBar();

			if (playlist != null)
			{
				Playlist serviceCurrentPlaylist = audioService.getPlaylist();
				// An empty service playlist takes this one, tagged with player type 2.
				if (serviceCurrentPlaylist == null
						|| serviceCurrentPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else
				{
					boolean isSameList = playlist.isSamePlaylist(serviceCurrentPlaylist);
					if (isSameList)
					{
						// Adopting the service's instance shares one current index between both
						// sides.
						playlist = serviceCurrentPlaylist;
					}
					else
					{
						// A different list that is preparing, playing or paused is left in the
						// service so that its playback and progress are kept. In any other state,
						// this screen's playlist replaces it.
						if (serviceCurrentPlaylist.state == AudioService.PlaybackState.Preparing
								|| (serviceCurrentPlaylist.state == AudioService.PlaybackState.Playing)
								|| (serviceCurrentPlaylist.state == AudioService.PlaybackState.Paused))
						{
							// Don't erase progress
						}
						else
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}

				supportInvalidateOptionsMenu();

				if (audioService != null && playlist.getCurrentIndex() == trackIndex)
				{
					AudioService.PlaybackState state = audioService.state;
					// If the service is paused on this very item, the time label starts blinking
					// straight away instead of waiting for the next state broadcast.
					if (state == AudioService.PlaybackState.Paused)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
						{
							if (currentItem.isSameItem(audioService.getCurrentItem()))
							{
								startBlinking();
							}
						}
					}
				}
			}
			else
			{
				Playlist serviceCurrentPlaylist = audioService.getPlaylist();
				if (serviceCurrentPlaylist != null
						&& serviceCurrentPlaylist.size() > 0)
				{
					int playerType = audioService.getPlayerType();
					if (playerType == 2)
					{
						String className = Podcast_1585086465_a88813c79d_Episode.this.getClass().getName();

						// The service's playlist is adopted only if it names this activity class
						// or its owner name appears in this class name. The screen then shows the
						// service's current track.
						if (className.equals(serviceCurrentPlaylist.activityClassName)
								|| className.contains(serviceCurrentPlaylist.ownerName))
						{
							playlist = serviceCurrentPlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName component)
		{
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * Analytics use the same title string resource as the toolbar.
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast_1585086465_a88813c79d_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		// Inflates the episode layout that holds the music_controls stub used in onCreate.
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Lists the parent activities defined by a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Parent reachability is checked through the shared static helper.
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Sets themeColor and applies it to the play and pause icons and to the five text views of the
	 * controls and header.
	 */
	private void applyTextColor(int textColor)
	{
		// -1 means the color comes from the toolbar theme
		if (textColor == -1)
		{
			int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

			// A zero resource id means no toolbar theme is set, and themeColor keeps its previous
			// value.
			if (toolbarTheme != 0)
			{
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeAttributes(this, toolbarTheme));
			}
		}
		else
		{
			themeColor = textColor;
		}

		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null)
		{
			// SRC_IN replaces the icon's colors with themeColor while keeping the icon's shape.
			view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.pause);
		if (view != null)
		{
			view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(themeColor);
		}

		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null)
		{
			textView.setTextColor(themeColor);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(themeColor);
		}

		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null)
		{
			textView.setTextColor(themeColor);
		}

		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null)
		{
			textView.setTextColor(themeColor);
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Loads the ad into the same container that onCreate uses.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// No cleanup happens here; services and receivers are released in onStop.
		super.onDestroy();
	}
}
