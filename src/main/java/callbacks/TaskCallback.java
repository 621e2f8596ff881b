/*
 * Runnable that dispatches on an integer kind: kind 6 runs the PendingTask given as target, and
 * any other kind throws IllegalArgumentException when run.
 */
package callbacks;

import tasks.PendingTask;

/**
 * キューから呼び出される処理.
 */
public final class TaskCallback implements Runnable {

    /** 処理種別（6: 実行待ちタスクの実行）. */
    private final int kind;
    private final Object target;

    public TaskCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            // target must be a PendingTask for this kind, or the cast throws ClassCastException.
            case 6: ((PendingTask) target).run(); return;
            default: throw new IllegalArgumentException("kind=" + kind);
        }
    }
}
