/*
 * Builds and caches client proxies for remote services through Dubbo ReferenceBean. Each proxy
 * wraps a SoaRemoteProxyHandler whose target comes from refer. refer returns null when no Spring
 * context exists yet or when creation fails. init registers a context listener, so once the
 * context is ready refreshService fills in the null targets of the cached proxies. The version and
 * service-name lookups cache their results. The Properties overloads build a new proxy on every
 * call.
 */
package com.calmeto.g3.utils.soa.rpc.proxy;

import com.alibaba.dubbo.common.bytecode.ClassGenerator;
import com.alibaba.dubbo.common.utils.ConfigUtils;
import com.alibaba.dubbo.config.spring.ReferenceBean;
import com.calmeto.g3.utils.common.StringUtils;
import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;
import com.calmeto.g3.utils.soa.component.Component;
import com.calmeto.g3.utils.soa.context.ApplicationContextHelper;
import com.calmeto.g3.utils.soa.context.ContextInitedListener;
import com.calmeto.g3.utils.soa.service.SoaGenericService;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javassist.ClassPool;
import javassist.CtClass;

import org.springframework.context.ApplicationContext;

/**
 * 使用 javassist 生成新的类，提供服务
 */
public class SoaServiceRepository implements Component {

    private static final Logger logger = LoggerFactory.getLogger(SoaServiceRepository.class);

    /**
     * Keys are an interface name, "interfaceName:version", or a generic service name, and every
     * value is a JDK proxy.
     */
    private static Map<String, Object> serviceCache = new ConcurrentHashMap<>();

    private static CtClass genericCtClass = null;

	@Override
	public void init() {
		ApplicationContextHelper.addListener(new ContextInitedListener(){
			@Override
			public void notify(ApplicationContext applicationContext) {
				// Runs once the context is ready, so proxies created earlier with a null target
				// get a real remote reference.
				refreshService();				
			}
		});
	}

	@Override
	public void destroy() {
		
	}

    /**
     * A proxy is returned even when refer gives null; calls through it then throw until a refresh
     * sets the target.
     */
    private static <T> T initService(Class<T> clazz, String protocol, Properties properties) {
        T service = refer(clazz, protocol, properties);

        SoaRemoteProxyHandler handler = new SoaRemoteProxyHandler(service, clazz, protocol, properties);

        return (T) Proxy.newProxyInstance(
                Thread.currentThread().getContextClassLoader(),
                new Class[]{clazz},
                handler);
    }

    /**
     * Static synchronized, so generating proxies by service name is serialized on the class lock.
     */
    private static synchronized SoaGenericService initService(String serviceName) throws Throwable {
        SoaGenericService service;
        synchronized (serviceName) {
            // The name must be fully qualified, e.g. "a.b.FooService" gives package "a.b". A name
            // with no dot makes substring throw, which getService(String) catches and logs,
            // returning null.
            String packageName = serviceName.substring(0, serviceName.lastIndexOf("."));
            ClassLoader classLoader = getClassLoader();
            Class<?> targetClass = null;
            try {
                // An interface already loadable under this name is used as it is; otherwise one is
                // generated.
                targetClass = Class.forName(serviceName, true, classLoader);
            } catch (Exception e) {
                ClassPool cp = ClassGenerator.getClassPool(classLoader);
                cp.makePackage(classLoader, packageName);
                // The generated interface declares no methods of its own and only extends
                // SoaGenericService.
                CtClass targetCtClass = cp.makeInterface(serviceName, getGenericCtClass());
                targetClass = targetCtClass.toClass(classLoader, classLoader.getClass().getProtectionDomain());

            }
            Properties properties = new Properties();
            // The remote reference is made against targetClass over the "jsonx" protocol, but the
            // proxy below exposes only SoaGenericService.
            Object referredService = refer(targetClass, "jsonx", properties);


            SoaRemoteProxyHandler handler = new SoaRemoteProxyHandler(referredService, targetClass, "jsonx", properties);

            service = (SoaGenericService) Proxy.newProxyInstance(
                    Thread.currentThread().getContextClassLoader(),
                    new Class[]{SoaGenericService.class},
                    handler);
        }
        return service;
    }

    private static void updateProxy(Object proxy) {
        try {
            Object handler = Proxy.getInvocationHandler(proxy);
            // Skips proxies whose handler is not a SoaRemoteProxyHandler.
            if (!(handler instanceof SoaRemoteProxyHandler)) {
                return;
            }
            SoaRemoteProxyHandler proxyHandler = (SoaRemoteProxyHandler) handler;
            Object target = proxyHandler.getTarget();

            // Only a missing target is referred; an existing target is kept.
            if (target == null) {
                target = refer(proxyHandler.getServiceClass(), proxyHandler.getProtocol(), proxyHandler.getProperties());
                proxyHandler.setTarget(target);
            }
        } catch (Throwable e) {
            // A failure is only logged, so one bad service does not stop refreshService from
            // updating the rest.
            logger.warn("update service proxy error : " + e.getMessage());
        }

    }

    /**
     * 初始化接口实现类
     */
    private static <T> T refer(Class<T> clazz, String protocol, Properties properties) {
        try {

            ApplicationContext context = ApplicationContextHelper.getApplicationContext();
            // Before the context exists no reference can be built, and the caller gets a proxy
            // whose target is null.
            if (context == null) {
                return null;
            }

            if (properties == null) {
                properties = new Properties();
            }
            ReferenceBean<?> referenceConfig = new ReferenceBean();
            referenceConfig.setInterface(clazz);
            // Disabling the check lets the reference be created even when no provider is available
            // yet.
            referenceConfig.setCheck(false);

            if (StringUtils.isNotBlank(protocol)) {
                referenceConfig.setProtocol(protocol); // 指定协议
            }

            String version = properties.getProperty("version");
            if (StringUtils.isNotBlank(version)) {
                referenceConfig.setVersion(version);
            }

            String cluster = properties.getProperty("cluster");
            if (StringUtils.isBlank(cluster)) {
                // Cluster comes from the "cluster" property, then the dubbo.consumer.cluster
                // setting, and finally "failfast".
                cluster = ConfigUtils.getProperty("dubbo.consumer.cluster", "failfast");
            }
            referenceConfig.setCluster(cluster);

            // Passes null when no loadbalance property is given.
            referenceConfig.setLoadbalance(properties.getProperty("loadbalance"));

            referenceConfig.setApplicationContext(context);
            // Completes the bean's configuration before get() creates the remote proxy.
            referenceConfig.afterPropertiesSet();
            return (T) referenceConfig.get();
        } catch (Throwable e) {
            // Any failure is logged and the method falls through to return null.
            logger.error("", e);
        }

        return null;
    }

    public static void refreshService() {
        for (String key : serviceCache.keySet()) {
            Object service = serviceCache.get(key);
            // Every cached value is a Proxy, so each entry is handed to updateProxy.
            if (service instanceof Proxy) {
                updateProxy(service);
            }
        }
    }

    /**
     * 获取服务实现类 不做接口兼容处理
     */
    public static <T> T getService(Class<T> clazz) {
        return getService(clazz, new Properties());
    }


    /**
     * 获取服务实现类 不做接口兼容处理
     */
    public static <T> T getService(Class<T> clazz, Properties properties) {
        return initService(clazz, null, properties);
    }

    /**
     * 按接口和版本获取服务实现类，结果会缓存
     */
    public static <T> T getService(Class<T> clazz, String version) {

        // Only this overload rejects non-interfaces before a lookup.
        if (!clazz.isInterface()) {
            throw new IllegalStateException(clazz.getName() + " is not a interface.");
        }

        String key = clazz.getName();
        if (StringUtils.isNotBlank(version)) {
            // e.g. interface x.Foo with version "1.0" caches under "x.Foo:1.0"; a blank version
            // uses "x.Foo".
            key = key + ":" + version;
        }

        Object service = serviceCache.get(key);
        if (service == null) {
            Properties properties = new Properties();
            if (version != null) {
                // A non-null but blank version is stored here, but refer ignores it because it
                // checks for blank.
                properties.setProperty("version", version);
            }

            service = initService(clazz, null, properties);
            if (service != null) {
                serviceCache.put(key, service);
            }
        }
        return (T) service;
    }

    /**
     * 获取服务实现类 动态生成实现类
     */
    public static SoaGenericService getService(String serviceName) {

        // Shares serviceCache with the typed lookups, keyed by the plain service name.
        SoaGenericService service = (SoaGenericService) serviceCache.get(serviceName);
        try {
            if (service == null) {

                service = initService(serviceName);
                if (service != null) {
                    serviceCache.put(serviceName, service);
                }
            }
        } catch (Throwable e) {
            // On failure the method returns null and nothing is cached, so a later call tries
            // again.
            logger.error("generate interface error", e);
        }
        return service;
    }

    private static CtClass getGenericCtClass() {
        // Looked up once from the class pool and reused as the parent for every generated
        // interface.
        if (genericCtClass == null) {
            try {
                ClassLoader classLoader = getClassLoader();
                ClassPool cp = ClassGenerator.getClassPool(classLoader);
                genericCtClass = cp.getCtClass(SoaGenericService.class.getName());
            } catch (Exception e) {
            }

        }
        return genericCtClass;
    }

    private static ClassLoader getClassLoader() {
        // Prefers the Spring context's class loader and falls back to the thread's context loader
        // before the context exists.
        if (ApplicationContextHelper.getApplicationContext() != null) {
            return ApplicationContextHelper.getApplicationContext().getClassLoader();
        } else {
            return Thread.currentThread().getContextClassLoader();
        }
    }
}
