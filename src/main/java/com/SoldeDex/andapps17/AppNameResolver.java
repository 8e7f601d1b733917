package com.SoldeDex.andapps17;

import android.content.Context;

/**
 * Finds the titles of the app and of its screens.
 */
public final class AppNameResolver {

    private AppNameResolver() {
    }

    /**
     * @param className the full class name of a screen
     * @return the id of the screen's title string, "<SimpleName>_activity_title", 0 if none
     */
    public static int getIndex(Context context, String className) {
        // With no dot, lastIndexOf gives -1, so the whole name is kept;
        // "com.SoldeDex.andapps17.MainActivity" looks up "MainActivity_activity_title".
        String simpleName = className.substring(className.lastIndexOf('.') + 1);
        // getIdentifier returns 0 when the string does not exist, which getName turns into "".
        return context.getResources().getIdentifier(simpleName + "_activity_title", "string",
            context.getPackageName());
    }

    /**
     * @return the id of the app's label string
     */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * @return the string, or "" for the id 0
     */
    public static String getName(Context context, int resId) {
        // Guards getString, which throws for an id that names no resource.
        if (resId == 0) {
            return "";
        }
        return context.getString(resId);
    }
}
