/*
 * Opens each screen, picks "Track info" from a row's context menu and checks the dialog that
 * follows: tags read from asset and remote MP3 files, the live station's status page, cancelling
 * the progress dialog, and rotation. waitForRow polls the adapter for a row by title, trackInfo
 * sends the menu item for that row, infoDialog waits for a showing dialog that has a title field,
 * and text returns null for hidden fields. Two tests call TrackInfoTask.readTag and
 * HtmlInfoTask.parse directly on hand-built input.
 */
package com.garlabex.alrimapourmonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * "Track info" from a row's context menu, through the screens' own code, with the stand-in radio
 * station and file host on localhost.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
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

    @Test
    public void liveStreamShowsStationStatusOnEveryLiveScreen() throws Exception
    {
        // The bitrate is taken from the server's own broadcast, so the expected status line
        // matches whatever it streams.
        int bitrate = StandInServer.bitrate(StandInServer.broadcast());
        // Opening /live and reading a few bytes makes one listener, which the status must report
        // as "Listeners: 1 (1 unique)".
        InputStream listener = new URL("http://localhost:8765/live").openStream();
        try
        {
            listener.read(new byte[64]);
            for (Class<? extends Activity> screen : Arrays.asList(Audio624186.class, Audio624187.class, Audio624188.class))
            {
                Activity activity = open(screen);
                trackInfo(activity, "Stand-in radio");
                Dialog dialog = infoDialog();
                // The title starts with the station name, then a blank line, then the track now
                // playing.
                assertTrue(text(dialog, R.id.title_text), text(dialog, R.id.title_text).startsWith("Stand-in radio\n\nStand-in Artist - Sample "));
                assertEquals("Station is online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 32\nBitrate: " + bitrate + " kbps",
                        text(dialog, R.id.shoutcast_text));
                assertEquals("The live stream", text(dialog, R.id.description_text));
                // A live stream has no artist or album, so those fields must be hidden.
                assertEquals(View.GONE, dialog.findViewById(R.id.artist_heading).getVisibility());
                assertEquals(null, text(dialog, R.id.album_text));
                dialog.dismiss();
            }
        }
        finally
        {
            listener.close();
        }
    }

    @Test
    public void unreadableStatusPageShowsNoStatusAndIsNotFetchedAgain() throws Exception
    {
        Audio624186 activity = open(Audio624186.class);
        waitForRow(activity, "Stand-in radio");
        StandInServer.stop();
        trackInfo(activity, "Stand-in radio");
        Dialog dialog = infoDialog();
        assertEquals(null, text(dialog, R.id.shoutcast_text));
        assertEquals("The live stream", text(dialog, R.id.description_text));
        assertEquals("http://localhost:8765/live", activity.lastBadHtmlUrl);
        dialog.dismiss();

        StandInServer.start(8765);
        trackInfo(activity, "Stand-in radio");
        assertEquals(null, activity.pendingTask);
        AndroidHost.run();
        assertTrue(activity.showingTrackInfo);
        assertEquals("", activity.trackInfoShoutcast);
    }

    @Test
    public void remoteFileShowsItsTags() throws Exception
    {
        Activity activity = open(Audio624184.class);
        trackInfo(activity, "Sample one");
        Dialog dialog = infoDialog();
        assertEquals("Sample one", text(dialog, R.id.title_text));
        assertEquals("Stand-in Artist", text(dialog, R.id.artist_text));
        // A remote file without a year tag leaves the year field hidden.
        assertEquals(null, text(dialog, R.id.year_text));
        assertEquals("A remote file", text(dialog, R.id.description_text));
    }

    @Test
    public void assetFileShowsItsTagsOnEveryAssetScreen() throws Exception
    {
        // Audio624187 titles its dialog with the title the file's tag holds
        String[] rows = { "Morning intro", "Evening intro", "Radio intro", "Favourite intro" };
        String[] titles = { "Morning intro", "Evening intro", "Intro 187", "Favourite intro" };
        Class<?>[] screens = { Audio624183.class, Audio624184.class, Audio624187.class, Audio624188.class };
        // Every asset screen must show the same artist, album and year tags from its asset file,
        // and no station status.
        for (int i = 0; i < screens.length; i++)
        {
            Activity activity = open(screens[i].asSubclass(Activity.class));
            trackInfo(activity, rows[i]);
            Dialog dialog = infoDialog();
            assertEquals(titles[i], text(dialog, R.id.title_text));
            assertEquals("Stand-in Artist", text(dialog, R.id.artist_text));
            assertEquals("Sample Assets", text(dialog, R.id.album_text));
            assertEquals("2026", text(dialog, R.id.year_text));
            assertEquals(null, text(dialog, R.id.shoutcast_text));
            dialog.dismiss();
        }
    }

    @Test
    public void cancellingProgressCancelsTaskAndNoDialogFollows() throws Exception
    {
        Activity activity = open(Audio624187.class);
        // Holding AsyncTasks in a paused executor keeps the tag reading from finishing until the
        // progress dialog has been cancelled.
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        trackInfo(activity, "Sample one");
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        AndroidHost.run();
        executor.runAll();
        // Runs the looper for 300 ms with a condition that never holds, giving any late result
        // time to open a dialog; the latest dialog must still be the cancelled progress dialog.
        AndroidHost.runUntil(() -> false, 300);
        assertFalse(progress.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() == progress);
    }

    @Test
    public void rotationKeepsDialogTextAndScroll() throws Exception
    {
        ActivityController<Audio624187> controller = Robolectric.buildActivity(Audio624187.class).setup();
        trackInfo(controller.get(), "Stand-in radio");
        Dialog dialog = infoDialog();
        String title = text(dialog, R.id.title_text), status = text(dialog, R.id.shoutcast_text);
        View scroll = dialog.findViewById(R.id.scrollview);
        // A scroll of 40 px is set here, so the test can check that the dialog's scroll position
        // survives recreate along with its texts.
        scroll.scrollTo(0, 40);
        assertEquals(40, scroll.getScrollY());

        controller.recreate();
        // Android re-shows a managed dialog from the saved state; Robolectric keeps managed dialogs
        // in its shadow and does not, so the restored screen is asked for dialog 2 as Android would.
        assertTrue(controller.get().showingTrackInfo);
        controller.get().showDialog(2);
        AndroidHost.run();
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored != dialog && restored.isShowing());
        assertEquals(title, text(restored, R.id.title_text));
        assertEquals(status, text(restored, R.id.shoutcast_text));
        assertEquals(40, restored.findViewById(R.id.scrollview).getScrollY());
    }

    @Test
    public void rotationDuringAssetInfoWhilePlaylistLoadsShowsInfo() throws Exception
    {
        PausedExecutorService executor = new PausedExecutorService();
        // The paused executor keeps the tag reading from finishing until after recreate, so the
        // result has to reach the new screen.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        ActivityController<Audio624183> controller = Robolectric.buildActivity(Audio624183.class).setup();
        trackInfo(controller.get(), "Morning intro");
        controller.recreate();
        // The feed screen's playlist comes later from its manager; the wait dialog is re-shown
        // before that, as Android restores it.
        controller.get().showDialog(3);
        executor.runAll();
        assertEquals("Morning intro", text(infoDialog(), R.id.title_text));
    }

    @Test
    public void id3v24TagWithUnicodeTextAndLongFramesIsRead() throws Exception
    {
        // One hundred 'n' characters, enough that the COMM frame is over 127 bytes and its
        // syncsafe size needs two bytes: 1 + 5 + 202 (UTF-16 with a 2-byte byte order mark) = 208.
        String note = new String(new char[100]).replace('\0', 'n');
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        // In ID3v2.4, encoding 3 is UTF-8, 0 is ISO-8859-1 and 1 is UTF-16 with a byte order mark;
        // the tag must come back with the é and ☕ intact.
        frame(frames, "TIT2", 3, "Caf\u00e9 \u2615".getBytes("UTF-8"));
        // TDRC holds a full date, and only its first four characters must be reported as the year.
        frame(frames, "TDRC", 0, "2019-05-01".getBytes("ISO-8859-1"));
        // COMM starts with the language "eng" and then an empty short description ended by two
        // zero bytes, as UTF-16 needs; the text after it must become the description.
        frame(frames, "COMM", 1, ("eng\0\0").getBytes("ISO-8859-1"), note.getBytes("UTF-16"));
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Tag header: "ID3", version 4, revision 0, no flags, followed by the syncsafe size of all
        // frames.
        file.write(new byte[] { 'I', 'D', '3', 4, 0, 0 });
        file.write(syncsafe(frames.size()));
        frames.writeTo(file);
        TrackInfo info = TrackInfoTask.readTag(new ByteArrayInputStream(file.toByteArray()));
        assertEquals("Caf\u00e9 \u2615", info.title);
        assertEquals("2019", info.year);
        assertEquals(note, info.description);
    }

    @Test
    public void statusPageTitleMayHoldCommasAndEntitiesAndOtherPagesAreRejected()
    {
        // The first six comma-separated fields are numbers: current listeners 3, unique listeners
        // 2 in the fifth place and bitrate 128 in the sixth. Everything after the sixth comma is
        // the title, commas included, with &amp; decoded to &. A page without these fields must
        // give null.
        StreamStatus status = HtmlInfoTask.parse("<html><body>3,1,5,32,2,128,Simon &amp; Garfunkel - Cecilia, live</body></html>");
        assertEquals("Simon & Garfunkel - Cecilia, live", status.getTitle());
        assertEquals(3, status.currentListeners);
        assertEquals(2, status.uniqueListeners);
        assertEquals(128, status.bitrate);
        assertEquals(null, HtmlInfoTask.parse("<html><body>Not found</body></html>"));
    }

    /**
     * Writes one ID3v2.4 frame: the four-letter id, a syncsafe size that counts the encoding byte
     * plus all parts, two zero flag bytes, then the encoding byte and the parts.
     */
    private static void frame(ByteArrayOutputStream out, String id, int encoding, byte[]... parts) throws Exception
    {
        int size = 1;
        for (byte[] part : parts)
            size += part.length;
        out.write(id.getBytes("ISO-8859-1"));
        out.write(syncsafe(size));
        out.write(new byte[] { 0, 0, (byte) encoding });
        for (byte[] part : parts)
            out.write(part);
    }

    private static byte[] syncsafe(int n)
    {
        // Splits n into four 7-bit groups, high group first, keeping each byte's top bit clear;
        // e.g. 208 gives 0, 0, 1, 80.
        return new byte[] { (byte) (n >> 21 & 0x7f), (byte) (n >> 14 & 0x7f), (byte) (n >> 7 & 0x7f), (byte) (n & 0x7f) };
    }

    private static <T extends Activity> T open(Class<T> screen)
    {
        return Robolectric.buildActivity(screen).setup().get();
    }

    private static int waitForRow(Activity activity, String title)
    {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // A one-element array so that the lambda can write the found index.
        int[] row = { -1 };
        AndroidHost.runUntil(() -> {
            PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
            // Scans all items and keeps the last match; the adapter may be null or hold null items
            // until the list is ready.
            for (int i = 0; adapter != null && i < adapter.getItemCount(); i++)
                if (adapter.getItem(i) != null && title.equals(adapter.getItem(i).title))
                    row[0] = i;
            return row[0] >= 0;
        }, 10000);
        // Fails with the title named if no matching row appeared within 10 seconds.
        assertTrue("row " + title, row[0] >= 0);
        return row[0];
    }

    /** Picks "Track info" (group 6, item id = row) from the row's context menu. */
    private static void trackInfo(Activity activity, String title)
    {
        activity.onContextItemSelected(new RoboMenu(activity).add(6, waitForRow(activity, title), 0, "Track info"));
    }

    private static Dialog infoDialog()
    {
        assertTrue("info dialog", AndroidHost.runUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Requiring a title_text field skips any dialog without that field, such as a progress
            // dialog.
            return d != null && d.isShowing() && d.findViewById(R.id.title_text) != null;
        }, 10000));
        return ShadowDialog.getLatestDialog();
    }

    /** The text of a dialog field, or null when the field is hidden. */
    private static String text(Dialog dialog, int id)
    {
        TextView view = (TextView) dialog.findViewById(id);
        // Hidden fields give null, so tests can assert that a field is absent rather than empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
