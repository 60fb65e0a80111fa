/*
 * Filters Dubbo invokers so a consumer reaches only providers whose environment role equals its
 * own. There is one exception: when both the consumer URL and the provider URL have environment
 * "test", the invoker is kept whatever the roles are. Roles come from EnvConditionRouterHelper.
 * For each invoker, the provider URL is read reflectively from a providerUrl field when the
 * invoker's class declares one, and from getUrl() otherwise. Any failure in the routing pass
 * returns the original list unchanged.
 */
package com.calmeto.g3.utils.soa.rpc.cluster.router.env;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.utils.NetUtils;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.cluster.Router;
import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;
import com.calmeto.g3.utils.soa.common.AddressRoleEnum;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Environment condition router implementation.
 *
 */
public class EnvConditionRouter implements Router, Comparable<Router> {
    private static final Logger logger = LoggerFactory.getLogger(EnvConditionRouter.class);
    /**
     * Router configuration URL from the factory, used only by getUrl and compareTo; the url
     * argument of route is the consumer's URL.
     */
    private final URL url;

    public EnvConditionRouter(URL url) {
        this.url = url;
    }

    @SuppressWarnings("unchecked")
    public <T> List<Invoker<T>> route(List<Invoker<T>> invokers, URL url, Invocation invocation)
            throws RpcException {
        // A null or empty list is returned as is, so the empty-result warning below is not logged
        // for it.
        if (invokers == null || invokers.size() == 0) {
            return invokers;
        }
        try {
            // The consumer role is resolved once per call, from the route argument and not from
            // the url field.
            AddressRoleEnum consumerRole = EnvConditionRouterHelper.getEnvRole(url);
            List<Invoker<T>> result = new ArrayList<Invoker<T>>();
            URL providerUrl;
            for (Invoker<T> invoker : invokers) {
                providerUrl = null;
                // read the invoker's private providerUrl field when it has one
                try {
                    // getDeclaredField looks only at the invoker's own class; when the field is
                    // absent, the exception is logged and getUrl() is used instead.
                    Field f = invoker.getClass().getDeclaredField("providerUrl");
                    if (!f.isAccessible()) {
                        f.setAccessible(true);
                    }
                    providerUrl = (URL) f.get(invoker);
                } catch (Throwable e) {
                    logger.error(e.getMessage());
                }

                if (providerUrl == null) {
                    providerUrl = invoker.getUrl();
                }
                AddressRoleEnum providerRole = EnvConditionRouterHelper.getEnvRole(providerUrl);
                // Enum identity check: for example, a consumer with role IN and a provider with
                // role OUT are kept only when both environments are "test".
                if (consumerRole == providerRole) {
                    result.add(invoker);
                } else if (EnvConditionRouterHelper.isTestEnv(url) && EnvConditionRouterHelper.isTestEnv(providerUrl)) {
                    result.add(invoker);
                }
            }

            if (result.size() > 0) {
                return result;
            }
            // When nothing matches, the empty list is returned, not the original, so the call has
            // no provider to reach.
            logger.warn("The route result is empty. consumer: " + NetUtils.getLocalHost()
                    + ", service: " + url.getServiceKey());
            return result;
        } catch (Throwable t) {
            // Throwables from role lookup or list handling end here, and the caller gets the
            // unfiltered invokers.
            logger.error("Failed to execute condition router rule: " + getUrl() + ", invokers: " + invokers
                    + ", cause: " + t.getMessage(), t);
        }
        return invokers;

    }

    public URL getUrl() {
        return url;
    }

    @Override
    public int compareTo(Router o) {
        // Routers of any other class compare as smaller, so this one sorts after them; two
        // EnvConditionRouters are ordered by their full URL strings.
        if (o == null || o.getClass() != EnvConditionRouter.class) {
            return 1;
        }
        EnvConditionRouter c = (EnvConditionRouter) o;
        return this.url.toFullString().compareTo(c.url.toFullString());
    }

}
