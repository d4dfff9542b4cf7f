/*
 * Handles each load request on the IntentService worker thread, one request at a time. The only
 * state it shares is the map it hands to AudioCacheService, and its only output is a local
 * broadcast with CATEGORY_DEFAULT.
 */
package com.mivorio.dev844351.app983815;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files directory into a new map, registers
 * it with AudioCacheService.putCacheMap under that name and then broadcasts LOADED. A missing file
 * gives FILE_NOT_FOUND, an unreadable one ERROR. Every reply carries FILENAME and echoes
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public static final String BROADCAST_LOADED = "com.mivorio.dev844351.app983815.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev844351.app983815.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR = "com.mivorio.dev844351.app983815.AudioCacheLoader.broadcast.ERROR";
    public static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev844351.app983815.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // ERROR is the starting answer, so a null or empty FILENAME and an IOException while
        // reading both end as ERROR.
        String action = BROADCAST_ERROR;
        if (fileName != null && fileName.length() > 0) {
            // getFileStreamPath resolves the name inside the app's private files directory and
            // throws IllegalArgumentException for a name with a path separator.
            File file = getFileStreamPath(fileName);
            if (!file.exists()) {
                action = BROADCAST_FILE_NOT_FOUND;
            } else {
                try {
                    // The map must be registered before LOADED, since the receiver looks it up.
                    AudioCacheService.putCacheMap(fileName, AudioCacheMap.load(file));
                    action = BROADCAST_LOADED;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // FILENAME is echoed even when it is null, which lets a receiver match the reply to its
        // request.
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        // MERGE_AND_DELETE is only passed through; a request without it answers false.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
