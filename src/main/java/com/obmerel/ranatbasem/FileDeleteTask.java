package com.obmerel.ranatbasem;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files whose paths are given to execute, off the main thread, and reports to its
 * callback on the main thread whether every one of them was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    /**
     * Told the result once the task has run.
     */
    public interface DeleteCallback
    {
        void onResult(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean deleted = true;
        for (String path : paths)
        {
            // A file that is already gone counts as not deleted.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        if (callback != null)
            callback.onResult(deleted);
    }
}
