/*
 * Runs tasks on a fixed set of worker threads that take them from a SynchronousQueue, so execute
 * blocks its caller until an idle worker picks the task up and nothing is ever queued behind busy
 * workers. shutdown sets the shared volatile flag, interrupts every worker and drains pending
 * hand-offs. Each worker loops take then run, logs any exception a task throws and keeps going,
 * and leaves its loop once the flag is set.
 */
package com.ex.utils;

import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class HighPerformanceThreadPool {
    private final BlockingQueue<Runnable> taskQueue;
    private final Thread[] workerThreads;
    private final AtomicInteger activeThreads = new AtomicInteger();
    private volatile boolean isShutdown = false;

    public HighPerformanceThreadPool(int poolSize) {
        // A SynchronousQueue has no capacity: put returns only when a worker's take receives the
        // task, so when all workers are busy the submitter waits.
        taskQueue = new SynchronousQueue<Runnable>();

        workerThreads = new Thread[poolSize];
        for (int i = 0; i < poolSize; i++) {
            workerThreads[i] = new Thread(new TaskWorker());
            workerThreads[i].start();
            activeThreads.incrementAndGet();
        }
    }

    public void execute(Runnable task) {
        if (isShutdown) {
            Log.e("ex", "线程池已关闭，任务被拒绝");
            return;
        }

        try {
            // 阻塞直到有工作线程取走任务
            taskQueue.put(task);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Log.e("ex", "任务提交中断");
        }
    }

    public void shutdown() {
        isShutdown = true;
        for (Thread worker : workerThreads) {
            worker.interrupt();
        }
        // Takes, and drops, each task whose submitter is still blocked in put, so none waits on.
        while (taskQueue.poll() != null) ;
    }

    public final class TaskWorker implements Runnable {
        @Override
        public final void run() {
            // The flag is checked only between tasks, so a worker stops after its current task
            // returns.
            while (!isShutdown) {
                try {
                    Runnable task = taskQueue.take();
                    task.run();
                } catch (InterruptedException e) {
                    // An interrupt that did not come from shutdown is swallowed and the worker
                    // goes back to take.
                    if (isShutdown) {
                        break;
                    }
                } catch (Exception e) {
                    Log.e("ex", "任务执行异常::" + e.getMessage());
                }
            }
        }
    }
}
