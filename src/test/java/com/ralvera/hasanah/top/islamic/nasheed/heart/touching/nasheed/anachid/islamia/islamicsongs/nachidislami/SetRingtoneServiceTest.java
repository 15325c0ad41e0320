/*
 * Each test builds the Audio164079 playlist from resources, registers a receiver that records the
 * action of every reply broadcast, runs SetRingtoneService once through setAsSound, then checks
 * the replies, the default sound RingtoneManager reports, and the media store entry behind it.
 * describe flattens one media store row into a pipe-separated string, so a single assertEquals
 * covers title, file name, folder and flags. read and asset compare the stored file byte for byte
 * with the packaged asset.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * SetRingtoneService run with the intent the screens' setAsSound builds, for tracks of the
 * Audio164079 screen's playlist. The media store is Robolectric's FakeMediaProvider, which keeps
 * its entries in SQLite and their files under the shared storage folders.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Every action and extra name shares this prefix: the service's fully qualified name followed
     * by a dot.
     */
    private static final String PREFIX = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.SetRingtoneService.";

    private Application app;
    private Playlist playlist;
    /**
     * The receiver fills this in arrival order, and the tests compare it whole, so an extra or
     * duplicate reply makes them fail.
     */
    private final List<String> replies = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Shared storage is reported mounted before every test, since the expected files live
        // under the shared storage folders that folder() builds.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        playlist = new Playlist.PlaylistBuilder(app).fromResources(app, R.array.Audio164079_track_files,
                R.array.Audio164079_track_titles, R.array.Audio164079_track_descriptions,
                R.array.Audio164079_track_types).build();

        // The screens' receiver filter
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getAction());
            }
        }, filter);
    }

    @Test
    public void assetBecomesTheDefaultRingtone() throws IOException {
        setAsSound(playlist.getItem(0), RingtoneManager.TYPE_RINGTONE);

        assertEquals(Arrays.asList(PREFIX + "RINGTONE_SET"), replies);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // Expected row: title, file name, the Ringtones folder, IS_RINGTONE 1, IS_ALARM 0 and
        // IS_PENDING 0, so the entry must be published and not left pending.
        assertEquals("Dawn|audio164079_1.wav|" + folder(Environment.DIRECTORY_RINGTONES) + "|1|0|0",
                describe(ringtone, MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_ALARM));
        assertArrayEquals(asset("audio164079_1.wav"), read(ringtone));
    }

    @Test
    public void alarmTypeSetsTheAlarmOnly() throws IOException {
        setAsSound(playlist.getItem(1), RingtoneManager.TYPE_ALARM);

        assertEquals(Arrays.asList(PREFIX + "RINGTONE_SET"), replies);
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        assertEquals("Noon|audio164079_2.wav|" + folder(Environment.DIRECTORY_ALARMS) + "|1|0|0",
                describe(alarm, MediaStore.Audio.AudioColumns.IS_ALARM, MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertArrayEquals(asset("audio164079_2.wav"), read(alarm));
        // An alarm must leave the ringtone default untouched, and in a fresh environment that
        // default is null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void missingAssetReportsAnErrorAndSetsNothing() {
        AudioItem item = playlist.getItem(2);
        // The item is pointed at a name that has no asset, so opening it inside the service fails.
        item.path = "missing.wav";

        setAsSound(item, RingtoneManager.TYPE_RINGTONE);

        assertEquals(Arrays.asList(PREFIX + "ERROR"), replies);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        try (Cursor cursor = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            // After the error not a single entry may remain in the external audio table.
            assertEquals(0, cursor.getCount());
        }
    }

    /** Runs the service with the intent of the screens' setAsSound. */
    private void setAsSound(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", playlist.folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // handleIntent runs the service's work on the test thread, so it has finished when this
        // call returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // Reply broadcasts are delivered through the main looper, and idling it is what puts them
        // into replies.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The entry's title, file name, folder of its file, the flag that must be set, the one that
     * must not, and its pending flag.
     */
    private String describe(Uri uri, String setFlag, String clearFlag) {
        String[] columns = { MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.DATA, setFlag, clearFlag, MediaStore.MediaColumns.IS_PENDING };
        try (Cursor cursor = app.getContentResolver().query(uri, columns, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            StringBuilder row = new StringBuilder(cursor.getString(0));
            row.append('|').append(cursor.getString(1));
            // getParent drops the file name, which column 1 already holds, so the folder is
            // compared on its own.
            row.append('|').append(new File(cursor.getString(2)).getParent());
            for (int i = 3; i < columns.length; i++) {
                // The flags are read as strings, so they appear as "1" and "0" in the joined row.
                row.append('|').append(cursor.getString(i));
            }
            return row.toString();
        }
    }

    /** The shared storage folder for a kind of sound: its folder at the top of shared storage. */
    private static String folder(String type) {
        // For example, DIRECTORY_RINGTONES gives the Ringtones folder directly under the external
        // storage root.
        return new File(Environment.getExternalStorageDirectory(), type).getPath();
    }

    private byte[] read(Uri uri) throws IOException {
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    private byte[] asset(String name) throws IOException {
        try (InputStream in = app.getAssets().open(name)) {
            return in.readAllBytes();
        }
    }
}
