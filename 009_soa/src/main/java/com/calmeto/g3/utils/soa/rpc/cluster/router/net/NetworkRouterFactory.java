/*
 * Creates a new NetworkRouter holding the given URL on each call, with nothing cached or shared.
 */
package com.calmeto.g3.utils.soa.rpc.cluster.router.net;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.cluster.Router;
import com.alibaba.dubbo.rpc.cluster.RouterFactory;

public class NetworkRouterFactory implements RouterFactory {

	public static final String NAME = "netstatus";
	
	public Router getRouter(URL url) {
		return new NetworkRouter(url);
	}
}
