/*
 * getDefaultId() returns the app label's string resource id and getName() resolves any string id
 * to text, so getName(context, getDefaultId(context)) gives the app's label.
 */
package com.garlabex.alrimapourmonex;

import android.content.Context;

/**
 * The name the share text gives the station. The station is the app, so its id is the string
 * resource of the app's label.
 */
final class StationNames
{
    private StationNames()
    {
    }

    static int getDefaultId(Context context)
    {
        return context.getApplicationInfo().labelRes;
    }

    static String getName(Context context, int id)
    {
        return context.getString(id);
    }
}
