/*
 * A mutable record of one in-flight request for MonitorValve: its sequence id, the thread serving
 * it, its start time in epoch milliseconds, and the URL with the query string. It has no equals or
 * hashCode override, so map lookups match by identity.
 */
package com.calmeto.g3.utils.common.tomcat;

public class ValveInvocation {

    private long id;
    private Thread invokeThread;
    private long invokeTime;
    private String invokeUrl;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Thread getInvokeThread() {
        return invokeThread;
    }

    public void setInvokeThread(Thread invokeThread) {
        this.invokeThread = invokeThread;
    }

    public long getInvokeTime() {
        return invokeTime;
    }

    public void setInvokeTime(long invokeTime) {
        this.invokeTime = invokeTime;
    }

    public String getInvokeUrl() {
        return invokeUrl;
    }

    public void setInvokeUrl(String invokeUrl) {
        this.invokeUrl = invokeUrl;
    }
}
