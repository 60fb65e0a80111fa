/*
 * Lazily created singleton that runs one background TableRuleThread over a shared table-rule map.
 * The first getInstance call fixes the interval, and later values are ignored. start creates and
 * starts a thread only when none has been started. stop signals the thread through setInterrupted
 * and clears the flag, so a later start creates a new thread.
 */
package com.calmeto.g3.utils.dal.tableroute;

import java.util.Map;

public class TableRuleKeeper {
    private static TableRuleKeeper instance = null;
    
    private TableRuleThread thread;
    
    private long interval;
    
    private volatile  boolean started;
    
    public static synchronized TableRuleKeeper getInstance(long interval) {
        if(instance ==  null) {
            instance = new TableRuleKeeper(interval);
        }
        return instance;
    }
    
    private TableRuleKeeper(long interval) {
        this.interval = interval;
    }
    
    public synchronized  void start(Map<String, TableRule> tableRuleMap, long length) {
        if(!started) {
            thread = new TableRuleThread("tableRuleThread", interval,  tableRuleMap, length);
            thread.start();
            started  = true;
        }
    }
    
    public  boolean  isStarted() {
        return  started;
    }
    
    public void   stop() {
        if(started) {
            thread.setInterrupted(true);
            started = false;
         }
    }
    
}
