/*
 * Runs submitted Runnables one at a time, in the order they were submitted, on the instance's
 * single worker thread.
 */
package queues;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 登録された処理を1つずつ順番に実行するキュー.
 */
public class TaskQueue {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
