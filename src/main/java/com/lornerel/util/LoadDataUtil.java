/*
 * Loads list data either straight from a local store or from a server first. refresh and load run
 * runServerTask on the AsyncTask pool, then on the UI thread parse its reply as JSON and pass it
 * to handleServerSuccess, falling back to loadMoreDB with the same refresh flag when that returns
 * false. serverTaskFinally follows every attempt unless the reply is dropped for a finishing
 * activity.
 */
package com.lornerel.util;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONObject;

import java.util.Map;

/**
 * List loading with a database cache: the server reply is stored by handleServerSuccess, then
 * the rows are read back by loadMoreDB (replacing the list on refresh, appending on load).
 */
public abstract class LoadDataUtil {

    /**
     * Stays null unless setContext is called, and only an Activity is checked for finishing.
     */
    private Context context;

    /** Optional: replies that arrive after this activity is finishing are dropped. */
    public void setContext(Context context) {
        this.context = context;
    }

    public void loadOnlyDb(boolean refresh, Map<String, Object> p) {
        // No server call: the store is read at once on the calling thread.
        loadMoreDB(p, refresh);
    }

    public void refresh(Map<String, Object> p) {
        loadServer(p, true);
    }

    public void load(Map<String, Object> p) {
        loadServer(p, false);
    }

    private void loadServer(final Map<String, Object> p, final boolean refresh) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... v) {
                try {
                    return runServerTask(p);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed request becomes a null result, which is still passed on to
                    // onPostExecute.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                // The return comes before serverTaskFinally, so a dropped reply skips that step
                // too.
                if (context instanceof Activity && ((Activity) context).isFinishing()) return;
                try {
                    JSONObject json = new JSONObject(result);
                    if (!handleServerSuccess(json, p)) loadMoreDB(p, refresh);
                } catch (Exception e) {
                    // Parse or handler exceptions are printed and swallowed so that
                    // serverTaskFinally still runs.
                    e.printStackTrace();
                }
                serverTaskFinally(p);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected abstract String runServerTask(Map<String, Object> p);

    protected abstract boolean handleServerSuccess(JSONObject json, Map<String, Object> p);

    protected abstract boolean loadMoreDB(Map<String, Object> p, boolean refresh);

    /** Runs after every server attempt, success or not. */
    protected void serverTaskFinally(Map<String, Object> p) {
    }
}
