package com.sunrain.toolkit.bolts.tasks;

import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the toolkit's Task: a thin wrapper around a Bolts task (bolts.Task), with the
 * members the plug-in calls.
 */
public class Task<TResult> {

    private final bolts.Task<TResult> task;

    Task(bolts.Task<TResult> task) {
        this.task = task;
    }

    /**
     * Waits up to the given time; true when the task completed. An interrupt ends the wait early:
     * the thread's interrupt flag is set again and the answer is whether the task completed.
     */
    public boolean waitForCompletion(long duration, TimeUnit timeUnit) {
        try {
            return task.waitForCompletion(duration, timeUnit);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return task.isCompleted();
        }
    }

    public boolean isFaulted() {
        return task.isFaulted();
    }
}
