/*
 * Holds per-request trace data: app name, a trace id, the context type, an optional key/value
 * store and a dotted transfer level. A non-blank caller id becomes threadUID and a fresh UUID goes
 * to newThreadUID. A blank caller id leaves newThreadUID null and generates threadUID.
 * preTransferLevel keeps the incoming level fixed, while upTransferLevel rewrites transferLevel
 * each time from it and transferLevelCount, so repeated calls yield sibling levels under the same
 * parent.
 */
package com.calmeto.g3.utils.common.threadcontext;

import com.calmeto.g3.utils.common.CommonUtils;

import java.util.HashMap;
import java.util.Map;

public class ThreadContext {
    private String appName;
    private String threadUID;
    private String newThreadUID;
    private long threadStartTime;
    private ThreadContextType type;
    private Map<String, Object> threadValues;//本地线程变量存储map

    /**
     * Starts at 1, and each upTransferLevel call moves it by one.
     */
    private int transferLevelCount = 1;
    private String transferLevel;  //本次传递级别
    private String preTransferLevel;    //请求传入的等级

    /**
     * Leaves appName and both transfer levels null.
     */
    @Deprecated
    public ThreadContext(String sourceUID, ThreadContextType type) {
        // Null, empty and whitespace-only ids are all treated as the start of a new trace.
        if (sourceUID == null || sourceUID.trim().length() == 0) {
            this.threadUID = CommonUtils.getUUID();
        } else {
            this.threadUID = sourceUID;
            this.newThreadUID = CommonUtils.getUUID();
        }

        this.type = type;
    }

    public ThreadContext(String appName, String sourceUID, ThreadContextType type) {
        this.appName = appName;
        if (sourceUID == null || sourceUID.trim().length() == 0) {
            this.threadUID = CommonUtils.getUUID();
        } else {
            this.threadUID = sourceUID;
            this.newThreadUID = CommonUtils.getUUID();
        }

        this.type = type;
    }

    public ThreadContext(String appName, String sourceUID, ThreadContextType type, String transferLevel) {
        this.appName = appName;
        if (sourceUID == null || sourceUID.trim().length() == 0) {
            this.threadUID = CommonUtils.getUUID();
        } else {
            this.threadUID = sourceUID;
            this.newThreadUID = CommonUtils.getUUID();
        }

        this.type = type;

        this.preTransferLevel = transferLevel;
        this.transferLevel = transferLevel;
    }

    /**
     * The map is created on the first add, so a context that never stores values carries no map.
     */
    public void addValue(String key, Object value) {
        if (null == this.threadValues) {
            this.threadValues = new HashMap<String, Object>();
        }
        threadValues.put(key, value);
    }

    //returns null if no map exists or the key is not in the map
    public Object getValue(String key) {
        return (null == this.threadValues) ? null : threadValues.get(key);
    }

    public String getTransferLevel() {
        return transferLevel;
    }

    public String upTransferLevel() {
        //将原来的 xxx.1改为 xxx.2.1
        if (preTransferLevel.length() == 1)
            transferLevel = ((this.transferLevelCount++) + ".1");
        else {
            // A level longer than one character that has no ".1" gives lastIndexOf -1, and
            // substring then throws StringIndexOutOfBoundsException.
            String prefix = preTransferLevel.substring(0, preTransferLevel.lastIndexOf(".1"));
            transferLevel = (prefix + "." + (++this.transferLevelCount) + ".1");
        }
        return transferLevel;
    }

    public String getAppName() {
        return appName;
    }

    public String getThreadUID() {
        return threadUID;
    }

    public String getNewThreadUID() {
        return newThreadUID;
    }

    public long getThreadStartTime() {
        return threadStartTime;
    }

    public ThreadContextType getType() {
        return type;
    }

    public void removeValue(String key) {
        if (null != this.threadValues) {
            this.threadValues.remove(key);
        }
    }

    /**
     * Clears every value but keeps the map instance.
     */
    public void removeValue() {
        if (null != this.threadValues) {
            this.threadValues.clear();
        }
    }
}
