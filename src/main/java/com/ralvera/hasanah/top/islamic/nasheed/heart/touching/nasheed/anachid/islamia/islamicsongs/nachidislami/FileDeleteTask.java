/*
 * Runs once per instance: the path goes in through execute, and the callback gets the outcome.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports on the main thread whether
 * it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /** Receives the result on the main thread; success means the file no longer exists. */
    public interface DeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // A file that was already gone counts as success. A non-empty directory fails, since
        // delete() leaves it in place and it still exists. Only the first path is used.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleteResult(success);
    }
}
