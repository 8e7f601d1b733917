/*
 * Shows one episode of a loaded playlist and controls its playback and download. In onStart the
 * activity binds to AudioService for playback and to AudioCacheService for downloads, cached files
 * and saved per-file positions, and it unbinds both in onStop. showTrack fills the views for
 * trackIndex, then reads cache status and saved progress and syncs with the audio service. Local
 * broadcast receivers for audio state, downloader progress and cache events update the status
 * text, seek bar and menu items, and they skip broadcasts about any file other than the shown one.
 * Buttons, the context menu and the options menu reach playback through startPlayback,
 * pausePlayback or intents sent to the services. Many views are looked up lazily and kept in
 * fields, and onStop clears some of them so the next use looks them up again.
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

/**
 * Podcast Episode
 */
public class Podcast_1585086062_9868f10934_Episode extends AndromoActivity {
    /**
     * Bundle key under which onSaveInstanceState stores trackIndex and onCreate reads it back.
     */
    private static final String STATE_CURRENT_TRACK = "Track";
    /**
     * Static, so every instance shares it. It gates the download entries in the context menu and
     * the download items in onPrepareOptionsMenu, and nothing in this class assigns it.
     */
    private static boolean downloadEnabled = true;
    /**
     * Filled by getSeekBar, resetSeekBar or updateProgress and set back to null in onStop. The
     * progress ticker stops rescheduling once it finds this null.
     */
    private SeekBar seekBar;
    
    /**
     * Lazily found views. Each setter looks its view up on first use, so a null here only means it
     * has not been looked up yet.
     */
    private ProgressBar downloadProgress;
    private TextView currentTimeView, totalTimeView, statusView;
    private ImageButton playButton, pauseButton;
    private View controlsView;
    
    /**
     * Options menu items kept from onCreateOptionsMenu so their visibility can be switched later
     * without rebuilding the menu. They stay null until the menu has been created.
     */
    private MenuItem goToTrackItem;
    private MenuItem downloadItem, cancelDownloadItem, deleteItem;
    
    /**
     * Service instances taken from the binders. They are null before the connection callbacks run
     * and after onStop or a disconnect, so every use checks for null first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * The Requested flags are set as soon as a bind is issued, which stops onStart from binding
     * twice before the callback arrives. onStop resets both pairs after unbinding.
     */
    private boolean audioBindRequested, audioBound, cacheConnected, cacheStartRequested;

    
    /** Defines how episode is played */
    private PlayerMode playMode = PlayerMode.STREAM;
    
    /**
     * Default tint for the control icons and texts. applyTint replaces it with a theme or toolbar
     * text color.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * Static helper shared by all instances. It is only used to answer isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    
    /**
     * Prefers the cache service's status and falls back to defaultValue when there is no service
     * or the status is NONE. For example, while playing a file the service marks DOWNLOADED, this
     * returns DOWNLOADED, and with NONE it returns the PLAYING default.
     */
    private CacheItem.CacheState resolveCacheStatus(String fileUri, CacheItem.CacheState defaultValue) {
    	CacheItem.CacheState status = CacheItem.CacheState.NONE;

    	if (cacheService != null) {
    		status = cacheService.getStatus(fileUri);
    	}
    	
    	if (status != CacheItem.CacheState.NONE) {
    		return status;
    	} else {
    		return defaultValue;
    	}
    }
    
    
    @Override
    protected boolean isParentReachable() {
        // Reports whether the parent screen can be reached, passing the literal key "material" to
        // the shared navigation helper.
        return navigationHelper.isReachable(this, "material");
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
    	return false;
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    
    @Override
    protected boolean isDetailActivity() {
    	return true; 
    }
    
    @Override
    protected boolean isToolbarEnabled() {
    	return true;
    }
    
    /**
     * Last real toolbar background color from the swatch callback. It keeps its value when a
     * callback reports -1.
     */
    private int toolbarColor;
    
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // A value of -1 means no background color is available, so the control bar and header keep
        // their layout backgrounds. Text tinting still runs below.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            
            // Apply toolbar color to the music controller as well if it was found.
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
            	musicControls.setBackgroundColor(toolbarColor);
            }
            
            LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeader != null) {
            	episodeHeader.setBackgroundColor(toolbarColor);
            }
        }
        
        // Passing -1 on to applyTint makes it fall back to the toolbar theme's text color.
        applyTint(textColor);
    }
    
    
    /**
     * Picks the tint color, then applies it to the play and pause icons and to the time, status,
     * track and date texts. With -1 it reads the text color of the toolbar_theme attribute; if
     * that theme id is 0 the current tintColor stays. Views missing from the layout are skipped.
     */
    private void applyTint(int textColor) {
    	if (textColor == -1) {
    		int toolbarTheme = ThemeUtils.getThemeResourceId(Podcast_1585086062_9868f10934_Episode.this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
            	tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemeAttributes(this, toolbarTheme));
            }
    	} else {
    		tintColor = textColor;
    	}
    	
    	ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			// SRC_IN keeps the icon's alpha shape and replaces its colors with tintColor.
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
						
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
    		textView.setTextColor(tintColor);
		}
		
		textView = (TextView)findViewById(R.id.status_text);
		if (textView != null) {
    		textView.setTextColor(tintColor);
		}
		
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
    		textView.setTextColor(tintColor);
		}
		
		textView = (TextView)findViewById(R.id.track_text);
		if (textView != null) {
    		textView.setTextColor(tintColor);
		}

		textView = (TextView)findViewById(R.id.date_text);
		if (textView != null) {
    		textView.setTextColor(tintColor);
		}
    }
    
    /**
     * Lazy lookup. Callers that then use the seekBar field directly rely on this call having
     * filled it.
     */
    private SeekBar getSeekBar() {
    	if (seekBar == null) {
    		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	}
    	
    	return seekBar;
    }
    
    
    /**
     * startService delivers the command and keeps the service running as a started service. If not
     * yet bound, it also binds with the same intent, and the connection callback then refreshes
     * progress. If already bound, progress is refreshed here at once.
     */
    private void startAudioIntent(Intent intent) {
    	startService(intent);
        
        if (!audioBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateProgress();
        }
    }
    
    
    /**
     * Adds the item only when its id is not already in the menu, so entries added by the
     * superclass or by an earlier branch are not duplicated.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int id, int titleResourceId) {
    	 if (menu.findItem(id) == null) {
    		 menu.add(Menu.NONE, id, Menu.NONE, titleResourceId);
    	 }
    }
    
    
    /**
     * Set from the playlist manager or adopted from the audio service. When both hold the same
     * playlist it is replaced by the service's instance.
     */
    private Playlist playlist;
    /**
     * Stays -1 until onCreate resolves it through AppNameResolver.
     */
    int analyticsId = -1;
    /**
     * Index of the shown item in playlist. It is -1 until showTrack finds a real item, and it is
     * saved and restored through STATE_CURRENT_TRACK.
     */
    private int trackIndex = -1;
    /**
     * While false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean shareEnabled = false;
    /**
     * Visibility phase of the current time view, flipped on each blinker tick.
     */
    private boolean statusBlinkOn;
    /**
     * Runs the delayed status restore after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    
    /** 
     * Track item click listener, plays the track 
     */
    final private class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
        	// Starts playback in the mode from the preferences field.
        	startPlayback(playMode);
        	getActivityTitleForAnalytics();
        }
    }

    final private class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
        	// Does nothing unless the service is on this track.
        	pausePlayback();
        }
    }

    /**
	 * Plays the current episode in the given mode.
	 * @param playMode
	 */
	private void startPlayback(PlayerMode playMode) {
		// Does nothing without a playlist or a valid trackIndex. Local and asset files play at
		// once and live streams are ignored. A remote file plays from the cache if present,
		// streams when the mode is STREAM, and otherwise is only queued for download without
		// playing. The playMode parameter hides the field of the same name.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			
			// Set playlist on audio service. 
			if (audioService != null) {
    			// Hands this playlist to the service before the PLAY intent so its TRACK_INDEX
    			// refers to this list. Player type 2 matches the PLAYER_TYPE extra and the filter
    			// in AudioServiceReceiver.
    			audioService.setPlaylist(playlist);
    			audioService.playerType = 2;
    			
    			audioService.setActive(true);
    		}
			
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null) {
				if (currentItem.isLocalFile() || currentItem.isAssetFile()) {
	        		// SEEK_TO carries the seek bar position in milliseconds, since the bar's max
	        		// is the duration times 1000. A bar at 90000 resumes playback at 1:30, and the
	        		// same value is stored as the file's saved progress.
	        		Intent intent = new Intent("com.SoldeDex.andapps17.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
	                intent.putExtra("com.SoldeDex.andapps17.extra.TRACK_INDEX", trackIndex);
	                intent.putExtra("com.SoldeDex.andapps17.extra.PLAYER_TYPE", 2);
	                int seekTo = getSeekPosition();
	                intent.putExtra("com.SoldeDex.andapps17.extra.SEEK_TO", seekTo);
	                if (cacheService != null) {
	                	cacheService.setProgress(currentItem.uri, seekTo);
	                }
	                
	        		// The status is shown before the service reports a state, and later state
	        		// broadcasts overwrite it.
	        		showCacheStatus(CacheItem.CacheState.PLAYING);
	                startAudioIntent(intent);
				} else if (!currentItem.isLiveStream()) {
					if (currentItem.isRemote()) {
						if (cacheService != null) {
							if (cacheService.hasFile(currentItem.uri)) {
								// Use cached file for playback.
				        		Intent intent = new Intent("com.SoldeDex.andapps17.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				                intent.putExtra("com.SoldeDex.andapps17.extra.TRACK_INDEX", trackIndex);
				                intent.putExtra("com.SoldeDex.andapps17.extra.PLAYER_TYPE", 2);
				                int seekTo = getSeekPosition();
				                intent.putExtra("com.SoldeDex.andapps17.extra.SEEK_TO", seekTo);
								cacheService.setProgress(currentItem.uri, seekTo);
				                
				                CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
				                // A cached copy exists, but if the service is already streaming
				                // this same file the label stays STREAMING.
				                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
				                	status = CacheItem.CacheState.STREAMING;
				                }
				                showCacheStatus(status);
								startAudioIntent(intent);
							} else if (playMode == PlayerMode.STREAM) {
				        		Intent intent = new Intent("com.SoldeDex.andapps17.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				                intent.putExtra("com.SoldeDex.andapps17.extra.TRACK_INDEX", trackIndex);
				                intent.putExtra("com.SoldeDex.andapps17.extra.PLAYER_TYPE", 2);
				                int seekTo = getSeekPosition();
				                intent.putExtra("com.SoldeDex.andapps17.extra.SEEK_TO", seekTo);
								cacheService.setProgress(currentItem.uri, seekTo);
				                
				        		CacheItem.CacheState status = CacheItem.CacheState.STREAMING;
				                // The reverse of the cached case: while the service is already
				                // playing this file from the cache, PLAYING is shown instead of
				                // STREAMING.
				                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile()) {
				                	status = CacheItem.CacheState.PLAYING;
				                }
				                showCacheStatus(status);
				                startAudioIntent(intent);
							} else { 
								// Player mode is download. Check if file can be downloaded. 
								if (isDownloadable(currentItem.uri)) {
									String fileUri = currentItem.uri;
									if (fileUri != null && fileUri.length() > 0) {
										// Downloads need external storage, and a toast explains
										// when it is missing.
										if (StorageUtils.isExternalStorageAvailable()) {
											int seekTo = getSeekPosition();
											cacheService.setProgress(currentItem.uri, seekTo);
											// A false result from download means the download did
											// not start, which the toast reports.
											if (!cacheService.download(fileUri, true)) {
												Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
											}
										} else {
											Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
										}
									}
								}
							}
						} else { // cacheService == null
							// Without the cache service there is no way to check for a cached
							// copy, so a remote track does not play and the user gets a toast.
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
    }
    
    
	/** Pause playback */
	private void pausePlayback() {
		// Pauses only when the service holds this playlist and this track, so showing a different
		// episode never pauses another one. PAUSED is written to the cache before the PAUSE intent
		// goes out.
		if (audioService != null && playlist != null 
				&& playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
            if (cacheService != null) {
            	cacheService.setStatus(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
            }
			Intent intent = new Intent("com.SoldeDex.andapps17.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
	        startService(intent);
		}
	}
    
	
	/**
	 * Returns seek to position.
	 * @return
	 */
	private int getSeekPosition() {
		// Returns the seek bar progress in milliseconds, or 0 when the layout has no seek bar.
		int seekTo = 0;
		if (getSeekBar() != null) {
			seekTo = seekBar.getProgress();
		}
		return seekTo;
	}
	
	
    /**
     * The blinker flips the current time view between visible and invisible while playback is
     * paused.
     */
    private void startBlinking() {
    	if (statusBlinker != null) {
    		statusBlinker.start();
    	}
    }
    
    
    private void stopBlinking() {
    	// After stopping, the time view is forced visible because the last tick may have left it
    	// invisible. If currentTimeView is still null the blinker is not stopped.
    	if (statusBlinker != null && currentTimeView != null) {
			statusBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
    	}
    }
    
    
    /**
     * Looks the view up lazily and silently skips layouts without it. The two setters below follow
     * the same pattern.
     */
    private void setTotalTime(String text) {
    	if (totalTimeView == null) {
    		totalTimeView = (TextView)findViewById(R.id.time_total);
    	}
    	
    	if (totalTimeView != null) {
    		totalTimeView.setText(text);
    	}
    }

    
    private void setCurrentTime(String text) {
    	if (currentTimeView == null) {
    		currentTimeView = (TextView)findViewById(R.id.time_current);
    	}
    	
    	if (currentTimeView != null) {
    		currentTimeView.setText(text);
    	}
    }
    
    private void setStatusText(String text) {
    	if (statusView == null) {
    		statusView = (TextView)findViewById(R.id.status_text);
    	}
    	
    	if (statusView != null) {
    		statusView.setText(text);
    	}
    }
    
    
    /**
     * Hides the download bar. FileDownloaderReceiver shows it again on the next progress
     * broadcast.
     */
    private void hideDownloadProgress() {
    	if (downloadProgress == null) {
    		downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
    	}
    	
      	if (downloadProgress != null) {
    			downloadProgress.setVisibility(View.GONE);
      	}   	
    }

    
    /**
     * Shows exactly one of the play and pause buttons. A tap on the surrounding container is
     * routed to the listener that matches, so it pauses while playing and plays otherwise.
     */
    private void updateControls(boolean isPlaying) {
    	if (playButton == null) {
    		playButton = (ImageButton)findViewById(R.id.play);
    	}
    	
    	if (pauseButton == null) {
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	}
    	
    	if (controlsView == null) {
    		controlsView = (View)findViewById(R.id.buttons);
    	}
    	
        if (controlsView != null) {
        	controlsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
    	
    	if (playButton != null) {
        	playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    	}
    	
    	if (pauseButton != null) {
        	pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    	}
    }

    
    /**
     * Moves the bar to 0 and the time text to "0:00", used when playback stops or moves to another
     * item.
     */
    private void resetSeekBar() {
    	if (seekBar == null) {
    		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	}
    	
    	if (seekBar != null) {
            seekBar.setProgress(0);
    	}
    	
        setCurrentTime("0:00");
    }
    
    
    /** Show selected track */
    private void showTrack(int trackIndex) {
    	// Does nothing when there is no playlist or no item at the index (for example -1), so
    	// trackIndex keeps its old value. Otherwise it sets trackIndex and then fills texts, cache
    	// status, progress, menus and the service sync, in that order.
    	if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {				
            	this.trackIndex = trackIndex;
            	
            	String title = item.title;
            	String description = item.description;
            	
            	// Prepare published date, touch it only if it is provided in playlist. 
            	String publishedDate = "";
                // A parsed date becomes a relative span with minute resolution and abbreviations;
                // a date that cannot be parsed is shown as raw text. An empty or null pubDate
                // hides the date view.
                if (item.pubDate != null && item.pubDate.length() > 0) {
                	Date pubDate = DateParser.parse(item.pubDate);
                    Date currentDate = new Date();
                    if (pubDate != null) {
                    	publishedDate = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                    	publishedDate = item.pubDate;
                    }
                }

            	TextView textView = (TextView)findViewById(R.id.title_text);
                if (textView != null) {
                	textView.setText(title);
            	}

                textView = (TextView)findViewById(R.id.track_text);
            	if (this.trackIndex != -1 && playlist != null) {
            		// Shows a 1-based position. Index 4 in a 12-item playlist gives the arguments
            		// 5 and 12.
            		String trackString = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
            		if (textView != null) {
            			textView.setText(trackString);
                        textView.setVisibility(View.VISIBLE);
            		}
            	} else {
            		if (textView != null) {
            			textView.setVisibility(View.GONE);
            		}
            	}
            	
            	textView = (TextView)findViewById(R.id.date_text);
                if (publishedDate != null && publishedDate.length() > 0) {
                	if (textView != null) {
                		textView.setText(publishedDate);
                		textView.setVisibility(View.VISIBLE);
                	}
                } else {
                	if (textView != null) {
                		textView.setVisibility(View.GONE);
                	}
                }
                
                textView = (TextView)findViewById(R.id.description_text);
                if (textView != null) {
                    // Only null falls back to the no_description text; an empty description is
                    // shown as is.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    textView.setText(description);
                }

                // Show, hide author
                String artist = "";

                View view = findViewById(R.id.artist_heading);
                // Artist views are shown only for a non-empty artist. With the empty value
                // assigned just above, the heading, line and text are hidden.
                if (artist != null && artist.length() > 0) {
                	if (view != null) {
                		view.setVisibility(View.VISIBLE);
                	}
                	view = findViewById(R.id.artist_line);
                	if (view != null) {
                		view.setVisibility(View.VISIBLE);
                	}
                	view = findViewById(R.id.artist_text);
                	if (view != null) { 
                		((TextView)view).setText(artist);
                		view.setVisibility(View.VISIBLE);
                	}
                } else {
                	if (view != null) {
                		view.setVisibility(View.GONE);
                	}
                	view = findViewById(R.id.artist_line);
                	if (view != null) {
                		view.setVisibility(View.GONE);
                	}
                	view = findViewById(R.id.artist_text);
                	if (view != null) {
                		view.setVisibility(View.GONE);
                	}
                }
                
                // The download bar stays visible only while the file is DOWNLOADING, so progress
                // broadcasts keep updating it. Every other state hides it.
                refreshCacheStatus(item.uri);
                if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
                	hideDownloadProgress();
                }
                
                // Duration is in seconds and the seek bar works in milliseconds, so 1800 s becomes
                // a max of 1,800,000. With a duration of 0 or less, the total time text and max
                // keep their old values.
                if (item.duration > 0) {
                	setTotalTime(TimeFormatter.formatSeconds(item.duration));
                	if (getSeekBar() != null) {
                		seekBar.setMax(item.duration * 1000);
                	}
                }
                // Restored after the maximum is set, so the seek bar does not cut the saved position.
                restoreProgress(item.uri);
                
                updateGoToTrackItem();
                updateDownloadMenu();
                // Runs after the menu updates. When the service reports a state, it replaces the
                // status text set by refreshCacheStatus.
                syncWithService();
                
                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (")
                	.append(AppNameResolver.getName(this, analyticsId))
                	.append(")");

            }
        }
    }
    
    
    /**
     * Updates status according to cache service
     */
    private void refreshCacheStatus(String fileUri) {
    	// Without the cache service the status text keeps whatever it showed before.
    	if (cacheService != null) {
    		showCacheStatus(cacheService.getStatus(fileUri));
    	}
    }
    
    
    /** Restoring playback position must be done per file */
    private void restoreProgress(String fileUri) {
    	// Restores only a positive saved position, in milliseconds, to the seek bar and the
    	// current time text.
    	if (cacheService != null) {
    		int progress = cacheService.getProgress(fileUri);
    		if (progress > 0) {
	            if (getSeekBar() != null) {
	                seekBar.setProgress(progress);
	                setCurrentTime(TimeFormatter.formatMillis(progress));
	            }
    		}
    	}
    }
    

    /**
     * Returns the cache status of the file, NONE without cache service.
     */ 
    private CacheItem.CacheState getCacheState(String fileUri) {
    	// NONE without a service, so showTrack then hides the download bar.
    	if (cacheService == null) {
    		return CacheItem.CacheState.NONE;
    	}
    	return cacheService.getStatus(fileUri);
    }
    
    
    private boolean isCurrentTrack() {
    	// Compares the playlist's current index, the item being played, with the shown track.
    	return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }
    
    
    /**
     * False without a service. True for NONE and for every state not listed here, such as
     * STREAMING, PAUSED, CANCELLED or ERROR, so those files can be downloaded again.
     */
    private boolean isDownloadable(String fileUri) {
    	CacheItem.CacheState status = CacheItem.CacheState.NONE;
    	if (cacheService == null) {
    		return false;
    	} else {
    		status = cacheService.getStatus(fileUri);
    	}
    	
    	return 
    		!(status == CacheItem.CacheState.QUEUED 
    				|| status == CacheItem.CacheState.DOWNLOADING 
    				|| status == CacheItem.CacheState.DOWNLOADED 
    				|| status == CacheItem.CacheState.PLAYING);
    }
    
    /**
     * Matches DOWNLOADING only, while isQueuedOrDownloading also accepts QUEUED.
     */
    private boolean isDownloadInProgress(String fileUri) {
    	if (cacheService == null) {
    		return false;
    	}
    	return cacheService.getStatus(fileUri) == CacheItem.CacheState.DOWNLOADING;
    }
    
    private boolean isQueuedOrDownloading(String fileUri) {
    	CacheItem.CacheState status = CacheItem.CacheState.NONE;
    	if (cacheService == null) {
    		return false;
    	} else {
    		status = cacheService.getStatus(fileUri);
    	}

    	return 
    		(status == CacheItem.CacheState.QUEUED 
    				|| status == CacheItem.CacheState.DOWNLOADING);
    }

    
    private boolean isPlayingPlaylist() {
    	// True when the service holds this playlist, whatever its state or track.
    	return audioService != null && playlist != null
    		 && playlist.isSamePlaylist(audioService.getPlaylist()); 
    }
    
    private boolean isPlayingCurrentTrack() {
    	// Adds the track check: the service's trackIndex must equal the shown trackIndex.
    	return audioService != null && playlist != null
    		 && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex; 
    }
    
    
    private boolean isCurrentFile(String fileUri) {
    	// Null and empty never match, so the "" returned when no track is shown matches no
    	// broadcast.
    	return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri());
    }
    
    
    /**
     * Mirrors the service state: Playing refreshes progress, Paused blinks the time, Stopped
     * resets the bar. Preparing and any other state return before showCacheStatus, so a
     * "buffering" text set for an uncached remote file stays visible.
     */
    private void syncWithService() {
    	if (audioService != null) {
    		updateControls(audioService.isPlaying());
    		AudioService.PlaybackState state = audioService.getState();
    		
    		CacheItem.CacheState status = CacheItem.CacheState.NONE;
    		if (state == AudioService.PlaybackState.Playing) {
        		updateProgress();
        		stopBlinking();
        		status = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.PLAYING);
        	} else if (state == AudioService.PlaybackState.Paused) {
        		startBlinking();
        		status = CacheItem.CacheState.PAUSED;
        	} else if (state == AudioService.PlaybackState.Stopped) {
        		resetSeekBar();
        		stopBlinking();
        		status = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.STOPPED);
        	} else {
        		if (state == AudioService.PlaybackState.Preparing) {
	        		stopBlinking();
	        		if (playlist != null) {
	        			AudioItem item = playlist.getItem(trackIndex);
	    				if (item != null && item.isRemote()) { 
	    					// The file is not downloaded, which means it is buffering now.
	    					if (cacheService == null || !cacheService.hasFile(item.uri)) {
	    						setStatusText(getString(R.string.buffering));
	    					}
	    				} 
	        		}
        		}
        		return;
        	}

			showCacheStatus(status);
    	}
    }
    
    
    /**
     * STOPPED and READY clear the status text; every other state, NONE included, shows its label.
     */
    private void showCacheStatus(CacheItem.CacheState status) {
		if (statusView == null) {
    		statusView = (TextView)findViewById(R.id.status_text);
    	}

    	if (statusView != null) {
    		if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
    			statusView.setText("");
    		} else {
    			statusView.setText(status.getLabel(Podcast_1585086062_9868f10934_Episode.this));
    		}
		}
    }

    
    /**
     * Returns "" when no item is shown. Callers compare with equals or isCurrentFile, so "" never
     * matches a real file.
     */
    private String getCurrentFileUri() {
    	if (playlist != null) {
    		AudioItem item = playlist.getItem(trackIndex);
    		if (item != null) {
    			return item.uri;
    		}
    	}
    	
    	return "";
    }
    
    
    /**
     * Context menu item ids handled in onContextItemSelected; any other id is passed to the
     * superclass.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;
    
    
    /**
     * Updates download menu items according to the status of current file. 
     */
    private void updateDownloadMenu() {
    	// Recomputes the download, cancel and delete visibility and asks for a menu refresh only
    	// when one of them changed. That keeps the frequent progress broadcasts from rebuilding
    	// the menu each time. Here cancel shows only while DOWNLOADING, whereas
    	// onPrepareOptionsMenu also shows it for QUEUED.
    	boolean refreshNeeded = false;
    	if (cacheService != null && playlist != null) {
        	String fileUri = getCurrentFileUri();
        	AudioItem item = playlist.getItem(trackIndex);
        	// Available means remote and not yet cached. Download and cancel depend on it, but
        	// delete depends only on a cached copy existing.
        	boolean available = item != null && item.isRemote() && !cacheService.hasFile(fileUri); 
        	if (downloadItem != null) {
    			boolean isVisible = downloadItem.isVisible(); 
    			boolean shouldBeVisible = available && isDownloadable(fileUri);
	    		if (isVisible != shouldBeVisible) {
	        		downloadItem.setVisible(shouldBeVisible);
		    		refreshNeeded = true;
	    		}
        	}
        	
        	if (cancelDownloadItem != null) {
    			boolean isVisible = cancelDownloadItem.isVisible(); 
    			boolean shouldBeVisible = available && isDownloadInProgress(fileUri);
	    		if (isVisible != shouldBeVisible) {
	    			cancelDownloadItem.setVisible(shouldBeVisible);
		    		refreshNeeded = true;
	    		}
        	}

        	if (deleteItem != null) {
        		boolean isVisible = deleteItem.isVisible(); 
				boolean shouldBeVisible = cacheService.hasFile(getCurrentFileUri());
				if (isVisible != shouldBeVisible) {
					deleteItem.setVisible(shouldBeVisible);
		    		refreshNeeded = true;
				}
        	}
    	} else {
        	// With no cache service or no playlist, every download-related item is hidden.
        	if (downloadItem != null && downloadItem.isVisible()) {
        		downloadItem.setVisible(false);
	    		refreshNeeded = true;
        	}
        	
        	if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
        		cancelDownloadItem.setVisible(false);
	    		refreshNeeded = true;
        	}
        	
        	if (deleteItem != null && deleteItem.isVisible()) {
        		deleteItem.setVisible(false);
	    		refreshNeeded = true;
        	}
    	}
    	
		if (refreshNeeded) {
    		supportInvalidateOptionsMenu();
    	}
    }
    
    
    /**
     * Ticks once a second while the service is playing. It stops rescheduling when playback pauses
     * or stops and exits early once onStop has nulled the seek bar. It moves the bar only when the
     * service is on the shown track.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
        	// Returns without rescheduling, which ends the tick chain until updateProgress starts
        	// it again.
        	if (seekBar == null || audioService == null || (!audioService.isPlaying() && !audioService.isPaused())) {
        		return;
        	}

        	boolean thisFile = false;
        	if (playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)) {
        		thisFile = true;
        	}
        	
        	if (thisFile) {
        		int seekPos = audioService.getCurrentPosition();
        		
        		if (seekPos > 0) {            			
        			seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.formatMillis(seekPos));
                } else {
                	seekBar.setProgress(0);
                	setCurrentTime("0:00");
                }
        	}
        	
        	if (audioService.isPlaying()) {
        		// Reschedules only while playing, so a paused service leaves the bar where the
        		// last tick put it.
        		seekBar.postDelayed(progressUpdater, 1000); 
        	}
        }
    };
    
    
    /**
     * Looks the seek bar up again on each call, since onStop nulls it. If the service is
     * unprepared or on another track, the bar shows the file's saved progress. Otherwise the
     * service's duration and position are used and the ticker starts.
     */
    private void updateProgress() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) {
			return;
		}
		
		boolean thisTrack = false;
		if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
        	thisTrack = true;
		}
		
    	// Saved progress stands in until the service is ready on this track. Without a cache
    	// service or item the bar goes to 0 and the time text keeps its value.
    	if (!audioService.isPrepared() || !thisTrack) {
    		AudioItem item = null;
    		if (playlist != null) {
    			item = playlist.getItem(trackIndex);
    		}
    		if (cacheService != null && item != null) {
    			int seekPos = cacheService.getProgress(item.uri);
    			if (seekPos > 0) {            			
        			seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.formatMillis(seekPos));
                } else {
                	seekBar.setProgress(0);
                	setCurrentTime("0:00");
                }
    		} else {
    			seekBar.setProgress(0);
    		}
    	} else {
            // The service's duration in milliseconds replaces the max that showTrack derived from
            // the item's duration in seconds.
            seekBar.setMax(audioService.getDuration());
    		int seekPos = audioService.getCurrentPosition();
			String timeString;
            if (seekPos > 0) {
    			seekBar.setProgress(seekPos);
    			timeString = TimeFormatter.formatMillis(seekPos);
            } else {
            	seekBar.setProgress(0);
            	timeString = "0:00";
            }
			setCurrentTime(timeString);
        
            int duration = audioService.getDuration();
			// A duration of 0 or less is shown as "0:00".
			timeString = (duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");
			setTotalTime(timeString);
        	if (audioService.isPlaying()) {
    	        seekBar.postDelayed(progressUpdater, 1000); 
    	    }
    	}
    
    	// The listener is created again on each call. Only user drags act: the service seeks only
    	// if it is on this track, and the position is always saved to the cache so the file
    	// resumes there later.
    	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
    		@Override
    		public void onStartTrackingTouch(SeekBar seekBar) {  
    			// Do nothing 
    		}
    	    
    		@Override
    		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {  
    	    	if (fromUser && audioService != null) {
    	    		boolean thisTrack = false;
    	    		if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
    	            	thisTrack = true;
    	    		}
    	    		
    	    		if (thisTrack) {    	    			
    	    			audioService.seekTo(progress);
    	    		}
    	            setCurrentTime(TimeFormatter.formatMillis(progress));
    	            if (cacheService != null) {
    	            	cacheService.setProgress(getCurrentFileUri(), progress);
    	            }
    	    	}
    	    }

    		@Override
    		public void onStopTrackingTouch(SeekBar seekBar) { 
    			// Do nothing 
    		} 
    	});

        // The pause button shows only when the service is playing the shown track; playback of
        // another track shows play.
        updateControls(audioService.isPlaying() && thisTrack);
    }
    
    
    @Override
    public void onBackPressed() {
    	// Finishes the activity before running the superclass back handling.
    	finish();
    	super.onBackPressed();
	}
    
    
    /**
     * Handle item click on context menu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	// Cases that return true skip the analytics call at the end. Stream, play, and
    	// download-and-play with a valid item break out to it.
    	Intent intent;
    	
        switch (item.getItemId()) {
        case MENU_DELETE:
        	// Uses the bound service when present; otherwise a DELETE intent starts the cache
        	// service with the file uri.
        	if (cacheService != null) {
        		cacheService.deleteCachedFile(getCurrentFileUri());
        	} else {
        		intent = new Intent("com.SoldeDex.andapps17.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.SoldeDex.andapps17.extra.FROM_URI", getCurrentFileUri());
                startService(intent);
        	}

        	return true;
        	
        case MENU_REWIND: 
        	// Seeks to 0 whenever the service holds this playlist, even on another track. Saved
        	// progress is reset for the playing item, and the UI is reset only when the shown
        	// track is the one playing.
        	if (isPlayingPlaylist()) {
        		audioService.seekTo(0);

        		// Update progress in cache. 
        		if (cacheService != null && playlist != null) {
        			AudioItem currentItem = playlist.getCurrentItem(); // Use currently playing item instead of trackIndex
        			if (currentItem != null) {
        				cacheService.setProgress(currentItem.uri, 0);
        			}
        		}
        		
        		// Reset UI.
        		if (getSeekBar() != null && isPlayingCurrentTrack()) {
        			seekBar.setProgress(0);
        			setCurrentTime("0:00");
        		}
        	}
        	return true;
        	
        case MENU_STOP:
    		if (isPlayingPlaylist()) {
    	    	intent = new Intent("com.SoldeDex.andapps17.audio.action.STOP", null, getApplicationContext(), AudioService.class);
    	    	startService(intent);
            }
        	return true;
        	
        case MENU_PAUSE:
        	if (isPlayingCurrentTrack()) {
        		pausePlayback();
        	}
        	return true;
        	
        case MENU_STREAM:
        	startPlayback(PlayerMode.STREAM);
        	break;
        	
        case MENU_PLAY:
        	startPlayback(playMode);
        	break;
        	
        // Each download gets a fresh request id, so its autoplay PendingIntent is not merged with
        // an earlier one that has the same request code and an equal intent. Without a bound
        // service, the same data goes in a DOWNLOAD intent.
        case MENU_DOWNLOAD_AND_PLAY:
        	if (playlist != null) {
        		AudioItem audioItem = playlist.getItem(trackIndex);
	        	if (audioItem != null) {
	        		int requestId = IdGenerator.nextId();
	        		PendingIntent intentToFire = Podcast_1585086062_9868f10934.createAutoplayIntent(this, playlist, trackIndex, audioItem.title, requestId);
	        		if (cacheService != null) {
	        			cacheService.downloadFile(getCurrentFileUri(), false, true, intentToFire);
	        		} else {
	        			intent = new Intent("com.SoldeDex.andapps17.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		        		intent.putExtra("com.SoldeDex.andapps17.extra.FROM_URI", getCurrentFileUri());
		        		intent.putExtra("com.SoldeDex.andapps17.extra.AUTOPLAY", true);
		        		intent.putExtra("com.SoldeDex.andapps17.extra.AUTOPLAY_INTENT", intentToFire);
		        		startService(intent);
	        		}
	        		// Reached only with a valid item. Without a playlist or item the case falls
	        		// through to return true.
	        		break;
	        	}
        	}
        	
        	return true;
        	
        case MENU_DOWNLOAD:
        	if (cacheService != null) {
            	// Plain download without autoplay; the service-less path sets AUTOPLAY false to
            	// match.
            	cacheService.download(getCurrentFileUri(), false);
        	} else {
        		intent = new Intent("com.SoldeDex.andapps17.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        		intent.putExtra("com.SoldeDex.andapps17.extra.FROM_URI", getCurrentFileUri());
        		intent.putExtra("com.SoldeDex.andapps17.extra.AUTOPLAY", false);
            	startService(intent);
        	}
        	
        	return true;
        	
        case MENU_CANCEL_DOWNLOAD:
        	if (cacheService != null) {
            	// Cancel needs the bound service; without one nothing happens.
            	cacheService.cancelDownload(getCurrentFileUri());
        	}
        	
        	return true;
        	
        default:
        	return super.onContextItemSelected(item);
        }
        
        getActivityTitleForAnalytics();
        
        return true;
    }
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	
        // Must be set before onStart registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Podcast_1585086062_9868f10934_activity_title);
        
		// Inflates the episode controls into the stub. NO_ID lets the inflated view keep its own
		// layout id; if inflation yields nothing, the stub is hidden.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.episode_controls);
			viewStub.setInflatedId(View.NO_ID);
			View view = viewStub.inflate();
			if (view == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
					
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// A long press on play, pause or the container opens the playback context menu built
			// in onCreateContextMenu.
			registerForContextMenu(playButton);
		}
    	
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

    	if (controlsView == null) {
    		controlsView = (View)findViewById(R.id.buttons);
    	}
		if (controlsView != null) {
			registerForContextMenu(controlsView);
		}

		// Resolved once per instance, since -1 marks it unset.
		if (analyticsId == -1) {
			analyticsId = AppNameResolver.getIndex(this, "com.SoldeDex.andapps17.Podcast_1585086062_9868f10934");
		}
    	
    	if (savedInstanceState != null) {
    		// On a new instance the playlist field is still null here, so the restored index is
    		// shown later by onStart.
    		trackIndex = savedInstanceState.getInt(STATE_CURRENT_TRACK);
    		if (playlist != null && trackIndex != -1) {
    			showTrack(trackIndex);
    		}
    	}
    	
    	// Reads TRACK_INDEX from the launching intent and takes the playlist from the manager
    	// before showing the track; -1 leaves nothing shown.
    	if (playlist != null && trackIndex == -1) {
    		// Playlist is loaded but activity does not have a track selected. 
    		// Get the track index from intent.
    		Intent intent = getIntent();
    		if (intent != null) {
    			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1); 
    			playlist = Podcast_1585086062_9868f10934_PlaylistManager.getLoadedPlaylist();
        		showTrack(trackIndex);
        	}
    	}
    	
    	AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    	// Volume keys then adjust the music stream.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	// Applies the theme text color until onToolbarSwatchReady supplies a real one.
    	applyTint(-1);
    }
    
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	
    	if (menu == null) {
    		return;
    	}
    	
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        
    	// Items are built only when both the cache service and a playlist exist. Remote uncached
    	// files get download, cancel, stream, pause and stop entries by state; local or cached
    	// files get play, pause and stop. Rewind and delete are added in either case.
    	if (cacheService != null && playlist != null) {
    		AudioItem item = playlist.getItem(trackIndex);
        	boolean available = item != null && item.isRemote() && !cacheService.hasFile(getCurrentFileUri());
    		if (available) {
        		// Download entries appear only when downloads are enabled and the file is not
        		// queued, downloading, downloaded or playing.
        		if (downloadEnabled && isDownloadable(getCurrentFileUri())) {
        			// File is not in queue, downloading, downloaded or playing. 
            		addMenuItemIfAbsent(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
            		addMenuItemIfAbsent(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
        		}
        		if (isQueuedOrDownloading(getCurrentFileUri())) {
        			addMenuItemIfAbsent(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
        		}
        		
        		// Stream is offered unless the file is streaming, downloading, downloaded, playing
        		// or paused. QUEUED does not block it.
        		boolean notInQueueOrCache = true;
       	    	String fileUri = getCurrentFileUri();
        	    if (cacheService != null) {
        	    	CacheItem.CacheState status = cacheService.getStatus(fileUri);
        	    	if (status == CacheItem.CacheState.STREAMING || status == CacheItem.CacheState.DOWNLOADING
        	    			|| status == CacheItem.CacheState.DOWNLOADED || status == CacheItem.CacheState.PLAYING
        	    			|| status == CacheItem.CacheState.PAUSED) {
        	    		notInQueueOrCache = false;
        	    	}
        	    }
	    		if (notInQueueOrCache) {
            		addMenuItemIfAbsent(menu, MENU_STREAM, R.string.audio_context_menu_stream);
	    		}
	    		
	    		// Pause is offered only while the service is playing the shown track; stop also
	    		// covers paused.
	    		if (isPlayingCurrentTrack() && audioService.isPlaying()) {
            		addMenuItemIfAbsent(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
	    		}
	    		if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
            		addMenuItemIfAbsent(menu, MENU_STOP, R.string.audio_context_menu_stop);
	    		}
    		} else {
    			if (audioService == null) {
    				if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
    					addMenuItemIfAbsent(menu, MENU_PLAY, R.string.audio_context_menu_play);
    				}
    			} else {
        			// For a local or cached file, play appears unless the shown track is already
        			// playing.
        			if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
        				addMenuItemIfAbsent(menu, MENU_PLAY, R.string.audio_context_menu_play);
        			}
    	    		if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                		addMenuItemIfAbsent(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
    	    		}
    	    		if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                		addMenuItemIfAbsent(menu, MENU_STOP, R.string.audio_context_menu_stop);
    	    		}
    			}
    		}
        	// The seekBar field may be null after onStop until something looks it up, and rewind
        	// is then left out.
        	if (seekBar != null && seekBar.getProgress() > 0) {
        		addMenuItemIfAbsent(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
        	}
        	
        	// Delete appears whenever a cached copy exists, even when the file is not remote.
        	if (cacheService.hasFile(getCurrentFileUri())) {
        		addMenuItemIfAbsent(menu, MENU_DELETE, R.string.audio_context_menu_delete);
        	}
    	}
    }
    
    
    /** 
     * Create options menu, show the share item as an action if sharing is enabled 
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // Items are kept in fields so updateGoToTrackItem and updateDownloadMenu can toggle them
        // later.
        goToTrackItem = menu.findItem(R.id.goto_current_track);
        
		downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        
        // With sharing on, share becomes a toolbar action with its own icon; otherwise it is
        // removed from the menu.
        if (shareEnabled) {
        	MenuItem shareItem = menu.findItem(R.id.share);
        	if (shareItem != null) {
        		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        		if (shareItem != null) {
	        	   	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        		shareItem.setIcon(R.drawable.ic_share_black_24dp);
        		}
        	}
        } else {
        	menu.removeItem(R.id.share);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1585086062_9868f10934_activity_title);
	}

	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	
    @Override
    public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();
    	
    	// Retries the content ad into the same layout as onCreate.
    	AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
    
    
    @Override
    public void onNewIntent(Intent intent) {
    	if (intent != null) {
    		// Replacing the stored intent makes later getIntent calls, such as the one in onStart,
    		// see the new TRACK_INDEX.
    		setIntent(intent);
    		
	    	Playlist loadedPlaylist = Podcast_1585086062_9868f10934_PlaylistManager.getLoadedPlaylist();
	    	// A null playlist from the manager keeps the current one.
	    	if (loadedPlaylist != null) {
	    		playlist = loadedPlaylist;
	    	}
	    	
	    	int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	    	// -1 keeps the current track shown.
	    	if (trackIndex != -1) {
	    		showTrack(trackIndex);
	    	}
    	}
    }

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        
        // Most cases return directly. Preferences and share break out to the single startActivity
        // at the end.
        switch (item.getItemId()) {
        case R.id.download:
        	if (cacheService != null) {
            	cacheService.download(getCurrentFileUri(), false);
        	} else {
        		intent = new Intent("com.SoldeDex.andapps17.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        		intent.putExtra("com.SoldeDex.andapps17.extra.FROM_URI", getCurrentFileUri());
        		intent.putExtra("com.SoldeDex.andapps17.extra.AUTOPLAY", false);
            	startService(intent);
        	}
        	
        	return true;
        	
        case R.id.cancel_download:
        	if (cacheService != null) {
            	cacheService.cancelDownload(getCurrentFileUri());
        	}
        	
        	return true;
        	
        case R.id.delete:
        	if (cacheService != null) {
        		cacheService.deleteCachedFile(getCurrentFileUri());
        	} else {
        		intent = new Intent("com.SoldeDex.andapps17.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.SoldeDex.andapps17.extra.FROM_URI", getCurrentFileUri());
                startService(intent);
        	}

        	return true;
        	
        case R.id.goto_current_track:
        	int errorId = 0;
        	if (playlist != null) {
        		// Shows the playlist's current item; a toast explains when there is none or when
        		// no playlist is loaded.
        		int currentTrack = playlist.getCurrentIndex();
        		if (currentTrack != -1) {
        			showTrack(currentTrack);
        			return true;
        		} else {
        			errorId = R.string.no_current_track;
        		}
            } else {
            	errorId = R.string.error_no_playlist;
            }

        	Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
        	return true;
        	
        case R.id.preferences:
        	intent = new Intent(this, PodcastPreferences.class);
        	break;
        	
        case R.id.rewind: 
        	// Same rewind rules as the context menu: seek to 0, reset the playing item's saved
        	// progress, and reset the UI only for the shown track.
        	if (isPlayingPlaylist()) {
        		audioService.seekTo(0);

        		// Update progress in cache. 
        		if (cacheService != null && playlist != null) {
        			AudioItem currentItem = playlist.getCurrentItem(); // Use currently playing item instead of trackIndex
        			if (currentItem != null) {
        				cacheService.setProgress(currentItem.uri, 0);
        			}
        		}
        		
        		// Reset UI.
        		if (getSeekBar() != null && isPlayingCurrentTrack()) {
        			seekBar.setProgress(0);
        			setCurrentTime("0:00");
        		}
        	}
        	return true;
        	
        case R.id.stop:
    		if (isPlayingPlaylist()) {
    	    	intent = new Intent("com.SoldeDex.andapps17.audio.action.STOP", null, getApplicationContext(), AudioService.class);
    	    	startService(intent);
            }
        	return true;
        	
        case R.id.share:
        	// Builds "title (artist, album, date) uri" and leaves out the parts that are empty.
        	// With only an album and no date it becomes "T (A) uri"; a date that cannot be parsed
        	// is left out.
        	String shareText = "";
        	String podcastName = getTitle().toString();
			
			AudioItem audioItem = null;
			if (playlist != null) {
				audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					String podcastTitle = audioItem.title;
					String podcastArtist = audioItem.artist;
					String podcastAlbum = audioItem.album;
					String publishDate = audioItem.pubDate;
					
					boolean hasArtist = podcastArtist != null && podcastArtist.length() > 0;
					boolean hasAlbum = podcastAlbum != null && podcastAlbum.length() > 0;
					boolean hasPublishDate = publishDate != null && publishDate.length() > 0;
					
					if (hasArtist || hasAlbum || hasPublishDate) {
						podcastTitle = podcastTitle + " (";
						
						if (hasArtist) {
							podcastTitle += podcastArtist;
							if (hasAlbum) {
								podcastTitle += ", " + podcastAlbum;
							}
							
							if (hasPublishDate) {
								Date date = DateParser.parse(publishDate);
								if (date != null) {
									podcastTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), 
										DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else if (hasAlbum) {
							podcastTitle += podcastAlbum; 
							
							if (hasPublishDate) {
								Date date = DateParser.parse(publishDate);
								if (date != null) {
									podcastTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), 
										DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else if (hasPublishDate) {
							Date date = DateParser.parse(publishDate);
							if (date != null) {
								podcastTitle += DateUtils.formatDateTime(this, date.getTime(), 
									DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}

						podcastTitle += ")";
					}
					
					shareText = podcastTitle + " ";
					shareText += audioItem.uri;
				}
				// With a playlist but no item the share text is empty; without a playlist the
				// activity title is used.
				podcastName = shareText;
			}
        			
        	intent = new Intent(Intent.ACTION_SEND);
        	intent.setType("text/plain");
        	// The text goes into the listening_to format as a plain-text ACTION_SEND.
        	intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, podcastName));
            break;
            
        default:
            return super.onOptionsItemSelected(item);
        }
        
    	startActivity(intent);
    	
    	return true;
    }
    
    
    @Override
    public void onPause() {
        super.onPause();
    }

    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToTrackItem != null) {
        	// Go-to-current is visible only when the service holds this playlist and its current
        	// index is set and differs from the shown track.
        	if (playlist != null && audioService != null) {
    	        boolean enabled = playlist.isSamePlaylist(audioService.getPlaylist());
    	        int currentTrack = playlist.getCurrentIndex();
    	        goToTrackItem.setVisible(enabled && currentTrack != -1 
    	        		&& currentTrack != trackIndex); 
            } else {
            	goToTrackItem.setVisible(false);
            }
        }
        
        // Unlike updateDownloadMenu, this also requires downloadEnabled, and cancel shows for
        // QUEUED as well as DOWNLOADING.
        if (downloadEnabled && cacheService != null && playlist != null) {
        	String fileUri = getCurrentFileUri();
        	AudioItem item = playlist.getItem(trackIndex);
        	boolean available = item != null && item.isRemote() && !cacheService.hasFile(fileUri); 
        	if (downloadItem != null) {
        		downloadItem.setVisible(available && isDownloadable(fileUri));
        	}
        	
        	if (cancelDownloadItem != null) {
        		cancelDownloadItem.setVisible(available && isQueuedOrDownloading(fileUri));
        	}
        	
            if (deleteItem != null) {
            	deleteItem.setVisible(cacheService.hasFile(getCurrentFileUri()));
            }
        } else {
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
        super.onRestoreInstanceState(savedInstanceState);
    }
    

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate and used by onStart to show the same episode again.
        outState.putInt(STATE_CURRENT_TRACK, trackIndex);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        // After a restart the field may be null, so the manager's loaded playlist is taken.
        if (playlist == null) {
        	// Activity may be restarted. Find the loaded playlist. 
        	playlist = Podcast_1585086062_9868f10934_PlaylistManager.getLoadedPlaylist();
        }
        
        // The track is shown before the services are bound, so the service-dependent parts of
        // showTrack skip their work. The connection callbacks refresh them once binding completes.
        if (playlist != null) {
        	if (trackIndex != -1) {
        		showTrack(trackIndex);
        	} else {
            	// Playlist is loaded but activity does not have a track selected. 
        		// Get the track index from intent.
        		Intent intent = getIntent();
        		if (intent != null) {
        			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            		if (newTrackIndex != -1) {
                		showTrack(newTrackIndex);
            		}
            	}
        	}
        }
        
        // Refresh configuration options. 
        playMode = PodcastPreferences.getPlayerMode(this);
        
        // BIND_AUTO_CREATE creates the service if needed. PLAYER_TYPE 2 tells it which kind of
        // player is asking.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            
            Intent intent = new Intent("com.SoldeDex.andapps17.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.SoldeDex.andapps17.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        
        // The first start both starts and binds the cache service. If it is already connected, it
        // switches to the shared cache database and loads this activity's own cache file, as the
        // connection callback does.
        if (!cacheConnected && !cacheStartRequested) {
        	// Cache service is not bound yet and connection is not requested, (re)start now. 
        	cacheStartRequested = true;
        	
        	Intent intent = new Intent("com.SoldeDex.andapps17.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheConnected && cacheService != null) {
        	// Cache service already bound, switch to global cache database now. 
        	cacheService.switchTo("audio_cache.dat");
    		// And load file that belongs to this activity. 
			cacheService.loadFile("Podcast_1585086062_9868f10934_cache.dat");
        }
    
        // Receivers are created once per start, and onStop unregisters them and clears the fields
        // so the next onStart registers them again.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.SoldeDex.andapps17.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.SoldeDex.andapps17.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.SoldeDex.andapps17.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.SoldeDex.andapps17.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.SoldeDex.andapps17.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
            	localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        
        if (downloaderReceiver == null) {
        	IntentFilter downloadFilter = new IntentFilter("com.SoldeDex.andapps17.FileDownloader.broadcast.DOWNLOADED");
        	downloadFilter.addAction("com.SoldeDex.andapps17.FileDownloader.broadcast.PROGRESS");
        	downloadFilter.addAction("com.SoldeDex.andapps17.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.SoldeDex.andapps17.FileDownloader.broadcast.ERROR");
        	downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
            	localBroadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
            }
        }

    	if (cacheReceiver == null) {
        	IntentFilter cacheFilter = new IntentFilter("com.SoldeDex.andapps17.AudioCache.broadcast.DOWNLOADED");
        	cacheFilter.addAction("com.SoldeDex.andapps17.AudioCache.broadcast.STATUS_CHANGE");
        	cacheFilter.addAction("com.SoldeDex.andapps17.AudioCache.broadcast.ALREADY_IN_CACHE");
        	cacheFilter.addAction("com.SoldeDex.andapps17.AudioCache.broadcast.DELETED");
        	cacheFilter.addAction("com.SoldeDex.andapps17.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.SoldeDex.andapps17.AudioCache.broadcast.ERROR");
            cacheFilter.addAction("com.SoldeDex.andapps17.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.SoldeDex.andapps17.AudioCache.broadcast.DOWNLOADING");
        	cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
            	localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }
        
		// Returns early until the audio connection exists; onServiceConnected calls it again.
		updateProgress();
    }


    @Override
        public void onStop() {
        super.onStop();
    	
    	// Saving is requested before unbinding, while the cacheService field still holds the bound
    	// instance, which may be null.
    	AudioCacheService.requestSave(this, cacheService);
    	
        // Unbinds when a bind was at least requested, and resets the flags so the next onStart
        // binds again.
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheConnected || cacheStartRequested) {
            unbindService(cacheConnection);
            cacheConnected = false;
            cacheStartRequested = false;
            cacheService = null;
        }
        
        if (audioReceiver != null) {
        	localBroadcastManager.unregisterReceiver(audioReceiver);
        	audioReceiver = null;
        }
        
        if (downloaderReceiver != null) {
        	localBroadcastManager.unregisterReceiver(downloaderReceiver);
        	downloaderReceiver = null;
        }
        
        if (cacheReceiver != null) {
        	localBroadcastManager.unregisterReceiver(cacheReceiver);
        	cacheReceiver = null;
        }
        
        // Nullify references. 
        statusView = null;
        // With the field null, the progress ticker stops at its next run.
        seekBar = null;
    }
    
    @Override
    protected void setContentView() {
    	// Layout set by the base class hook, and later lookups depend on it.
    	setContentView(R.layout.audio_episode_main);
    }

    
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    
    private LocalBroadcastManager localBroadcastManager;

    
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds the service in a reference that can return null; then the activity
            // does not mark itself bound.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
        	if (audioService == null) {
        		return;
        	}
        	
            audioBound = true;
            // If service is already playing, restore track progress. 
            updateProgress();

            if (playlist != null) {
				Playlist activePlaylist = audioService.getPlaylist();
				// An idle or empty service takes this playlist. If the service holds the same
				// playlist, the activity adopts the service's instance. A different playlist
				// replaces the service's only when it is not preparing, playing or paused.
				if (activePlaylist == null || activePlaylist.size() == 0) {
					// Service has no active playlist, hand over this one. 
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(activePlaylist)) {
					// Activity is running an active playlist. 
					playlist = activePlaylist;
				} else if (activePlaylist.state != AudioService.PlaybackState.Preparing
						&& activePlaylist.state != AudioService.PlaybackState.Playing
						&& activePlaylist.state != AudioService.PlaybackState.Paused) {
					// Activity is trying to run a different playlist while the active one is idle. 
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
            	
            	// The go-to-track and download items depend on the service, so the menu is rebuilt
            	// now that it is bound.
            	supportInvalidateOptionsMenu();
            
            	// Refresh control states only if current track is active. 
            	if (audioService != null && playlist.getCurrentIndex() == trackIndex && 
            			audioService.state == AudioService.PlaybackState.Paused) {
            		// If current track is paused and same track (file) is loaded, start blinking. 
            		AudioItem currentItem = playlist.getCurrentItem();
            		// Blinks only when the paused item is the same item the playlist marks
            		// current.
            		if (currentItem != null && currentItem.isSameItem(audioService.getCurrentItem())) {
            			startBlinking();
            		}
            	}
            } else {
            	// Activity does not have an active playlist. 
            	// Check if service is running a playlist of the same player type. 
				Playlist activePlaylist = audioService.getPlaylist();
				// With no playlist of its own, the activity adopts the service's playlist only
				// when the player type is 2 and the owner matches this class, then shows its
				// current item.
				if (activePlaylist != null && activePlaylist.size() > 0) {
					if (audioService.getPlayerType() == 2) {
						String activityName = Podcast_1585086062_9868f10934_Episode.this.getClass().getName();
				        if (activityName.equals(activePlaylist.activityClassName) ||
				        		activityName.contains(activePlaylist.ownerName)) {
				        	// Show the current track of the active playlist. 
				        	playlist = activePlaylist;
				        	showTrack(playlist.getCurrentIndex());
				        }
					}
				}
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clears the reference so every later use sees no service.
            audioBound = false;
            audioService = null;
        }
    };
    
    
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // cacheConnected is set even when the reference is null, so onStart will not start the
            // cache service again.
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheConnected = true;
            if (cacheService != null) {
            	// Switches to the shared cache database, then loads this activity's own cache
            	// file.
            	cacheService.switchTo("audio_cache.dat");
        		// And load file that belongs to this activity. 
				cacheService.loadFile("Podcast_1585086062_9868f10934_cache.dat");
            	
            	if (playlist != null) {
                	AudioItem item = playlist.getItem(trackIndex);
                	if (item != null) {
                		// Restore saved cache status
                		refreshCacheStatus(item.uri);
                		
                		// Restore saved playback position unless the service holds this track. 
                		boolean serviceHasThisTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                				&& audioService.trackIndex == trackIndex;
                		// When the service holds this track, its live position wins and the saved
                		// one is not restored.
                		if (!serviceHasThisTrack) {
                			restoreProgress(item.uri);
                		}
                	}
                	
                	updateDownloadMenu();
            	}
        	}
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheConnected = false;
            cacheService = null;
        }
    };
    
    /**
     * Each tick flips the current time view between visible and invisible. startBlinking and
     * stopBlinking run and halt it.
     */
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				if (currentTimeView != null) {
	    			currentTimeView.setVisibility(statusBlinkOn ? View.VISIBLE : View.INVISIBLE);
	    			statusBlinkOn = !statusBlinkOn;
	    		}
			}
    	}
    );
    
    
    /** Implementation of broadcast receiver for AudioService */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The state extra must name a PlaybackState constant, because enum valueOf throws for
            // any other value.
            if ("com.SoldeDex.andapps17.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.SoldeDex.andapps17.extra.STATE");
            	
            	// Get player type and currently running item. 
            	int playerType = intent.getIntExtra("com.SoldeDex.andapps17.extra.PLAYER_TYPE", 0);
            	AudioItem activeItem = (AudioItem)intent.getParcelableExtra("com.SoldeDex.andapps17.extra.CURRENT_ITEM");
            	// Broadcasts for another player type, or for an item that is not the shown one,
            	// reset the controls to the idle look instead of showing that state.
            	if (playerType != 2 || playlist == null
            			|| activeItem == null || playlist.getCurrentIndex() != trackIndex || !activeItem.isSameItem(playlist.getCurrentItem())) {
            		// If currently playing or paused item is not current selection, reset status. 
                    resetSeekBar();
                    updateControls(false);
                    stopBlinking();
                    return;
            	}
            	
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
                updateControls(newState == AudioService.PlaybackState.Playing);
                
                // Update cache progress and show playback status.
        		CacheItem.CacheState status = CacheItem.CacheState.NONE;
                if (newState == AudioService.PlaybackState.Playing) {
            		updateProgress();
            		stopBlinking();
            		status = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.PLAYING);
            		showCacheStatus(status);
            	} else if (newState == AudioService.PlaybackState.Paused) {
            		startBlinking();
            		showCacheStatus(CacheItem.CacheState.PAUSED);
            	} else if (newState == AudioService.PlaybackState.Stopped) {
            		resetSeekBar();
            		stopBlinking();
            		status = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.STOPPED);
            		showCacheStatus(status);
            	} else if (newState == AudioService.PlaybackState.Preparing) {
            		stopBlinking();
            		if (playlist != null) {
            			AudioItem item = playlist.getItem(trackIndex);
        				if (item != null && item.isRemote()) { 
        					// The file is not downloaded, which means it is buffering now.
        					if (cacheService == null || !cacheService.hasFile(item.uri)) {
            					setStatusText(getString(R.string.buffering));
        					}
        				} 
            		}
            		// Preparing returns before the go-to-track update, and the buffering text
            		// stays.
            		return;
            	}
                
                if (newState == AudioService.PlaybackState.Playing) {
                	updateGoToTrackItem();
                }
            } else if ("com.SoldeDex.andapps17.broadcast.POSITION_CHANGED".equals(action)) {
            	
            	// Ignore broadcast messages not sent by this audio item. 
            	String fileUri = intent.getStringExtra("com.SoldeDex.andapps17.extra.FILE");
            	// Position broadcasts for other files are ignored.
            	if (!isCurrentFile(fileUri)) {
                    return; // this broadcast is not for this item. 
            	}
            	
                int position = intent.getIntExtra("com.SoldeDex.andapps17.extra.SEEK_POSITION", 0);
                if (getSeekBar() != null) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                }
                
                // Save progress to database. 
                if (cacheService != null) {
                	// Each position broadcast is saved, so the file resumes from there later.
                	cacheService.setProgress(fileUri, position);
                }
            } else if ("com.SoldeDex.andapps17.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	// Do nothing
            } else if ("com.SoldeDex.andapps17.broadcast.TRACK_CHANGED".equals(action)) {
        		// Show new track if different. 
            	int newTrackIndex = intent.getIntExtra("com.SoldeDex.andapps17.extra.TRACK_INDEX", -1);
            	// showTrack ignores -1 and indexes with no item.
            	if (newTrackIndex != trackIndex) {
                	showTrack(newTrackIndex);
            	}
            } else if ("com.SoldeDex.andapps17.broadcast.ERROR".equals(action)) {
            	if (audioService != null) {
            		// Shows ERROR only while a service is bound.
            		showCacheStatus(CacheItem.CacheState.ERROR);
            	}
            }
        }
    }
    
    
    /** 
     * Implementation of broadcast receiver for the file downloader.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only progress for the shown file counts. A known total gives "x of y" text and a
            // progress bar; an unknown total shows only the bytes so far.
            if ("com.SoldeDex.andapps17.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileUri = intent.getStringExtra("com.SoldeDex.andapps17.extra.FROM_URI");
                if (fileUri == null || fileUri.length() == 0 
                		|| !fileUri.equals(Podcast_1585086062_9868f10934_Episode.this.getCurrentFileUri())) {
                	return; // broadcast not intended for the current file
                }
	        	long progress = intent.getLongExtra("com.SoldeDex.andapps17.extra.PROGRESS_BYTES", 0);
	        	long totalSize = intent.getLongExtra("com.SoldeDex.andapps17.extra.TOTAL_BYTES", 0);
	        	if (totalSize > 0) {
		            setStatusText(TimeFormatter.formatProgress(context, progress, totalSize, 
			                context.getString(R.string.downloading_x_of_y_bytesize)));
		        	if (downloadProgress == null) {
		        		downloadProgress = (ProgressBar)Podcast_1585086062_9868f10934_Episode.this
		        				.findViewById(R.id.download_progress);
		        	}

		        	if (downloadProgress != null) {
		        		int p = TimeFormatter.toProgressUnits(progress);
		        		int t = TimeFormatter.toProgressUnits(totalSize);
		        		downloadProgress.setMax(t);
	    				downloadProgress.setProgress(p);
		        		// The bar hides itself once progress reaches the total.
		        		downloadProgress.setVisibility(p >= t ? View.GONE : View.VISIBLE);
		        	}
	        	} else {
		            setStatusText(TimeFormatter.formatByteCount(context, progress, 
			                context.getString(R.string.downloading_x_bytesize)));
	        	}
		        
	            // Runs on every progress broadcast, but the menu is only rebuilt when visibility
	            // changes.
	            updateDownloadMenu();
            	
            } else if ("com.SoldeDex.andapps17.FileDownloader.broadcast.CANCELLED".equals(action)) {
            	String fileUri = intent.getStringExtra("com.SoldeDex.andapps17.extra.FROM_URI");
            	if (fileUri != null && fileUri.length() > 0 
            			&& fileUri.equals(getCurrentFileUri())) {
            		// Cancel and error broadcasts for the shown file both hide the bar and refresh
            		// the download items.
            		showCacheStatus(CacheItem.CacheState.CANCELLED);
            		hideDownloadProgress();
                    updateDownloadMenu();
            	}
            	
            } else if ("com.SoldeDex.andapps17.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("com.SoldeDex.andapps17.extra.FROM_URI");
            	if (fileUri != null && fileUri.length() > 0
            			&& fileUri.equals(getCurrentFileUri())) {
		        	String errorMessage = intent.getStringExtra("com.SoldeDex.andapps17.extra.ERROR_MESSAGE");
		        	if (errorMessage != null && errorMessage.length() > 0) {
			        	// A non-empty error message is shown in the error_message format;
			        	// otherwise the generic ERROR label is shown.
			        	setStatusText(context.getString(R.string.error_message,
			        			errorMessage));
		        	} else {
		        		showCacheStatus(CacheItem.CacheState.ERROR);
		        	}
		        	
		        	hideDownloadProgress();
	                updateDownloadMenu();
            	}
            }
        }
    }
    

    /** Implementation of broadcast receiver for AudioCacheService */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.SoldeDex.andapps17.AudioCache.broadcast.LOADED".equals(action)) {
            	String fileName = intent.getStringExtra("com.SoldeDex.andapps17.extra.FILENAME");
            	if (fileName == null) {
            		return;
            	}
            	
            	// Restore current track status. 
            	if (fileName.equals("audio_cache.dat") 
            			|| fileName.equals("Podcast_1585086062_9868f10934_cache.dat")) {
                    updateDownloadMenu();
            	}
            } else if ("com.SoldeDex.andapps17.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            	String fileUri = intent.getStringExtra("com.SoldeDex.andapps17.extra.FROM_URI");
            	if (fileUri != null && fileUri.length() > 0
            			&& fileUri.equals(Podcast_1585086062_9868f10934_Episode.this.getCurrentFileUri())) {
                    // A new download of the shown file changes which download items apply.
                    updateDownloadMenu();
            	}
            } else if ("com.SoldeDex.andapps17.AudioCache.broadcast.DOWNLOADED".equals(action)
            		|| "com.SoldeDex.andapps17.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            	String fileUri = intent.getStringExtra("com.SoldeDex.andapps17.extra.FROM_URI");
            	if (fileUri != null && fileUri.length() > 0
            			&& fileUri.equals(Podcast_1585086062_9868f10934_Episode.this.getCurrentFileUri())) {
            		hideDownloadProgress();
                    updateDownloadMenu();
                    showCacheStatus(CacheItem.CacheState.DOWNLOADED);
                    // The DOWNLOADED status is stored together with the service's current position
                    // when the service is on this track and that position is known, so the saved
                    // playback point survives the switch from stream to file. Otherwise the status
                    // is stored alone.
                    if (cacheService != null && playlist != null) {
	                    if (isPlayingCurrentTrack()) {
	        				int seekPos = audioService.getCurrentPosition();
	        				// A position of -1 means the service cannot report one, so only the
	        				// status is stored.
	        				if (seekPos != -1) {
	        					cacheService.setProgressWithStatus(fileUri, seekPos, CacheItem.CacheState.DOWNLOADED);
	        					return;
	        				}
	        			}
	        			
	        			cacheService.setStatus(fileUri, CacheItem.CacheState.DOWNLOADED);
                    }
            	}
            	
            } else if ("com.SoldeDex.andapps17.AudioCache.broadcast.DELETED".equals(action)) {
            	String fileUri = intent.getStringExtra("com.SoldeDex.andapps17.extra.FROM_URI");
            	if (fileUri == null || fileUri.length() == 0
            			|| !fileUri.equals(Podcast_1585086062_9868f10934_Episode.this.getCurrentFileUri())) {
                	return; // broadcast not intended for the current file
                }

            	// Shows "deleted" for 4.5 seconds, then puts back the playing, paused or cache
            	// status and refreshes the download items.
            	setStatusText(context.getString(R.string.status_deleted));
            	
            	if (handler != null) {
    				handler.postDelayed(new Runnable() {
    					@Override
    					public void run() {
							if (audioService != null) {
								if (audioService.isPlaying()) {
									showCacheStatus(CacheItem.CacheState.PLAYING);
								} else if (audioService.isPaused()) {
									showCacheStatus(CacheItem.CacheState.PAUSED);
								} else {
									if (cacheService != null) {
										showCacheStatus(cacheService.getStatus(
			        							Podcast_1585086062_9868f10934_Episode.this.getCurrentFileUri()));
									}
								}
							} else {
								if (cacheService != null) {
									showCacheStatus(cacheService.getStatus(
		        							Podcast_1585086062_9868f10934_Episode.this.getCurrentFileUri()));
								}
							}
							 
							updateDownloadMenu();
    					}
    				}, 4500L);
    			}
            	
				Toast.makeText(Podcast_1585086062_9868f10934_Episode.this, context
						.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG) 
						.show();
            } else if ("com.SoldeDex.andapps17.AudioCache.broadcast.CANCELLED".equals(action)) {
            	String fileUri = intent.getStringExtra("com.SoldeDex.andapps17.extra.FROM_URI");
            	if (fileUri == null || fileUri.length() == 0
            			|| !fileUri.equals(Podcast_1585086062_9868f10934_Episode.this.getCurrentFileUri())) {
                	return; // broadcast not intended for the current file
                }
            	
            	// Cache-level cancel shows CANCELLED but leaves the download bar as it is.
            	showCacheStatus(CacheItem.CacheState.CANCELLED);
                updateDownloadMenu();
	        	
            } else if ("com.SoldeDex.andapps17.AudioCache.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("com.SoldeDex.andapps17.extra.FROM_URI");
            	if (fileUri == null || fileUri.length() == 0
            			|| !fileUri.equals(Podcast_1585086062_9868f10934_Episode.this.getCurrentFileUri())) {
                	return; // broadcast not intended for the current file
                }

	        	String errorMessage = intent.getStringExtra("com.SoldeDex.andapps17.extra.ERROR_MESSAGE");
	        	if (errorMessage != null && errorMessage.length() > 0) {
		        	setStatusText(context.getString(R.string.error_message,
		        			errorMessage));
	        	} else {
	        		showCacheStatus(CacheItem.CacheState.ERROR);
	        	}
	            updateDownloadMenu();
	        	
            } else if ("com.SoldeDex.andapps17.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileUri = intent.getStringExtra("com.SoldeDex.andapps17.extra.FILE");
            	if (fileUri == null || fileUri.length() == 0
            			|| !fileUri.equals(Podcast_1585086062_9868f10934_Episode.this.getCurrentFileUri())) {
                	return; // broadcast not intended for the current file
                }
            	
            	String status = intent.getStringExtra("com.SoldeDex.andapps17.extra.STATUS");
            	if (status != null) {
                	// The status extra must name a CacheState constant, because enum valueOf
                	// throws for any other value.
                	CacheItem.CacheState newStatus = CacheItem.CacheState.valueOf(status);
            		showCacheStatus(newStatus);
                    updateDownloadMenu();
            	}
            }
        }
    }
    

    /** 
     * Makes the go to current track item visible when another track of the 
     * playing playlist is shown. 
     */
    private void updateGoToTrackItem() {
    	// Visible when a service is bound, a track is shown, the service holds this playlist, and
    	// a different track is current. For example, playing index 2 while showing 5 makes it
    	// visible. The menu is rebuilt only on a change.
    	if (goToTrackItem != null) {
    		boolean prev = goToTrackItem.isVisible();
        	boolean curr = audioService != null 
        			&& trackIndex != -1
        			&& isPlayingPlaylist()
        			&& !isCurrentTrack();
    		if (prev != curr) {
    			goToTrackItem.setVisible(curr);
                supportInvalidateOptionsMenu();
    		}
        }
    }
    

	/**
	 * Created during construction, so they exist before onCreate attaches them to the buttons.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
}
