package com.garlabex.alrimapourmonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.SubMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest
{
    @Before
    public void setUp() throws Exception
    {
        StandInServer.start(8765);
        AndroidHost.install();
    }

    @After
    public void tearDown()
    {
        StandInServer.stop();
    }

    private static int rows(Activity activity)
    {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // A list with no adapter yet counts as 0 rows, so polling can begin before loading
        // finishes.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    @Test
    public void launcherOpensTheFirstListedScreenWithItsList() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launch intent's component must be the first class named in
        // R.array.activity_000_classes.
        assertEquals(context.getResources().getStringArray(R.array.activity_000_classes)[0], launch.getComponent().getClassName());
        // The class is loaded by name and built with the launch intent, as the launcher would
        // start it.
        @SuppressWarnings("unchecked")
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup().get();
        // the feed's two episodes and the asset track
        assertTrue(AndroidHost.runUntil(() -> rows(activity) == 3, 10000));
        assertEquals("Morning Tracks", ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        assertTrue(activity.findViewById(R.id.play).isShown());
    }

    @Test
    public void navigationOpensAnotherScreen()
    {
        Audio624184 activity = Robolectric.buildActivity(Audio624184.class).setup().get();
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        SubMenu screens = null;
        // Finds the submenu titled R.string.other_screens; if no item matches, screens stays null
        // and the next line fails.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).hasSubMenu() && menu.getItem(i).getTitle().equals(activity.getString(R.string.other_screens)))
                screens = menu.getItem(i).getSubMenu();
        // Four screens are listed, and item 2 is expected to start Audio624187.
        assertEquals(4, screens.size());
        ((MenuBuilder) screens).performItemAction(screens.getItem(2), 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Audio624187.class.getName(), next.getComponent().getClassName());
        Audio624187 opened = Robolectric.buildActivity(Audio624187.class, next).setup().get();
        // There is no waiting here, because the opened screen has its 3 rows right after setup.
        assertEquals(3, rows(opened));
    }
}
