/*
 * Process-wide singleton that maps quota keys to QuotaBean permit holders and publishes their
 * usage through two service monitors. Beans are created by getQuotaBean on the first request for a
 * key and kept until removeQuota or clear. Callers either acquire and release permits on the bean
 * themselves or use checkQuota, which does both around an Executable. Both monitors read the live
 * map, so they report running and total counts, and the keys above the alarm ratio, as they stand
 * when polled.
 */
package com.calmeto.g3.utils.common.quota;

import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;
import com.calmeto.g3.utils.common.monitor.ListableServiceMonitor;
import com.calmeto.g3.utils.common.monitor.ServiceMonitorRegister;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

public class QuotaManager {
	
	private static final Logger logger = LoggerFactory.getLogger(QuotaManager.class);
	
    /**
     * A ConcurrentHashMap lets the monitor callbacks iterate while beans are added or removed
     * without ConcurrentModificationException. Writes go through the synchronized methods.
     */
    private Map<String,QuotaBean> semaphores;
    private final static QuotaManager manager = new QuotaManager();
    
    /**
     * Share of permits in use above which a key is alarmed. With 6 permits, 3 in use gives 0.5,
     * which is above 0.333 and alarms; 2 in use gives exactly 2.0/6.0, which is not greater and
     * does not.
     */
    private double alarmThreshold = 2.0/6.0;
    
    private QuotaManager(){
        semaphores = new ConcurrentHashMap<String,QuotaBean>();
        // Registered in the constructor, so both monitors exist as soon as the singleton is built
        // during class initialisation.
        ServiceMonitorRegister.registListableServiceMonitor("quota", new ListableServiceMonitor() {
            
            @Override
            public List getAllServiceStatus() {
                List list = new ArrayList();
                for(String key : semaphores.keySet()){
                    QuotaBean qb = semaphores.get(key);
                    Map status = new HashMap();
                    status.put("name", key);
                    // Running count is configured permits minus free permits, read without a lock,
                    // so it is a point-in-time snapshot.
                    status.put("running", qb.getPermits() - qb.getSemaphore().availablePermits());
                    status.put("total", qb.getPermits());
                    list.add(status);
                }
                return list;
            }
            
            @Override
            public Object getServiceStatus(String serviceName) {
                QuotaBean qb = semaphores.get(serviceName);
                Map status = new LinkedHashMap();
                if(qb != null){
                    status.put("running", qb.getPermits() - qb.getSemaphore().availablePermits());
                    status.put("total", qb.getPermits());
                }
                return status;
            }
        });
        //出现资源使用量大于总额的一定比例时告警
        ServiceMonitorRegister.registListableServiceMonitor("quota-alarm", new ListableServiceMonitor() {
            
        	@Override
        	public Object getServiceStatus(String serviceName) {
        		// Lookup by name is not supported for the alarm monitor; it returns null for every
        		// name.
        		return null;
        	}
        	
            @Override
            public List getAllServiceStatus() {
                ArrayList<String> list = new ArrayList<String>();
                for(Map.Entry<String, QuotaBean> entry : semaphores.entrySet()){
                    QuotaBean quotaBean = entry.getValue();
                    int availablePermits = quotaBean.getSemaphore().availablePermits();
                    int permits = quotaBean.getPermits();
                    int used = permits - availablePermits;
                    // If permits is 0 and none are free, 0.0/0.0 is NaN, which never compares
                    // greater than the threshold.
                    double usedRate = (double)used / (double)permits;	//使用率
                    
                    if(usedRate > alarmThreshold){
                        list.add(entry.getKey());
                    }
                }
                
                HashMap<String,Object> status = new HashMap<String,Object>();
                // Alarmed keys are joined with semicolons into one map, so the list always holds
                // exactly one entry, with an empty alarm string when no key is over the threshold.
                status.put("alarm", StringUtils.join(list.iterator(),";"));
                return Arrays.asList(status);
            }
        });
    }

    public static QuotaManager instance(){
        return manager;
    }

    /**
     * Synchronized so two threads asking for a new key cannot each create a bean. The quota
     * argument only counts on creation: asking for key K with 5 after it was made with 3 still
     * returns the 3-permit bean.
     */
    public synchronized QuotaBean getQuotaBean(String key, int quota) {
        QuotaBean qb = semaphores.get(key);
        if(qb == null){
            qb = new QuotaBean(quota);
            semaphores.put(key, qb);
        }
        return qb;
    }
    
    /**
     * Non-blocking path: it tries once with zero wait, throws QuotaIsFullException if no permit is
     * free, and otherwise runs the executable and returns its result.
     */
    public Object checkQuota(String quotaKey, int quotaNum,Executable executable) {
    	
    	logger.debug("check quota key[ " + quotaKey + "] num["+quotaNum+"]");
    	
        QuotaBean qb = getQuotaBean(quotaKey, quotaNum);
 
        boolean accquired = false;
        try {
            try {
				accquired = qb.tryAcquire(0, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				// Interruption becomes an unchecked exception that carries only the original
				// message.
				throw new RuntimeException("tryAcuired was interrupted : " + e.getMessage());
			}
 
            if (!accquired) {
            	throw new QuotaIsFullException("quota of key[ " + quotaKey + " ] is full. max [ "
                        + quotaNum + " ] ");
            }
            
            logger.info("accuire quota success. method[ " + quotaKey + "]");
            
            // Exceptions from execute propagate after finally has returned the permit.
            return executable.execute();
        } finally {
            if (accquired){
                qb.release();
                logger.debug("release quota success. key[ " + quotaKey + "]");
            }
        }
    	
    }
    
    /**
     * Removing a key drops its bean from the map and from both monitors. Threads already holding
     * that bean keep using it, and the next getQuotaBean for the key creates a fresh one.
     */
    public synchronized void removeQuota(String key){
        semaphores.remove(key);
    }
    
    public synchronized void clear(){
        semaphores.clear();
    }
}
