/*
 * Copies an asset or remote track into the public ringtone, notification or alarm directory,
 * registers the copy in the media store with matching flags, and makes it the default sound for
 * that type. A request carries the parcelled AudioItem, an optional asset folder and the ringtone
 * type. The outcome is broadcast locally, either as the set action with the type and new URI, or
 * as the error action with the exception's text.
 */
package com.rennonor.lagureggae.terbaruoffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * IntentService handles requests one at a time on its worker thread; the caller learns the result
 * only from the local broadcast.
 */
public class SetRingtoneService extends IntentService {

    private static final String EXTRA_AUDIO_ITEM = "com.rennonor.lagureggae.terbaruoffline.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.rennonor.lagureggae.terbaruoffline.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.rennonor.lagureggae.terbaruoffline.SetRingtoneService.RINGTONE_TYPE";
    private static final String EXTRA_RINGTONE_URI = "com.rennonor.lagureggae.terbaruoffline.SetRingtoneService.RINGTONE_URI";
    private static final String EXTRA_ERROR_MESSAGE = "com.rennonor.lagureggae.terbaruoffline.extra.ERROR_MESSAGE";

    private static final String ACTION_RINGTONE_SET = "com.rennonor.lagureggae.terbaruoffline.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_ERROR = "com.rennonor.lagureggae.terbaruoffline.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing type extra means an ordinary ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // Any exception from copying, registering or setting the default, including a missing
            // item extra, ends up in the error broadcast.
            Uri uri = setRingtone((AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM), intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            result.setAction(ACTION_RINGTONE_SET);
            result.putExtra(EXTRA_RINGTONE_TYPE, type);
            result.putExtra(EXTRA_RINGTONE_URI, uri.toString());
        } catch (Exception e) {
            e.printStackTrace();
            result.setAction(ACTION_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private Uri setRingtone(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm, including combined values, uses the Ringtones
        // directory.
        String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(dirName);
        dir.mkdirs();
        // The copy is named after the last segment of the item's URI, so a URI ending in
        // /music/a.mp3 gives a.mp3, and two tracks with the same last segment share one file.
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        String path = file.getAbsolutePath();
        // Drop an earlier entry for the same file before the copy replaces it
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});

        // With a folder, assets open relative to it, so folder songs and uri a.mp3 open
        // songs/a.mp3; remote items are read straight from the URL. Both streams are closed when
        // the block ends, even on failure.
        try (InputStream in = item.isAsset()
                ? getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri)
                : ((HttpURLConnection) new URL(item.uri).openConnection()).getInputStream();
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Guessed from the file extension; null when the extension is not recognized.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        // For the three known types exactly one of these flags is true.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        Uri uri = getContentResolver().insert(table, values);
        // insert returns null when the row cannot be added; the IOException thrown here becomes
        // the error broadcast.
        if (uri == null) {
            throw new IOException("Unable to add " + path + " to the media store");
        }
        // Writing the default sound needs the write-settings permission; a SecurityException from
        // here is also caught and broadcast as an error.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return uri;
    }

}
