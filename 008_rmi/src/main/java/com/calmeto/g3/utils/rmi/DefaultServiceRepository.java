/*
 * Builds and caches client proxies for remote service interfaces, choosing between a Dubbo
 * reference and a Hessian or HttpInvoker proxy built from a URL in the "config_remoteservice"
 * configuration group. getService tries Dubbo first unless routing excludes the package, then
 * looks up the URL for the interface's package (optionally per system number) and caches the proxy
 * under "prefix:className". A configuration listener registered in the constructor walks that
 * cache on each change and calls updateService. updateService rebuilds a proxy when its full URL
 * changes, or drops it once a usable Dubbo reference exists.
 */
package com.calmeto.g3.utils.rmi;

import com.alibaba.dubbo.common.utils.ConfigUtils;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.spring.ReferenceBean;
import com.alibaba.dubbo.rpc.Invoker;
import com.calmeto.g3.utils.common.CheckUtils;
import com.calmeto.g3.utils.common.CommonUtils;
import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;
import com.calmeto.g3.utils.config.ConfigNotifyListener;
import com.calmeto.g3.utils.config.ConfigParam;
import com.calmeto.g3.utils.config.ConfigParamGroup;
import com.calmeto.g3.utils.config.ConfigurationUtils;
import com.calmeto.g3.utils.rmi.client.hessian.HessianProxyWrapperProxy;
import com.calmeto.g3.utils.rmi.client.httpinvoker.HttpInvokerProxyFactoryBeanWrapper;
import com.calmeto.g3.utils.rmi.utils.Reflections;
import com.calmeto.g3.utils.soa.consts.SOAConstants;
import com.calmeto.g3.utils.soa.context.ApplicationContextHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang.StringUtils;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.context.ApplicationContext;

/**
 * 远程服务代理仓库
 */
public class DefaultServiceRepository implements ServiceRepository {
   private static final Logger logger = LoggerFactory.getLogger(DefaultServiceRepository.class);
   private static final String CONFIG_TYPE = "config_remoteservice";
   private ConfigParamGroup serviceUrlConfig;
   /**
    * Proxies built from configured URLs, keyed by protocol prefix, ":" and interface name, e.g.
    * "hessian:com.a.FooService". A ConcurrentHashMap lets the config listener put and remove
    * entries while iterating, without a ConcurrentModificationException.
    */
   private Map<String, Object> serviceCache = new ConcurrentHashMap<String, Object>();
   /**
    * Dubbo references built by getDubboService, keyed by "/" plus interface name; the protocol is
    * not part of the key, so the first protocol used for an interface fixes its reference.
    */
   private final ConcurrentMap<String, ReferenceBean<?>> referenceConfigs = new ConcurrentHashMap<String, ReferenceBean<?>>();
   /**
    * Loaded lazily by isDubboService and reused afterwards; "default" when the properties file or
    * its namespace entry is missing.
    */
   private String namespace;
   private static final String RMI_ROUTE_CONFIG_KEY = "RMI_DUBBO_ROUTE";

   public DefaultServiceRepository() {
      ConfigurationUtils.init();
      ConfigurationUtils.addListener(new ConfigNotifyListener() {
         @Override
         public void notifyConfig(Map<String, Map<String, Object>> configParams) {
            logger.info("监听到统一配置修改，开始更新远程调用代理");
            // Maps package names to their new configured URL values; a package without an entry
            // yields null, which updateService treats as a switch to Dubbo.
            Map<String, Object> configServiceMap = configParams.get(CONFIG_TYPE);
            if (serviceCache == null || serviceCache.size() <= 0) {
            } else {
               for (Map.Entry<String, Object> entry : serviceCache.entrySet()) {
                  // Strips the protocol prefix and the simple class name from the cache key, e.g.
                  // "hessian:com.a.FooService" gives "com.a", the package key of the config group.
                  String key = entry.getKey().substring(entry.getKey().indexOf(":") + 1, entry.getKey().lastIndexOf("."));
                  String newServiceUrl = (String) configServiceMap.get(key);
                  // Cached values are handled as JDK dynamic proxies; their invocation handler is
                  // inspected to recover the old URL and the interface.
                  Proxy value = (Proxy) entry.getValue();
                  Object handler = Proxy.getInvocationHandler(entry.getValue());
                  // Hessian proxies expose their URL directly; any other handler is treated as a
                  // Spring AOP proxy whose first advisor is the HttpInvoker wrapper, read
                  // reflectively from the handler's "advised" field.
                  if (handler instanceof HessianProxyWrapperProxy) {
                     logger.debug("尝试更新服务缓存中的 Hessian 服务:{}", key);
                     HessianProxyWrapperProxy hessianProxyWrapperProxy = (HessianProxyWrapperProxy) handler;
                     String oldServiceUrl = hessianProxyWrapperProxy.getURL().toString();
                     updateService(newServiceUrl, oldServiceUrl, RemotingProtocol.HESSIAN, hessianProxyWrapperProxy.getServiceInterface());
                  } else {
                     try {
                        logger.debug("尝试更新服务缓存中的 HttpInvoke 服务:{}", key);
                        ProxyFactory proxyFactory = (ProxyFactory) Reflections.getFieldValue(handler, "advised");
                        HttpInvokerProxyFactoryBeanWrapper httpInvokerProxy = (HttpInvokerProxyFactoryBeanWrapper) proxyFactory.getAdvisors()[0]
                              .getAdvice();
                        String oldServiceUrl = httpInvokerProxy.getServiceUrl();
                        updateService(newServiceUrl, oldServiceUrl, RemotingProtocol.HTTPINVOKER, httpInvokerProxy.getServiceInterface());
                     } catch (Exception e) {
                        logger.warn("尝试将服务缓存中的服务转化为 HttpInvokerProxyFactoryBeanWrapper 时报错! serviceName:{}", key);
                     }
                  }
               }
            }
            logger.info("监听到统一配置修改，完成更新远程调用代理");
         }
      });
   }

   /**
    * Resolves the current URL for the interface's package and system number, then rebuilds without
    * comparing, since no old URL is passed; getServiceUrl throws when the package has no
    * configuration.
    */
   @Override
   public void updateService(RemotingProtocol protocol, Class serviceClass, String systemNo) {
      String servicePackage = serviceClass.getPackage().getName();
      String serviceUrl = getServiceUrl(servicePackage, systemNo);
      updateService(serviceUrl, null, protocol, serviceClass);
   }

   /**
    * A null serviceUrl means the package has no URL: the cached proxy is dropped only when a
    * usable Dubbo reference exists, otherwise the old proxy stays. A non-null URL is expanded by
    * retrieveUrl and compared with the old full URL, so an unchanged address keeps the existing
    * proxy; a new proxy is built without a system number.
    */
   private void updateService(String serviceUrl, String oldServiceUrl, RemotingProtocol protocol, Class serviceClass) {
      String key = protocol.getUrlPrefix() + ":" + serviceClass.getName();
      if (serviceUrl == null) {
         Object invokeProxy = getDubboService(protocol, serviceClass);
         if (invokeProxy != null) {
            logger.info("成功更新一个 {} 服务, 原地址：{}, 新地址：Dubbo", protocol, oldServiceUrl);
            serviceCache.remove(key);
         } else {
            logger.warn("更新一个 {} 服务失败, 没有找到相应的 Dubbo 服务, 维持原地址：{}", protocol, oldServiceUrl);
         }
      } else {
         String prefix = protocol.getUrlPrefix();
         String fullServiceUrl = retrieveUrl(serviceUrl, prefix, serviceClass);
         if (!fullServiceUrl.equals(oldServiceUrl)) {
            logger.info("成功更新一个 {} 服务, 原地址：{}, 新地址：{}", protocol, oldServiceUrl, fullServiceUrl);
            serviceCache.put(key, createService(serviceUrl, protocol, serviceClass, null));
         }
      }
   }

   @Override
   public void deleteService(RemotingProtocol protocol, Class serviceClass) {
      String key = protocol.getUrlPrefix() + ":" + serviceClass.getName();
      serviceCache.remove(key);
   }


   private synchronized String getServiceUrl(String servicePackage, String systemNo) {
      if (serviceUrlConfig == null) {
         if (!ConfigurationUtils.initialized()) {
            throw new RuntimeException("rmi utils check dependency fail, config utils not initialized!");
         }
         serviceUrlConfig = ConfigurationUtils.getConfigParamGroup(CONFIG_TYPE);
      }
      ConfigParam configParam = serviceUrlConfig.getConfig(servicePackage);
      if (configParam == null || CheckUtils.isEmpty(configParam.getValue())) {
         throw new RuntimeException(new StringBuilder("no url config : ").append(servicePackage).toString());
      }
      if (configParam.getValue() instanceof Map) {
         Map map = (Map) configParam.getValue();
         if (map.containsKey(systemNo)) {
            return (String) map.get(systemNo);
         } else {
            throw new RuntimeException(new StringBuilder("no key config : ").append(systemNo).toString());
         }
      } else {
         return (String) configParam.getValue();
      }
   }


   /**
    * Synchronized, so lookups and cache fills happen one at a time. An explicit serviceUrl builds
    * a new proxy on every call, and that proxy is not cached; otherwise the order is Dubbo, then
    * the configured URL through the cache. The cache key holds protocol and interface only, not
    * systemNo.
    */
   @Override
   public synchronized Object getService(String serviceUrl, RemotingProtocol protocol, Class serviceClass, String systemNo) {
      String servicePackage = serviceClass.getPackage().getName();
      Object proxy = null;
      String key = protocol.getUrlPrefix() + ":" + serviceClass.getName();
      // 获取远程调用代理：
      // 若指定了serviceUrl,直接按照serviceUrl创建远程调用代理
      // 否则先尝试使用dubbo的实现创建远程调用代理
      // 取不到dubbo服务,则拿serviceClass的packageName去查配置中对应的serviceUrl
      // 有配置则优先返回代理缓存中的代理,缓存中没有则按照此serviceUrl实例化并存入代理缓存
      // 无配置则抛出异常
      if (StringUtils.isBlank(serviceUrl)) {
         proxy = this.getDubboService(protocol, serviceClass);
         if (proxy == null) {
            serviceUrl = getServiceUrl(servicePackage, systemNo);
            if (StringUtils.isBlank(serviceUrl)) {
               throw new RuntimeException(new StringBuilder("no serviceUrl configured! packageName: ").append(servicePackage).toString());
            } else {// 不是dubbo服务,且有配置，则按照配置的地址创建远程代理，并加入代理缓存中
               proxy = serviceCache.get(key);
               if (proxy == null) {
                  proxy = createService(serviceUrl, protocol, serviceClass, systemNo);
                  serviceCache.put(key, proxy);
               }
            }
         }
      } else {
         proxy = createService(serviceUrl, protocol, serviceClass, systemNo);
      }
      return proxy;

   }

   /**
    * Returns null, making the caller fall back to a configured URL, when routing excludes the
    * interface, no Spring context is available, or the reference's invoker is missing or
    * unavailable. A failure while building a new reference is rethrown instead.
    */
   private Object getDubboService(RemotingProtocol protocol, Class serviceClass) {
      boolean isDubboService = this.isDubboService(serviceClass);
      if (isDubboService) {
         ApplicationContext applicationContext = null;
         try {
            applicationContext = ApplicationContextHelper.getApplicationContext();
         } catch (Throwable e) {
            logger.warn("Dubbo did not init!");
         }
         if (applicationContext != null) {
            String key = "/" + serviceClass.getName();
            ReferenceBean<?> referenceConfig = referenceConfigs.get(key);
            // A new reference uses the Dubbo protocol matching the requested one: "hessianx" for
            // Hessian, "httpx" otherwise.
            if (referenceConfig == null) {
               referenceConfig = new ReferenceBean<Object>();
               referenceConfig.setInterface(serviceClass);
               if (RemotingProtocol.HESSIAN == protocol) {
                  referenceConfig.setProtocol("hessianx");
               } else {
                  referenceConfig.setProtocol("httpx");
               }
               // The cluster mode comes from the dubbo.consumer.cluster property, and is
               // "failfast" when that is unset.
               referenceConfig.setCluster(ConfigUtils.getProperty(SOAConstants.KEY_DEFAULT_CLUSTER, "failfast"));
               referenceConfig.setApplicationContext(applicationContext);
               try {
                  // Runtime exceptions pass through unchanged and checked ones are wrapped in
                  // IllegalStateException, so build errors reach the caller rather than the catch
                  // below.
                  referenceConfig.afterPropertiesSet();
               } catch (RuntimeException e) {
                  logger.warn("Dubbo afterPropertiesSet error", e);
                  throw e;
               } catch (Exception e) {
                  logger.warn("Dubbo afterPropertiesSet error", e);
                  throw new IllegalStateException(e.getMessage(), e);
               }
               // putIfAbsent followed by get means two threads building the same reference both
               // continue with whichever was stored first.
               referenceConfigs.putIfAbsent(key, referenceConfig);
               referenceConfig = referenceConfigs.get(key);
            }
            try {
               if (referenceConfig == null) {
                  return null;
               } else {
                  Object ref = referenceConfig.get();
                  // ReferenceConfig keeps its invoker in a private field; it is read reflectively
                  // to confirm a provider is available before the proxy is returned.
                  Field invokerField = ReferenceConfig.class.getDeclaredField("invoker");
                  invokerField.setAccessible(true);
                  Invoker invoker = (Invoker) invokerField.get(referenceConfig);
                  if (invoker == null || !invoker.isAvailable()) {
                     return null;
                  }
                  return ref;
               }
            } catch (Throwable e) {
               // 此处异常不抛出，只记录日志并返回 null
               logger.error(e.getMessage());
               return null;
            }

         }
      }
      return null;
   }

   /**
    * Dubbo is assumed by default. Only a blank, "default" or "integration1-1" namespace consults
    * the RMI_DUBBO_ROUTE system config, where a package mapped to "0" is routed away from Dubbo;
    * any other namespace is not routed to Dubbo.
    */
   private boolean isDubboService(Class serviceClass) {
      boolean isDubboService = true;
      if (namespace == null) {
         Map<String, String> props = null;
         try {
            props = CommonUtils.loadProps("runtimecfg/yeepay-config.properties");
         } catch (Exception e) {// 未找到配置文件，认为是dubbo服务
            logger.warn("无法加载 runtimecfg/yeepay-config.properties, 认为是 Dubbo 服务");
            namespace = "default";
         }
         if (props != null) {
            namespace = props.get("namespace");
            if (StringUtils.isBlank(namespace)) {
               namespace = "default";
            }
            logger.info("RMI 当前namespace为:{}", namespace);
         } else {
            // 这里如果为空，则使用默认namespace
            logger.warn("正常加载 runtimecfg/yeepay-config.properties, 认为是 Dubbo 服务");
            namespace = "default";
         }
      }
      // 默认namespace及integration1-1按路由配置判断，其余namespace不走dubbo
      if (StringUtils.isBlank(namespace) || "default".equals(namespace) || "integration1-1".equals(namespace)) {
         String servicePackage = serviceClass.getPackage().getName();
         Map<String, String> routeMap = com.calmeto.g3.utils.rmi.utils.ConfigUtils.getSysConfigMap(RMI_ROUTE_CONFIG_KEY);
         if (routeMap != null && routeMap.size() > 0) {
            String value = routeMap.get(servicePackage);
            if (value != null && "0".equals(value)) {
               isDubboService = false;
            }
         }
      } else {
         isDubboService = false;
      }
      return isDubboService;
   }

   /**
    * Fails fast when the protocol has no generator or the URL is blank, then hands the full URL
    * from retrieveUrl to the protocol's generator.
    */
   private Object createService(String serviceUrl, RemotingProtocol protocol, Class serviceClass, String systemNo) {
      logger.info(new StringBuilder("create remote service, serviceUrl[").append(serviceUrl).append("] protocol[").append(protocol)
            .append("] serviceClass[").append(serviceClass.getName()).append("] systemNo[").append(systemNo).append("]")
            .toString());
      ServiceProxyGenerator serviceProxyGenerator = protocol.getServieGenerator();
      if (serviceProxyGenerator == null) {
         throw new RuntimeException(new StringBuilder("no ServiceProxyGenerator found! RemotingProtocol : ").append(protocol).toString());
      }
      if (serviceUrl.trim().length() == 0)
         throw new RuntimeException(new StringBuilder("serviceUrl invalid!  serviceUrl : ").append(serviceUrl).toString());
      String prefix = protocol.getUrlPrefix();
      String fullServiceUrl = retrieveUrl(serviceUrl, prefix, serviceClass);
      return serviceProxyGenerator.createService(serviceClass, fullServiceUrl, systemNo);
   }


   /**
    * 构建完整的 URL：serviceUrl + prefix + "/" + 接口简单类名
    */
   private String retrieveUrl(String serviceUrl, String prefix, Class serviceClass) {
      serviceUrl = serviceUrl.trim();
      if (!serviceUrl.endsWith("/"))
         serviceUrl += "/";
      if (serviceUrl.endsWith("/hessian/"))
         serviceUrl = serviceUrl.substring(0, serviceUrl.length() - 8);
      serviceUrl += prefix + "/";
      String serviceName = serviceClass.getSimpleName();
      serviceUrl += serviceName;
      return serviceUrl;
   }
}
