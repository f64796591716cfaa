/*
 * Runs SetRingtoneService on an asset track with the ringtone type. It then checks that the system
 * ringtone setting names a new audio media store entry whose copy can be read back in full, and
 * that exactly one local broadcast, the success action, was sent.
 */
package com.Torravel.DjLaguDayakHaning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.google.common.io.ByteStreams;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SetRingtoneServiceTest {

    @Test
    public void assetBecomesTheRingtone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> broadcasts = new ArrayList<String>();
        // The error action is also listened for, so an error broadcast would appear in the list
        // and fail the size check.
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);

        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM,
                new AudioItem("track1.wav", "Tone", "", AudioItem.Type.ASSET));
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio545493/playlist_987199_245788_545493");
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // handleIntent runs onHandleIntent on the test thread, so the copy and the setting are
        // done when it returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // Local broadcasts are delivered from the main looper, so they reach the receiver only
        // once it is idled.
        shadowOf(Looper.getMainLooper()).idle();

        String ringtone = Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE);
        assertTrue(ringtone, ringtone.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
        // Reading through the content resolver checks that the entry's data exists, not only that
        // the setting was written.
        try (InputStream copy = app.getContentResolver().openInputStream(Uri.parse(ringtone))) {
            assertEquals(8044, ByteStreams.toByteArray(copy).length);
        }
        assertEquals(1, broadcasts.size());
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, broadcasts.get(0));
    }
}
