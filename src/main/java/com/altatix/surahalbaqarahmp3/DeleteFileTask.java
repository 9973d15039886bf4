package com.altatix.surahalbaqarahmp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells the listener on the main thread whether it is gone.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Told of the outcome of the deletion.
     */
    public interface DeleteListener {

        /**
         * @param deleted true if the file no longer exists.
         */
        void onDeleted(boolean deleted);
    }

    private final DeleteListener listener;

    public DeleteFileTask(final DeleteListener listener) {
        this.listener = listener;
    }

    /**
     * @param paths the path of the file to delete.
     * @return true if the file was deleted or was already gone.
     */
    @Override
    protected Boolean doInBackground(final String... paths) {
        final File file = new File(paths[0]);
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(final Boolean deleted) {
        if (this.listener != null) {
            this.listener.onDeleted(deleted);
        }
    }

}
