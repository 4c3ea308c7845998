/*
 * Saves a cache map to its app file and broadcasts the outcome. onStartCommand runs first on the
 * main thread and queues the intent. onHandleIntent then runs on the worker thread: it finds the
 * map by FILENAME, saves it, and sends a local broadcast.
 */
package com.mivorio.dev822360.app1056216;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME to that file, and answers
 * SAVED or ERROR with FILENAME. The service starts it as a foreground service; the notification
 * channel is the one the service made.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_PREFIX = "com.mivorio.dev822360.app1056216.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // From Android 8 a service started as foreground must call startForeground promptly, so it
        // is called here before super queues the intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.audio_notification_saving)).setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(R.drawable.ic_save_white_24dp).setShowWhen(false).build();
            startForeground(R.id.audio_cache_save_notification, notification);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findCache(fileName);
        // ERROR is the default, so both an unregistered file name and a failed save answer ERROR.
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, fileName, new CancelFlag());
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Listeners tell outcomes apart by action suffix; unlike the loader, only FILENAME is
        // passed on, not the request's other extras.
        Intent broadIntent = new Intent(BROADCAST_PREFIX + result);
        broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadIntent);
    }
}
