/*
 * Static helpers that read one attribute at a time from a theme through a one-element TypedArray,
 * recycling it right after the value is read.
 */
package com.garlabex.alrimapourmonex;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Reads colours and resource ids from themes.
 */
final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /** The colour the context's theme gives the attribute, 0 if none. */
    static int getAttrColor(Context context, int attr)
    {
        // With a fallback of 0, a colour the theme lacks reads as fully transparent.
        return getColor(context.getTheme(), attr, 0);
    }

    /** The resource the context's theme gives the attribute, 0 if none. */
    static int getAttrResourceId(Context context, int attr)
    {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[] { attr });
        int id = a.getResourceId(0, 0);
        // recycle() returns the array to a shared pool, so the id is read before it and the array
        // is not touched afterwards.
        a.recycle();
        return id;
    }

    /** The context's theme with the given style (e.g. a theme overlay) applied on top. */
    static Resources.Theme createTheme(Context context, int themeId)
    {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        // force=true lets the style's values replace those already copied in; the context's own
        // theme is left unchanged, since only the copy is styled.
        theme.applyStyle(themeId, true);
        return theme;
    }

    static int getPrimaryTextColor(Resources.Theme theme)
    {
        return getColor(theme, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** The theme's secondary text colour, or fallback if it has none. */
    static int getSecondaryTextColor(Resources.Theme theme, int fallback)
    {
        return getColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback)
    {
        TypedArray a = theme.obtainStyledAttributes(new int[] { attr });
        // An attribute that points to a colour state list, as text colours often do, yields that
        // list's default colour.
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
