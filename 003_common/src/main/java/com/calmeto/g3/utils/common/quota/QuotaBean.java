/*
 * Pairs a fixed permit count with a Semaphore started at that count, bounding how many holders one
 * quota key has at once.
 */
package com.calmeto.g3.utils.common.quota;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * A fixed number of permits for one quota key.
 */
public class QuotaBean {

    private final int permits;

    private final Semaphore semaphore;

    public QuotaBean(int permits) {
        this.permits = permits;
        this.semaphore = new Semaphore(permits);
    }

    /**
     * Waits up to the timeout and returns false if no permit frees up; only a true result is to be
     * matched by one release.
     */
    public boolean tryAcquire(long timeout, TimeUnit unit) throws InterruptedException {
        return semaphore.tryAcquire(timeout, unit);
    }

    public void release() {
        semaphore.release();
    }

    public int getPermits() {
        return permits;
    }

    public Semaphore getSemaphore() {
        return semaphore;
    }
}
