/*
 * Marks one audio entry as downloaded in a persisted cache map, as a queued background job.
 * onStartCommand runs on the main thread: on Android O and later it first puts the service in the
 * foreground with a silent notification on the channel made in onCreate, and it handles CANCEL by
 * flagging the running task. Intents are then queued to onHandleIntent on the worker thread, which
 * loads the map, sets path, cached flag and status for the key, saves it, and answers with a local
 * SAVED, CANCELLED or ERROR broadcast carrying the request's extras. The volatile task field
 * carries the cancel flag between the two threads.
 */
package com.mivorio.dev822360.app1056216;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    /**
     * The id is used both to start and to stop the foreground notification; the channel id below
     * must match the channel created in onCreate, which the notification in onStartCommand is
     * built on.
     */
    private static int notificationId = R.id.audio_cache_save_notification;
    private static String channelId = "audio_cache";

    private LocalBroadcastManager broadcaster;
    /**
     * True while the service is in the foreground, which only happens on Android O and later; exit
     * paths in onHandleIntent and onDestroy check it so stopForeground runs only after
     * startForeground did.
     */
    private boolean foreground;
    /**
     * Cancel flag of the load or save now running, or null between steps; written by the worker
     * thread and read on the main thread by onStartCommand and onDestroy, hence volatile.
     */
    private volatile DownloadTask task;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Reports a request stopped by CANCEL; copying the request's extras lets a receiver tell which
     * key and path it concerned.
     */
    private void sendCancelledBroadcast(Intent intent) {
        Intent broadIntent = new Intent();
        broadIntent.setAction("com.mivorio.dev822360.app1056216.AudioCacheUpdater.broadcast.CANCELLED");
        broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadIntent.putExtras(intent.getExtras());
        }
        broadcaster.sendBroadcast(broadIntent);
    }

    /**
     * Same shape as the cancelled broadcast, sent when an extra is missing or empty or when
     * loading or saving fails.
     */
    private void sendErrorBroadcast(Intent intent) {
        Intent broadIntent = new Intent();
        broadIntent.setAction("com.mivorio.dev822360.app1056216.AudioCacheUpdater.broadcast.ERROR");
        broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadIntent.putExtras(intent.getExtras());
        }
        broadcaster.sendBroadcast(broadIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O; onCreate runs before the first onStartCommand, so
        // the channel is there when the notification is built, and low importance with lights,
        // vibration, badge and lock screen display off keeps it quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Stops a load or save that is still running when the service is torn down. The field is
        // read once, as the worker thread may clear it at any moment.
        DownloadTask task = this.task;
        if (task != null) {
            task.cancel();
            this.task = null;
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // Any other action, CANCEL included since it is queued here too, skips to the end and
            // only drops the foreground state.
            if ("com.mivorio.dev822360.app1056216.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev822360.app1056216.extra.AUDIO_CACHE_FILENAME");
                // All three extras must be present and non-empty; failing any check falls through
                // to the ERROR broadcast after the nested blocks.
                if (!(fileName == null || fileName.length() <= 0)) {
                    String key = intent.getStringExtra("com.mivorio.dev822360.app1056216.extra.KEY");
                    if (key != null && key.length() > 0) {
                        String path = intent.getStringExtra("com.mivorio.dev822360.app1056216.extra.PATH");
                        if (path != null && path.length() > 0) {
                            AudioCacheMap audioCache = new AudioCacheMap();
                            // The flag exists before the read starts, so a CANCEL arriving during
                            // the load can stop it.
                            // The worker keeps its own reference, as onDestroy may clear the field.
                            DownloadTask task = this.task = new CancelFlag();
                            try {
                                audioCache.load(this, fileName, task);
                                // load returns normally when cancelled, so the flag is checked
                                // afterwards; a cancelled load ends with a CANCELLED broadcast and
                                // nothing is saved.
                                if (task.isCancelled()) {
                                    sendCancelledBroadcast(intent);
                                    this.task = null;
                                    if (foreground) {
                                        stopForeground(true);
                                        foreground = false;
                                        return;
                                    }
                                    return;
                                }
                                this.task = null;
                            } catch (FileNotFoundException e) {
                                // No cache file yet; continue with an empty map
                            } catch (IOException e) {
                                // A read error other than a missing file ends with ERROR, so a map
                                // that may be incomplete is never saved.
                                e.printStackTrace();
                                sendErrorBroadcast(intent);
                                this.task = null;
                                if (foreground) {
                                    stopForeground(true);
                                    foreground = false;
                                    return;
                                }
                                return;
                            }
                            // These three setters mark the key as cached at the given path with
                            // DOWNLOADED status.
                            audioCache.setPath(key, path);
                            audioCache.setCached(key, true);
                            audioCache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                            if (fileName != null && fileName.length() > 0) {
                                // A new flag for the save, so a CANCEL received now reaches the
                                // write rather than the finished load's flag.
                                task = this.task = new CancelFlag();
                                try {
                                    audioCache.save(this, fileName, task);
                                    // As with the load, cancellation is seen only after save
                                    // returns.
                                    if (task.isCancelled()) {
                                        sendCancelledBroadcast(intent);
                                        if (foreground) {
                                            stopForeground(true);
                                            foreground = false;
                                            return;
                                        }
                                        return;
                                    }
                                    this.task = null;
                                    Intent broadIntent = new Intent();
                                    broadIntent.setAction("com.mivorio.dev822360.app1056216.AudioCacheUpdater.broadcast.SAVED");
                                    broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    if (intent != null) {
                                        broadIntent.putExtras(intent.getExtras());
                                    }
                                    broadcaster.sendBroadcast(broadIntent);
                                    if (foreground) {
                                        stopForeground(true);
                                        foreground = false;
                                        return;
                                    }
                                    return;
                                } catch (IOException e) {
                                    // A write error leaves the nested blocks and ends in the ERROR
                                    // broadcast below.
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                sendErrorBroadcast(intent);
                if (foreground) {
                    stopForeground(true);
                    foreground = false;
                    return;
                }
                return;
            }
        }
        // Reached for a null intent or any action other than SET_DOWNLOADED.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    /**
     * Runs on the main thread for each start, before the intent is queued to the worker, so a
     * CANCEL is acted on while an earlier job is still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId).setContentTitle(getString(R.string.audio_notification_saving)).setContentText("").setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(R.drawable.ic_save_white_24dp).setShowWhen(false).build();
                foreground = true;
                startForeground(notificationId, notification);
            }
            String action = intent.getAction();
            // The flag is read once since the worker may replace or clear it; cancelling makes the
            // running load or save report cancelled, and stopSelf then tears the service down,
            // with onDestroy cancelling again.
            if (action != null && action.equals("com.mivorio.dev822360.app1056216.AudioCacheUpdater.action.CANCEL")) {
                DownloadTask task = this.task;
                if (task != null) {
                    task.cancel();
                }
                stopForeground(true);
                foreground = false;
                stopSelf();
            }
        }
        // Queues the intent for onHandleIntent; the CANCEL intent is queued too.
        return super.onStartCommand(intent, flags, startId);
    }
}
