package com.selbenia.qq.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * Runs a task off the main thread behind a modal progress dialog. The task runs on its own thread
 * with a Looper, so it may post requests and show toasts; it closes the dialog itself.
 */
public class BaseActivity extends Activity {

    private ProgressDialog progressDialog;

    /**
     * The dialog is built once and reused. It cannot be cancelled, so the task must call
     * closeProgressDiaog itself, on failure as well.
     */
    protected void showProgressDialog(Runnable task, String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        progressDialog.show();
        HandlerThread thread = new HandlerThread("progress");
        thread.start();
        new Handler(thread.getLooper()).post(task);
        // quitSafely still runs the task already queued, then ends the thread.
        thread.quitSafely();
    }

    protected void closeProgressDiaog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
