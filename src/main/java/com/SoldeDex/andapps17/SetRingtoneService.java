/*
 * Runs on the IntentService worker thread, one intent at a time. Each intent names an AudioItem,
 * an asset folder and a RingtoneManager type; the track is read from assets, a local path or the
 * audio_cache.dat download cache, copied into the matching public folder, inserted into the media
 * store with the right flags and made the default sound for that type. The outcome is always
 * broadcast locally, as RINGTONE_SET or ERROR.
 */
package com.SoldeDex.andapps17;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track to the shared ringtone, notification or alarm folder, adds it to the media store
 * and makes it the default sound of that kind. Reports RINGTONE_SET or ERROR as a local broadcast.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra("com.SoldeDex.andapps17.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.SoldeDex.andapps17.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.SoldeDex.andapps17.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless every step succeeds and the media store returns a URI; any
        // IOException or RuntimeException, including one from a missing item, lands in the catch
        // and keeps it.
        String result = "ERROR";
        try {
            InputStream in;
            // Asset paths get the folder as prefix only when it is non-empty, so a null or empty
            // folder reads item.uri from the asset root; an item that is neither asset nor local
            // file is read from its path in the download cache.
            if (item.isAssetFile()) {
                in = getAssets().open((folder != null && !"".equals(folder)) ? folder + "/" + item.uri : item.uri);
            }
            else if (item.isLocalFile()) {
                in = new FileInputStream(item.uri);
            }
            else {
                in = new FileInputStream(AudioCacheService.findCache("audio_cache.dat").getFilePath(item.uri));
            }
            // Types other than notification and alarm, including an unknown value, go to the
            // ringtones folder.
            String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            // Named after the last path segment of item.uri, so a file of the same name already in
            // that folder is overwritten.
            File file = new File(dir, new File(item.uri).getName());
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            finally {
                out.close();
                in.close();
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // For each of the three known types exactly one of these flags is true.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "RINGTONE_SET";
            }
        }
        catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent response = new Intent("com.SoldeDex.andapps17.SetRingtoneService." + result);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }
}
