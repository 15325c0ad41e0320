/*
 * IntentService that persists an AudioCacheMap for AudioCacheService on a worker thread. The map
 * arrives as a Parcelable extra. It is turned into JSON by toJson and written as UTF-8 bytes, and
 * the result is reported back through a broadcast limited to this app's package.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the AUDIO_CACHE map as JSON to the app file named by FILENAME, through a temporary file
 * that is then renamed. Answers with one SAVED or ERROR broadcast carrying the same FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_SAVED = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIOCACHE);

        String action = BROADCAST_SAVED;
        try {
            File file = new File(getFilesDir(), fileName);
            // Writing to fileName + ".tmp" first means a failure mid-write leaves the previous
            // file intact. The rename then replaces it in one step.
            File temporary = new File(getFilesDir(), fileName + ".tmp");
            OutputStream out = new FileOutputStream(temporary);
            try {
                out.write(map.toJson().getBytes(StandardCharsets.UTF_8));
            } finally {
                // The stream is closed in finally, so the temporary file is released even if
                // toJson or the write throws.
                out.close();
            }
            // renameTo reports failure by returning false instead of throwing, so it is turned
            // into an IOException to reach the ERROR path.
            if (!temporary.renameTo(file)) {
                throw new IOException("Unable to rename " + temporary + " to " + file);
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            // Any failure switches the reply to ERROR. A leftover temporary file is truncated and
            // rewritten by the next save.
            action = BROADCAST_ERROR;
        }

        // AudioCacheService registers its receiver as not exported, so the reply stays in the app.
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.setPackage(getPackageName());
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        sendBroadcast(reply);
    }
}
