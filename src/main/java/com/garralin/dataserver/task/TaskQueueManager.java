package com.garralin.dataserver.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * 入库任务队列：在单独的线程上逐个执行入库引擎
 */
public class TaskQueueManager {

    /**
     * One thread runs tasks one at a time, in submission order. Daemon, so queued tasks do not
     * keep the JVM alive.
     */
    private static final ExecutorService queue = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "dataserver-task-queue");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * A task queued inside a transaction starts once that transaction has committed, so the records
     * it saves are there for it.
     */
    public static void addTask(Runnable task) {
        if (!TransactionSynchronizationManager.isSynchronizationActive()) {
            queue.execute(task);
            return;
        }
        // If the transaction rolls back, afterCommit never fires and the task never runs.
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
            @Override
            public void afterCommit() {
                queue.execute(task);
            }
        });
    }
}
