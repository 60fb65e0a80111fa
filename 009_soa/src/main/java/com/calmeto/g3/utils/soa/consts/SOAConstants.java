/*
 * Central store of string constants for the SOA code, holding static final fields only and no
 * logic. It covers Dubbo protocol and cluster names, filesystem paths, a router URL, environment
 * and role names, and dotted soa.* names. Those names cover network checks, routers, IDC
 * switching, log batching, the config centre and service recovery.
 */
package com.calmeto.g3.utils.soa.consts;

public class SOAConstants {

    //protocol constants
    public static final String PROTOCOL_HESSIANX = "hessianx";
    /**
     * The x-suffixed names match the protocol keys dubbo.protocol.hessianx, httpx and
     * jsonx.contextpath that ApplicationContextHelper.initApplicationInfo sets.
     */
    public static final String PROTOCOL_HTTPX = "httpx";
    public static final String PROTOCOL_JSONX = "jsonx";

    public static final String PROTOCOL_HESSIAN = "hessian";
    public static final String PROTOCOL_HTTP = "http";
    public static final String PROTOCOL_JSON = "json";

    //cluster config
    public static final String SERVLET_SERVER = "servletx";

    /**
     * A Dubbo property key. CLUSTER_FAILFAST and CLUSTER_FAILOVER hold the names of two of Dubbo's
     * built-in cluster strategies.
     */
    public static final String KEY_DEFAULT_CLUSTER = "dubbo.consumer.cluster";
    public static final String CLUSTER_FAILFAST = "failfast";

    public static final String CLUSTER_FAILOVER = "failover";

    /**
     * Ends with '/', so DubboConfigUtils appends "dubbo.properties" to it directly.
     */
    public static final String COMMONCFG_PATH="/apps/product/commoncfg/";
    /**
     * ApplicationContextHelper.getCacheRootDir uses this only when it exists, is a directory and
     * is writable; otherwise it falls back to user.home.
     */
    public static final String COMMON_DATA_PATH="/apps/data/";

    /**
     * DubboConfigUtils loads this file first, so entries from the commoncfg file and the
     * application file override it.
     */
    public static final String DEFAULT_DUBBO_PROPERTIES = "yeepay-soa-config/dubbo.properties";

    //router config
    public static final String ENV_CONDITION_URL = "envcondition://0.0.0.0/all.env.router?category=routers&dynamic=false";

    //env config
    public static final String KEY_ENVIRONMENT = "environment";
    public static final String KEY_ROLE = "role";
    /**
     * Returned by DubboConfigUtils.getEnvironment when dubbo.application.environment is not set.
     */
    public static final String DEFAULT_ENVIRONMENT = "product";
    public static final String ROLE_IN = "in";
    public static final String ROLE_OUT = "out";
    public static final String ENV_TEST = "test";


    /**
     * 网络容错信息收集器配置
     */
    //单元内侦测配置
    public static final String KEY_NET_CHECKER = "soa.network.checker";

    public static final String NET_COLLECT_INTERVAL = "soa.network.collect.interval";

    public static final String NET_CHECKER_TELNET = "telnet";
    public static final String NET_CHECKER_PING = "ping";

    /**
     * 容错路由器配置
     */
    //单元内侦测开关
    public static final String ROUTER_ENV_KEY = "soa.router.envcondition.enable";

    public static final String ROUTER_ENV_OUT = "soa.router.envcondition.out";

    //网络容错开关
    public static final String ROUTER_NET_KEY = "soa.router.network.enable";

    public static final String ROUTER_NET_CHECK_TIMES = "soa.router.network.check.times";

    //智能IDC开关
    public static final String ROUTER_IDC_KEY = "soa.router.idc.enable";

    //神盾智能IDC流量切换迁移比例
    public static final String ROUTER_IDC_CROSS_RATE = "soa.router.idc.cross.rate";

    //神盾智能IDC流量切换路由内部IP映射规则
    public static final String ROUTER_IDC_IP_RULE = "soa.router.idc.ip.rule";

    //神盾智能IDC切换流量，网管审批开关
    public static final String ROUTER_IDC_SWITCH = "soa.router.idc.switch";
    //网管审批用权重信息
    public static final String IDC_WEIGHT = "idc.weight";

    //日志收集配置
    public static final String LOG_QUEUE_SIZE = "soa.log.queue.size";

    public static final String LOG_BATCH_SIZE = "soa.log.batch.size";

    public static final String LOG_IDLE_RATE = "soa.log.idle.rate";

    //配置中心配置
    public static final String CONFIG_DUMMY_KEY = "soa.config.dummy.key";

    public static final String CONFIG_PROTOCOL = "config";

    public static final String CONFIG_REPO_PREFIX = "config-";

    public static final String CONFIG_COMMONCFG = "commoncfg";

    //故障恢复配置
    public static final String TRIGGER_RECOVER_URL = "soa.service.recover.url";
    public static final String TRIGGER_RECOVER_AUTO_DEL = "soa.service.recover.auto.del";
}
