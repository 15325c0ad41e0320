/*
 * Each start request is handled on the IntentService worker thread, one after another:
 * onHandleIntent reads the track, folder and sound type from the extras and calls store, whose
 * outcome picks the reply to broadcast. store builds the media store columns, opens the source
 * through open, and hands the open stream to storeShared on Android 10 and later or to storeLegacy
 * before that. Both write through copy and pick their folder with getDirectory. The input stream
 * belongs to store, which closes it, while each writer closes its own output stream. No state is
 * kept between requests.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. On its worker thread
 * it copies the track into the shared folder for that kind of sound, registers the copy with the
 * media store and sets it as the default, then broadcasts RINGTONE_SET; any failure broadcasts
 * ERROR and leaves the default as it was. The screens check the permissions before starting it.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Keys of the extras a start request carries; an intent without the type extra sets the
     * ringtone.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Actions of the reply broadcast; exactly one is sent per request.
     */
    private static final String BROADCAST_RINGTONE_SET = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.SetRingtoneService.ERROR";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String action;
        // IOException covers an absent track, unmounted storage, a failed read or write and a
        // media store refusal; RuntimeException catches what the resolver or RingtoneManager throw
        // instead.
        try
        {
            Uri uri = store(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            action = BROADCAST_RINGTONE_SET;
        }
        catch(IOException | RuntimeException e)
        {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }

        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage keeps the reply inside this app; the reply has no extras, so receivers learn
        // the outcome from the action alone.
        reply.setPackage(getPackageName());
        sendBroadcast(reply);
    }

    /**
     * Copies the track into the shared folder for the type, registered with the media store as a
     * sound of that type, and returns its media store uri. A failure leaves neither file nor entry.
     */
    private Uri store(AudioItem item, String folder, int type) throws IOException
    {
        // These checks run before any I/O, so a request without a track or with storage unmounted
        // writes nothing.
        if(item == null || item.path == null)
            throw new IOException("No track");
        if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            throw new IOException("No shared storage");

        // The file name is the last segment of the path or URL, so "nasheed/track1.mp3" gives
        // "track1.mp3"; an empty path gives null and fails.
        String name = Uri.parse(item.path).getLastPathSegment();
        if(name == null || name.length() == 0)
            throw new IOException("No file name in " + item.path);

        // Turning the bare name into a file uri percent-encodes characters such as spaces, which
        // getFileExtensionFromUrl rejects; "My Song.mp3" thus yields extension "mp3" and, through
        // MimeTypeMap, "audio/mpeg".
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(name)).toString()));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && item.title.length() != 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Exactly one of the three flags is true for the ringtone, notification and alarm types;
        // any other type sets none of them and is stored in the ringtones folder by getDirectory.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // Opened first, so a missing track fails before anything is written.
        InputStream in = open(item, folder);
        try
        {
            // RELATIVE_PATH and IS_PENDING exist only from Android 10, so older systems take the
            // file-path route.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                return storeShared(in, values, type);
            return storeLegacy(in, values, name, type);
        }
        finally
        {
            // Closing here covers both routes and their failures; the writers leave the input
            // stream open.
            in.close();
        }
    }

    /** An asset is read through the playlist's folder, a URL is downloaded, a path is a file. */
    private InputStream open(AudioItem item, String folder) throws IOException
    {
        // An asset path is relative to the folder when one is given: folder "audio" and path
        // "a.mp3" open the asset "audio/a.mp3"; a null or empty folder opens the path as is.
        if(item.isAsset())
            return getAssets().open((folder == null || folder.length() == 0) ? item.path : folder + "/" + item.path);
        if(URLUtil.isNetworkUrl(item.path))
            return HttpHelper.openConnection(item.path, null, null, 15000, 30000).getInputStream();
        // Anything that is not an http or https URL lands here, so a missing file fails with
        // FileNotFoundException, an IOException.
        return new FileInputStream(item.path);
    }

    /**
     * Android 10 and later: the media store creates the file in the folder and hides it until it
     * is written.
     */
    private Uri storeShared(InputStream in, ContentValues values, int type) throws IOException
    {
        // The folder is relative to the shared storage root, for example "Ringtones" for
        // TYPE_RINGTONE.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectory(type));
        // While IS_PENDING is 1 other apps do not see the entry, so a half-written file is never
        // offered as a sound.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);

        ContentResolver resolver = getContentResolver();
        // The entry exists before the file is written; from here on, any failure must delete it.
        Uri uri = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        if(uri == null)
            throw new IOException("The media store took no entry");
        try
        {
            OutputStream out = resolver.openOutputStream(uri);
            if(out == null)
                throw new IOException("Cannot write " + uri);
            try
            {
                copy(in, out);
            }
            finally
            {
                out.close();
            }

            // Clearing IS_PENDING publishes the file; it sits inside the try so a failed update
            // also removes the entry.
            ContentValues written = new ContentValues();
            written.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, written, null, null);
        }
        catch(IOException | RuntimeException e)
        {
            // Deleting the entry removes its file as well, then the same exception goes back to
            // onHandleIntent.
            resolver.delete(uri, null, null);
            throw e;
        }
        return uri;
    }

    /**
     * Before Android 10: the file is written into the public folder, then entered by its path. An
     * older entry for the same path is removed first, so setting a track twice leaves one entry.
     */
    private Uri storeLegacy(InputStream in, ContentValues values, String name, int type) throws IOException
    {
        // The public folder for the type, such as the top-level Ringtones folder, is created if
        // missing.
        File dir = Environment.getExternalStoragePublicDirectory(getDirectory(type));
        if(!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Cannot create " + dir);

        // A file of the same name is overwritten, since FileOutputStream truncates it.
        File file = new File(dir, name);
        OutputStream out = new FileOutputStream(file);
        try
        {
            copy(in, out);
        }
        catch(IOException e)
        {
            // The partial file is removed so a failed copy leaves nothing behind.
            out.close();
            file.delete();
            throw e;
        }
        out.close();

        String path = file.getAbsolutePath();
        // DATA ties the entry to the file path, which lets the delete below find an older entry
        // for the same file.
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.SIZE, file.length());

        ContentResolver resolver = getContentResolver();
        // The path decides whether the internal or the external audio table is used.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        Uri uri = resolver.insert(contentUri, values);
        if(uri == null)
        {
            // Without an entry the copy cannot become a default, so the file goes too.
            file.delete();
            throw new IOException("The media store did not take " + path);
        }
        return uri;
    }

    /**
     * Copies in 8 KB chunks until read returns -1; it neither flushes nor closes, leaving both
     * streams to the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[8192];
        int n;
        while((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
    }

    /**
     * Maps the sound type to its shared folder name; TYPE_RINGTONE and every unlisted type fall to
     * the ringtones folder.
     */
    private static String getDirectory(int type)
    {
        switch(type)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
