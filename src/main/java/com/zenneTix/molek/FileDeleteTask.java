/*
 * Deletes one path on an AsyncTask worker and reports the outcome to the callback on the main
 * thread.
 */
package com.zenneTix.molek;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells its callback, on the main thread, whether the file
 * is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onResult(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // A file that was already absent also counts as success; the result is false only when the
        // file still exists after delete failed.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
