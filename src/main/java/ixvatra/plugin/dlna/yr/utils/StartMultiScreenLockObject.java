/*
 * Gives the whole process one shared object that lets one thread block in waitForRun until another
 * calls awake. The latch has a count of 1, so the first awake releases every waiter and later
 * calls do nothing. reset must install a new latch before the next wait can block again. lock_flag
 * is a volatile value written under the lock.
 */
package ixvatra.plugin.dlna.yr.utils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 投屏启动的同步锁对象
 */
public final class StartMultiScreenLockObject {

    /**
     * 单例实例
     */
    private static StartMultiScreenLockObject lockObject = new StartMultiScreenLockObject();


    /**
     * 线程锁对象
     */
    private Lock lock = new ReentrantLock();

    /**
     * 用于等待与唤醒的门闩
     */
    private CountDownLatch latch = new CountDownLatch(1);

    /**
     * 当前锁属性
     */
    public volatile int lock_flag;

    /**
     * 获取实例
     *
     * @return 单例实例
     */
    public static StartMultiScreenLockObject getInstance() {
        // Created eagerly during class initialisation, so this getter needs no locking.
        return lockObject;
    }

    /**
     * 设置当前锁状态
     *
     * @param lock_flag 当前锁状态
     */
    public void setLockFlag(int lock_flag) {
        // 加锁
        lock.lock();
        // 设置标识
        this.lock_flag = lock_flag;
        // 解锁
        lock.unlock();
    }

    /**
     * 重置门闩
     */
    public void reset() {
        // A CountDownLatch cannot be re-armed once it reaches zero, so a new one replaces it.
        latch = new CountDownLatch(1);
    }

    /**
     * 阻塞等待，直到被唤醒
     */
    public void waitForRun() {
        // The local copy makes the null check and await use the same latch even if reset replaces
        // the field in between.
        CountDownLatch latch = this.latch;
        if (latch == null) {
            return;
        }
        try {
            // 等待唤醒
            latch.await();
        } catch (InterruptedException e) {
            // 捕获到异常应该中断自己线程
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 唤醒等待的线程
     */
    public void awake() {
        CountDownLatch latch = this.latch;
        if (latch != null) {
            // Only the first countDown after a reset releases waiters; extra calls leave the count
            // at zero.
            latch.countDown();
        }
    }
}
