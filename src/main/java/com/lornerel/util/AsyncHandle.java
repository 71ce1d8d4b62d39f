/*
 * Runs one request off the UI thread and delivers the reply on the UI thread. init stores the
 * context, params, dialog choice and dialog text. execute captures the params, shows the dialog
 * when asked, runs runTask on the shared thread pool, and parses the returned string for
 * handleData. An exception in runTask, a reply that is not a JSON object, or a throw from
 * handleData each end in errorFinally with the same params map.
 */
package com.lornerel.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.TextView;

import com.lornerel.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * One request: runTask on a worker thread, then handleData with the JSON reply on the UI thread,
 * or errorFinally when there is no JSON object reply. execute() may be called again on the same
 * instance.
 */
public abstract class AsyncHandle {

    private Context context;
    private Map<String, Object> params;
    private boolean showDialog;
    private String msg;

    public AsyncHandle init(Map<String, Object> p) {
        return init(null, p, false, "");
    }

    public AsyncHandle init(Context c, Map<String, Object> p, boolean showDialog, String msg) {
        this.context = c;
        // A null map becomes an empty one, so subclasses can always read from or put into p.
        this.params = p == null ? new HashMap<String, Object>() : p;
        this.showDialog = showDialog;
        this.msg = msg;
        return this;
    }

    public void execute() {
        // Covers execute being called without any init.
        if (params == null) params = new HashMap<String, Object>();
        // Captured per call, so a later init does not change the params of a request already
        // running.
        final Map<String, Object> p = params;
        // showLoading gives null when the context is not a live Activity; nothing is dismissed
        // later in that case.
        final Dialog dialog = showDialog ? showLoading() : null;
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... v) {
                try {
                    return runTask(p);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A null result goes on to onPostExecute, where parsing it fails and
                    // errorFinally runs.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                if (dialog != null) {
                    try {
                        // The window may already be gone if the activity finished, so errors from
                        // dismiss are ignored.
                        dialog.dismiss();
                    } catch (Exception e) {
                    }
                }
                JSONObject json;
                try {
                    // Replies such as a JSON array or an HTML error page fail here and go to
                    // errorFinally without reaching handleData.
                    json = new JSONObject(result);
                } catch (Exception e) {
                    errorFinally(p);
                    return;
                }
                try {
                    handleData(json, p);
                } catch (Exception e) {
                    e.printStackTrace();
                    errorFinally(p);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private Dialog showLoading() {
        // A Dialog needs the window of an Activity that is not finishing; otherwise no dialog is
        // shown.
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) return null;
        Dialog dialog = new Dialog(context, R.style.Dialog_loading);
        dialog.setContentView(R.layout.loading);
        ((TextView) dialog.findViewById(R.id.loadingdialog_htv_text)).setText(msg);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    protected abstract String runTask(Map<String, Object> p);

    protected abstract void handleData(JSONObject json, Map<String, Object> p) throws JSONException;

    /**
     * Empty by default; override to react to failures. It runs on the UI thread.
     */
    protected void errorFinally(Map<String, Object> p) {
    }
}
