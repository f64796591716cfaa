/*
 * Runs on the IntentService worker thread, one request at a time. onHandleIntent opens the track
 * as a stream from the assets, a url or a file. store copies it into shared storage and registers
 * it in the media store, and the content uri it returns becomes the default for the chosen sound
 * type. Any failure along the way is logged and turned into the ERROR broadcast, so each request
 * ends in exactly one of the two actions.
 */
package com.Torravel.DjLaguDayakHaning;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification sound or alarm (RINGTONE_TYPE, a RingtoneManager
 * type): copies it from the assets (AUDIO_FOLDER + "/" + uri) or from its file or url into the
 * public Ringtones, Notifications or Alarms folder, adds it to the media store and makes it the
 * default. Then it sends the local broadcast RINGTONE_SET, or ERROR when it could not.
 */
public class SetRingtoneService extends IntentService {
    static final String PREFIX = "com.Torravel.DjLaguDayakHaning.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A request without a type sets the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean set = false;
        // Assets are looked up under the folder extra when it is non-empty: folder "songs" and uri
        // "a.mp3" open "songs/a.mp3". Other uris that contain "://" are fetched as urls, and
        // anything else is read as a file path.
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri)
                : item.uri.contains("://") ? new URL(item.uri).openStream() : new FileInputStream(item.uri)) {
            // store runs inside the try, so the input stream is closed after the copy whether it
            // succeeds or throws.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, store(in, item, type));
            set = true;
        } catch (IOException | RuntimeException e) {
            // RuntimeException: no item, or no right to write the media store or the settings.
            Log.w("SetRingtoneService", "cannot set the sound", e);
        }
        // Sent from the worker thread after the input is closed, on success and failure alike.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(set ? ACTION_RINGTONE_SET : ACTION_ERROR));
    }

    /** Copies the track into the public folder for its sound type; gives its media store uri. */
    private Uri store(InputStream in, AudioItem item, int type) throws IOException {
        // Notification and alarm types pick their own folders; every other type goes to Ringtones.
        String folder = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        String name = new File(item.uri).getName();
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // These flags mirror the folder choice above, so at most one of them is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri sound;
        // From API 29 the row is inserted first, with its display name and relative folder, and
        // the bytes are then written through the uri the store returns. A null uri means the
        // insert was refused.
        if (Build.VERSION.SDK_INT >= 29) {
            // Shared storage is written through the media store.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
            sound = resolver.insert(table, values);
            if (sound == null) {
                throw new IOException("the media store took no " + name);
            }
            copy(in, resolver.openOutputStream(sound));
        } else {
            // Before API 29 the file is written straight into the public folder, which is created
            // if needed, and is then registered by its absolute path.
            File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
            file.getParentFile().mkdirs();
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // The store takes a path once: a row left by an earlier copy goes first.
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
            sound = resolver.insert(table, values);
            if (sound == null) {
                throw new IOException("the media store took no " + file);
            }
        }
        return sound;
    }

    private static void copy(InputStream in, OutputStream target) throws IOException {
        // Closes the target it is given but never the input, which stays with the caller's
        // try-with-resources.
        try (OutputStream out = target) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
