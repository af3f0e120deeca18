/*
 * Checks that SetRingtoneService copies a track into the public ringtone, notification or alarm
 * folder, records it in the media store and makes it the default for the requested type, answering
 * with RINGTONE_SET or ERROR. setUp starts StandInServer for the remote track, installs
 * MediaStoreProvider under MediaStore.AUTHORITY and records the action of every broadcast.
 * setSound starts the service with the three extras the screens use and returns the first answer;
 * each inserted row is then read back from the provider through the id in the default URI.
 */
package com.garlabex.alrimapourmonex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    /**
     * Asset folder that holds intro.mp3; it is passed as the audio folder extra, so the service
     * can find asset items under it.
     */
    private static final String FOLDER = "Audio624183/playlist_1072018_612866_624183";

    /** The media store's provider, which Robolectric lacks: it keeps the inserted rows. */
    public static class MediaStoreProvider extends ContentProvider
    {
        /**
         * Inserted rows in order; a row's id is its 1-based position, so id n maps back to
         * rows.get(n - 1).
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        /**
         * The first insert returns the given URI with id 1, the second with id 2, and so on.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { rows.add(values); return ContentUris.withAppendedId(uri, rows.size()); }
        /**
         * Answers with the MIME type that was stored for the row whose id the URI ends in.
         */
        @Override public String getType(Uri uri) { return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE); }
        /**
         * Query, delete and update change nothing: they return null or 0.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private MediaStoreProvider mediaStore;

    @Before
    public void setUp() throws IOException
    {
        AndroidHost.install();
        StandInServer.start(8765);
        // Registers the provider under the media store's authority, so content resolver calls to
        // MediaStore URIs reach it and the test can read its rows directly.
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context c, Intent intent)
            {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown()
    {
        StandInServer.stop();
    }

    /** Starts the service as the screens do and returns the broadcast it answers with. */
    private String setSound(AudioItem item, int type)
    {
        // Cleared first so that the value returned is this call's answer and not one left over
        // from an earlier call.
        broadcasts.clear();
        context.startService(new Intent(context, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, FOLDER)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type));
        assertTrue(AndroidHost.runUntil(() -> !broadcasts.isEmpty(), 10000));
        return broadcasts.get(0);
    }

    private static byte[] read(InputStream in) throws IOException
    {
        // Reads the whole stream with one read sized by available(); the assertion fails if that
        // read returns fewer bytes. The stream is closed afterwards.
        try (InputStream input = in)
        {
            byte[] data = new byte[input.available()];
            assertEquals(data.length, input.read(data));
            return data;
        }
    }

    @Test
    public void setsTheCopiedTrackAsDefaultForEachType() throws IOException
    {
        // Ringtone and alarm from the playlist's asset, notification from a remote file.
        AudioItem asset = new AudioItem("intro.mp3", "Intro", "", AudioItem.Source.ASSET);
        AudioItem remote = new AudioItem("http://localhost:8765/media/sample1.mp3", "Sample 1", "", AudioItem.Source.REMOTE);
        AudioItem[] items = { asset, remote, asset };
        byte[] intro = read(context.getAssets().open(FOLDER + "/intro.mp3"));
        byte[][] data = { intro, read(new FileInputStream(new File(StandInServer.mediaDir(), "sample1.mp3"))), intro };
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] dirs = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        String[] kinds = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };
        // For each type, the id in the new default URI leads back to the inserted row. Its DATA
        // path must be the public folder for that type plus the item's file name, with the same
        // bytes as the source and the matching IS_ flag set to true.
        for (int i = 0; i < types.length; i++)
        {
            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, setSound(items[i], types[i]));
            ContentValues row = mediaStore.rows.get((int) ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(context, types[i])) - 1);
            File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
            // The file name comes from the last path segment of the item's URI, e.g. sample1.mp3
            // for the remote item.
            assertEquals(new File(Environment.getExternalStoragePublicDirectory(dirs[i]), new File(items[i].uri).getName()), file);
            assertArrayEquals(data[i], read(new FileInputStream(file)));
            assertTrue(row.getAsBoolean(kinds[i]));
        }
    }

    @Test
    public void trackThatCannotBeCopiedBroadcastsError()
    {
        // An asset that does not exist cannot be copied: ERROR is broadcast and no default alarm
        // URI is set.
        assertEquals(SetRingtoneService.BROADCAST_ERROR, setSound(new AudioItem("missing.mp3", "Missing", "", AudioItem.Source.ASSET), RingtoneManager.TYPE_ALARM));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
