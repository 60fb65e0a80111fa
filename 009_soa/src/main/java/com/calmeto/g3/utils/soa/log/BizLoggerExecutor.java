/*
 * Buffers business log entries in a bounded in-memory queue and ships them in batches to a remote
 * SoaBizLogService. Callers use the shared instance from getInstance, and its save methods only
 * enqueue, never block. A scheduled task drains the queue in batches and hands each batch to a
 * worker pool. There BizLogWorker sends the batch, or writes it to the local logger when no
 * service proxy exists. A failed send puts the batch back on the queue while enough room is left.
 */
package com.calmeto.g3.utils.soa.log;

import com.alibaba.dubbo.common.utils.NamedThreadFactory;
import com.alibaba.dubbo.common.utils.NetUtils;
import com.calmeto.g3.utils.common.StringUtils;
import com.calmeto.g3.utils.common.ThreadContextUtils;
import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;
import com.calmeto.g3.utils.soa.config.SoaConfigurationUtils;
import com.calmeto.g3.utils.soa.context.ApplicationContextHelper;
import com.calmeto.g3.utils.soa.rpc.proxy.SoaServiceRepository;
import com.calmeto.g3.utils.soa.service.SoaBizLogService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BizLoggerExecutor {
    protected static final Logger logger = LoggerFactory.getLogger(BizLoggerExecutor.class);

    private static final int DEFAULT_QUEUE_SIZE = 5000;
    private static final int DEFAULT_BATCH_SIZE = 200;

    private SoaBizLogService soaBizLogService;

    private static BizLoggerExecutor instance = null;
    private Queue<BizLogDTO> logQueue = null;
    private int queueSize; // 队列大小
    private final ScheduledExecutorService bizLogSendTimer = Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors(), new NamedThreadFactory("BizLogSendTimer", true));
    /**
     * Pool sized from the processor count (2x core threads, 5x maximum) with room for 300 waiting
     * batches; threads above the core count end after one idle second.
     */
    private static final ExecutorService bizLogSender = new ThreadPoolExecutor(Runtime.getRuntime().availableProcessors() * 2, Runtime.getRuntime().availableProcessors() * 5,
            1000L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(300));
    private BizLoggerExecutor(){
        queueSize = SoaConfigurationUtils.getConfig("soa.log.queue.size",Integer.class,DEFAULT_QUEUE_SIZE);
        logQueue = new LinkedBlockingQueue<BizLogDTO>(queueSize);
        // The first drain runs 30 s after construction and each later one 60 s after the previous
        // finishes; the batch size is reread on every run.
        bizLogSendTimer.scheduleWithFixedDelay(new Runnable(){
            @Override
            public void run() {
                try {
                    int batchSize = SoaConfigurationUtils.getConfig("soa.log.batch.size",Integer.class,DEFAULT_BATCH_SIZE);
                    // The class lock, also taken by getInstance, keeps drains from overlapping.
                    // With 450 queued entries and batch size 200, the loop submits batches of 200,
                    // 200 and 50, then poll returns null and the loop stops. If the pool rejects a
                    // batch, the exception ends this drain and is logged below; entries still
                    // queued wait for the next run.
                    synchronized(BizLoggerExecutor.class){
                        List<BizLogDTO> bizLogs = null;
                        do{
                            bizLogs = poll(batchSize);
                            if(bizLogs != null && !bizLogs.isEmpty()){
                                bizLogSender.execute(new BizLogWorker(bizLogs));
                            }
                        }while(bizLogs != null && !bizLogs.isEmpty());
                    }
                }catch (Throwable t){
                    logger.error("",t);
                }

            }
        },30,60,TimeUnit.SECONDS);

    }
    /**
     * The second check under the class lock ensures concurrent first callers build only one queue
     * and one timer.
     */
    public static BizLoggerExecutor getInstance() {
        if (instance == null) {
            synchronized(BizLoggerExecutor.class){
                if(instance == null){
                    instance = new BizLoggerExecutor();
                }
            }
        }
        return instance;
    }

    /**
     * Blank logger name or content is ignored; the thread UID is set only when a thread context
     * exists.
     */
    public void save(String loggerName,String logContent){
        if(StringUtils.isBlank(loggerName) || StringUtils.isBlank(logContent)){
            return;
        }
        BizLogDTO bizLog = new BizLogDTO();
        bizLog.setLoggerName(loggerName);
        bizLog.setLogContent(logContent);
        bizLog.setLogTable(false);
        bizLog.setApplication(ApplicationContextHelper.getAppName());
        bizLog.setThreadName(Thread.currentThread().getName());
        bizLog.setCreateTime(new Date());
        bizLog.setHost(NetUtils.getLocalHost());
        if(ThreadContextUtils.contextInitialized()){
            bizLog.setGuid(ThreadContextUtils.getContext().getThreadUID());
        }
        save(bizLog);
    }

    /**
     * Table-style entry: logTable is true, logContent carries the table name and columns holds the
     * row; missing or empty inputs queue nothing.
     */
    public void save(String loggerName, String tableName, Map<String, Object> columns){
        if(StringUtils.isBlank(loggerName) || StringUtils.isBlank(tableName) || (columns == null || columns.isEmpty())){
            return;
        }
        BizLogDTO bizLog = new BizLogDTO();
        bizLog.setLoggerName(loggerName);
        bizLog.setLogTable(true);
        bizLog.setLogContent(tableName);
        bizLog.setColumns(columns);
        bizLog.setApplication(ApplicationContextHelper.getAppName());
        bizLog.setThreadName(Thread.currentThread().getName());
        bizLog.setCreateTime(new Date());
        bizLog.setHost(NetUtils.getLocalHost());
        if(ThreadContextUtils.contextInitialized()){
            bizLog.setGuid(ThreadContextUtils.getContext().getThreadUID());
        }
        save(bizLog);
    }

    public void save(BizLogDTO bizLog){
        if(bizLog == null){
            return;
        }
        // offer fails at once when queueSize entries are already waiting, so the entry is dropped
        // with an info line instead of blocking the caller.
        if(!logQueue.offer(bizLog)){
            logger.info("queue is full, drop bizLog : "+bizLog);
        }
    }


    /**
     * The proxy is created once, with failover clustering; a null result makes workers write
     * batches to the local logger.
     */
    private SoaBizLogService getSoaBizLogService(){
        if(soaBizLogService == null){
            synchronized(instance){
                if(soaBizLogService == null){
                    Properties properties = new Properties();
                    properties.setProperty("cluster", "failover");
                    soaBizLogService = SoaServiceRepository.getService(SoaBizLogService.class, properties);
                }
            }
        }
        return soaBizLogService;
    }

    private class BizLogWorker implements Runnable{
        private List<BizLogDTO> bizLogs = null;
        public BizLogWorker(List<BizLogDTO> bizLogs){
            this.bizLogs = bizLogs;
        }

        @Override
        public void run() {
            try{
                if(bizLogs == null || bizLogs.isEmpty()){
                    return;
                }
                SoaBizLogService soaBizLogService = getSoaBizLogService();
                if(soaBizLogService != null){
                    soaBizLogService.batchSave(bizLogs);

                }else{
                    for(BizLogDTO log : bizLogs){
                       logger.info(log.toString());
                    }
                }

            }catch (Exception e){
                logger.error("",e);
                //调用日志落地失败是需要判断当前队列是否有空闲的空间
                int rate = SoaConfigurationUtils.getConfig("soa.log.idle.rate",Integer.class,20);
                // Re-queue only while at least rate percent of the capacity is free: with
                // queueSize 5000 and the default rate 20, idleSize is 1000, so the batch goes back
                // only while fewer than 4000 entries wait. Re-queued entries pass through save, so
                // any that no longer fit are dropped there.
                int idleSize = queueSize * rate / 100;
                if(logQueue.size() < queueSize - idleSize) {
                    for (BizLogDTO log : bizLogs) {
                        BizLoggerExecutor.this.save(log);
                    }
                }else {
                    for (BizLogDTO log : bizLogs) {
                        logger.info("batchSave error and queue is full, drop bizLog : " + log);
                    }
                }
            }

        }
    }
    
    /**
     * Returns null for an empty queue, else up to batchSize entries in queue order; the list may
     * be shorter, or empty if the queue is emptied between the check and the first poll.
     */
    private List<BizLogDTO> poll(int batchSize){
        if(logQueue.isEmpty()){
            return null;
        }
        List<BizLogDTO> bizLogs = new ArrayList<BizLogDTO>();
        for(int i=0;i<batchSize;i++){
            BizLogDTO bizLog = logQueue.poll();
            if(bizLog == null){
                break;
            }
            bizLogs.add(bizLog);
        }
        return bizLogs;
    }

}
