package tasks;

/**
 * 実行待ちのタスク. 実行するキュー(queues.TaskQueue)を保持する.
 */
public abstract class PendingTask implements Runnable {

    /** 実行するキュー. */
    public Object taskQueue;
}
