/*
 * Deletes any number of paths in the background and delivers a single success flag to an optional
 * callback.
 */
package com.mivorio.dev844351.app983815;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread. The callback runs on the main thread and is told true when
 * every file is gone, including files that were already missing.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onResult(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A missing file counts as deleted. A failed delete clears the flag, but the loop goes
            // on with the remaining paths.
            if (file.exists() && !file.delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // A null callback is allowed; the deletions still run and nobody is told the result.
        if (callback != null) {
            callback.onResult(success);
        }
    }
}
