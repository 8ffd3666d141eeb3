package com.RaldaRa.FaisalAbdulKarim;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background. The callback runs on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    /**
     * Fails for a missing path or a file that could not be deleted.
     */
    @Override
    protected Boolean doInBackground(String... paths) {
        if ((paths == null)
                || (paths.length <= 0)
                || (paths[0] == null))
            return false;

        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null)
            callback.onResult(success);
    }
}
