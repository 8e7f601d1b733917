// Stand-in for an ad network: banners stay empty and launchWithAd starts the intent at once.
package com.SoldeDex.andapps17;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {

    private AdLoader() {
    }

    public static void loadAd(Activity activity, LinearLayout container) {
    }

    public static void onActivityRestart() {
    }

    public static void launchWithAd(Activity activity, AdIntentLauncher launcher) {
        launcher.launch();
    }
}
