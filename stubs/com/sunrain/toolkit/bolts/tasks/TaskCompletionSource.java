package com.sunrain.toolkit.bolts.tasks;

/**
 * Stand-in for the toolkit's TaskCompletionSource: wraps bolts.TaskCompletionSource. Only the
 * first result or error counts; a later one (for instance a callback arriving after the caller
 * timed out and set an error) is ignored instead of throwing into the caller.
 */
public class TaskCompletionSource<TResult> {

    private final bolts.TaskCompletionSource<TResult> source = new bolts.TaskCompletionSource<>();
    private final Task<TResult> task = new Task<>(source.getTask());

    public Task<TResult> getTask() {
        return task;
    }

    public void setResult(TResult result) {
        source.trySetResult(result);
    }

    public void setError(Exception error) {
        source.trySetError(error);
    }
}
