/*
 * Static entry point that hands out remote service proxies through one shared ServiceRepository.
 * The static initializer installs a no-op or mock repository when the "disablermi" or "mockrmi"
 * system property is "true". Otherwise init must install DefaultServiceRepository before any
 * getService call; each getService overload checks this and throws when no repository is set. The
 * overloads fill in Hessian as the default protocol and pass null for a URL or system number that
 * is not given.
 */
package com.calmeto.g3.utils.rmi;

import com.calmeto.g3.utils.common.CheckUtils;
import com.calmeto.g3.utils.common.CommonUtils;
import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;

/**
 * 获取远程调用接口的工厂类
 * 
 * 通过此类获取相应的远程代理，可以访问响应的远程系统。
 * 
 */
public class RemoteServiceFactory {

	private static Logger logger = LoggerFactory.getLogger(RemoteServiceFactory.class);

	/**
	 * Shared by all callers; set either by the static initializer or by init, which leaves an
	 * existing repository in place.
	 */
	private static ServiceRepository serviceRepository;

	private static RemotingProtocol DEFAULT_PROTOCOL = RemotingProtocol.HESSIAN;

	static {
		/*
		 * 通过系统属性切换为 None/Mock 实现
		 */
		String disablermi_prop = System.getProperty("disablermi");
		String mockrmi_prop = System.getProperty("mockrmi");
		// disablermi wins over mockrmi when both are "true".
		if ("true".equals(disablermi_prop)) {
			serviceRepository = (ServiceRepository) CommonUtils.newInstance("com.calmeto.g3.utils.rmi.mock.NoneServiceRepository");
			logger.info("disablermi=true, using NoneServiceRepository");
		} else if ("true".equals(mockrmi_prop)) {
			serviceRepository = (ServiceRepository) CommonUtils.newInstance("com.calmeto.g3.utils.rmi.mock.MockServiceRepository");
			logger.info("mockrmi=true, using MockServiceRepository");
		}

	}


	/**
	 * Synchronized and idempotent: when the static initializer already chose a no-op or mock
	 * repository, this call keeps it.
	 */
	public synchronized static void init() {
		if (initialized())
			return;
		serviceRepository = (ServiceRepository) CommonUtils.newInstance(DefaultServiceRepository.class.getName());
		logger.info("init RemoteServiceFactory, serviceRepository=DefaultServiceRepository");

	}

	private static void checkInitialized() {
		if (serviceRepository == null)
			throw new RuntimeException("rmi utils not initilized！");
	}

	public static boolean initialized() {
		if (serviceRepository != null)
			return true;
		return false;
	}

	/**
	 * 通过class定位，使用默认协议（Hession)创建远程代理服务接口
	 * 
	 * @param serviceClass
	 *            服务接口的class
	 * @return 远程服务接口
	 */
	public static <T> T getService(Class<T> serviceClass) {
		checkInitialized();
		// A null serviceUrl makes the repository try Dubbo first, then the configured URL, caching
		// the resulting proxy.
		return (T) serviceRepository.getService(null, DEFAULT_PROTOCOL, serviceClass,null);
	}

	/**
	 * 通过类名定位，使用默认协议（Hession)创建远程代理服务接口，此方式无法使用类型参数进行cast转型，需要使用时自行转型。
	 * 
	 * @param serviceClassName
	 *            服务接口的完整类名
	 * @return 远程服务接口
	 */
	public static Object getService(String serviceClassName) {
		checkInitialized();
		Class serviceClass;
		try {
			// Class.forName loads and initializes the class through this factory's class loader;
			// any failure becomes a RuntimeException naming the class.
			serviceClass = Class.forName(serviceClassName);
		} catch (Exception e) {
			throw new RuntimeException("class not found : " + serviceClassName, e);
		}
		return serviceRepository.getService(null, DEFAULT_PROTOCOL, serviceClass,null);
	}

	/**
	 * 将类名转换到某协议上的服务.
	 * 
	 * @param protocol
	 *            RemotingProtocol
	 * @param serviceClass
	 *            服务接口.
	 * @return 远程协议服务.
	 */
	public static <T> T getService(RemotingProtocol protocol, Class<T> serviceClass) {
		checkInitialized();
		if (protocol == null) {
			protocol = DEFAULT_PROTOCOL;
		}
		return (T) serviceRepository.getService(null, protocol, serviceClass,null);
	}

	/**
	 * 将类名转换到某协议上的服务.
	 * 
	 * @param serviceUrl
	 *            服务地址.
	 * @param protocol
	 *            RemotingProtocol
	 * @param serviceClass
	 *            服务接口.
	 * @return 远程协议服务.
	 */
	public static <T> T getService(String serviceUrl, RemotingProtocol protocol, Class<T> serviceClass) {
		checkInitialized();
		if (protocol == null) {
			protocol = DEFAULT_PROTOCOL;
		}
		// A non-blank serviceUrl skips Dubbo and the cache, so each call builds a fresh proxy.
		return (T) serviceRepository.getService(serviceUrl, protocol, serviceClass,null);
	}

	/**
	 * <li>将类名转换到某协议上的服务，此处单独指定系统号，与配置文件中的key相对应.</li>
	 * <li>服务地址配置规则如下(ServiceUrl配置): 在统一配置中增加group:config_remoteservice,key:serviceClassPackageName,value:系统号到serviceUrl的映射
	 * </li>
	 * 
	 * @param serviceClass
	 *            服务接口.
	 * @param systemNo
	 *            系统号.
	 * @return 远程服务接口.
	 */
	public static <T> T getService(Class<T> serviceClass, String systemNo) {
		checkInitialized();
		// The system number selects one URL from a per-system map in the package's configuration,
		// so it must be non-empty.
		if (CheckUtils.isEmpty(systemNo)) {
			throw new IllegalArgumentException("systemNo cannot be null when get service by serviceClass and systemNo");
		}
		return (T) serviceRepository.getService(null, DEFAULT_PROTOCOL, serviceClass, systemNo);
	}

	/**
	 * 将类名转换到某协议上的服务，此处单独指定系统号，与配置文件中的key相对应，且不为null
	 * 
	 * @param serviceUrl
	 *            限定一个静态服务地址，谨慎使用此方法
	 */
	public static <T> T getService(String serviceUrl, RemotingProtocol protocol, Class<T> serviceClass, String systemNo) {
		checkInitialized();
		if (CheckUtils.isEmpty(systemNo)) {
			throw new IllegalArgumentException("systemNo cannot be null when get service by serviceUrl,protocol,serviceClass and systemNo");
		}
		if (CheckUtils.isNull(protocol)) {
			protocol = DEFAULT_PROTOCOL;
		}
		// 此方法只支持 Hessian，不支持 HttpInvoke
		if (protocol.equals(RemotingProtocol.HESSIAN)) {
			return (T) serviceRepository.getService(serviceUrl, protocol, serviceClass, systemNo);
		} else {
			throw new RuntimeException("get service by systemNo not support HttpInvoker");
		}
	}
	
	/**
	 * 从代理缓存中删除远程服务
	 * @param protocol
	 * @param serviceClass
	 */
	public static void deleteService(RemotingProtocol protocol, Class serviceClass){
		// Removes the cached proxy so the next getService without an explicit URL resolves it
		// again.
		serviceRepository.deleteService(protocol, serviceClass);
	}

	/**
	 * 按当前配置更新远程服务
	 * @param protocol
	 * @param serviceClass
	 * @param systemNo
	 */
	public static void updateService(RemotingProtocol protocol, Class serviceClass,String systemNo){
		// Delegates to the repository, which re-reads the configured URL and replaces the cached
		// proxy.
		serviceRepository.updateService(protocol, serviceClass, systemNo);
	}

}
