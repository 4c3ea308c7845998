package com.mivorio.dev822360.app1056216;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, the notification sound or the alarm sound: copies it to the
 * matching folder of the shared storage through MediaStore (from Android 10 on) or by its path (below),
 * and makes it the default sound of that type. Then it sends RINGTONE_SET, or ERROR when it could not, to the screens'
 * SetRingtoneReceiver.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "com.mivorio.dev822360.app1056216.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String result = ACTION_ERROR;
        // A live stream has no end, so it can't be copied.
        if (item != null && !item.trackType.isLive()) {
            try {
                String assetFolder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
                String name = Uri.parse(item.uri).getLastPathSegment();
                ContentValues values = describe(item, name, type);
                Uri sound;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Shared storage: MediaStore makes the file under RELATIVE_PATH; the track is written through it.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder(type));
                    sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    if (sound != null)
                        try (OutputStream out = getContentResolver().openOutputStream(sound)) {
                            copy(item, assetFolder, out);
                        } catch (IOException e) {
                            // Nothing is left of a track that could not be read.
                            getContentResolver().delete(sound, null, null);
                            throw e;
                        }
                } else {
                    // Below Android 10: the copy is a file in the public folder of that type, described by its path.
                    File dir = Environment.getExternalStoragePublicDirectory(folder(type));
                    if (!dir.isDirectory() && !dir.mkdirs())
                        throw new IOException("Unable to make " + dir);
                    File file = new File(dir, name);
                    try (OutputStream out = new FileOutputStream(file)) {
                        copy(item, assetFolder, out);
                    }
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                }
                if (sound != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
                    result = ACTION_RINGTONE_SET;
                }
            } catch (IOException | SecurityException e) {
                Log.w(TAG, "Unable to set " + item.uri, e);
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** The folder of the shared storage for sounds of that type. */
    private static String folder(int type) {
        return type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
    }

    /** A bundled track is read from the assets (in the playlist's folder, if it has one), a file from its path, any other from its address. */
    private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
        String assetPath = TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri;
        try (InputStream in = item.isAsset() ? getAssets().open(assetPath)
                : item.trackType == AudioItem.TrackType.FILE ? new FileInputStream(item.uri) : new URL(item.uri).openStream()) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) > 0; )
                out.write(buffer, 0, count);
        }
    }

    private static ContentValues describe(AudioItem item, String name, int type) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return values;
    }
}
