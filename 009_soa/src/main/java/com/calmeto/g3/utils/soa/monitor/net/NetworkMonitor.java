/*
 * Tracks whether provider addresses answer over the network and reports that state to a remote
 * NetworkMonitorService, acting as a Dubbo Monitor. Addresses enter a static map shared by all
 * instances, through the static check and checkAll methods, and start out available. Each instance
 * runs two timers: one probes every known address with the configured NetChecker and updates its
 * status, the other sends the address-to-availability map tagged with this host. When the Spring
 * context is ready, init registers one instance as a singleton bean, which doDestroy later looks
 * up and shuts down.
 */
package com.calmeto.g3.utils.soa.monitor.net;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.logger.Logger;
import com.alibaba.dubbo.common.logger.LoggerFactory;
import com.alibaba.dubbo.common.utils.NamedThreadFactory;
import com.alibaba.dubbo.common.utils.NetUtils;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.spring.ReferenceBean;
import com.alibaba.dubbo.monitor.Monitor;
import com.alibaba.dubbo.rpc.Invoker;
import com.calmeto.g3.utils.soa.component.Component;
import com.calmeto.g3.utils.soa.config.SoaConfigurationUtils;
import com.calmeto.g3.utils.soa.context.ApplicationContextHelper;
import com.calmeto.g3.utils.soa.context.ContextInitedListener;
import com.calmeto.g3.utils.soa.monitor.net.checker.NetChecker;
import com.calmeto.g3.utils.soa.monitor.net.checker.NetCheckerFactory;
import com.calmeto.g3.utils.soa.service.NetworkMonitorService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.springframework.beans.factory.config.SingletonBeanRegistry;
import org.springframework.context.ApplicationContext;

public class NetworkMonitor implements Monitor,Component{
	private static final Logger logger = LoggerFactory.getLogger(NetworkMonitor.class);
    /**
     * Keyed by host:port; static, so the static checks and every monitor's timers share the same
     * entries.
     */
    private static Map<String,NetStatus> addressStatus = new ConcurrentHashMap<String,NetStatus>();
    private final ScheduledExecutorService networkCheckTimer = Executors.newScheduledThreadPool(1 , new NamedThreadFactory("NetworkCheckTimer", true));
    private NetChecker checker = null;

    private final ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(3, new NamedThreadFactory("NetworkMonitorSendTimer", true));
    private ScheduledFuture<?> sendFuture;

	private Invoker<NetworkMonitorService> monitorInvoker;
    private NetworkMonitorService networkMonitorService;
    private long monitorInterval;
    private String localHost;
    
    
    /**
     * If no Spring context exists yet, the service stays null and send retries the reference
     * later.
     */
    public NetworkMonitor() {
    	initReference();
    	initMonitor();
    }
    
    public NetworkMonitor(Invoker<NetworkMonitorService> monitorInvoker, NetworkMonitorService networkMonitorService) {
    	this.monitorInvoker = monitorInvoker;
    	this.networkMonitorService = networkMonitorService;
    	initMonitor();
    }
    
    private void initReference() {
    	try{
            ApplicationContext applicationContext = ApplicationContextHelper.getApplicationContext();
            if(applicationContext != null){
                ReferenceBean<NetworkMonitorService> referenceConfig = new ReferenceBean<NetworkMonitorService>();
                //configure
                referenceConfig.setInterface(NetworkMonitorService.class);
                referenceConfig.setCheck(false);
                referenceConfig.setCluster("failover");
                referenceConfig.setApplicationContext(applicationContext);
                // Configures the bean from the application context before get() creates the proxy;
                // check(false) lets this succeed with no provider running.
                referenceConfig.afterPropertiesSet();
                
                networkMonitorService = referenceConfig.get();

                // ReferenceConfig holds its invoker in a private field, read by reflection so
                // getUrl, isAvailable and destroy can use it.
                Field invokerField = ReferenceConfig.class.getDeclaredField("invoker");
                invokerField.setAccessible(true);
                monitorInvoker=(Invoker)invokerField.get(referenceConfig);
            }
        }catch (Throwable e){
            // A failure leaves the fields unchanged; send calls initReference again while the
            // service is null.
            logger.error("",e);
        }
    }
    
    private void initMonitor() {
    	//interval
        monitorInterval = SoaConfigurationUtils.getConfig("soa.network.collect.interval", Long.class, 60000);
        //checker 类型
        String checkerName = SoaConfigurationUtils.getConfig("soa.network.checker",String.class,"telnet");
        // With no checker for the configured name (default telnet), neither timer is scheduled and
        // sendFuture stays null.
        checker = NetCheckerFactory.getChecker(checkerName);
        if(checker != null){
            // Probing starts after 30 s and repeats 10 s after each pass; errors are caught
            // because an uncaught exception would cancel all later runs.
            networkCheckTimer.scheduleWithFixedDelay(new Runnable(){
                @Override
                public void run() {
                    try{
                        checkAll();
                    }catch (Throwable t){
                        logger.error(t.getMessage());
                    }
                }
            },30,10, TimeUnit.SECONDS);

            // The collect interval, 60000 ms by default, serves as both initial delay and period.
            sendFuture = scheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    try {
                        send();
                    } catch (Throwable t) {
                        logger.error("send network statistic error", t);
                    }
                }
            }, monitorInterval, monitorInterval, TimeUnit.MILLISECONDS);
        }
    }
    
	public void send() {
		if (logger.isDebugEnabled()) {
			logger.debug("Send network statistics to monitor " + getUrl());
		}

		if (networkMonitorService == null) {
			initReference();
		}
		// Nothing is sent while the service is missing or no address is known; each NetStatus is
		// reduced to its availability flag.
		if (networkMonitorService != null && !addressStatus.isEmpty()) {
			Map<String, Boolean> statusMap = new HashMap<String, Boolean>();
			for (Map.Entry<String, NetStatus> s : addressStatus.entrySet()) {
				statusMap.put(s.getKey(), s.getValue().isAvailable());
			}
			networkMonitorService.collect(getLocalHost(), statusMap);
		}
	}
	
	@Override
	public void collect(URL url) {
		// The Dubbo URL is ignored; each call sends the current network statistics.
		send();
	}

	@Override
	public List<URL> lookup(URL query) {
		return null;
	}

	@Override
	public URL getUrl() {
		return (monitorInvoker == null ? null : monitorInvoker.getUrl());
	}

	@Override
	public boolean isAvailable() {
		return (monitorInvoker==null ? false: monitorInvoker.isAvailable());
	}

	@Override
	public void destroy() {
        try {
            // If initMonitor scheduled nothing, sendFuture is null; the catch logs the error so
            // the invoker is still destroyed.
            sendFuture.cancel(true);
        } catch (Throwable t) {
            logger.error("Unexpected error occur at cancel sender timer, cause: " + t.getMessage(), t);
        }
        if (monitorInvoker != null) {
            monitorInvoker.destroy();
        }
	}
	
	/**
     * check
     */
    public static boolean check(URL providerUrl){
        // An unknown address is registered as available, so a new provider passes until the timer
        // probes it; later calls return the last probed state.
        String address = providerUrl.getAddress();
        NetStatus status = addressStatus.get(address);
        if(status == null){
            status = new NetStatus();
            addressStatus.put(address,status);
        }
        return status.isAvailable();
    }

    /**
     * add check target
     */
    public static void checkAll(List<URL> providerUrls){
        if(providerUrls == null || providerUrls.isEmpty()){
            return;
        }
        for(URL url : providerUrls){
            // Only URLs whose side parameter is provider are registered; existing entries keep
            // their status.
            if(!"provider".equalsIgnoreCase(url.getParameter("side"))){
                continue;
            }
            String address = url.getAddress();
            NetStatus status = addressStatus.get(address);
            if(status == null){
                status = new NetStatus();
                addressStatus.put(address,status);
            }
        }

    }


    /**
     * 定时检查已注册的提供者
     */
    private void checkAll(){
        NetStatus status;
        // An address is dropped once failCount exceeds times: with the default 100, the 101st
        // consecutive failed probe pushes the count to 101 and the next pass removes it, while one
        // success resets the count. Iterating a copy of the keys lets entries be removed during
        // the loop.
        final int times = SoaConfigurationUtils.getConfig("soa.router.network.check.times", Integer.class, 100);
        List<String> addrs = new ArrayList<String>();
        addrs.addAll(addressStatus.keySet());
        for(String address : addrs){
            status = addressStatus.get(address);
            if(status.getFailCount() > times){
                addressStatus.remove(address);
                continue;
            }
            boolean wasAvailable = status.isAvailable();
            boolean isAvailable = checker.check(address);
            if(isAvailable){
                status.available();
            }else{
                status.unavailable();
            }
            // Only changes of state are logged, and only at debug level.
            if(isAvailable != wasAvailable){
                if(logger.isDebugEnabled()){
                    logger.debug("network status changed. address : "+address+" isAvaliable : "+isAvailable);
                }
            }


        }
    }

    @Override
    public void init() {
        // Deferred until the Spring context is ready; the factory initializes the new instance,
        // and nothing is registered if a bean of that name already exists.
        ApplicationContextHelper.addListener(new ContextInitedListener() {
            @Override
            public void notify(ApplicationContext applicationContext) {
                try {
                    // Registered under the class's full name, the same name doDestroy looks up.
                    if(!applicationContext.containsBean(NetworkMonitor.class.getName())){
                        ((SingletonBeanRegistry) applicationContext.getAutowireCapableBeanFactory()).registerSingleton(NetworkMonitor.class.getName(),
                                applicationContext.getAutowireCapableBeanFactory().initializeBean(new NetworkMonitor(), NetworkMonitor.class.getName()));
                    }
                    logger.info("init network monitor success");
                } catch (Throwable e) {
                    logger.error("init network monitor error", e);
                }
            }
        });
    }

    public static void doDestroy() {
        // Does nothing when no context exists or the bean was never registered.
        ApplicationContext applicationContext = ApplicationContextHelper.getApplicationContext();
        if (applicationContext != null) {
            if (applicationContext.containsBean(NetworkMonitor.class.getName())) {
                NetworkMonitor monitor = (NetworkMonitor) applicationContext.getBean(NetworkMonitor.class.getName());
                monitor.destroy();
            }
        }
    }
    private String getLocalHost() {
        // Computed once and cached; the server port is appended, giving host:port, only if it is
        // known at the first call.
        if (localHost == null) {
            localHost = NetUtils.getLocalHost();
            Integer port = ApplicationContextHelper.getServerPort();
            if (port != null) {
                localHost += (":" + port);
            }
        }
        return localHost;
    }
	
    /**
     * Network Status
     */
    private static class NetStatus {
        /**
         * New entries start available with no failures.
         */
        private boolean available = true;
        private int failCount;
        public NetStatus(){

        }
        public boolean isAvailable(){
            return this.available;
        }

        public int getFailCount(){
            return this.failCount;
        }

        /**
         * A success clears the failure streak and each failure adds one, so failCount counts
         * consecutive failures.
         */
        public void available(){
            this.available = true;
            this.failCount = 0;
        }

        public void unavailable(){
            this.available = false;
            this.failCount++;
        }

        @Override
        public String toString() {
            return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
        }
    }
}
