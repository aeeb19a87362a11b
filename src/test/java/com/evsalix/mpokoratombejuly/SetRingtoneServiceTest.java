/*
 * Starts SetRingtoneService directly with the extras the screen would send, then checks the single
 * local broadcast it answers with. On success that is a ringtone-set broadcast whose URI is now
 * the system default for the type and whose content equals the asset. Otherwise it is an error
 * broadcast carrying the formatted message. listen registers the receiver before each test, and
 * set waits for and removes exactly one broadcast per call, so several calls in one test each see
 * their own result.
 */
package com.evsalix.mpokoratombejuly;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * An asset track; the tests compare the stored sound with the asset of the same name.
     */
    private static final AudioItem SAMPLE = new AudioItem(AudioItem.Type.ASSET, "sample.wav", "Sample tone", null);

    private PhoneHost host;
    /**
     * Filled by the receiver, which LocalBroadcastManager calls on the main looper; set takes each
     * broadcast out again.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void listen() {
        host = new PhoneHost();
        // The screen's SetRingtoneReceiver filter.
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /**
     * Starts the service with the extras the screen's setRingtone puts in (the array playlist has
     * no asset folder) and waits for its one broadcast.
     */
    private Intent set(AudioItem item, int type) {
        Intent intent = new Intent(host.app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
        // The cast picks the String overload of putExtra; a bare null would be ambiguous.
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, (String) null);
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        host.app.startService(intent);
        // pumpUntil must report the condition met within 3 seconds, and exactly one broadcast is
        // expected.
        assertTrue("no broadcast for type " + type, host.pumpUntil(() -> !received.isEmpty(), 3000));
        assertEquals(1, received.size());
        // Removing it leaves the list empty for the next call in the same test.
        return received.remove(0);
    }

    private static byte[] read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            // readAllBytes needs Java 9 or later; the try block closes the stream either way.
            return stream.readAllBytes();
        }
    }

    @Test
    public void assetTrackBecomesEachDefaultSound() throws Exception {
        byte[] asset = read(host.app.getAssets().open("sample.wav"));
        // Each of the three types in turn, with set emptying received between them.
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM}) {
            Intent result = set(SAMPLE, type);
            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, result.getAction());
            assertEquals(type, result.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
            Uri uri = result.getParcelableExtra(SetRingtoneService.EXTRA_RINGTONE_URI);
            assertNotNull(uri);
            // The returned URI must now be the system default for that type and give back the
            // asset's exact bytes.
            assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
            assertArrayEquals(asset, read(host.app.getContentResolver().openInputStream(uri)));
        }
    }

    @Test
    public void liveStreamOrUnmountedStorageIsRefused() {
        AudioItem stream = new AudioItem(AudioItem.Type.STREAM, "http://localhost:8765/stream", "Live stream", null);
        Intent result = set(stream, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(SetRingtoneService.BROADCAST_ERROR, result.getAction());
        // A stream item is refused whatever the storage state, and the message names the sound
        // type.
        assertEquals(host.app.getString(R.string.unable_to_set_live_stream, host.app.getString(R.string.notification_sound)),
                result.getStringExtra(SetRingtoneService.EXTRA_MESSAGE));

        // With storage reported as removed, even the asset track fails for the alarm type.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        result = set(SAMPLE, RingtoneManager.TYPE_ALARM);
        assertEquals(SetRingtoneService.BROADCAST_ERROR, result.getAction());
        assertEquals(host.app.getString(R.string.unable_to_set_no_external_storage, host.app.getString(R.string.alarm_sound)),
                result.getStringExtra(SetRingtoneService.EXTRA_MESSAGE));
        // The refusal leaves no alarm default set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }
}
