/*
 * Keeps per-application records that tie a Spring context, a detected servlet server, an app name
 * and a context path together, so static callers can find the context of the web app they run in.
 * initApplicationInfo runs first: it sets Dubbo's global properties and registers a record under
 * the thread's class loader and app name. setApplicationContext later finds that record, attaches
 * the Spring context and notifies listeners. Lookups try the thread's context class loader first,
 * then the app name held by ThreadContextUtils. The maps and the listener list are plain static
 * collections with no locking.
 */
package com.calmeto.g3.utils.soa.context;

import com.alibaba.dubbo.common.utils.ConfigUtils;
import com.alibaba.dubbo.config.spring.ServiceBean;
import com.calmeto.g3.utils.common.StringUtils;
import com.calmeto.g3.utils.common.ThreadContextUtils;
import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;
import com.calmeto.g3.utils.soa.consts.SOAConstants;
import com.calmeto.g3.utils.soa.context.server.Server;
import com.calmeto.g3.utils.soa.context.server.ServerDetectFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;

public class ApplicationContextHelper {
	
	protected static final Logger logger= LoggerFactory.getLogger(ApplicationContextHelper.class);
    /**
     * Listeners are notified in the order they were added. One added after a context is set is not
     * called for that context.
     */
    private static List<ContextInitedListener> listeners=new ArrayList<ContextInitedListener>();


    /**
	 *  应用信息, 按类加载器和应用名分别索引
	 */
	private static Map<ClassLoader, ApplicationInfo> contexts = new HashMap<ClassLoader, ApplicationInfo>();
	private static Map<String, ApplicationInfo> namedContexts = new HashMap<String, ApplicationInfo>();

	/**
	 * Cached after the first successful pick in getServerPort. It stays null, and the pick is
	 * retried, for as long as no port qualifies.
	 */
	private static Integer port = null;
	
	/** 初始化的时候调用 */
	public static void setApplicationContext(ApplicationContext context) throws BeansException {
		if(context==null){
			return;
		}
		// Reuses the record from initApplicationInfo when one is found for this thread with a
		// non-blank name, which keeps its Server. Otherwise a new record is built from the
		// context's id or display name.
		ApplicationInfo applicationInfo = getApplicationInfo();
		if (applicationInfo == null || StringUtils.isBlank(applicationInfo.getAppName())) {
			applicationInfo = new ApplicationInfo();
			String contextName = getContextName(context);
			String appName = getAppName(contextName);
			applicationInfo.setContextPath(contextName);
			applicationInfo.setAppName(appName);
		}
		applicationInfo.setApplicationContext(context);
		ClassLoader classLoader = context.getClassLoader();
		ClassLoader curClassLoader = Thread.currentThread().getContextClassLoader();
		// The record is stored under both the context's loader and the thread's loader, so a
		// lookup from either one finds it.
		contexts.put(classLoader, applicationInfo);
		if (!classLoader.equals(curClassLoader)) {
			contexts.put(curClassLoader, applicationInfo);
		}
		// If no context name could be derived, the app name is null and the record is stored under
		// the null key, which HashMap allows.
		namedContexts.put(applicationInfo.getAppName(), applicationInfo);
		// Listeners run after registration, so one that calls getApplicationContext sees this
		// context. An exception from a listener leaves this method before the success log.
		fireContextInitedEvent(context);
		logger.info("init application context success!");
	}

	public static void initApplicationInfo(String appName, ServletContext servletContext) {
		Properties properties = new Properties();
		properties.put("dubbo.application.name", appName);
		properties.put("dubbo.protocol.dubbo.contextpath", appName + "/soa/dubbo");
		properties.put("dubbo.protocol.hessianx.contextpath", appName + "/soa/hessian");
		properties.put("dubbo.protocol.httpx.contextpath", appName + "/soa/http");
		properties.put("dubbo.protocol.jsonx.contextpath", appName + "/soa/json");
		// Example for app demo with /apps/data/ writable: the contextpath is demo/soa/dubbo and
		// the registry file is /apps/data/dubbo-cache/dubbo-registry-demo.cache.
		properties.put("dubbo.registry.file", getCacheRootDir()+"dubbo-cache/dubbo-registry-"+appName+".cache");
        
        //load dubbo properties
        properties.putAll(DubboConfigUtils.loadProperties());
        // Entries from the dubbo.properties files were merged in just before this, so they
        // override the defaults computed above. The result is handed to Dubbo's ConfigUtils.
        ConfigUtils.setProperties(properties);

		ApplicationInfo applicationInfo = new ApplicationInfo();
		applicationInfo.setContextPath(appName);
		applicationInfo.setAppName(appName);
		applicationInfo.setServer(ServerDetectFactory.detect(servletContext));
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		// Keyed by the thread's class loader, which setApplicationContext later uses to find this
		// record. No Spring context is attached yet.
		contexts.put(classLoader, applicationInfo);
		if (StringUtils.isNotBlank(appName)) {
			namedContexts.put(appName, applicationInfo);
		}
		logger.info("init application info success with jee server : {}", applicationInfo.getServer());
	}

	public static ApplicationContext getApplicationContext() {
		ApplicationInfo applicationInfo = getApplicationInfo();
		if(applicationInfo!=null){
			return applicationInfo.getApplicationContext();
		}
		// Falls back to Dubbo's ServiceBean context only when no record exists. A record that has
		// no context yet returns null.
		return ServiceBean.getSpringContext();
	}

	public static String getContextPath() {
		ApplicationInfo applicationInfo = getApplicationInfo();
		if(applicationInfo!=null){
			return applicationInfo.getContextPath();
		}
		return null;
	}

	public static String getAppName() {
		ApplicationInfo applicationInfo = getApplicationInfo();
		if(applicationInfo!=null){
			return applicationInfo.getAppName();
		}
		// Without a record, the name held in the thread context is returned, which may be null.
		return ThreadContextUtils.getAppName();
	}

	private static ApplicationInfo getApplicationInfo() {
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		// The class loader wins. The app name from ThreadContextUtils is tried only when the
		// loader has no entry.
		ApplicationInfo applicationInfo = contexts.get(classLoader);
		if (applicationInfo == null) {
			String appName = ThreadContextUtils.getAppName();
			if(StringUtils.isNotBlank(appName)){
				applicationInfo=namedContexts.get(appName);
			}
		}
		return applicationInfo;
	}

	/********************************** private method *********************************/
	private static class ApplicationInfo{
		
		/**
		 * Record for one application. The server is set only by initApplicationInfo, and the
		 * context only by setApplicationContext.
		 */
		private ApplicationContext applicationContext ;

		private Server server;
		
		private String appName;
		
		private String contextPath;

		public ApplicationContext getApplicationContext(){
			return applicationContext;
		}

		public void setApplicationContext(ApplicationContext applicationContext){
			this.applicationContext=applicationContext;
		}
		
		public Server getServer()
		{
			return server;
		}

		public void setServer(Server server)
		{
			this.server = server;
		}

		public String getAppName() {
			return appName;
		}

		public void setAppName(String appName) {
			this.appName = appName;
		}
		
		public String getContextPath() {
			return contextPath;
		}

		public void setContextPath(String contextPath) {
			this.contextPath = contextPath;
		}

        public String toString() {
            return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
        }
	}

	private static String getAppName(String contextName) {
		String appName = contextName;
		if (appName != null && appName.contains("/")) {
			// Keeps the part before the first '/': demo/web gives demo.
			appName = appName.substring(0, contextName.indexOf("/"));
		}
		return appName;
	}

	private static String getContextName(ApplicationContext context) {

		if(context!=null){
			try {
				String contextName = context.getId();
				if (contextName != null && contextName.contains("/")) {
					// An id containing '/' yields the part after the last '/', so x:/demo gives
					// demo. Otherwise the display name is used, with spaces turned into '-'.
					contextName = contextName.substring(contextName.lastIndexOf("/") + 1);
				}else{
					contextName = context.getDisplayName();
					if(contextName!=null){
						contextName = contextName.replace(" ", "-");
					}
				}
				return contextName;
			} catch (Throwable e) {
				// Any failure while reading the context is logged at info level and yields null.
				logger.info(e.getMessage());
			}
		}
		return null;
	}
	
	public static Integer getServerPort(){
		if(port!=null){
			return port;
		}

		try {
			List<Integer> ports = getPorts();
			// A single port is used as is. With several ports, the first one that is not 8080
			// wins: [8080, 8443] gives 8443, while [8080, 8080] or an empty list leave port null.
			if (ports.size() == 1) {
				port = ports.get(0);
			} else {
				for (Integer p : ports) {
					if (p == 8080) {
						continue;
					}
					port = p;
					break;
				}
			}
		} catch (Throwable e) {
			// Any Throwable, including one from getPorts, is logged at info level, and the cached
			// value is returned, possibly null.
			logger.info(e.getMessage());
		}
		return port;
	}
	
	public static List<Integer> getPorts()
	{
		ApplicationInfo app = getApplicationInfo();
		if (app != null)
		{
			// Relies on the record's Server being set, which only initApplicationInfo does.
			return app.getServer().getPorts();
		}

		// Returns a fresh empty list when no record is found, which leaves getServerPort with no
		// port.
		return new ArrayList<Integer>(0);
	}
	
	private static String getCacheRootDir(){
		String path = SOAConstants.COMMON_DATA_PATH;
		File file = new File(path);
		// Falls back to user.home when /apps/data/ is missing, not a directory or not writable.
		// The hard-coded path is used only if user.home is blank.
		if(!file.exists() || !file.isDirectory() || !file.canWrite()){
			path = System.getProperty("user.home");
			if(StringUtils.isBlank(path)){
				path = "/apps/data/java-tmpdir/";
			}
		}
		if(!path.endsWith("/")){
			// Ensures a trailing '/' so callers can append file names directly: /home/app becomes
			// /home/app/.
			path=path+"/";
		}
		logger.info("dubbo cache root path:"+path);
		return path;
	}

	public static void addListener(ContextInitedListener listener){
		listeners.add(listener);
	}
	
	private static void fireContextInitedEvent(ApplicationContext context){
		if(context==null){
			context=getApplicationContext();
		}
		for(ContextInitedListener listener : listeners){
			listener.notify(context);
		}
	}

	public static Map<String, ApplicationContext> getAllContext() {
		Map<String, ApplicationContext> contexts = new HashMap<String, ApplicationContext>();
		for (Map.Entry<String, ApplicationInfo> ctx : namedContexts.entrySet()) {
			ApplicationInfo info = ctx.getValue();
			// Returns a new map keyed by app name. Records registered by initApplicationInfo
			// before Spring starts map to a null context.
			contexts.put(ctx.getKey(), info == null ? null : info.getApplicationContext());
		}
		return contexts;
	}
	
}
