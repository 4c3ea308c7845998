package com.mivorio.dev822360.app1056216;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map file named by FILENAME for AudioCacheService. A loaded map is registered
 * with AudioCacheService.registerCache under that name before LOADED goes out, since the service
 * looks it up there. The answer (LOADED, FILE_NOT_FOUND or ERROR) carries the request's extras,
 * MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.mivorio.dev822360.app1056216.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "LOADED";
        try {
            AudioCacheMap map = new AudioCacheMap();
            map.load(this, fileName, new CancelFlag());
            AudioCacheService.registerCache(fileName, map);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadIntent = new Intent(BROADCAST_PREFIX + result);
        broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadIntent);
    }
}
