/*
 * Writes the in-memory audio cache map found under a filename extra to storage, on the
 * IntentService worker thread, and reports the outcome as a local SAVED, CANCELLED or ERROR
 * broadcast carrying the request's extras. onStartCommand runs on the main thread before each
 * request is queued: on Android O and later it puts the service in the foreground with a
 * low-importance notification, and for a CANCEL action it cancels the save in progress. The task
 * and isForeground fields are shared between the main thread (onStartCommand, onDestroy) and the
 * worker (onHandleIntent).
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

import java.io.IOException;

public class AudioCacheSaver extends IntentService {

    /**
     * AudioCacheUpdater uses the same notification id and channel id.
     */
    private static int notificationId = R.id.audio_cache_save_notification;
    private static String channelId = "audio_cache";
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancel handle of the current save, set by the worker and cancelled from onStartCommand or
     * onDestroy on the main thread.
     */
    private Cancellable task;
    /**
     * True between startForeground and stopForeground, so each exit path stops the foreground
     * state only when it was entered.
     */
    private boolean isForeground;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, and onStartCommand makes the service
        // foreground only on those versions, so older devices need no channel.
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
        // Signals a save still running on the worker to stop when the service is torn down.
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
        String filename = intent.getStringExtra("com.SoldeDex.andapps17.extra.FILENAME");
        // A CANCEL was handled in onStartCommand, so here it neither saves nor sends ERROR.
        boolean ok = "com.SoldeDex.andapps17.AudioCacheSaver.action.CANCEL".equals(intent.getAction());
        AudioCacheMap audioCacheMap = AudioCacheService.findCache(filename);

        // A missing cache, a null filename or an empty filename skips the save, so ok stays false
        // and ERROR is sent.
        if (!ok && audioCacheMap != null && filename != null && filename.length() > 0) {
            // The worker keeps its own reference, since onDestroy may clear the field mid-save.
            CancelSignal signal = new CancelSignal();
            task = signal;
            try {
                audioCacheMap.save(this, filename, signal);

                // save returns normally when cancelled, so the signal is checked afterwards to
                // choose CANCELLED over SAVED. Both branches set ok, which suppresses the ERROR
                // broadcast below.
                if (signal.isCancelled()) {
                    ok = true;
                    Intent cancelledIntent = new Intent();
                    cancelledIntent.setAction("com.SoldeDex.andapps17.AudioCacheSaver.broadcast.CANCELLED");
                    cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        cancelledIntent.putExtras(intent.getExtras());
                    }
                    localBroadcastManager.sendBroadcast(cancelledIntent);
                } else {
                    ok = true;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.SoldeDex.andapps17.AudioCacheSaver.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        savedIntent.putExtras(intent.getExtras());
                    }
                    localBroadcastManager.sendBroadcast(savedIntent);
                }
            } catch (IOException ex) {
                // ok stays false here, so a failed write ends in an ERROR broadcast.
                ex.printStackTrace();
            }
        }
        if (!ok) {
            Intent errorIntent = new Intent();
            errorIntent.setAction("com.SoldeDex.andapps17.AudioCacheSaver.broadcast.ERROR");
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null && intent.getExtras() != null) {
                errorIntent.putExtras(intent.getExtras());
            }
            localBroadcastManager.sendBroadcast(errorIntent);
        }
        // Each handled request leaves the foreground; on O and later the next onStartCommand
        // enters it again for the following request.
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
                // The flag is set before startForeground so that onHandleIntent or onDestroy will
                // call stopForeground for this request.
                isForeground = true;
                startForeground(notificationId, notification);
            }
            final String action = intent.getAction();
            // Runs on the main thread while the worker may be inside save; task can be null when
            // no save has started yet.
            if (action != null && action.equals("com.SoldeDex.andapps17.AudioCacheSaver.action.CANCEL")) {
                if (task != null) {
                    task.cancel();
                }
                // The notification is removed at once for a CANCEL, even though the queued CANCEL
                // intent reaches onHandleIntent only later.
                stopForeground(true);
                isForeground = false;
            }
        }

        // The superclass queues the intent for onHandleIntent, so a CANCEL intent is still
        // delivered there afterwards, and the requests queued before it still run.
        return super.onStartCommand(intent, flags, startId);
    }
}
