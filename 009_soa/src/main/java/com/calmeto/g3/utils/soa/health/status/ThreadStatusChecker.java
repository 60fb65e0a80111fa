/*
 * Reports WARN when the JVM thread count reaches a threshold or when threads are deadlocked. The
 * threshold defaults to 200 per processor and can be set through "soa.status.thread.threshold".
 * The deadlock search runs only when the count is below the threshold, and the report then lists
 * each deadlocked thread with its lock and stack trace.
 */
package com.calmeto.g3.utils.soa.health.status;

import com.alibaba.dubbo.common.status.Status;
import com.calmeto.g3.utils.common.StringUtils;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ThreadStatusChecker extends AbstractStatusChecker {
    /**
     * Example: with 8 processors the default threshold is 1600 threads.
     */
    private static long DEFAULT_THRESHOLD = Runtime.getRuntime().availableProcessors() * 200;

    public ThreadStatusChecker() {
        subscribe("soa.status.thread.threshold");
    }

    @Override
    public Status check() {
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        long threshold = getThreshold(DEFAULT_THRESHOLD);
        Status.Level level = Status.Level.OK;
        String message = null;
        // Reaching the threshold exactly already counts as WARN.
        if (threads.getThreadCount() >= threshold) {
            level = Status.Level.WARN;
            message = "threadCount : " + threads.getThreadCount()+ " threshold : " + threshold;
        }
        // A thread-count warning skips the deadlock search, so its message names only the count.
        if (level == Status.Level.OK) {
            long[] deadlocks = threads.findDeadlockedThreads();
            if (deadlocks != null) {
                level = Status.Level.WARN;
                message = "threadCount : " +  threads.getThreadCount() + " deadlockedThreads : " + getDeadlockedThreads();
            }
        }
        // The normal OK message reports the live and daemon thread counts.
        if (StringUtils.isBlank(message)) {
            message = "threadCount : " +  threads.getThreadCount() + " daemonThreadCount : " + threads.getDaemonThreadCount();
        }
        return new Status(level, message);
    }

    private Set<String> getDeadlockedThreads() {
        final ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        final long[] ids = threads.findDeadlockedThreads();
        if (ids != null) {
            final Set<String> deadlocks = new HashSet<String>();
            // The second argument limits each captured stack trace to at most 100 frames.
            for (ThreadInfo info : threads.getThreadInfo(ids, 100)) {
                final StringBuilder stackTrace = new StringBuilder();
                for (StackTraceElement element : info.getStackTrace()) {
                    stackTrace.append("\t at ")
                            .append(element.toString())
                            .append(String.format("%n"));
                }

                // Each entry reads "<thread> locked on <lock> (owned by <owner>):" followed by one
                // "\t at <frame>" line per captured frame.
                deadlocks.add(String.format("%s locked on %s (owned by %s):%n%s",
                        info.getThreadName(),
                        info.getLockName(),
                        info.getLockOwnerName(),
                        stackTrace.toString()));
            }
            return Collections.unmodifiableSet(deadlocks);
        }
        // When no threads are deadlocked, an empty set is returned instead of null.
        return Collections.emptySet();
    }
}
