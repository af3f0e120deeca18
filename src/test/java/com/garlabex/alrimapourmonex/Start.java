/*
 * Launches the app the way a launcher would and reports what its first screen shows, using
 * Robolectric with native graphics so that drawing produces real pixels. main starts
 * StandInServer, runs the start test through JUnitCore, prints any failure traces and exits with 0
 * only on success. start resolves the launcher activity from the package manager and waits for its
 * list to fill. It then lays out the window at 720 by 1280, prints the title, the rows and the
 * controls, and writes target/start.png.
 */
package com.garlabex.alrimapourmonex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the app as Android would (the manifest's launcher intent) with Robolectric as
 * its host and the stand-in server on localhost, prints what the first screen shows and writes a
 * screenshot to target/start.png. Run by `mvn -q test-compile exec:exec` (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
    public static void main(String[] args) throws Exception
    {
        StandInServer.start(8765);
        // JUnitCore honours the RobolectricTestRunner on the class, so the test runs in the
        // emulated app while the server started just above serves it on localhost.
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        StandInServer.stop();
        // The exit code tells the calling build whether the run passed: 0 on success, 1 on any
        // failure.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        AndroidHost.install();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Waits until the adapter holds more than one item, meaning the playlist has arrived; the
        // result is ignored, so even a slow list is still printed and captured.
        AndroidHost.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1, 10000);
        View root = activity.getWindow().getDecorView();
        // Exact measure specs force the full 720 by 1280 window size, so rows and controls are
        // laid out before their text is read and drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        System.out.println("Screen: " + screen.getSimpleName() + ", title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        for (int i = 0; i < list.getChildCount(); i++)
            System.out.println("Row " + i + ": " + texts(list.getChildAt(i)));
        System.out.println("Controls: " + texts(activity.findViewById(R.id.music_controls)));
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/start.png"))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }

    private static String texts(View view)
    {
        if (view instanceof TextView)
            return "[" + ((TextView) view).getText() + "]";
        StringBuilder s = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                View child = ((ViewGroup) view).getChildAt(i);
                if (child.getVisibility() == View.VISIBLE)
                    s.append(child instanceof TextView ? texts(child)
                            : child.getContentDescription() != null ? "(" + child.getContentDescription() + ")" : texts(child)).append(' ');
            }
        return s.toString().trim();
    }
}
