/*
 * Filters the provider invokers for a call down to those whose URL passes NetworkMonitor.check,
 * and logs a warning for each one dropped. If every provider fails the check, the empty list is
 * returned instead of the input, so the caller sees no providers. If the filtering itself throws,
 * the error is logged and the unfiltered list is returned. A NetworkRouter compares equal only to
 * another NetworkRouter with the same full URL string.
 */
package com.calmeto.g3.utils.soa.rpc.cluster.router.net;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.utils.NetUtils;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.cluster.Router;
import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;
import com.calmeto.g3.utils.soa.monitor.net.NetworkMonitor;

import java.util.ArrayList;
import java.util.List;

public class NetworkRouter implements Router, Comparable<Router> {

	private static final Logger logger = LoggerFactory.getLogger(NetworkRouter.class);

	private final URL url;

	public NetworkRouter(URL url) {
		this.url = url;
	}

	public <T> List<Invoker<T>> route(List<Invoker<T>> invokers, URL url, Invocation invocation) throws RpcException {
		// Null or empty input is handed back unchanged, without logging.
		if (invokers == null || invokers.size() == 0) {
			return invokers;
		}
		try {
			List<Invoker<T>> result = new ArrayList<Invoker<T>>();

			for (Invoker<T> invoker : invokers) {
				if (NetworkMonitor.check(invoker.getUrl())) {
					result.add(invoker);
				} else {
					logger.warn("The provider is unavailable. consumer: " + NetUtils.getLocalHost() + ", service: "
							+ url.toIdentityString());
				}
			}

			if (result.size() > 0) {
				return result;
			} else {
				logger.warn("The route result is empty. consumer: " + NetUtils.getLocalHost() + ", service: "
						+ url.getServiceKey());
			}
			return result;
		} catch (Throwable t) {
			logger.error("Failed to execute condition router rule: " + getUrl() + ", invokers: " + invokers + ", cause: "
					+ t.getMessage(), t);
		}
		return invokers;
	}

	public URL getUrl() {
		return url;
	}

	@Override
	public int compareTo(Router o) {
		// Against null or any other router class this router ranks greater, so it sorts after it
		// in an ascending sort.
		if (o == null || o.getClass() != NetworkRouter.class) {
			return 1;
		}
		NetworkRouter c = (NetworkRouter) o;
		return this.url.toFullString().compareTo(c.url.toFullString());
	}

}
