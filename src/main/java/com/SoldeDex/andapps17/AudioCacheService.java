/*
 * Keeps a keyed map of audio cache entries, the current cache, and drives helper services that
 * download files and that load, save and update cache files, all talking back through in-process
 * local broadcasts. Requests arrive as onStartCommand actions or as direct calls on the bound
 * instance. The helpers' replies reach four inner receivers registered in onCreate, which update
 * entry states, the set of pending download keys and the active download count, then rebroadcast
 * AudioCache events. A static registry maps cache file names to maps, a change timestamp and a
 * save timestamp decide when a save is needed, and a load queued in pendingName starts once the
 * running save reports back. The download notification stays in the foreground while downloads are
 * counted and is dropped when the count reaches zero, which also saves pending changes.
 */
package com.SoldeDex.andapps17;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.SoldeDex.andapps17.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each query and setter below delegates to currentCache and falls back to a fixed default (-1,
 * NONE, false, an empty string or CacheItem.empty()) when currentCache is null, as it is after
 * onDestroy.
 */
public class AudioCacheService extends Service implements CacheControl {

    /**
     * Set in onCreate; every broadcast this class sends and every receiver it registers goes
     * through it, so the send helpers rely on onCreate having run first.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Used to create the notification channel in onCreate and to post download progress under the
     * same id as the foreground notification.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so each progress update edits the same
     * notification rather than building a new one.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Each receiver field is non-null exactly while registered: onCreate registers only when the
     * field is null, and onDestroy unregisters it and sets it back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // The name of the current cache
    private String currentName = "";

    // The name of the cache file to load once the running save has finished
    private String pendingName = "";

    // The name of the audio cache file currently being loaded
    private String loadingName;

    // The name of the audio cache file currently being saved
    private String pendingSaveName;

    // The cache file keys that are pending download
    private Set<String> downloadingKeys;

    // The capacity of a newly created cache map
    static int defaultCapacity() {
        // Every new map this class creates (field initializer, onCreate, switchCache) takes its
        // capacity from here.
        return 1024;
    }

    // Keep track of changes so we know when to save
    private long lastSaveTime;
    /**
     * hasPendingChanges compares these two; lastSaveTime is set, to the time that save started,
     * only when a SAVED broadcast matches pendingSaveName, so a failed or cancelled save leaves
     * changes pending.
     */
    private long lastChangeTime;

    // The number of active downloads
    private int activeDownloads;

    /**
     * Given to every map that becomes current, so results of deleting evicted files come back
     * through this service: a deleted file gives a DELETED broadcast with key and path, a failed
     * one an ERROR broadcast carrying the formatted message.
     */
    private AudioCacheMap.EvictionListener deleteCallback = new AudioCacheMap.EvictionListener() {

        @Override
        public final void onDeleteResult(String key, String path, boolean deleted) {

            if (deleted) {

                broadcastDeleted(key, path);

            } else {

                broadcastErrorMessage(key,
                        getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // The current cache, registered under currentName
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCapacity(),
            deleteCallback);

    /**
     * Attached to every map that becomes current. Each status change stamps lastChangeTime, which
     * is what makes hasPendingChanges true, then sends a STATUS_CHANGE broadcast and forwards the
     * change to the external listener when one is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheState status) {

            // Example: with lastSaveTime 1000 and a status change at 1500, hasPendingChanges
            // becomes true (1500 > 1000), so the next saveIfChanged starts a save.
            lastChangeTime = System.currentTimeMillis();

            // Broadcast status change notification
            {
                Intent intent = new Intent();
                intent.setAction("com.SoldeDex.andapps17.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                // The state travels as its enum name string, and the key as the FILE extra.
                intent.putExtra("com.SoldeDex.andapps17.extra.STATUS", status.name());
                intent.putExtra("com.SoldeDex.andapps17.extra.FILE", key);

                localBroadcastManager.sendBroadcast(intent);
            }

            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    //----------------------------------------------------------------------------------------------

    private void startForegroundWith(Notification notification) {

        // Each call counts one started download; every finish handler decrements the count once,
        // and the notification is removed only when it falls to zero. All calls use the same id,
        // so repeated calls replace one notification.
        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * With a live instance the save runs directly. Otherwise a SAVE_CACHE intent is sent with
     * ONLY_IF_CHANGED set, so onStartCommand on the receiving instance saves only if that instance
     * has recorded a change since its last save.
     */
    static void requestSave(Context context, AudioCacheService service) {

        if (service != null) {

            service.saveIfChanged();
            return;
        }

        // The explicit component targets this service class; a null data Uri means the intent is
        // matched on action and component alone.
        Intent intent = new Intent("com.SoldeDex.andapps17.AudioCache.action.SAVE_CACHE",
        null, context.getApplicationContext(),
                AudioCacheService.class);

        intent.putExtra("com.SoldeDex.andapps17.extra.ONLY_IF_CHANGED", true);

        context.startService(intent);
    }

    //----------------------------------------------------------------------------------------------

    private static Map<String, AudioCacheMap> caches;

    /**
     * An empty or null name is ignored and a null cache removes the entry. This matters because
     * ConcurrentHashMap rejects null keys and values. The registry is created on first use, so
     * findCache returns null until something has been registered.
     */
    public static void registerCache(String filename,
                                     AudioCacheMap cache) {

        if ((filename == null) || (filename.length() <= 0)) {
            return;
        }

        if (caches == null)
            caches = new ConcurrentHashMap<>();

        if (caches != null) {

            if (cache != null)
                caches.put(filename, cache);
            else
                caches.remove(filename);
        }
    }

    /**
     * Writes "notfound_" plus the name as true into the private preferences named after this
     * class's simple name; loadFile reads the same key and stops requesting merge loads of that
     * file. apply writes in the background and returns at once.
     */
    private static void markNotFound(Context context, String filename) {

        if ((filename == null) || (filename.length() <= 0)) {
            return;
        }

        SharedPreferences prefs = context
                .getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {

                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Starts an AudioCacheSaver for the named map unless a save of that same name is still in
     * flight. Example: while "a" is being saved a second call for "a" does nothing, but a call for
     * "b" starts another save and replaces pendingSaveName, so the later SAVED reply for "a" no
     * longer matches and is ignored by AudioCacheSaverReceiver.
     */
    private void startSaver(String filename, AudioCacheMap cache) {

        if ((filename == null) || (filename.length() <= 0)) {
            return;
        }

        if (cache == null) {
            return;
        }

        if (!filename.equals(pendingSaveName)) {

            Intent intent = new Intent(this, AudioCacheSaver.class);

            // The map is registered under its name before the saver starts, so findCache can
            // return it by that name.
            registerCache(filename, cache);

            intent.putExtra("com.SoldeDex.andapps17.extra.FILENAME", filename);
            // The SAVED reply carries this back, so changes made while the save runs stay pending.
            intent.putExtra("com.SoldeDex.andapps17.extra.TIMESTAMP", System.currentTimeMillis());

            // Set before the service starts, so any reply that arrives can already be matched
            // against it.
            pendingSaveName = filename;
            // ContextCompat uses startForegroundService on API 26 and later and plain startService
            // on earlier versions.
            ContextCompat.
                    startForegroundService(this, intent);
        }
    }

    /**
     * A map already registered under the name becomes current, and when validate is set the
     * current map's entries are merged into it first. With no registered map, an empty one is
     * created, registered and filled by a loader. currentName is updated last on both paths.
     */
    private void switchCache(String filename, boolean validate) {

        AudioCacheMap nextCache = findCache(filename);

        if (nextCache == null) {

            // The eviction listener is passed to the constructor, but the status listener is
            // assigned separately on the next line.
            currentCache = new AudioCacheMap(defaultCapacity(),
                deleteCallback);

            currentCache.statusListener = statusListener;

            registerCache(filename, currentCache);

            // The loader's LOADED reply comes back to AudioCacheLoaderReceiver, which applies it
            // only while this name is still currentName.
            startLoader(filename);

        } else {

            // Listeners are set again because a map taken from the registry may have had them
            // cleared by onDestroy of an earlier instance.
            nextCache.evictionListener = deleteCallback;
            nextCache.statusListener = statusListener;

            if (validate) {

                // merge the entries of the current cache into the next one
                if (currentCache != null) {

                    // Merging a map into itself is skipped when the registered map is already the
                    // current one.
                    if (nextCache != currentCache) {

                        nextCache.mergeFrom(currentCache);
                    }
                }
            }

            currentCache = nextCache;
        }

        currentName = filename;
    }

    /**
     * Returns null when the name is null or empty, when nothing has ever been registered, or when
     * the name has no entry.
     */
    public static AudioCacheMap findCache(String filename) {

        if ((filename != null) && (filename.length() > 0)) {

            if (caches != null) {
                return (caches.get(filename));
            }
        }

        return null;
    }

    /**
     * Saves only the current map under currentName; startSaver then ignores an empty currentName
     * and a save of that name already in flight.
     */
    private void saveIfChanged() {

        if (hasPendingChanges()) {

            long t = System.currentTimeMillis();

            startSaver(currentName, currentCache);
        }
    }

    /**
     * Sent by downloadFile when the entry's file already exists on disk, in place of starting a
     * download.
     */
    private void broadcastAlreadyInCache(String key, String path) {

        Intent intent = new Intent();
        intent.setAction("com.SoldeDex.andapps17.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.SoldeDex.andapps17.extra.FROM_URI", key);
        intent.putExtra("com.SoldeDex.andapps17.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A strict comparison: a change and a save start stamped in the same millisecond count as
     * saved. Example: both at 2000 gives false; a change at 2001 gives true.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    //----------------------------------------------------------------------------------------------

    private NotificationCompat.Builder getNotificationBuilder() {

        // The channel id "audio_cache" matches the channel created in onCreate on API 26 and
        // later. Ongoing and alert-once settings let progress updates replace the notification
        // without alerting the user again.
        if (notificationBuilder == null) {

            notificationBuilder = new NotificationCompat.Builder(
                getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return (notificationBuilder);
    }

    //----------------------------------------------------------------------------------------------

    private void saveFile(String filename) {

        // Always saves the current map, whatever name is given, so an explicit SAVE_CACHE name
        // stores the current entries under that name.
        startSaver(filename, currentCache);
    }

    /**
     * The set is created on first use. An ArraySet ignores duplicate keys. The finish handlers set
     * it back to null when it empties, so null means no downloads pending, which isPending
     * accounts for.
     */
    private void addDownloading(String key) {

        if (downloadingKeys == null) {
            downloadingKeys = new ArraySet<>();
        }

        downloadingKeys.add(key);
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public IBinder onBind(Intent intent) {

        // Each bind returns a new ServiceBinder built around this instance, through which clients
        // reach the public methods directly.
        return (new ServiceBinder<>(this));
    }

    @Override
    public boolean onUnbind(Intent intent) {

        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again.
        return (true);
    }

    @Override
    public void onCreate() {
        // Creates the notification channel before any foreground notification can be posted, makes
        // sure a usable current map exists, then registers the four receivers.
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager
                .getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // NotificationChannel exists only from API 26; earlier versions ignore the builder's
        // channel id.
        if (Build.VERSION.SDK_INT
                >= Build.VERSION_CODES.O) {

            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;

            // The id must stay equal to the one passed to NotificationCompat.Builder in
            // getNotificationBuilder.
            NotificationChannel mChannel = new NotificationChannel("audio_cache", name, importance);
            // Low importance, hidden on the lock screen, no badge, lights or vibration, so
            // download progress stays quiet.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Both null and the EMPTY instance are replaced by a fresh map, so the receivers below
        // always have a real map to update.
        if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY)) {

            currentCache = new AudioCacheMap(defaultCapacity(),
                deleteCallback);
        }

        // From here on every status change in the current map stamps lastChangeTime and is
        // broadcast.
        currentCache.statusListener = statusListener;

        ///////////////////////////

        if (downloaderReceiver == null) {

            // Listens for the five FileDownloader outcomes; FileDownloaderReceiver tells them
            // apart by action.
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.SoldeDex.andapps17.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.SoldeDex.andapps17.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.SoldeDex.andapps17.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.SoldeDex.andapps17.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.SoldeDex.andapps17.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {

            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.SoldeDex.andapps17.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.SoldeDex.andapps17.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.SoldeDex.andapps17.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {

                localBroadcastManager.registerReceiver(saverReceiver, filter);

                // A new registration waits for no save, so a reply from a save started by an
                // earlier instance is ignored.
                pendingSaveName = "";
            }
        }

        if (loaderReceiver == null) {

            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.SoldeDex.andapps17.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.SoldeDex.andapps17.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.SoldeDex.andapps17.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.SoldeDex.andapps17.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {

                localBroadcastManager.registerReceiver(loaderReceiver, filter);

                // Likewise no load is in flight for a fresh registration, so startLoader will
                // accept any name.
                loadingName = "";
            }
        }

        if (updaterReceiver == null) {

            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.SoldeDex.andapps17.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.SoldeDex.andapps17.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.SoldeDex.andapps17.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {

                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

    }

    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {

            localBroadcastManager.unregisterReceiver(downloaderReceiver);

            downloaderReceiver = null;
        }

        if (saverReceiver != null) {

            localBroadcastManager.unregisterReceiver(saverReceiver);

            saverReceiver = null;
            pendingSaveName = "";
        }

        if (loaderReceiver != null) {

            localBroadcastManager.unregisterReceiver(loaderReceiver);

            loaderReceiver = null;
            loadingName = "";
        }

        if (updaterReceiver != null) {

            localBroadcastManager.unregisterReceiver(updaterReceiver);

            updaterReceiver = null;
        }

        saveIfChanged();

        // Without this the map would keep calling into this destroyed service on later status
        // changes or evictions.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.evictionListener = null;
        }

        currentCache = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        String action = intent.getAction();

        if (action.equals("com.SoldeDex.andapps17.AudioCache.action.START")) {

        } else if (action.equals("com.SoldeDex.andapps17.AudioCache.action.SAVE_CACHE")) {

            String filename = intent.getStringExtra("com.SoldeDex.andapps17.extra.FILENAME");

            // An empty name falls back to currentName; when both are empty, startSaver receives an
            // empty name and returns.
            if (((filename == null)
                    || (filename.length() == 0))
                    && (currentName != null)
                    && (currentName.length() > 0)) {

                filename = currentName;
            }

            // Only requestSave sets this extra; a SAVE_CACHE without it always starts a save of
            // the current map.
            boolean onlyIfChanged = intent.getBooleanExtra("com.SoldeDex.andapps17.extra.ONLY_IF_CHANGED", false);

            if (!onlyIfChanged ||
                    hasPendingChanges()) {

                saveFile(filename);
            }

        } else if (action.equals("com.SoldeDex.andapps17.AudioCache.action.LOAD_CACHE")) {

            String filename = intent.getStringExtra("com.SoldeDex.andapps17.extra.FILENAME");

            if (((filename == null)
                    || (filename.length() == 0))
                    && (currentName != null)
                    && (currentName.length() > 0)) {

                filename = currentName;
            }

            // A plain load started this way is applied on LOADED only if the name is still
            // currentName at that time.
            startLoader(filename);

        } else if (action.equals("com.SoldeDex.andapps17.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.SoldeDex.andapps17.AudioCache.action.DOWNLOAD")) {

            // Download requests carry the key as FROM_URI together with the overwrite and autoplay
            // settings; they are handled the same way as a direct call to downloadFile.
            String key = intent.getStringExtra("com.SoldeDex.andapps17.extra.FROM_URI");

            boolean overwrite = intent.getBooleanExtra("com.SoldeDex.andapps17.extra.OVERWRITE", false);

            boolean isAutoplay = intent.getBooleanExtra("com.SoldeDex.andapps17.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.SoldeDex.andapps17.extra.AUTOPLAY_INTENT");

            downloadFile(key, overwrite, isAutoplay, autoplayIntent);

        } else if (action.equals("com.SoldeDex.andapps17.AudioCache.action.DELETE")) {

            String key = intent.getStringExtra("com.SoldeDex.andapps17.extra.FROM_URI");

            deleteCachedFile(key);
        }

        return (START_NOT_STICKY);
    }

    //----------------------------------------------------------------------------------------------

    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Applies downloader events. local is true when the event names the current cache file;
         * events for other cache files are still applied when the key exists in the current map.
         * Example: with currentName "a", an event for file "b" and a key in the current map is
         * applied; with an unknown key it is ignored, except that DOWNLOADED is still forwarded to
         * the updater.
         */
        @Override
        public void onReceive(final Context context, Intent intent) {

            String action = intent.getAction();

            String filename = intent.getStringExtra("com.SoldeDex.andapps17.extra.AUDIO_CACHE_FILENAME");

            // A missing cache file name makes the event non-local.
            boolean local = ((filename != null)
                    && filename.equals(currentName));

            if ("com.SoldeDex.andapps17.FileDownloader.broadcast.DOWNLOADING"
                    .equals(action)) {

                String key = intent.getStringExtra("com.SoldeDex.andapps17.extra.FROM_URI");

                if ((key != null) && (key.length() > 0)) {

                    // if we are not pending, but we've never
                    // heard of this key, we'll ignore it
                    if (local || currentCache.isInCache(key)) {

                        String path = intent.getStringExtra("com.SoldeDex.andapps17.extra.TO_PATH");

                        currentCache.setStatus(key, CacheState.DOWNLOADING);

                        // Marking the key pending lets the finish handlers release the download
                        // count for it.
                        addDownloading(key);

                        broadcastDownloading(key, path);
                    }
                }
            }

            if ("com.SoldeDex.andapps17.FileDownloader.broadcast.DOWNLOADED"
                    .equals(action)) {

                String key = intent.getStringExtra("com.SoldeDex.andapps17.extra.FROM_URI");

                if ((key != null) && (key.length() > 0)) {

                    // if we are not pending, but we've never
                    // heard of this key, we'll ignore it
                    if (local || currentCache.isInCache(key)) {

                        String path = intent.getStringExtra("com.SoldeDex.andapps17.extra.TO_PATH");

                        // The entry is pinned before its state changes, so it is already pinned
                        // when the state change is broadcast.
                        currentCache.setPinned(key, true);

                        currentCache.setStatus(key, CacheState.DOWNLOADED);

                        boolean isAutoplay = intent.getBooleanExtra("com.SoldeDex.andapps17.extra.AUTOPLAY", false);

                        if (isAutoplay) {

                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.SoldeDex.andapps17.extra.AUTOPLAY_INTENT");

                            // sent before the downloaded broadcast
                            if (autoplayIntent != null) {

                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // unable to send;
                                    // disregard
                                }
                            }
                        }

                        // Must be read before the key is removed from downloadingKeys below, since
                        // isPending checks that set.
                        boolean wasPending = local || isPending(key);

                        if (downloadingKeys != null) {

                            downloadingKeys.remove(key);

                            if (downloadingKeys.isEmpty()) {
                                downloadingKeys = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        if (wasPending) {

                            // The clamp keeps the count at zero when more finish events arrive
                            // than downloads were counted. Example: count 1, two events: 0, then
                            // -1 reset to 0. Reaching zero saves pending changes once and removes
                            // the notification.
                            activeDownloads--;

                            if (activeDownloads <= 0) {

                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // A download for another cache file is recorded in that file by
                    // AudioCacheUpdater, whose reply arrives at AudioCacheUpdaterReceiver.
                    if (!local) {

                        String path = intent.getStringExtra("com.SoldeDex.andapps17.extra.TO_PATH");

                        if ((filename != null) && (filename.length() > 0)
                                && (key != null) && (key.length() > 0)
                                    && (path != null) && (path.length() > 0)) {

                            Intent request = new Intent(
                                    "com.SoldeDex.andapps17.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(),
                                    AudioCacheUpdater.class);

                            // All original extras are copied first, so the autoplay extras go with
                            // the request; the three puts below then set the file, key and path
                            // explicitly.
                            if (intent != null)
                                request.putExtras(intent.getExtras());

                            request.putExtra("com.SoldeDex.andapps17.extra.AUDIO_CACHE_FILENAME", filename);
                            request.putExtra("com.SoldeDex.andapps17.extra.KEY", key);
                            request.putExtra("com.SoldeDex.andapps17.extra.PATH", path);

                            ContextCompat
                                    .startForegroundService(
                                            AudioCacheService.this, request);
                        }
                    }
                }
            }

            if ("com.SoldeDex.andapps17.FileDownloader.broadcast.PROGRESS"
                    .equals(action)) {

                String key = intent.getStringExtra("com.SoldeDex.andapps17.extra.FROM_URI");

                if ((key != null) && (key.length() > 0)) {

                    // if we are not pending, but we've never
                    // heard of this key, we'll ignore it
                    if (local || currentCache.isInCache(key)) {

                        // Missing byte counts default to 0.
                        long received = intent.getLongExtra("com.SoldeDex.andapps17.extra.PROGRESS_BYTES", 0);
                        long contentLength = intent.getLongExtra("com.SoldeDex.andapps17.extra.TOTAL_BYTES", 0);

                        String path = intent.getStringExtra("com.SoldeDex.andapps17.extra.TO_PATH");

                        // Shows only the last path segment. Example: "/data/cache/song.mp3" gives
                        // "song.mp3"; a backslash is tried only when there is no slash; a path
                        // with no separator is shown whole, and a null path shows "".
                        String displayName = "";

                        if (path != null) {

                            displayName = path;

                            int nix = displayName.lastIndexOf('/');

                            if (nix < 0) {
                                nix = displayName.lastIndexOf('\\');
                            }

                            if (nix >= 0) {
                                displayName = displayName.substring(nix + 1);
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) contentLength, (int) received, false)
                                .build();

                        // Posting under the foreground notification's id updates that notification
                        // in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.SoldeDex.andapps17.FileDownloader.broadcast.CANCELLED"
                    .equals(action)) {

                String key = intent.getStringExtra("com.SoldeDex.andapps17.extra.FROM_URI");

                if ((key != null) && (key.length() > 0)) {

                    // if we are not pending, but we've never
                    // heard of this key, we'll ignore it
                    if (local || currentCache.isInCache(key)) {

                        // Any matching event sets CANCELLED, but the count and pending set change
                        // only for local or pending keys.
                        currentCache.setStatus(key, CacheState.CANCELLED);

                        if (local || isPending(key)) {

                            if (downloadingKeys != null) {

                                downloadingKeys.remove(key);

                                if (downloadingKeys.isEmpty()) {
                                    downloadingKeys = null;
                                }
                            }

                            activeDownloads--;

                            if (activeDownloads <= 0) {

                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.SoldeDex.andapps17.FileDownloader.broadcast.ERROR"
                    .equals(action)) {

                String key = intent.getStringExtra("com.SoldeDex.andapps17.extra.FROM_URI");

                if ((key != null) && (key.length() > 0)) {

                    // if we are not pending, but we've never
                    // heard of this key, we'll ignore it
                    if (local || currentCache.isInCache(key)) {

                        currentCache.setStatus(key, CacheState.ERROR);

                        // A non-empty message is forwarded with the key; otherwise only the
                        // generic broadcastError is sent, with no key.
                        String errorMessage = intent
                                .getStringExtra("com.SoldeDex.andapps17.extra.ERROR_MESSAGE");

                        if ((errorMessage != null)
                                && (errorMessage.length() > 0)) {

                            Intent response = new Intent();
                            response.setAction(
                                    "com.SoldeDex.andapps17.AudioCache.broadcast.ERROR");
                            response.addCategory(Intent.CATEGORY_DEFAULT);

                            response.putExtra("com.SoldeDex.andapps17.extra.ERROR_MESSAGE", errorMessage);
                            response.putExtra("com.SoldeDex.andapps17.extra.FROM_URI", key);

                            localBroadcastManager.sendBroadcast(response);

                        } else {

                            broadcastError();
                        }

                        if (local || isPending(key)) {

                            if (downloadingKeys != null) {

                                downloadingKeys.remove(key);

                                if (downloadingKeys.isEmpty()) {
                                    downloadingKeys = null;
                                }
                            }

                            activeDownloads--;

                            if (activeDownloads <= 0) {

                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Tells listeners that the key's file is available at the given path.
     */
    final void broadcastDownloaded(String key, String path) {

        Intent intent = new Intent();
        intent.setAction("com.SoldeDex.andapps17.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.SoldeDex.andapps17.extra.FROM_URI", key);
        intent.putExtra("com.SoldeDex.andapps17.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when the downloader reports that a transfer has begun.
     */
    private void broadcastDownloading(String key, String path) {

        Intent intent = new Intent();
        intent.setAction("com.SoldeDex.andapps17.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.SoldeDex.andapps17.extra.FROM_URI", key);
        intent.putExtra("com.SoldeDex.andapps17.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no message; used when a download error carries no
     * message, and for failed saves and loads.
     */
    final void broadcastError() {

        Intent intent = new Intent();
        intent.setAction("com.SoldeDex.andapps17.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.SoldeDex.andapps17.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error tied to a key, carrying a readable message; used for failed file deletions.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {

        Intent intent = new Intent();
        intent.setAction("com.SoldeDex.andapps17.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.SoldeDex.andapps17.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.SoldeDex.andapps17.extra.FROM_URI", key);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled saves and cancelled loads alike, so listeners can tell them apart only by
     * the file name.
     */
    final void broadcastCancelled(String filename) {

        Intent intent = new Intent();
        intent.setAction("com.SoldeDex.andapps17.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.SoldeDex.andapps17.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a cached file has been removed from disk, with its key and former path.
     */
    final void broadcastDeleted(String key, String path) {

        Intent intent = new Intent();
        intent.setAction("com.SoldeDex.andapps17.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.SoldeDex.andapps17.extra.FROM_URI", key);
        intent.putExtra("com.SoldeDex.andapps17.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    //----------------------------------------------------------------------------------------------

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * Handles replies from AudioCacheUpdater, which use KEY and PATH extras rather than
         * FROM_URI and TO_PATH. SAVED always sends DOWNLOADED and also releases the count for a
         * pending key; CANCELLED and ERROR only release the count and send nothing.
         */
        @Override
        public void onReceive(final Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.SoldeDex.andapps17.AudioCacheUpdater.broadcast.SAVED"
                    .equals(action)) {

                String key = intent.getStringExtra("com.SoldeDex.andapps17.extra.KEY");

                if ((key != null) && (key.length() > 0)) {

                    String path = intent.getStringExtra("com.SoldeDex.andapps17.extra.PATH");

                    boolean isAutoplay = intent.getBooleanExtra("com.SoldeDex.andapps17.extra.AUTOPLAY", false);

                    if (isAutoplay) {

                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.SoldeDex.andapps17.extra.AUTOPLAY_INTENT");

                        // sent before the downloaded broadcast
                        if (autoplayIntent != null) {

                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // unable to send;
                                // disregard
                            }
                        }
                    }

                    // A pending key belongs to a download this instance counted, so its count must
                    // be released here as well.
                    if (isPending(key)) {

                        if (downloadingKeys != null) {

                            downloadingKeys.remove(key);

                            if (downloadingKeys.isEmpty()) {
                                downloadingKeys = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;

                        if (activeDownloads <= 0) {

                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }

                    } else {

                        broadcastDownloaded(key, path);
                    }
                }
            }

            if ("com.SoldeDex.andapps17.AudioCacheUpdater.broadcast.CANCELLED"
                    .equals(action)) {

                String key = intent.getStringExtra("com.SoldeDex.andapps17.extra.KEY");

                if ((key != null) && (key.length() > 0)) {

                    if (isPending(key)) {

                        if (downloadingKeys != null) {

                            downloadingKeys.remove(key);

                            if (downloadingKeys.isEmpty()) {
                                downloadingKeys = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {

                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.SoldeDex.andapps17.AudioCacheUpdater.broadcast.ERROR"
                    .equals(action)) {

                String key = intent.getStringExtra("com.SoldeDex.andapps17.extra.KEY");

                if ((key != null) && (key.length() > 0)) {

                    if (isPending(key)) {

                        if (downloadingKeys != null) {

                            downloadingKeys.remove(key);

                            if (downloadingKeys.isEmpty()) {
                                downloadingKeys = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {

                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    //----------------------------------------------------------------------------------------------

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Replies are ignored unless the name matches pendingSaveName, so a reply from a
         * superseded save changes nothing. All three outcomes clear pendingSaveName and start the
         * load queued in pendingName; only SAVED advances lastSaveTime.
         */
        @Override
        public void onReceive(final Context context, Intent intent) {

            String action = intent.getAction();

            String filename;

            if ("com.SoldeDex.andapps17.AudioCacheSaver.broadcast.SAVED"
                    .equals(action)) {

                filename = intent.getStringExtra("com.SoldeDex.andapps17.extra.FILENAME");

                if ((filename != null)
                        && filename.equals(pendingSaveName)) {

                    // Example: a save starts at 5000 and a change comes at 5200; when SAVED
                    // arrives lastSaveTime becomes 5000, which is below 5200, so a change remains
                    // pending. A missing timestamp gives 0 and leaves every change pending.
                    lastSaveTime = intent.getLongExtra("com.SoldeDex.andapps17.extra.TIMESTAMP", 0);

                    Intent response = new Intent();
                    response.setAction(
                            "com.SoldeDex.andapps17.AudioCache.broadcast.SAVED");
                    response.addCategory(Intent.CATEGORY_DEFAULT);

                    response.putExtra("com.SoldeDex.andapps17.extra.FILENAME", filename);

                    localBroadcastManager.sendBroadcast(response);

                    pendingSaveName = "";

                    // start the load for the pending file
                    if ((pendingName != null)
                            && (pendingName.length() > 0)) {

                        // startLoader skips a name already loading, so a queued name equal to the
                        // running load starts nothing new.
                        startLoader(pendingName);

                        pendingName = "";
                    }
                }
            }

            if ("com.SoldeDex.andapps17.AudioCacheSaver.broadcast.CANCELLED"
                    .equals(action)) {

                filename = intent.getStringExtra("com.SoldeDex.andapps17.extra.FILENAME");

                if ((filename != null)
                        && filename.equals(pendingSaveName)) {

                    broadcastCancelled(filename);

                    pendingSaveName = "";

                    // start the load for the pending file
                    if ((pendingName != null)
                            && (pendingName.length() > 0)) {

                        startLoader(pendingName);

                        pendingName = "";
                    }
                }
            }

            if ("com.SoldeDex.andapps17.AudioCacheSaver.broadcast.ERROR"
                    .equals(action)) {

                filename = intent.getStringExtra("com.SoldeDex.andapps17.extra.FILENAME");

                if ((filename != null)
                        && filename.equals(pendingSaveName)) {

                    broadcastError();

                    pendingSaveName = "";

                    // start the load for the pending file
                    if ((pendingName != null)
                            && (pendingName.length() > 0)) {

                        startLoader(pendingName);

                        pendingName = "";
                    }
                }
            }
        }

    }

    //----------------------------------------------------------------------------------------------

    final void startLoader(String filename) {

        // Empty names are ignored, and a name already loading is not started twice. loadingName is
        // cleared when a plain LOADED for the current name, a CANCELLED, or a FILE_NOT_FOUND or
        // ERROR reply for it arrives.
        if ((filename == null)
                || (filename.length() <= 0)) {

            return;
        }

        if (filename.equals(loadingName)) {

            return;
        }

        // No MERGE_AND_DELETE extra is set, so the LOADED reply takes the plain switchCache
        // branch.
        Intent intent = new Intent(this, AudioCacheLoader.class);

        intent.putExtra("com.SoldeDex.andapps17.extra.FILENAME", filename);

        loadingName = filename;

        startService(intent);

        if (filename.equals(pendingName)) {
            pendingName = "";
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * Handles two kinds of load. A merge load from loadFile folds the current map into the
         * loaded one, which becomes current under currentName, then deletes the file, marks it not
         * found and drops its own registry entry. A plain load from startLoader is applied only
         * when the name is still currentName, by switching to its registered map.
         */
        @Override
        public void onReceive(final Context context, Intent intent) {

            String action = intent.getAction();

            String filename;

            if ("com.SoldeDex.andapps17.AudioCacheLoader.broadcast.LOADED"
                    .equals(action)) {

                filename = intent.getStringExtra("com.SoldeDex.andapps17.extra.FILENAME");

                if ((filename != null)
                        && (filename.length() > 0)) {

                    boolean mergeAndDelete = intent
                            .getBooleanExtra("com.SoldeDex.andapps17.extra.MERGE_AND_DELETE", false);

                    boolean switchedCaches = false;

                    if (mergeAndDelete) {

                        AudioCacheMap mergeCache = null;

                        if ((filename != null)
                                && (filename.length() > 0)) {

                            // A merge of the current file into itself is skipped.
                            if (!filename.equals(currentName)) {

                                mergeCache = AudioCacheService.findCache(filename);

                                if (mergeCache != null) {

                                    if (mergeCache != null) {

                                        mergeCache.evictionListener = deleteCallback;
                                        mergeCache.statusListener = statusListener;

                                        if (mergeCache != currentCache) {

                                            if (currentCache != null) {

                                                mergeCache.mergeFrom(currentCache);
                                            }
                                        }

                                        currentCache = mergeCache;

                                        // Registering under currentName makes the merged map
                                        // replace the old current map in the registry.
                                        registerCache(currentName, currentCache);
                                    }

                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory.
                                    File file = getFileStreamPath(filename);
                                    String path = file.getAbsolutePath();

                                    // if it exists, delete it,
                                    // but don't care if it didn't delete
                                    if (file.exists()) {

                                        // The callback does nothing with the result, so a failed
                                        // delete goes unreported.
                                        FileDeleteTask deleteTask = new FileDeleteTask(
                                            new ServiceDeleteCallback(AudioCacheService.this, path));

                                        deleteTask.execute(path);
                                    }

                                    // Marking the file makes later loadFile calls skip it, since
                                    // its entries now live in the current cache.
                                    markNotFound(AudioCacheService.this, filename);

                                    // remove the merged cache from the registry
                                    if ((filename != null)
                                            && (filename.length() > 0)) {

                                        if (caches != null) {
                                            caches.remove(filename);
                                        }
                                    }

                                    switchedCaches = true;
                                }
                            }
                        }

                        if (switchedCaches) {

                            // Stamping a change makes the next saveIfChanged write the merged map
                            // under currentName.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }

                    } else {

                        if (filename.equals(currentName)) {

                            // When the load was started by startLoader and nothing is registered
                            // under the name, switchCache creates an empty map and calls
                            // startLoader, which returns at once because loadingName still holds
                            // this name until it is cleared below.
                            switchCache(filename, true);

                            if (filename.equals(pendingName)) {

                                pendingName = "";
                            }

                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);

                            // Cleared only after switchCache so the guard above still holds during
                            // the switch.
                            loadingName = "";
                        }
                    }
                }
            }

            if ("com.SoldeDex.andapps17.AudioCacheLoader.broadcast.CANCELLED"
                    .equals(action)) {

                // Only a cancel for the load in flight is reported; replies for other names are
                // ignored.
                filename = intent.getStringExtra("com.SoldeDex.andapps17.extra.FILENAME");

                if ((filename != null)
                        && filename.equals(loadingName)) {

                    broadcastCancelled(filename);

                    loadingName = "";
                }
            }

            if ("com.SoldeDex.andapps17.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
                    .equals(action)) {

                filename = intent.getStringExtra("com.SoldeDex.andapps17.extra.FILENAME");

                boolean mergeAndDelete = intent
                        .getBooleanExtra("com.SoldeDex.andapps17.extra.MERGE_AND_DELETE", false);

                // A missing merge source is marked so loadFile stops requesting it, with no
                // broadcast; a missing plain load is reported only when it is the load in flight.
                if (mergeAndDelete) {

                    markNotFound(AudioCacheService.this, filename);

                } else {

                    if ((filename != null)
                            && filename.equals(loadingName)) {

                        broadcastError();

                        loadingName = "";
                    }
                }
            }

            if ("com.SoldeDex.andapps17.AudioCacheLoader.broadcast.ERROR"
                    .equals(action)) {

                filename = intent.getStringExtra("com.SoldeDex.andapps17.extra.FILENAME");

                boolean mergeAndDelete = intent
                        .getBooleanExtra("com.SoldeDex.andapps17.extra.MERGE_AND_DELETE", false);

                // Unlike FILE_NOT_FOUND, an error during a merge load leaves the file unmarked, so
                // a later loadFile call requests it again.
                if (!mergeAndDelete) {

                    if ((filename != null)
                            && filename.equals(loadingName)) {

                        broadcastError();

                        loadingName = "";
                    }
                }
            }
        }

    }

    /**
     * Sent after a plain load has been switched in or a merge load has been folded into the
     * current cache.
     */
    final void broadcastLoaded(String filename) {

        Intent intent = new Intent();
        intent.setAction("com.SoldeDex.andapps17.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.SoldeDex.andapps17.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    //----------------------------------------------------------------------------------------------

    final boolean isPending(String key) {

        // False when no downloads are pending (set is null) or the key is null.
        return ((downloadingKeys != null)
                && (key != null)
                && downloadingKeys.contains(key));
    }

    /**
     * -1 marks the absence of a current map; otherwise the map's own value is returned.
     */
    @Override
    public final int getProgress(String key) {

        if (currentCache != null) {
            return (currentCache.getProgress(key));
        }

        return -1;
    }

    public final void setProgress(String key, int progress) {

        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    public final void setProgressWithStatus(String key, int progress, CacheState newState) {

        if (currentCache != null) {
            currentCache.setProgressWithStatus(key, progress, newState);
        }
    }

    public final void setStatus(String key, CacheState newState) {

        if (currentCache != null) {
            currentCache.setStatus(key, newState);
        }
    }

    //----------------------------------------------------------------------------------------------

    private CacheControl.StatusListener listener;

    /**
     * With no current map an empty item is returned rather than null.
     */
    public final CacheItem getItem(String key) {

        if (currentCache != null) {
            return (currentCache.getItem(key));
        }

        return (CacheItem.empty());
    }

    @Override
    public final CacheState getStatus(String key) {

        if (currentCache != null) {
            return (currentCache.getStatus(key));
        }

        return CacheState.NONE;
    }

    public final boolean isInCache(String key) {

        if (currentCache != null) {
            return (currentCache.isInCache(key));
        }

        return false;
    }

    public final boolean hasFile(String key) {

        if (currentCache != null) {
            return (currentCache.hasFile(key));
        }

        return false;
    }

    /**
     * An empty string stands for no path when there is no current map; the two methods below use
     * the same fallback.
     */
    public final String getFilePath(String key) {

        if (currentCache != null) {
            return (currentCache.getFilePath(key));
        }

        return "";
    }

    public final String getFileName(String key) {

        if (currentCache != null) {
            return (currentCache.getFileName(key));
        }

        return "";
    }

    public final String getCacheDirectory() {

        if (currentCache != null) {
            return (currentCache.getCacheDirectory());
        }

        return "";
    }

    /**
     * Returns true once a non-empty key, a connection and a cached file are present, even if the
     * path is empty and nothing changes; the deletion itself runs in a FileDeleteTask. A file
     * already missing on disk resets the entry at once, with no DELETED broadcast.
     */
    public final boolean deleteCachedFile(String key) {

        if ((currentCache != null)
                && (key != null)
                && (key.length() > 0)
                && ConnectionChecker.isConnected()
                && currentCache.hasFile(key)) {

            final String filepath = currentCache.getFilePath(key);
            final AudioCacheMap cache = currentCache;

            if ((filepath != null)
                    && (filepath.length() > 0)) {

                File file = new File(filepath);

                if (file.exists()) {

                    // The callback resets the entry in the cache that held the file, even when
                    // another cache is current or the service is gone by then.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {

                            if (success) {

                                cache.setPinned(key, false);

                                cache.setStatus(key, CacheState.READY);

                                broadcastDeleted(key, filepath);

                            } else {

                                broadcastErrorMessage(key,
                                        getString(R.string.unable_to_delete_file, filepath));
                            }
                        }
                    });

                    deleteTask.execute(filepath);

                } else {

                    // The file is already gone, so the entry is unpinned and made READY directly,
                    // as a successful delete would do.
                    currentCache.setPinned(key, false);
                    currentCache.setStatus(key, CacheState.READY);
                }
            }

            return (true);
        }

        return (false);
    }

    public final void setPinned(String key, boolean pinned) {

        if (currentCache != null) {
            currentCache.setPinned(key, pinned);
        }
    }

    /**
     * Requests a merge load of another cache file into the current cache, unless the file is
     * marked not found or is the current name. The loader is started directly rather than through
     * startLoader, so loadingName is untouched and the reply takes the merge branch.
     */
    public final void loadFile(String filename) {

        if (filename.length() > 0) {

            boolean notFound = false;

            if (filename.length() > 0) {

                SharedPreferences prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);

                if (prefs != null) {

                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }

            if (!notFound) {

                if (!filename.equals(currentName)) {

                    Intent intent = new Intent(this, AudioCacheLoader.class);

                    intent.putExtra("com.SoldeDex.andapps17.extra.FILENAME", filename);
                    intent.putExtra("com.SoldeDex.andapps17.extra.MERGE_AND_DELETE", true);

                    startService(intent);
                }
            }
        }
    }

    /**
     * Example: with currentName "a", switchTo("b") registers and saves the "a" map, then
     * switchCache("b", false) makes the registered "b" map current with no merge, or creates an
     * empty one and loads it. With no current name, entries are merged into "b" only if "b" is
     * already registered.
     */
    public final void switchTo(String filename) {

        if (filename.length() > 0) {

            if (currentCache != null) {

                if (filename.equals(currentName)) {
                    return;
                }

                if ((currentName != null)
                        && (currentName.length() > 0)) {

                    // Add to registry so the cache can be found by name
                    registerCache(currentName, currentCache);

                    saveFile(currentName);

                } else {

                    switchCache(filename, true);
                    return;
                }
            }

            switchCache(filename, false);
        }
    }

    /**
     * Same as downloadFile with no overwrite and no autoplay PendingIntent.
     */
    public final boolean download(String key, boolean isAutoplay) {

        return downloadFile(key, false, isAutoplay, null);
    }

    /**
     * Returns true when the key is already pending, a download has started, or the file is already
     * on disk; false when there is no current map, the key is empty, or there is no connection.
     */
    public final boolean downloadFile(String key, boolean overwrite,
            boolean isAutoplay, PendingIntent autoplayIntent) {

        if (isPending(key)) {

            return true;
        }

        // Built before the checks with empty text; it is shown only if a download actually starts.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        // Example: a key with no stored file starts a download; a stored file whose path no longer
        // exists on disk also starts one; overwrite always starts one.
        if ((currentCache != null) && (key != null) && (key.length() > 0)) {

            String path;

            // don't re-download files we already have
            if (overwrite
                    || !currentCache.hasFile(key)
                    || !(new File((path = currentCache.getFilePath(key))).exists())) {

                if (ConnectionChecker.isConnected()) {

                    currentCache.setStatus(key, CacheState.QUEUED);

                    File dir = new File(currentCache.getCacheDirectory());
                    dir.mkdirs();

                    // The temporary path is stored on the entry, while the downloader is given the
                    // final path as TO_PATH.
                    String temppath = currentCache.getTempPath(key);

                    currentCache.setTempPath(key, temppath);

                    Intent dlIntent =
                            new Intent(AudioCacheService.this, FileDownloader.class);

                    dlIntent.putExtra("com.SoldeDex.andapps17.extra.FROM_URI", key);
                    dlIntent.putExtra("com.SoldeDex.andapps17.extra.TO_PATH", currentCache.getFilePath(key));
                    dlIntent.putExtra("com.SoldeDex.andapps17.extra.ACCEPT_HEADER", "audio/*");
                    dlIntent.putExtra("com.SoldeDex.andapps17.extra.AUTOPLAY", isAutoplay);
                    // The current name lets replies be matched as local; if the cache switches
                    // before a reply arrives, that reply is treated as belonging to another cache
                    // file.
                    dlIntent.putExtra("com.SoldeDex.andapps17.extra.AUDIO_CACHE_FILENAME", currentName);
                    dlIntent.putExtra("com.SoldeDex.andapps17.extra.TIMESTAMP", System.currentTimeMillis());

                    if (autoplayIntent != null) {
                        dlIntent.putExtra("com.SoldeDex.andapps17.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    // The downloader always receives OVERWRITE as false; the overwrite argument
                    // only decides here whether a download starts.
                    dlIntent.putExtra("com.SoldeDex.andapps17.extra.OVERWRITE", false);

                    ArrayList<String> unacceptable = new ArrayList<>();
                    // Responses typed text/html are rejected as unacceptable.
                    unacceptable.add("text/html");

                    dlIntent.putStringArrayListExtra("com.SoldeDex.andapps17.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                    // Foreground starts and the count rises only for a download that is started,
                    // so every count is released by the download's finish event.
                    startForegroundWith(notification);

                    startService(dlIntent);

                    addDownloading(key);

                    return true;
                }

            } else {

                // Nothing is counted for a file already on disk, so the foreground count is
                // unaffected.
                currentCache.setStatus(key, CacheState.READY);

                broadcastAlreadyInCache(key, path);

                return true;
            }
        }

        return false;
    }

    /**
     * Sends CANCEL to the downloader only while the entry is QUEUED or DOWNLOADING; a CANCELLED
     * broadcast from the downloader is handled by FileDownloaderReceiver, which releases the count
     * for this key.
     */
    public final void cancelDownload(String key) {

        if (currentCache != null) {

            if ((key != null) && (key.length() > 0)) {

                CacheState status = currentCache.getStatus(key);

                if ((status == CacheState.QUEUED)
                        || (status == CacheState.DOWNLOADING)) {

                    // The request carries the current cache name, so a reply that echoes it is
                    // handled as local.
                    Intent intent = new Intent("com.SoldeDex.andapps17.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);

                    intent.putExtra("com.SoldeDex.andapps17.extra.FROM_URI", key);
                    intent.putExtra("com.SoldeDex.andapps17.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.SoldeDex.andapps17.extra.AUDIO_CACHE_FILENAME", currentName);

                    startService(intent);
                }
            }
        }
    }

}
