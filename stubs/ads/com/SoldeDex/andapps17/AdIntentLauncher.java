// Stand-in for an ad network: an intent to start once the ad is done; no ad is shown.
package com.SoldeDex.andapps17;

import android.app.Activity;
import android.content.Intent;

public class AdIntentLauncher {

    private final Activity activity;

    private final Intent intent;

    public AdIntentLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    void launch() {
        activity.startActivity(intent);
    }
}
