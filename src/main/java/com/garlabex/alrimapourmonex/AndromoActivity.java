/*
 * Each screen subclasses this and fills in the hooks. onCreate loads the content view, installs
 * the toolbar as the action bar, sets the title and loads ads when they are allowed. onPostCreate
 * then reports the toolbar's colour through applyToolbarColors, and createOptionsMenu turns
 * getActivityClasses into a submenu for moving between screens.
 */
package com.garlabex.alrimapourmonex;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.SubMenu;

/**
 * Base of the screens. The subclass gives its layout, title, colours and ad setting through the
 * hooks; this class sets up the toolbar and adds a menu that opens the other listed screens.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * The ad switch: network "none" means no banner.
     */
    public static class ActivityHelper
    {
        /**
         * The activity argument is not used. Only the exact string "none" disallows ads, so a null
         * or any other network name gives true.
         */
        public boolean isAllowed(Activity activity, String network)
        {
            return !"none".equals(network);
        }
    }

    private Toolbar toolbar;

    /** Fully qualified class names of the screens the user can move between. */
    public abstract String[] getActivityClasses();

    protected abstract String getActivityType();

    protected abstract String getActivityTitle();

    protected abstract boolean shouldShowAds();

    /** Sets the content view; runs inside onCreate, before the subclass looks up its views. */
    protected abstract void loadContentView();

    /** -1 for either colour means none given. */
    protected abstract void applyToolbarColors(int backgroundColor, int foregroundColor);

    /**
     * Empty by default. onCreate calls it only when shouldShowAds returns true, so an override
     * does not need to check that again.
     */
    public void loadAds()
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The content view must exist before the toolbar lookup below, because findViewById
        // searches only the inflated layout.
        loadContentView();
        toolbar = findViewById(R.id.toolbar);
        // A layout without R.id.toolbar leaves toolbar null. No action bar is installed here, and
        // onPostCreate then reports -1 for the background.
        if (toolbar != null) setSupportActionBar(toolbar);
        setTitle(getActivityTitle());
        if (shouldShowAds()) loadAds();
    }

    /**
     * Runs after the subclass's onCreate has inflated its controls, so they can take the toolbar
     * background; the foreground comes from the toolbar theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        Drawable background = toolbar != null ? toolbar.getBackground() : null;
        // Only a plain ColorDrawable yields a colour. A missing toolbar or any other kind of
        // background passes -1. For example, a toolbar filled with a ColorDrawable of 0xFF3F51B5
        // passes that int, and the foreground is always -1 here.
        applyToolbarColors(background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1, -1);
    }

    protected void setActivityTitle(int titleId)
    {
        setTitle(titleId);
    }

    /**
     * Ends onCreateOptionsMenu: adds a submenu with one item per other listed screen. An item is
     * handled by nobody else, so selecting it starts its intent.
     */
    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu)
    {
        PackageManager packageManager = getPackageManager();
        SubMenu screens = null;
        for (String className : getActivityClasses())
        {
            // The comparison uses the runtime class name. With classes {A, B, C} listed and screen
            // B open, the submenu holds A and C.
            if (className.equals(getClass().getName())) continue;
            ComponentName component = new ComponentName(this, className);
            CharSequence label;
            try
            {
                label = packageManager.getActivityInfo(component, 0).loadLabel(packageManager);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // A class name with no manifest entry is left out, and the rest of the menu is
                // still built.
                continue;
            }
            // The submenu is created at the first usable entry, so a screen with no other listed
            // screens gets no empty submenu.
            if (screens == null) screens = menu.addSubMenu(R.string.other_screens);
            screens.add(label).setIntent(new Intent().setComponent(component));
        }
        return true;
    }
}
