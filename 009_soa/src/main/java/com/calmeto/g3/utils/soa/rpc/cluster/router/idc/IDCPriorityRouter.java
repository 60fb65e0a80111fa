/*
 * Filters and reweights Dubbo invokers by data centre (IDC). route first drops providers whose IDC
 * is switched off. Then, when a cross rate is configured, it splits the remaining providers into
 * local and cross-IDC groups and stores an "idc.weight" number on each provider URL: the local
 * group shares 100 minus the rate, and the cross group shares the rate. All rule, switch and cache
 * state is static and shared by every instance. init registers the config listeners that rebuild
 * it, and both routing passes load the IP rules lazily when they are empty.
 */
package com.calmeto.g3.utils.soa.rpc.cluster.router.idc;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.cluster.Router;
import com.calmeto.g3.utils.common.StringUtils;
import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;
import com.calmeto.g3.utils.soa.component.Component;
import com.calmeto.g3.utils.soa.config.SoaConfigChangeListener;
import com.calmeto.g3.utils.soa.config.SoaConfigurationUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.util.AntPathMatcher;

/**
 * IDC priority router implementation.
 *
 */
public class IDCPriorityRouter implements Router, Comparable<Router> , Component {
    private static final Logger logger = LoggerFactory.getLogger(IDCPriorityRouter.class);
    private static final AntPathMatcher matcher = new AntPathMatcher();

    /**
     * Keyed "consumerHost_providerHost", holding whether the two hosts count as the same IDC; it
     * is cleared whenever the IP rules change.
     */
    private static final Map<String, Boolean> idcNetCache = new ConcurrentHashMap<String, Boolean>();
    /**
     * Host to IDC name, filled by isMatch on each pattern hit and consulted first by checkIdcIsOn.
     */
    private static final Map<String, String> idcIPRevCache = new ConcurrentHashMap<String, String>();
    /**
     * IDC name to its Ant-style host patterns, parsed from "soa.router.idc.ip.rule".
     */
    private static final Map<String, String[]> idcIPRule = new ConcurrentHashMap<String, String[]>();
    /**
     * IDC name to on/off; an IDC with no entry counts as on.
     */
    private static final Map<String, Boolean> idcSwitch = new ConcurrentHashMap<String, Boolean>();
    /**
     * True only when some switch value is false, which lets routeBySwitch skip its scan in the
     * common case.
     */
    private static boolean existOffIdc = false;


    /**
     * Null when the instance was built through the no-arg constructor.
     */
    private final URL url;

    @Override
    public void init() {
        SoaConfigurationUtils.addCommonCfgListener("soa.router.idc.ip.rule",
                new SoaConfigChangeListener() {
                    @Override
                    public synchronized void notify(Object configVal) {
                        // Cached local/cross decisions depend on the rules, so they are dropped
                        // before the rules are rebuilt.
                        idcNetCache.clear();
                        refreshIPMapping(configVal);
                    }
                });
        SoaConfigurationUtils.addCommonCfgListener("soa.router.idc.switch",
                new SoaConfigChangeListener() {
                    @Override
                    public synchronized void notify(Object configVal) {
                        try {
                            // A null value clears every switch; a value that is not a Map leaves
                            // the previous switches in place.
                            if (configVal == null) {
                                idcSwitch.clear();
                                existOffIdc = false;
                            } else if (configVal instanceof Map) {
                                idcSwitch.clear();
                                idcSwitch.putAll((Map<String, Boolean>) configVal);
                                existOffIdc = idcSwitch.values().contains(false);
                            }
                        } catch (Exception e) {
                            logger.error("", e);
                        }
                    }

                });
    }

    /**
     * Used when the router is loaded as a Component, which only registers the config listeners.
     */
    public IDCPriorityRouter() {
        this(null);
    }

    public IDCPriorityRouter(URL url) {
        this.url = url;
    }

    @SuppressWarnings("unchecked")
    public <T> List<Invoker<T>> route(List<Invoker<T>> invokers, URL url, Invocation invocation)
            throws RpcException {
        // Off IDCs are removed first, so they never take part in the weight split.
        List<Invoker<T>> result = routeBySwitch(invokers, url, invocation);
        return routeByRate(result, url, invocation);
    }

    private <T> List<Invoker<T>> routeByRate(List<Invoker<T>> invokers, URL url, Invocation invocation)
            throws RpcException {
        // With fewer than two invokers there is nothing to balance.
        if (invokers == null || invokers.size() < 2) {
            return invokers;
        }
        try {
            if (idcIPRule.isEmpty()) {
                refreshIPMapping(SoaConfigurationUtils.getConfig("soa.router.idc.ip.rule"));
            }

            // The default of -1 turns rate routing off; any negative value leaves the list as it
            // is.
            Integer crossRate = SoaConfigurationUtils.getConfig("soa.router.idc.cross.rate", Integer.class, -1);
            if (crossRate < 0 ) {
                return invokers;
            }

            // Clamped, so for example 150 becomes 100 and the local share becomes 0.
            if (crossRate > 100) {
                crossRate = 100;
            }

            int localRate = 100 - crossRate;

            List<Invoker<T>> result = new ArrayList<Invoker<T>>();
            List<Invoker<T>> localInvokers = new ArrayList<Invoker<T>>();
            List<Invoker<T>> crossInvokers = new ArrayList<Invoker<T>>();
            Boolean isLocal;
            for (Invoker<T> invoker : invokers) {
                isLocal = checkIsLocal(url.getHost(), invoker.getUrl().getHost());

                if (isLocal) {
                    localInvokers.add(invoker);
                } else {
                    crossInvokers.add(invoker);
                }
            }

            // When every provider falls on one side, no split is possible and the list is returned
            // unchanged.
            if (localInvokers.isEmpty() || crossInvokers.isEmpty()) {
                return invokers;
            }
            // A rate of 0 returns only the local providers, dropping the cross ones entirely.
            if (crossRate == 0) {
                return localInvokers;
            }
            // Example: rate 20 with 4 local and 2 cross providers gives each local provider 80/4 =
            // 20.0 and each cross provider 20/2 = 10.0.
            double localSingleRate = (double) localRate / localInvokers.size();
            double crossSingleRate = (double) crossRate / crossInvokers.size();

            for (Invoker<T> invoker : localInvokers) {
                result.add(changeDynaWeight(invoker, invocation, localSingleRate));
            }
            for (Invoker<T> invoker : crossInvokers) {
                result.add(changeDynaWeight(invoker, invocation, crossSingleRate));
            }

            return result;
        } catch (Throwable t) {
            logger.error("Failed to execute idc priority router rule: " + getUrl() + ", invokers: " + invokers
                    + ", cause: " + t.getMessage(), t);
        }
        return invokers;
    }

    private <T> List<Invoker<T>> routeBySwitch(List<Invoker<T>> invokers, URL url, Invocation invocation)
            throws RpcException {
        if (!existOffIdc || invokers == null || invokers.size() < 2) {
            return invokers;
        }
        try {
            if (idcIPRule.isEmpty()) {
                refreshIPMapping(SoaConfigurationUtils.getConfig("soa.router.idc.ip.rule"));
            }

            List<Invoker<T>> result = new ArrayList<Invoker<T>>();
            Boolean isOn;
            for (Invoker<T> invoker : invokers) {
                isOn = checkIdcIsOn(invoker.getUrl().getHost());

                if (isOn) {
                    result.add(invoker);
                } else {
                    logger.warn("idc is off, provider : " + invoker.getUrl());
                }
            }

            // The result can be empty when every provider is in an off IDC; routeByRate then
            // returns that empty list because it has fewer than two entries.
            return result;
        } catch (Throwable t) {
            logger.error("Failed to execute idc priority router rule: " + getUrl() + ", invokers: " + invokers
                    + ", cause: " + t.getMessage(), t);
        }
        return invokers;
    }
    
    private boolean checkIsLocal(String consumer, String provider) {
        // Without rules every provider counts as local, so routeByRate finds no cross group and
        // leaves the list unchanged.
        if (idcIPRule.isEmpty())
            return true;

        String key = consumer + "_" + provider;
        Boolean isLocal = idcNetCache.get(key);
        if (isLocal != null)
            return isLocal;

        isLocal = false;

        // hosts sharing the first two address segments are treated as local
        String cPrefix = consumer.substring(0, consumer.indexOf(".", consumer.indexOf(".") + 1));
        String pPrefix = provider.substring(0, provider.indexOf(".", provider.indexOf(".") + 1));

        // With different prefixes, the hosts are local only when one IDC's patterns match both of
        // them.
        if (!StringUtils.equals(cPrefix, pPrefix)) {
            for (Entry<String, String[]> rule : idcIPRule.entrySet()) {
                if (isMatch(rule, consumer) && isMatch(rule, provider)) {
                    isLocal = true;
                    break;
                }
            }
        } else {
            isLocal = true;
        }

        // Negative results are cached too, until the next rule change.
        idcNetCache.put(key, isLocal);
        if (logger.isDebugEnabled())
            logger.debug(key + " isLocal : " + isLocal);
        return isLocal;
    }

    private boolean checkIdcIsOn(String provider) {
        if (idcSwitch.isEmpty())
            return true;

        // The reverse cache is tried first; on a miss, the rules are scanned in map iteration
        // order.
        String ownIdc = idcIPRevCache.get(provider);

        if (StringUtils.isBlank(ownIdc)) {
            for (Entry<String, String[]> rule : idcIPRule.entrySet()) {
                String idcName = rule.getKey();
                if (isMatch(rule, provider)) {
                    ownIdc = idcName;
                    break;
                }
            }
        }

        // A host that matches no IDC is treated as on.
        if (StringUtils.isBlank(ownIdc))
            return true;

        return idcSwitch.get(ownIdc) == null ? true : idcSwitch.get(ownIdc);
    }

    private boolean isMatch(Entry<String, String[]> rule, String host) {
        String idcName = rule.getKey();
        String[] segments = rule.getValue();

        for (String segment : segments) {
            // AntPathMatcher's default separator is "/", so a pattern such as "10.1.*" matches a
            // whole dotted host.
            if (matcher.match(segment, host)) {
                // This records the host's IDC as a side effect, including when checkIsLocal is the
                // caller.
                idcIPRevCache.put(host, idcName);
                return true;
            }
        }
        return false;
    }

    private static void refreshIPMapping(Object configVal) {
        // The rules are cleared first, so a null or non-Map config leaves none.
        idcIPRule.clear();
        if (configVal == null || !(configVal instanceof Map)) {
            return;
        }

        Map<String, String> idcRules = (Map<String, String>) configVal;
        String idcName;
        String rule;
        String[] segments;

        for (Entry<String, String> entry : idcRules.entrySet()) {
            idcName = entry.getKey();
            rule = entry.getValue();
            if (StringUtils.isBlank(rule)) {
                continue;
            }
            // Splits on runs of comma, semicolon, pipe or hyphen; for example "10.1.*;10.2.*"
            // gives two patterns.
            segments = rule.split("[,;\\|-]+");
            // A rule made only of separators, such as ",", splits into zero patterns and is
            // skipped.
            if (segments.length < 1) {
                continue;
            }
            idcIPRule.put(idcName, segments);
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private <T> Invoker<T> changeDynaWeight(Invoker<T> invoker, Invocation invocation, double rate) {
        URL url = invoker.getUrl();
        int weight = url.getMethodParameter(invocation.getMethodName(), Constants.WEIGHT_KEY,
                Constants.DEFAULT_WEIGHT);
        // A weight below 1 is replaced by Dubbo's default weight.
        if (weight < 1)
            weight = Constants.DEFAULT_WEIGHT;

        int oldWeight = url.getParameter("idc.weight", 0);

        // The weight is scaled by the group share and truncated, e.g. weight 100 at 20.0 gives
        // 2000 and at 10.0 gives 1000.
        int newWeight = (int) (weight * rate);
        // An unchanged weight skips the reflective write below.
        if (oldWeight == newWeight) {
            return invoker;
        }

        // store the new weight in the URL's private numeric parameter cache
        try {
            // The write goes into the URL's private "numbers" map, so it is seen through that URL
            // object wherever it is shared. The same invoker is returned whether the write
            // succeeds, the map is null or an error is logged.
            Field f = URL.class.getDeclaredField("numbers");
            if (!f.isAccessible()) {
                f.setAccessible(true);
            }

            Map<String, Number> numbers = (Map<String, Number>) f.get(url);
            if (numbers != null) {
                numbers.put("idc.weight", newWeight);
            }

        } catch (Throwable e) {
            logger.error(e.getMessage());
        }
        return invoker;
    }

    public URL getUrl() {
        return url;
    }

    @Override
    public int compareTo(Router o) {
        // Routers of any other class compare as smaller; two IDCPriorityRouters are ordered by
        // their full URL strings.
        if (o == null || o.getClass() != IDCPriorityRouter.class) {
            return 1;
        }
        IDCPriorityRouter c = (IDCPriorityRouter) o;
        return this.url.toFullString().compareTo(c.url.toFullString());
    }

    /**
     * Nothing is released here: the static maps keep their contents.
     */
    @Override
    public void destroy() {

    }

}
