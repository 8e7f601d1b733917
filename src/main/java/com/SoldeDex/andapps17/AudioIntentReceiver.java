package com.SoldeDex.andapps17;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * Pauses playback when the headphones are unplugged, so the sound does not go to the speaker.
 */
public class AudioIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            context.startService(new Intent("com.SoldeDex.andapps17.audio.action.PAUSE", null, context, AudioService.class));
        }
    }
}
