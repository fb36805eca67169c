package com.rennonor.lagureggae.terbaruoffline;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the given files in the background; removed is true when none of them is left. */
public class FileRemoverTask extends AsyncTask<String, Void, Boolean> {

    public interface RemoveCallback {
        void onRemoved(boolean removed);
    }

    private final RemoveCallback callback;

    public FileRemoverTask(RemoveCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean removed = true;
        for (String path : paths) {
            File file = new File(path);
            removed &= !file.exists() || file.delete();
        }
        return removed;
    }

    @Override
    protected void onPostExecute(Boolean removed) {
        callback.onRemoved(removed);
    }
}
