/*
 * IntentService that turns a stored cache file back into an AudioCacheMap on a worker thread and
 * reports to AudioCacheService by broadcast. It reads the whole file as UTF-8 text and parses it
 * with AudioCacheMap.fromJson. Only an I/O failure while reading turns the reply into ERROR. Bad
 * JSON or an unknown state name still answers LOADED, with an empty map.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the map AudioCacheSaver wrote to the app file named by FILENAME. Answers with one LOADED
 * broadcast carrying the map as AUDIO_CACHE, or ERROR when the file cannot be read; both carry the
 * same FILENAME. A missing or unreadable file loads as an empty map, which the next save replaces.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_LOADED = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_ERROR = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

        File file = new File(getFilesDir(), fileName);
        Intent reply;
        try {
            AudioCacheMap map = new AudioCacheMap();
            // A file that doesn't exist yet, as on first run, is not an error: the empty map is
            // sent as LOADED.
            if (file.exists()) {
                try {
                    // On a parse failure, map keeps the empty map made above. fromJson only
                    // returns once it has finished, so a half-filled map is never sent.
                    map = AudioCacheMap.fromJson(read(file));
                } catch (JSONException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            reply = new Intent(BROADCAST_LOADED);
            reply.putExtra(AudioCacheService.EXTRA_AUDIOCACHE, map);
        } catch (IOException e) {
            e.printStackTrace();
            // The ERROR reply carries no map, only the file name added below.
            reply = new Intent(BROADCAST_ERROR);
        }

        // AudioCacheService registers its receiver as not exported, so the reply stays in the app.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage limits delivery to this app's own receivers.
        reply.setPackage(getPackageName());
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        sendBroadcast(reply);
    }

    private static String read(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            // The file is read in chunks of at most 8192 bytes until read returns -1. For example,
            // a 20000-byte file typically arrives as 8192, 8192 and 3616 bytes.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            // The stream is closed even when a read throws, and the IOException still reaches
            // onHandleIntent.
            in.close();
        }
        // The bytes are decoded as UTF-8 to match what AudioCacheSaver writes.
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
