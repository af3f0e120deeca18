/*
 * Drives the playlist screens under Robolectric and checks the broadcasts the Audio624183 playlist
 * manager sends while it loads, expands and saves its feed from StandInServer on port 8765. setUp
 * installs AndroidHost and registers one receiver that records the short name of each manager
 * broadcast in heard, adding the status extra to ERROR. Each test opens screens with open, pumps
 * the main looper through AndroidHost.runUntil until PLAYLIST_SAVED or an error arrives, then
 * compares heard and the visible rows. tearDown destroys every opened controller, unregisters the
 * receiver, stops the server and clears the standin.media property, so no state leaks into the
 * next test.
 */
package com.garlabex.alrimapourmonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The screens showing their playlists, and Audio624183 getting its feed through its playlist
 * manager (LOAD, EXPAND, SAVE) from the stand-in podcast host.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Prefix shared by every action the Audio624183 manager broadcasts; the receiver strips PM +
     * "broadcast." so that only the short name, e.g. PLAYLIST_SAVED, is kept.
     */
    private static final String PM = "com.garlabex.alrimapourmonex.Audio624183.PlaylistManager.";
    /**
     * File the Audio624183 manager saves to and loads from in the app's files directory; saveFile
     * writes it ahead of time, and tests check its content or that it is absent.
     */
    private static final String FILE = "Audio624183_playlist.json";

    /**
     * Broadcast names in arrival order, so tests can assert the exact sequence, e.g.
     * PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Every controller built by open, kept so tearDown can destroy each one.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private Application app;
    /**
     * Service returned by AndroidHost.install; a refresh test asks it for the current item and
     * playlist.
     */
    private AudioService service;
    private BroadcastReceiver receiver;

    @Before
    public void setUp() {
        // Stopped before each test so that only tests which start the server get an answer from
        // the feed host.
        StandInServer.stop();
        app = RuntimeEnvironment.getApplication();
        service = AndroidHost.install();
        IntentFilter filter = new IntentFilter();
        // Listens to the five outcomes the manager can report; the receiver below relies on every
        // one of these actions starting with PM + "broadcast.".
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(PM + "broadcast." + b);
        // An intent's categories must all be present in the filter, so this lets broadcasts
        // carrying CATEGORY_DEFAULT match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String b = intent.getAction().substring((PM + "broadcast.").length());
                // Errors are stored with their status, e.g. ERROR:ERROR_EXPANDING or
                // ERROR:CANCELLED_EXPANDING, so tests can tell a failure from a cancellation.
                if (b.equals("ERROR")) b += ":" + intent.getStringExtra("com.garlabex.alrimapourmonex.PlaylistManager.extra.STATUS");
                heard.add(b);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // the broadcast manager outlives a test, so the screens' receivers must go with them
        for (ActivityController<?> c : opened)
            c.pause().stop().destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        StandInServer.stop();
        // Drops the media folder override that some tests point StandInServer at.
        System.clearProperty("standin.media");
    }

    private <T extends Activity> ActivityController<T> open(Class<T> screen) {
        // setup() takes the screen through create, start, resume and visible; the controller is
        // recorded so tearDown can destroy it.
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        opened.add(controller);
        return controller;
    }

    /**
     * Returns the text of view id in each row the RecyclerView currently holds as a child; only
     * attached rows are read, so rows beyond the laid-out area are not included.
     */
    private static List<String> rows(Activity activity, int id) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Runs pending main-thread work first, so a list update posted after the last broadcast is
        // bound into row views before they are read.
        AndroidHost.run();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        return texts;
    }

    private static MenuItem refreshItem(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    /**
     * Writes a valid one-track playlist file through Playlist's own builder and file classes, so
     * that the manager finds a saved file at start; the track points at sample1.mp3 on port 8765
     * and carries the given title.
     */
    private void saveFile(String title) throws Exception {
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(app);
        pe.id = Audio624183.class.getName();
        pe.addTracks(new String[]{"http://localhost:8765/media/sample1.mp3"}, new String[]{title},
                new String[]{"From the file"}, new String[]{"remote"});
        new Playlist.PlaylistFile(pe.build()).save(app, FILE);
    }

    @Test
    public void plainScreenShowsOneRowPerTrack() {
        Activity activity = open(Audio624184.class).get();
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.Audio624184_track_titles)), rows(activity, R.id.title));
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.Audio624184_track_descriptions)), rows(activity, R.id.description));
    }

    @Test
    public void feedScreenLoadsExpandsSavesAndShowsItems() throws Exception {
        // With no saved file, the manager reports NOT_LOADED, expands the feed from the server and
        // saves it; the rows show the two feed entries and then the asset "Morning intro".
        StandInServer.start(8765);
        Activity activity = open(Audio624183.class).get();
        assertTrue(AndroidHost.runUntil(() -> heard.contains("PLAYLIST_SAVED"), 10000));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(Arrays.asList("Sample One", "Sample Two", "Morning intro"), rows(activity, R.id.title));
        // The saved JSON must contain a feed title, which shows that the expanded list reached the
        // disk.
        assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), FILE).toPath()), "UTF-8").contains("Sample Two"));
    }

    @Test
    public void freshSavedFileLoadsWithoutExpanding() throws Exception {
        // A just-written file is loaded and saved again without expanding; no server runs here, so
        // an attempt to expand would end in an error instead.
        saveFile("Saved track");
        Activity activity = open(Audio624183.class).get();
        assertTrue(AndroidHost.runUntil(() -> heard.contains("PLAYLIST_SAVED"), 10000));
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
        assertEquals(Arrays.asList("Saved track"), rows(activity, R.id.title));
    }

    @Test
    public void staleSavedFileIsExpandedAgain() throws Exception {
        saveFile("Saved track");
        // Backdates the file by 25 hours (25 × 3600 × 1000 ms) so the manager treats it as stale
        // and expands the feed again, unlike the just-written file in the previous test.
        new File(app.getFilesDir(), FILE).setLastModified(System.currentTimeMillis() - 25L * 3600 * 1000);
        StandInServer.start(8765);
        Activity activity = open(Audio624183.class).get();
        assertTrue(AndroidHost.runUntil(() -> heard.contains("PLAYLIST_SAVED"), 10000));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(Arrays.asList("Sample One", "Sample Two", "Morning intro"), rows(activity, R.id.title));
    }

    @Test
    public void refreshExpandsAgainWithSpinner() throws Exception {
        // The fresh saved file loads first, so the server is only reached when the refresh forces
        // an expand.
        saveFile("Saved track");
        StandInServer.start(8765);
        Activity activity = open(Audio624183.class).get();
        assertTrue(AndroidHost.runUntil(() -> heard.contains("PLAYLIST_SAVED"), 10000));
        // Clears the startup broadcasts so that only the refresh's own sequence is compared.
        heard.clear();
        MenuItem refresh = refreshItem(activity);
        assertTrue(activity.onOptionsItemSelected(refresh));
        // A non-null action view is the spinner that replaces the refresh icon while the manager
        // works; after SAVED it must be removed again.
        assertNotNull(refresh.getActionView());
        assertTrue(AndroidHost.runUntil(() -> heard.contains("PLAYLIST_SAVED"), 10000));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertNull(refresh.getActionView());
        assertEquals(Arrays.asList("Sample One", "Sample Two", "Morning intro"), rows(activity, R.id.title));
    }

    @Test
    public void refreshKeepsThePlayingTrackCurrentWhenAnEntryComesBeforeIt() throws Exception {
        // The media folder starts with b.mp3 and c.mp3, and row 1 (c.mp3) is clicked to play. Then
        // a.mp3 is added so that the refreshed feed puts an entry before it. The playing item must
        // still be c.mp3, and the playlist's current index must move from 1 to 2 to match it.
        File media = Files.createTempDirectory("media").toFile();
        for (String name : new String[]{"b.mp3", "c.mp3"})
            Files.copy(Paths.get("stubs/media/sample1.mp3"), new File(media, name).toPath());
        // StandInServer lists this folder as its media instead of the files it uses by default;
        // tearDown clears the property.
        System.setProperty("standin.media", media.getPath());
        StandInServer.start(8765);
        Activity activity = open(Audio624183.class).get();
        assertTrue(AndroidHost.runUntil(() -> heard.contains("PLAYLIST_SAVED"), 10000));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Measures and lays out the list at 480 by 2000 so view holders exist for the row that is
        // clicked.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        AndroidHost.run();
        Files.copy(Paths.get("stubs/media/sample1.mp3"), new File(media, "a.mp3").toPath());
        heard.clear();
        activity.onOptionsItemSelected(refreshItem(activity));
        assertTrue(AndroidHost.runUntil(() -> heard.contains("PLAYLIST_SAVED"), 10000));
        assertTrue(service.getCurrentItem().uri.endsWith("/c.mp3"));
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals(service.getCurrentItem().uri, service.getPlaylist().getCurrentItem().uri);
    }

    @Test
    public void unreachableFeedEndsInErrorAndStopsSpinner() throws Exception {
        // No server runs here, so the saved file loads but the refresh's expand fails. The spinner
        // must still stop, ERROR_EXPANDING must be persisted as the status, and the saved row must
        // stay shown.
        saveFile("Saved track");
        Activity activity = open(Audio624183.class).get();
        assertTrue(AndroidHost.runUntil(() -> heard.contains("PLAYLIST_SAVED"), 10000));
        MenuItem refresh = refreshItem(activity);
        activity.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        assertTrue(AndroidHost.runUntil(() -> heard.contains("ERROR:ERROR_EXPANDING"), 10000));
        assertNull(refresh.getActionView());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio624183_PlaylistManager.readStatus(app));
        assertEquals(Arrays.asList("Saved track"), rows(activity, R.id.title));
    }

    @Test
    public void unreadableSavedFileEndsLoadingWithAnError() throws Exception {
        List<String> statuses = new ArrayList<>();
        // A separate receiver is needed because heard only listens to the Audio624183 manager's
        // actions; here Audio624184's manager is started directly.
        IntentFilter filter = new IntentFilter(Audio624184_PlaylistManager.ACTION_BROADCAST_NOT_LOADED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getStringExtra("com.garlabex.alrimapourmonex.PlaylistManager.extra.STATUS"));
            }
        }, filter);
        // Content that is not a playlist must end the load with a single NOT_LOADED carrying
        // ERROR_LOADING, and must clear the manager's loading or expanding state.
        Files.write(new File(app.getFilesDir(), "Audio624184_playlist.json").toPath(), "not a playlist".getBytes("UTF-8"));
        app.startService(Audio624184_PlaylistManager.createLoadIntent(app, "Audio624184_playlist.json"));
        assertTrue(AndroidHost.runUntil(() -> !statuses.isEmpty(), 10000));
        assertEquals(Arrays.asList("ERROR_LOADING"), statuses);
        assertFalse(Audio624184_PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void cancelWhileExpandingEndsCancelled() throws Exception {
        // asked fires when the feed is requested, and cancelled releases the held response;
        // together they make the cancel arrive while the manager is in the middle of expanding.
        CountDownLatch asked = new CountDownLatch(1), cancelled = new CountDownLatch(1);
        // A server written into the test takes port 8765 in place of StandInServer, so this test
        // controls when the feed request is answered.
        HttpServer host = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        host.createContext("/feed.xml", ex -> {
            asked.countDown();
            // Holds the request open for up to 10 seconds; an interrupt just lets the response go
            // out early.
            try { cancelled.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            byte[] feed = "<rss><channel></channel></rss>".getBytes("UTF-8");
            ex.sendResponseHeaders(200, feed.length);
            ex.getResponseBody().write(feed);
            ex.close();
        });
        host.start();
        try {
            Activity activity = open(Audio624183.class).get();
            // Waits until the manager has actually asked for the feed, so the cancel hits an
            // expand that is running.
            assertTrue(AndroidHost.runUntil(() -> asked.getCount() == 0, 10000));
            MenuItem refresh = refreshItem(activity);
            assertNotNull(refresh.getActionView());
            // delivered to the running manager's onStartCommand on the main thread, as Android does
            app.startService(new Intent(Audio624183_PlaylistManager.ACTION_CANCEL, null, app, Audio624183_PlaylistManager.class));
            AndroidHost.run();
            // The held response is released only after the cancel has been handled. The manager
            // must then report CANCELLED_EXPANDING rather than EXPANDED or SAVED, persist that
            // status and write no file.
            cancelled.countDown();
            assertTrue(AndroidHost.runUntil(() -> heard.contains("ERROR:CANCELLED_EXPANDING"), 10000));
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "ERROR:CANCELLED_EXPANDING"), heard);
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio624183_PlaylistManager.readStatus(app));
            assertFalse(new File(app.getFilesDir(), FILE).exists());
        } finally {
            // Released again in finally, so that a failed assertion does not leave the handler
            // thread blocked for up to 10 seconds.
            cancelled.countDown();
            host.stop(0);
        }
    }

    @Test
    public void listPositionKeptAcrossRotation() throws Exception {
        // Forty media files, ep10 to ep49, make the list longer than the screen, so that there is
        // something to scroll.
        File media = Files.createTempDirectory("media").toFile();
        for (int i = 10; i < 50; i++)
            Files.copy(Paths.get("stubs/media/sample1.mp3"), new File(media, "ep" + i + ".mp3").toPath());
        System.setProperty("standin.media", media.getPath());
        StandInServer.start(8765);
        ActivityController<Audio624183> controller = open(Audio624183.class);
        assertTrue(AndroidHost.runUntil(() -> heard.contains("PLAYLIST_SAVED"), 10000));
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        list.scrollToPosition(30);
        AndroidHost.run();
        int first = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        // Checks that the scroll really moved the list away from the top before the rotation is
        // tested.
        assertTrue(first > 5);
        heard.clear();
        // After recreate, the saved file must be loaded rather than expanded, and the first fully
        // visible row must be the same as before.
        controller.recreate();
        assertTrue(AndroidHost.runUntil(() -> heard.contains("PLAYLIST_LOADED"), 10000));
        assertFalse(heard.contains("PLAYLIST_EXPANDED"));
        RecyclerView newList = (RecyclerView) controller.get().findViewById(R.id.recycler);
        AndroidHost.run();
        assertEquals(first, ((LinearLayoutManager) newList.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }
}
