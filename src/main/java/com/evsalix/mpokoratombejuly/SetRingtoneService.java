/*
 * Runs on the IntentService worker thread and handles one intent at a time. onHandleIntent reads
 * the extras, maps the type to a folder and a label, then runs its checks. The first check that
 * fails sends broadcastError and stops there. Once the checks pass, openTrack opens the source and
 * copy drains it: on API 29 and up into a stream the media store hands out, and below that into a
 * file in the public folder before the row is inserted. Every failure path shown ends in
 * broadcastError, so listeners only ever hear of a failure through that one broadcast.
 */
package com.evsalix.mpokoratombejuly;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Copies a track into the shared Ringtones, Notifications or Alarms folder, registers the copy
 * with the media store and makes it the default sound of its type. Types are RingtoneManager's:
 * 1 ringtone, 2 notification sound, 4 alarm sound. The result goes out as a local broadcast:
 * RINGTONE_SET with the type and the new uri, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Extras and actions share this prefix so their keys don't clash with other components' keys.
     */
    private final static String PREFIX = "com.evsalix.mpokoratombejuly.SetRingtoneService.";

    /**
     * Requests carry AUDIO_ITEM, AUDIO_FOLDER and RINGTONE_TYPE. Result broadcasts carry
     * RINGTONE_TYPE and RINGTONE_URI, or MESSAGE.
     */
    final static String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    final static String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    final static String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    final static String EXTRA_RINGTONE_URI = PREFIX + "RINGTONE_URI";
    final static String EXTRA_MESSAGE = PREFIX + "MESSAGE";

    final static String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    final static String BROADCAST_ERROR = PREFIX + "ERROR";

    /**
     * Set in onCreate, which runs before any onHandleIntent. broadcastError needs it.
     */
    private LocalBroadcastManager broadcaster;

    public SetRingtoneService() {
        // The name passed to super names the worker thread.
        super("SetRingtoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type defaults to ringtone. A value other than 2 or 4 also takes the Ringtones
        // folder and the ringtone label below, but it still goes to setActualDefaultRingtoneUri
        // unchanged.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String directoryType = Environment.DIRECTORY_RINGTONES;
        int nameResId = R.string.ringtone;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directoryType = Environment.DIRECTORY_NOTIFICATIONS;
            nameResId = R.string.notification_sound;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directoryType = Environment.DIRECTORY_ALARMS;
            nameResId = R.string.alarm_sound;
        }
        // The label is resolved before the checks so every error message names the kind of sound.
        // For example, an alarm request with no item reports unable_to_set_sound with the
        // alarm_sound label.
        String typeName = getString(nameResId);

        // The checks run in this order: item, live stream, mounted storage, settings grant.
        // Nothing is opened or written until all of them pass.
        if (item == null) {
            broadcastError(getString(R.string.unable_to_set_sound, typeName));
            return;
        }
        if (item.type.isLiveStream()) {
            broadcastError(getString(R.string.unable_to_set_live_stream, typeName));
            return;
        }
        // This is the same test as StorageHelper.isAvailable.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            broadcastError(getString(R.string.unable_to_set_no_external_storage, typeName));
            return;
        }
        // From API 23 the default sounds can only be changed with the user's WRITE_SETTINGS grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
            broadcastError(getString(R.string.unable_to_set_sound, typeName));
            return;
        }
        try {
            // The source is opened before any media store row exists. If it throws, the catch
            // reports the failure and nothing has been written.
            InputStream in = openTrack(item, folder);
            // The name is the last path segment of the uri, so "tones/bell.mp3" gives "bell.mp3".
            String name = new File(item.uri).getName();
            // Takes everything after the last dot, lower-cased: "Bell.MP3" gives "mp3". With no
            // dot, lastIndexOf is -1 and the whole name becomes the extension. Locale.US keeps the
            // lower-casing the same under every device locale.
            String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
            // Null when the extension is unknown: the media store then goes by the file name.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
            // For types 1, 2 and 4 exactly one of these three flags is true. For any other type
            // all three are false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store places the file in the shared folder and hands
                // out a stream to write it; it refuses a _data path.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryType);
                uri = getContentResolver().insert(contentUri, values);
                // insert gave a row, so copy writes the track into it and closes both streams.
                if (uri != null) {
                    copy(in, getContentResolver().openOutputStream(uri));
                } else {
                    // copy does not run on this path, so the source is closed here. The null uri
                    // is reported below.
                    in.close();
                }
            } else {
                File directory = Environment.getExternalStoragePublicDirectory(directoryType);
                // The result of mkdirs is ignored. If the folder can't be made, the
                // FileOutputStream below throws and the catch reports it.
                directory.mkdirs();
                // FileOutputStream replaces any file of the same name already in the folder.
                File file = new File(directory, name);
                // _data is unique, so a row left by an earlier copy to this path would make the
                // insert fail.
                getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
                        new String[]{file.getAbsolutePath()});
                // The copy runs before the insert, so a failed copy leaves no row behind.
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(contentUri, values);
            }
            // Either branch reaches here when insert returned no uri. Below API 29 the copied file
            // stays in the folder.
            if (uri == null) {
                broadcastError(getString(R.string.unable_to_set_sound, typeName));
                return;
            }
            // API 23 and up needs the WRITE_SETTINGS grant checked above. A SecurityException
            // thrown here is still caught below.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_RINGTONE_SET);
            // An intent filter matches only if it lists every category of the intent, so receivers
            // must declare CATEGORY_DEFAULT.
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_RINGTONE_TYPE, type);
            // Uri is Parcelable, so receivers read it back with getParcelableExtra.
            broadcastIntent.putExtra(EXTRA_RINGTONE_URI, uri);
            broadcaster.sendBroadcast(broadcastIntent);
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            e.printStackTrace();
            broadcastError(getString(R.string.unable_to_set_sound, typeName));
        }
    }

    /**
     * An asset is read from "<folder>/<uri>", or from the uri alone when the folder is null or
     * empty. A track at a URL must have been downloaded into the audio cache.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder "tones" and uri "bell.ogg" this gives "tones/bell.ogg". With no folder
            // it gives "bell.ogg".
            String assetPath = (folder != null && !"".equals(folder)) ? folder + "/" + item.uri : item.uri;
            return getAssets().open(assetPath);
        }
        // A track at a URL is set from its download, named in the audio cache after its uri.
        AudioCacheMap cache = new AudioCacheMap(null);
        // A track that was never downloaded throws FileNotFoundException here, and onHandleIntent
        // reports it as an IOException.
        return new FileInputStream(new File(cache.getDirectory(), cache.createFilename(item.uri)));
    }

    /**
     * Closes both streams whether or not reading and writing succeed, so callers hand it ownership
     * of both.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            // The loop ends when read returns -1 at end of stream.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * Built the same way as the success broadcast: same category, with the text in EXTRA_MESSAGE.
     */
    private void broadcastError(String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_MESSAGE, message);
        broadcaster.sendBroadcast(intent);
    }
}
