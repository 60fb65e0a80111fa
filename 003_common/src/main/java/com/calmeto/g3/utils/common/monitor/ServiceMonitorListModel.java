/*
 * Exposes monitoring data as managed attributes and operations. At each call it looks up listable
 * monitors in ServiceMonitorRegister by fixed names and returns their statuses. The plain getters
 * return the monitor's list as it is, or null when nothing is registered under that name. The
 * alarm getters scan the same lists, log a warning for each offending entry, and return true if
 * any entry crosses a fixed threshold: a connection held too long, or too many fetch or release
 * timeouts. The instance holds no state and is created and registered by ServiceMonitorRegister's
 * static initializer.
 */
package com.calmeto.g3.utils.common.monitor;

import com.calmeto.g3.utils.common.DateUtils;
import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;
import com.calmeto.g3.utils.management.core.annotation.ManagedAttribute;
import com.calmeto.g3.utils.management.core.annotation.ManagedBean;
import com.calmeto.g3.utils.management.core.annotation.ManagedOperation;
import com.calmeto.g3.utils.management.core.annotation.Param;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;

@ManagedBean(name = "com.calmeto.3g.management:type=YeepayAttribute,name=ServiceMonitorListModel")
public class ServiceMonitorListModel implements Serializable {
    /**
     * Shared by every alarm check, for per-entry warnings and for date parse errors.
     */
    private final static Logger logger = LoggerFactory.getLogger(ServiceMonitorListModel.class);

    private static final long   serialVersionUID = -1162653854205071265L;

    //连接被使用时间超限阀值,单位:秒 
    private static final int CONNECTION_HOLD_THRESHOLD = 10;
    
    //连接请求的超时次数阀值，超过该阀值说明发生了连接池满的错误
    private static final int  FETCH_CONNECTION_TIMEOUT_THRESHOLD = 5;
    
    //连接回收的超时次数阀值，超过该阀值说明回收连接的 调用次数太多 
    private static final int RELEASE_CONNECTION_TIMEOUT_THRESHOLD = 5; 
    

    @ManagedAttribute
    public List<Map<String, Object>> getDataSourceConnectionStatusList() {
        // Returns null, not an empty list, when nothing is registered under this name.
        ListableServiceMonitor monitor = ServiceMonitorRegister.getListableServiceMonitor("monitor-datasource-summary");
        if (monitor != null) {
            return monitor.getAllServiceStatus();
        }
        return null;
    }

    @ManagedOperation
    public Map<String, Object> accquireDataSourceConnectionThreadList(@Param("dataSource") String dataSource) {
        ListableServiceMonitor monitor = ServiceMonitorRegister.getListableServiceMonitor("monitor-connection");
        Map<String, Object> map = null;
        if (monitor != null) {
            // The cast expects the monitor to return a map for the given data source key; null is
            // returned when no monitor is registered.
            map = (Map<String, Object>) monitor.getServiceStatus(dataSource);
        }
        return map;
    }
    
    /**
     * 异常情况下，检查哪些Connection的使用时间超过一定时间阀值
     * @return boolean true表示有连接超时了，该发告警
     */
    @ManagedAttribute
    public boolean getConnectionTimeountAlarm() {
    	boolean alarm = false;
        // Entries come from the per-connection monitor, and each is expected to hold a
        // created-time string.
        ListableServiceMonitor monitor = ServiceMonitorRegister.getListableServiceMonitor("monitor-connection");
        if (monitor != null) {
        	List<Map<String, Object>> list = monitor.getAllServiceStatus();
        	// The loop has no break, so every late connection is logged, and one late entry is
        	// enough to return true.
        	for(Map<String, Object>map : list){
        		String createdTimeStr = (String) map.get("created-time");
        		Date createdDate = null;
				try {
					// The text must match this pattern, with milliseconds after a colon; a parse
					// failure is only logged.
					createdDate = DateUtils.parseDate(createdTimeStr, "yyyy-MM-dd HH:mm:ss:S");
				} catch (ParseException e) {
					logger.error(e.getMessage(), e);
				}
				// The created time plus CONNECTION_HOLD_THRESHOLD seconds is compared with now at
				// second precision, and a negative result counts as late. For example, a
				// connection created at 10:00:00 reaches its limit at 10:00:10, so a check at
				// 10:00:15 is meant to raise the alarm.
				int compareValue = DateUtils.compareTime(DateUtils.addSecond(createdDate, CONNECTION_HOLD_THRESHOLD), new Date(), java.util.Calendar.SECOND);
				if(compareValue < 0) {
					logger.warn("monitor alarm message:{}", map.toString());
					alarm =  true;
				}
				
        	}
        }
    	return alarm;
    }
    
    /**
     * 检查目前所发生的连接请求次数大于阀值的埋点信息
     * @return boolean true表示有连接请求超时次数超过阀值，该发告警
     */
    @ManagedAttribute
    public boolean getFetchConnectionTimeoutAlarm() {
    	boolean alarm = false;
    	ListableServiceMonitor monitor = ServiceMonitorRegister.getListableServiceMonitor("monitor-datasource-summary");
        if (monitor != null) {
        	List<Map<String, Object>> list = monitor.getAllServiceStatus();
        	for(Map<String, Object>map : list){
        		// Every summary entry must carry a Long under this key, because a missing value
        		// fails on unboxing.
        		long fetchAlarmCount = (Long) map.get("fetchAlarmCount");
	        	// The test is strictly greater: a count of 5 passes and a count of 6 raises the
	        	// alarm.
	        	if(fetchAlarmCount > FETCH_CONNECTION_TIMEOUT_THRESHOLD) {
	        		logger.warn("monitor alarm message:{}", map.toString());
	        		alarm = true;
	        	}
        	}
        }
        return alarm;
    }
    
    /**
     * 检查目前所发生的关闭连接次数大于阀值的埋点信息
     * @return boolean true表示有连接回收超时次数超过阀值，该发告警
     */
    @ManagedAttribute
    public boolean getReleaseConnectionTimeoutAlarm() {
    	boolean alarm = false;
    	ListableServiceMonitor monitor = ServiceMonitorRegister.getListableServiceMonitor("monitor-datasource-summary");
        if (monitor != null) {
        	List<Map<String, Object>> list = monitor.getAllServiceStatus();
        	for(Map<String, Object>map : list){
        		// Same pattern as the fetch check, reading releaseAlarmCount against its own
        		// threshold of 5.
        		long releaseAlarmCount = (Long) map.get("releaseAlarmCount");
	        	if(releaseAlarmCount > RELEASE_CONNECTION_TIMEOUT_THRESHOLD) {
	        		logger.warn("monitor alarm message:{}", map.toString());
	        		alarm = true;
	        	}
        	}
        }
        return alarm;
    }
    
    @ManagedAttribute
    public List<Map<String, Object>> getQuotaStatusList() {
        // Returns quota statuses, or null when no quota monitor is registered.
        ListableServiceMonitor monitor = ServiceMonitorRegister.getListableServiceMonitor("quota");
        if (monitor != null) {
            return monitor.getAllServiceStatus();
        }
        return null;
    }

    @ManagedAttribute
    public List<Map<String, Object>> getQuotaAlarmStatusList() {
        ListableServiceMonitor monitor = ServiceMonitorRegister.getListableServiceMonitor("quota-alarm");
        if (monitor != null) {
            return monitor.getAllServiceStatus();
        }
        return null;
    }
    
    /**
     * 检查是否有配额超限的埋点信息
     * @return boolean true表示有配额超限的埋点信息，该发告警了
     */
    @ManagedAttribute
    public boolean getQuotaAlarm() {
    	boolean alarm = false;
    	// Reads the quota-alarm monitor through the getter above, and only its first entry is
    	// examined.
    	List<Map<String, Object>> alarmStatusList = getQuotaAlarmStatusList();
    	// An entry naming alarming keys raises the alarm. A missing list or empty names give false.
    	if(alarmStatusList != null && alarmStatusList.size() > 0 && !"".equals(alarmStatusList.get(0).get("alarm"))) {
    		logger.warn("monitor alarm message:{}", alarmStatusList.toString());
    		alarm = true;
    	}
    	return alarm;
    }

    @ManagedAttribute
    public List<Map<String, Object>> getTomcatTimeoutedThreadList() {
        // Both tomcat lists return null when their monitor is not registered.
        ListableServiceMonitor monitor = ServiceMonitorRegister.getListableServiceMonitor("tomcat-monitor-valve");
        if (monitor != null) {
            return monitor.getAllServiceStatus();
        }
        return null;
    }

    @ManagedAttribute
    public List<Map<String, Object>> getTomcatTimeoutedThreadSummaryList() {
        ListableServiceMonitor monitor = ServiceMonitorRegister.getListableServiceMonitor("tomcat-monitor-valve-summary");
        if (monitor != null) {
            return monitor.getAllServiceStatus();
        }
        return null;
    }

    @Override
    public String toString() {
        // The class has only static fields, which reflectionToString skips by default, so the text
        // shows little beyond the class and its identity.
        return ToStringBuilder.reflectionToString(this);
    }

}
