/*
 * Marks one song entry in a named audio cache file as downloaded and writes the file back, on the
 * IntentService worker thread. A SET_DOWNLOADED request needs non-empty filename, song key and
 * path extras; it runs checkFile on a new AudioCacheMap for the filename, sets the entry's path,
 * ready flag and DOWNLOADED status, then saves. Each stage reports through a local broadcast
 * (SAVED, CANCELLED or ERROR) that copies the request's extras. onStartCommand on the main thread
 * makes the service foreground on Android O and later and, for a CANCEL action, cancels whichever
 * stage currently holds the task field; onDestroy cancels it too.
 */
package com.SoldeDex.andapps17;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    private static int notificationId = R.id.audio_cache_save_notification;
    private static String channelId = "audio_cache";
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancel handle of the current stage (check or save), set by the worker and cancelled from the
     * main thread; cleared between stages so a CANCEL cannot reach a finished one.
     */
    private Cancellable task;
    private boolean isForeground;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Copies the request's extras so a receiver can tell which request was cancelled.
     */
    private void broadcastCancelled(Intent intent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(
                "com.SoldeDex.andapps17.AudioCacheUpdater.broadcast.CANCELLED"
        );
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            cancelledIntent.putExtras(intent.getExtras());
        }
        localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Unlike the other broadcasts, extras are copied only when present, since errors can be
     * reported for requests built without them.
     */
    private void broadcastError(Intent intent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(
                "com.SoldeDex.andapps17.AudioCacheUpdater.broadcast.ERROR"
        );
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) {
            errorIntent.putExtras(intent.getExtras());
        }
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

    }

    @Override
    public void onDestroy() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The label lets each failure send exactly one broadcast and jump straight to the
        // foreground cleanup at the end.
        handling:
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.SoldeDex.andapps17.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                String filename;
                filename = intent.getStringExtra("com.SoldeDex.andapps17.extra.AUDIO_CACHE_FILENAME");
                // All three extras are required; the first empty or missing one sends ERROR and
                // stops. For example, filename and key given with an empty PATH gives one ERROR
                // and nothing written.
                if (filename == null || filename.length() < 1) {
                    broadcastError(intent);
                    break handling;
                }
                String songKey;
                songKey = intent.getStringExtra("com.SoldeDex.andapps17.extra.KEY");
                if (songKey == null || songKey.length() < 1) {
                    broadcastError(intent);
                    break handling;
                }
                String path;
                path = intent.getStringExtra("com.SoldeDex.andapps17.extra.PATH");
                if (path == null || path.length() < 1) {
                    broadcastError(intent);
                    break handling;
                }
                AudioCacheMap audioCacheMap = new AudioCacheMap();
                // The worker keeps its own reference, since onDestroy may clear the field mid-task.
                CancelSignal signal = new CancelSignal();
                task = signal;
                try {
                    // A FileNotFoundException from this call falls through to setting the entry
                    // and saving, just as when the file is found.
                    audioCacheMap.checkFile(this, filename, signal);
                    // A cancellation during the check sends CANCELLED and skips the save entirely.
                    if (signal.isCancelled()) {
                        broadcastCancelled(intent);
                        task = null;
                        break handling;
                    }
                    task = null;
                } catch (FileNotFoundException pnf) {
                    // A missing cache file is not an error here.
                } catch (IOException iex) {
                    // Any other read failure is an error and the entry is not updated.
                    iex.printStackTrace();
                    broadcastError(intent);
                    task = null;
                    break handling;
                }
                audioCacheMap.setPath(songKey, path);
                audioCacheMap.setReady(songKey, true);
                audioCacheMap.setStatus(songKey, CacheItem.CacheState.DOWNLOADED);
                // filename was already checked non-empty above, so this branch always runs.
                if (filename != null && filename.length() > 0) {
                    signal = new CancelSignal();
                    task = signal;
                    try {
                        audioCacheMap.save(this, filename, signal);
                        // save returns normally when cancelled, so the signal decides between
                        // CANCELLED and SAVED.
                        if (signal.isCancelled()) {
                            broadcastCancelled(intent);
                        } else {
                            task = null;
                            Intent savedIntent = new Intent();
                            savedIntent.setAction("com.SoldeDex.andapps17.AudioCacheUpdater.broadcast.SAVED");
                            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            if (intent != null) {
                                savedIntent.putExtras(intent.getExtras());
                            }
                            localBroadcastManager.sendBroadcast(savedIntent);
                        }
                        // Both outcomes leave the block here, so the ERROR below is reached only
                        // when save throws.
                        break handling;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                // Reached only after an IOException from save.
                broadcastError(intent);
            } else if ("com.SoldeDex.andapps17.AudioCacheUpdater.action.CANCEL".equals(action)) {
            }
        }
        // Every request, including CANCEL and a null intent, ends by leaving the foreground if it
        // was entered.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                isForeground = true;
                startForeground(notificationId, notification);
            }
            final String action = intent.getAction();
            // The main thread cancels the stage running on the worker; task is null between stages
            // and after the last one.
            if (action != null && action.equals("com.SoldeDex.andapps17.AudioCacheUpdater.action.CANCEL")) {
                if (task != null) {
                    task.cancel();
                }
                // The notification is removed at once; the CANCEL intent itself is still queued
                // and later does nothing in onHandleIntent.
                stopForeground(true);
                isForeground = false;
            }
        }

        // The superclass enqueues the intent for onHandleIntent, including a CANCEL intent, behind
        // the requests queued before it, which still run.
        return super.onStartCommand(intent, flags, startId);
    }
}
