/*
 * A static helper whose constructor is private, so other classes cannot create one. showBanner
 * only switches the slot's visibility, and refresh does nothing.
 */
package com.garlabex.alrimapourmonex;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Banner ads. The screens use the ad network "none" and no ad SDK is built in, so no ad is ever
 * loaded: the banner slot is shown only to a screen that allows ads, and stays empty.
 */
final class AdManager
{
    private AdManager()
    {
    }

    static void showBanner(Activity activity, LinearLayout layout)
    {
        if (layout == null) return;
        // Any screen that is not an AndromoActivity counts as not allowing ads, so its slot is set
        // to GONE, which also gives up its layout space.
        boolean allowed = activity instanceof AndromoActivity && ((AndromoActivity) activity).shouldShowAds();
        layout.setVisibility(allowed ? View.VISIBLE : View.GONE);
    }

    /** Called when a screen comes back; network "none" has no ad settings to fetch again. */
    static void refresh()
    {
    }
}
