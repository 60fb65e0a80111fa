/*
 * A serializable carrier for one business log entry, with plain accessors and a reflective
 * toString.
 */
package com.calmeto.g3.utils.soa.log;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * One business log entry as BizLoggerExecutor queues it and SoaBizLogService receives it. A text
 * entry carries its text in logContent; a table entry (logTable true) carries the table name in
 * logContent and the row in columns.
 */
public class BizLogDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String loggerName;

    private String logContent;

    /**
     * Decides how the other fields are read: true means logContent holds a table name and columns
     * holds the row.
     */
    private boolean logTable;

    private String application;

    private String threadName;

    /**
     * Creation time of the entry, kept as java.util.Date.
     */
    private Date createTime;

    private String host;

    private String guid;

    /**
     * Column name to value for a table entry. Serializing the DTO needs every value here to be
     * serializable.
     */
    private Map<String, Object> columns;

    public String getLoggerName() {
        return loggerName;
    }

    public void setLoggerName(String loggerName) {
        this.loggerName = loggerName;
    }

    public String getLogContent() {
        return logContent;
    }

    public void setLogContent(String logContent) {
        this.logContent = logContent;
    }

    public boolean isLogTable() {
        return logTable;
    }

    public void setLogTable(boolean logTable) {
        this.logTable = logTable;
    }

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public String getThreadName() {
        return threadName;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public Map<String, Object> getColumns() {
        return columns;
    }

    public void setColumns(Map<String, Object> columns) {
        this.columns = columns;
    }

    /**
     * reflectionToString prints every field as ClassName[field=value,...], and columns is printed
     * through the map's toString.
     */
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
