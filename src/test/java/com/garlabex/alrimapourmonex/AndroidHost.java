/*
 * Stands in under Robolectric for the framework work that the app's screens and services rely on.
 * install resets per-process state and registers the AudioService the screens bind. run and
 * runUntil then keep draining the main looper and hand every intent passed to startService to a
 * service instance kept in running, which is built on first use. Tests call install first, then
 * call run after any step that may post work or start a service.
 */
package com.garlabex.alrimapourmonex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Test helper: does under Robolectric what Android does around the app. It creates the playback
 * service that the screens bind, hands every started service its intent (one instance a class, as
 * Android keeps one), and drains the main looper while background threads finish.
 */
final class AndroidHost
{
    /**
     * Holds service instances by class name; because the map is static, install clears it so tests
     * don't share instances.
     */
    private static final Map<String, Service> running = new HashMap<>();

    private AndroidHost()
    {
    }

    /**
     * Starts a fresh process as far as the app can tell: a new local broadcast manager (its static
     * instance would keep the receivers of earlier tests' screens), AudioService created for the
     * screens to bind, and MediaPlayer's shadow told each source's length.
     */
    static AudioService install()
    {
        running.clear();
        try
        {
            // Clearing the private mInstance field makes the next getInstance build a new manager;
            // if the field is renamed, this step fails with an IllegalStateException.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
        Application app = RuntimeEnvironment.getApplication();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // Stored under its class name so that intents started for AudioService reach the same
        // instance the screens bind.
        running.put(AudioService.class.getName(), service);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        // Every data source reports a duration of 30000 ms, so each track lasts 0:30 in the tests.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        return service;
    }

    /** Delivers started services' intents and drains the main looper until done holds or timeoutMs pass. */
    static boolean runUntil(BooleanSupplier done, long timeoutMs)
    {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true)
        {
            // Draining comes before the first check, so a condition already met after one pass
            // returns without sleeping. The 10 ms sleep gives background threads time to progress,
            // and an interrupt counts as failure.
            run();
            if (done.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                return false;
            }
        }
    }

    /** Delivers every intent started so far and drains the main looper. */
    static void run()
    {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Idling first runs posted work that may start services. Idling again after each
        // onStartCommand catches services started while the intent was handled, and the loop
        // repeats until none is queued.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = app.getNextStartedService()) != null)
        {
            service(intent).onStartCommand(intent, 0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    private static Service service(Intent intent)
    {
        String name = intent.getComponent().getClassName();
        Service service = running.get(name);
        if (service == null)
        {
            try
            {
                // Built with the first intent for its class and created once; later intents for
                // that class go to this same instance.
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create().get();
            }
            catch (ClassNotFoundException e)
            {
                throw new IllegalStateException(e);
            }
            running.put(name, service);
        }
        return service;
    }
}
