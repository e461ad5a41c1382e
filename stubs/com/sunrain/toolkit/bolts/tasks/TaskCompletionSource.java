package com.sunrain.toolkit.bolts.tasks;

/**
 * Stand-in for the toolkit's TaskCompletionSource: wraps bolts.TaskCompletionSource. Only the
 * first result or error counts; a later try returns false.
 */
public class TaskCompletionSource<TResult> {

    private final bolts.TaskCompletionSource<TResult> source = new bolts.TaskCompletionSource<>();
    private final Task<TResult> task = new Task<>(source.getTask());

    public Task<TResult> getTask() {
        return task;
    }

    public boolean trySetResult(TResult result) {
        return source.trySetResult(result);
    }

    public boolean trySetError(Exception error) {
        return source.trySetError(error);
    }
}
