/*
 * Extends Dubbo's zookeeper registry so that, for consumer URLs, extra static router URLs are
 * added to every notification before it is delivered. Each router is switched on or off by a
 * configuration flag.
 */
package com.calmeto.g3.utils.soa.registry.zookeeper;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.registry.NotifyListener;
import com.alibaba.dubbo.remoting.zookeeper.ZookeeperTransporter;
import com.calmeto.g3.utils.common.StringUtils;
import com.calmeto.g3.utils.soa.config.SoaConfigurationUtils;
import com.calmeto.g3.utils.soa.monitor.net.NetworkMonitor;

import java.util.List;

public class ZookeeperRegistry extends com.alibaba.dubbo.registry.zookeeper.ZookeeperRegistry {

	public ZookeeperRegistry(URL url, ZookeeperTransporter zookeeperTransporter) {
		super(url, zookeeperTransporter);
	}

	@Override
	protected void doNotify(URL url, NotifyListener listener, List<URL> urls) {
		// consumers get the enabled static routers appended to the notified urls
		if (StringUtils.equals(url.getProtocol(), "consumer")) {
			// The envcondition router is on unless disabled; the network router below is off
			// unless enabled.
			if (SoaConfigurationUtils.getConfig("soa.router.envcondition.enable", Boolean.class, true)) {
				urls.add(URL.valueOf("envcondition://0.0.0.0/" + url.getServiceKey() + "?category=routers&dynamic=false"));
			}

			if (SoaConfigurationUtils.getConfig("soa.router.network.enable", Boolean.class, false)) {
				urls.add(URL.valueOf("network://0.0.0.0/" + url.getServiceKey() + "?category=routers&dynamic=false"));
			}

			// checkAll sees the env and network routers but not idcpriority, which is appended
			// after it.
			NetworkMonitor.checkAll(urls);

			if (SoaConfigurationUtils.getConfig("soa.router.idc.enable", Boolean.class, true)) {
				urls.add(URL.valueOf("idcpriority://0.0.0.0/" + url.getServiceKey() + "?category=routers&dynamic=false"));
			}
		}

		// The list was changed in place, so the caller's list also holds the added routers.
		super.doNotify(url, listener, urls);
	}

}
