/*
 * Runnable whose mode picks the work done with the payload: 0 calls a LoginSettingActivity
 * handler, 1 runs StartAppleLogin's no-credential evaluation on a browser web view, and any other
 * value wraps a PendingTask in a TaskCallback and executes it on that task's own queue. Each
 * branch casts the payload, so its type must match the mode.
 */
package jp.galvevex.ar.activity;

import jp.galvevex.ar.js.StartAppleLogin;

import callbacks.TaskCallback;
import tasks.PendingTask;
import queues.TaskQueue;

public final class TaskRunner implements Runnable {
    public final int mode;
    public final Object payload;

    public TaskRunner(int mode, Object payload) {
        this.mode = mode;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: LoginSettingActivity.invokeOnCreateLambda2((LoginSettingActivity) payload); return;
            case 1: StartAppleLogin.evaluateAppleLoginNoCredential((BrowserActivity.BrowserWebView) payload); return;
            default: {
                PendingTask queuedTask = (PendingTask) payload;
                TaskCallback cb = new TaskCallback(6, queuedTask);
                TaskQueue queue = (TaskQueue) queuedTask.taskQueue;
                queue.execute(cb);
                return;
            }
        }
    }
}
