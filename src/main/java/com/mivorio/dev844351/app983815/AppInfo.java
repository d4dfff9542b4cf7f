/*
 * Finds the app's label resource id and turns it into the app name used in share texts.
 */
package com.mivorio.dev844351.app983815;

import android.content.Context;

/**
 * The app named in share texts: its id is the resource id of the application label.
 */
public final class AppInfo {

    private AppInfo() {
    }

    public static int getShareAppId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getShareAppName(Context context, int shareAppId) {
        // An id of 0 means the label is not a resource, so the label is loaded through the package
        // manager instead.
        return shareAppId != 0 ? context.getString(shareAppId) : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
