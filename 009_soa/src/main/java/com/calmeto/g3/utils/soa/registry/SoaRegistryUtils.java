/*
 * Keeps one static collection of Dubbo registries so that services can be subscribed to or
 * unregistered in all of them at once. The collection comes from Dubbo's registry factory when
 * that already holds registries. Otherwise it is built from the RegistryConfig beans in the Spring
 * context, or from the dubbo.registry.address property. init defers loading until the application
 * context is ready, and subscribe and unregister refresh the cache through getRegistries first.
 */
package com.calmeto.g3.utils.soa.registry;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.Version;
import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.common.utils.ConfigUtils;
import com.alibaba.dubbo.common.utils.UrlUtils;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.registry.NotifyListener;
import com.alibaba.dubbo.registry.Registry;
import com.alibaba.dubbo.registry.RegistryFactory;
import com.alibaba.dubbo.registry.RegistryService;
import com.alibaba.dubbo.registry.support.AbstractRegistryFactory;
import com.calmeto.g3.utils.common.StringUtils;
import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;
import com.calmeto.g3.utils.soa.context.ApplicationContextHelper;
import com.calmeto.g3.utils.soa.context.ContextInitedListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.context.ApplicationContext;

public class SoaRegistryUtils {

	private static final Logger logger = LoggerFactory.getLogger(SoaRegistryUtils.class);

	/**
	 * Shared by every static method; it stays null until a load succeeds, so callers must check
	 * for null.
	 */
	private static Collection<Registry> registries;

	public static void init() {
		ApplicationContextHelper.addListener(new ContextInitedListener() {
			@Override
			public void notify(ApplicationContext applicationContext) {
				// Only the first notification that finds no registries loads them; later context
				// events keep the cached result.
				if (registries == null) {
					registries = loadRegistries(applicationContext);
				}
			}
		});
	}

	/**
	 * Returns null when the application name is blank or no registry config is found, and an empty
	 * list when no config is marked default.
	 */
	private static List<Registry> loadRegistries(ApplicationContext applicationContext) {
		if (applicationContext == null) {
			applicationContext = ApplicationContextHelper.getApplicationContext();
		}
		String application = ApplicationContextHelper.getAppName();
		if (StringUtils.isBlank(application)) {
			return null;
		}

		// With no context the map starts empty, so only the property fallback can supply configs.
		Map<String, RegistryConfig> registryConfigMap = applicationContext == null ? new HashMap<String, RegistryConfig>() : BeanFactoryUtils.beansOfTypeIncludingAncestors(applicationContext, RegistryConfig.class, false, false);
		if (registryConfigMap.isEmpty()) {
			// fall back to the configured property; several addresses are separated by '|'
			String address = ConfigUtils.getProperty("dubbo.registry.address");
			if(address != null && address.length() > 0) {
				String[] addresses = address.split("\\s*[|]+\\s*");
				for (String singleAddress : addresses) {
					RegistryConfig registryConfig = new RegistryConfig();
					registryConfig.setAddress(singleAddress);
					registryConfigMap.put(singleAddress, registryConfig);
				}
			}
		}

        if(registryConfigMap.size() > 0) {
        	List<Registry> registryList = new ArrayList<>();
			for (RegistryConfig config : registryConfigMap.values()) {
				// A config with no default flag counts as default, so only configs explicitly
				// marked false are skipped.
				if (config.isDefault() == null || config.isDefault().booleanValue()) {
					for(URL url : toRegistryURL(config, application)) {
						RegistryFactory registryFactory = ExtensionLoader.getExtensionLoader(RegistryFactory.class)
								.getExtension(url.getProtocol());
						registryList.add(registryFactory.getRegistry(url));
					}
				}
			}
			return registryList;
        }
        return null;
	}

	private static List<URL> toRegistryURL(RegistryConfig config, String application) {
		List<URL> registryList = new ArrayList<>();
		String address = config.getAddress();
        // Blank addresses and the no-available marker yield an empty list, so that config adds no
        // registry.
        if (address != null && address.length() > 0 && ! RegistryConfig.NO_AVAILABLE.equalsIgnoreCase(address)) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("application", application);
            map.put("path", RegistryService.class.getName());
            map.put("dubbo", Version.getVersion());
            // One address string may expand to several URLs, each carrying the application name,
            // the RegistryService path and the Dubbo version as parameters.
            List<URL> urls = UrlUtils.parseURLs(address, map);
            registryList.addAll(urls);
        }
		return registryList;
	}

	public static void subscribe(URL url, NotifyListener listener) {
		// Reassigning here lets a call made before init fired still trigger a load.
		registries = getRegistries();
		if (registries == null) {
			logger.info("registry is not inited!");
			return;
		}

		for (Registry registry : registries) {
			registry.subscribe(url, listener);
		}
	}

	public static void unregister(URL url) {
		registries = getRegistries();
		if (registries == null) {
			logger.info("registry is not inited!");
			return;
		}

		for (Registry registry : registries) {
			registry.unregister(url);
		}
	}

	public static Collection<Registry> getRegistries(ApplicationContext applicationContext) {
		// Registries already created by Dubbo take priority over building new ones.
		if (registries == null) {
			registries = AbstractRegistryFactory.getRegistries();
		}
		// An empty collection from the factory also falls through to loading from configuration.
		if (registries == null || registries.isEmpty()) {
			registries = loadRegistries(applicationContext);
		}
		return registries;
	}

	public static Collection<Registry> getRegistries() {
		// A null context makes loadRegistries fall back to the context held by
		// ApplicationContextHelper.
		return getRegistries(null);
	}

}
