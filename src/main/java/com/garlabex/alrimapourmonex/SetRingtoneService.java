/*
 * Handles one request per intent on the IntentService worker thread. The intent names the track,
 * its asset folder and the sound type, and the steps run in order: copy, media-store insert, then
 * the default-sound switch. Every request ends in exactly one local broadcast. The action starts
 * as ERROR and becomes RINGTONE_SET only after the default has been set.
 */
package com.garlabex.alrimapourmonex;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (an asset of the playlist's folder, or a remote file) to the shared folder of the
 * sound type, adds it to the media store as that kind of sound and makes it the default one for the
 * type. Broadcasts RINGTONE_SET when done, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService
{
    public static final String EXTRA_AUDIO_ITEM = "com.garlabex.alrimapourmonex.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.garlabex.alrimapourmonex.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.garlabex.alrimapourmonex.SetRingtoneService.RINGTONE_TYPE";

    public static final String BROADCAST_RINGTONE_SET = "com.garlabex.alrimapourmonex.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.garlabex.alrimapourmonex.SetRingtoneService.ERROR";

    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type defaults to a ringtone, and any type other than alarm or notification is
        // stored in the ringtones folder.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String result = BROADCAST_ERROR;
        try
        {
            File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
            // Creates the folder if it is missing; if it cannot be made, the copy below throws and
            // the error broadcast goes out.
            dir.mkdirs();
            File file = new File(dir, new File(Uri.parse(item.uri).getPath()).getName());
            // Asset uris are relative to the playlist's folder inside assets; anything else is
            // opened as a URL, which blocks on the network on this worker thread.
            copy(item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new URL(item.uri).openStream(), file);
            Uri uri = addToMediaStore(file, item.title, type);
            // The media store answers null when it refuses the row.
            if (uri != null)
            {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = BROADCAST_RINGTONE_SET;
            }
        }
        catch (Exception e)
        {
            // Any failure, including a null item or a missing asset, is logged and leaves the
            // result as ERROR.
            Log.e(TAG, "Unable to set the sound", e);
        }
        Intent broadcast = new Intent(result);
        // A receiver's filter has to list CATEGORY_DEFAULT as well, since every category of the
        // intent must be in the filter for it to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private static void copy(InputStream in, File file) throws IOException
    {
        // Both streams are closed by the try block, the passed-in one included, even when the copy
        // fails.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file))
        {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
        }
    }

    private Uri addToMediaStore(File file, String title, int type)
    {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        // Guessed from the file's extension, and null when the extension is not recognised.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(path));
        // Exactly one of the three sound flags is true for the alarm, notification and ringtone
        // types, none for any other type, and the file is not marked as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // A row left by an earlier copy to the same path is replaced.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // The earlier row is matched by exact file path, in the store for the path's volume that
        // getContentUriForPath() picks.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        return getContentResolver().insert(contentUri, values);
    }
}
