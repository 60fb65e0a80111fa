/*
 * Static facade over one shared repository listener that loads configuration from Dubbo registries
 * and offers typed lookups. doInit registers a callback, at most once, that runs when the Spring
 * context is ready. For each registry, the callback registers a placeholder entry and subscribes
 * the listener to the common domain and the current application's domain. The getConfig overloads
 * read through the listener, falling back from app to common configs, and the typed ones convert
 * the value with convertValue. Adding a change listener calls doInit first, so it also schedules
 * the subscription.
 */
package com.calmeto.g3.utils.soa.config;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.utils.NetUtils;
import com.alibaba.dubbo.registry.Registry;
import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;
import com.calmeto.g3.utils.soa.component.Component;
import com.calmeto.g3.utils.soa.config.model.Config;
import com.calmeto.g3.utils.soa.context.ApplicationContextHelper;
import com.calmeto.g3.utils.soa.context.ContextInitedListener;
import com.calmeto.g3.utils.soa.registry.SoaRegistryUtils;

import java.math.BigDecimal;
import java.util.Collection;

import org.apache.commons.lang.ClassUtils;
import org.springframework.context.ApplicationContext;

/**
 * 提供服务框架配置相关的服务
 *
 */
public class SoaConfigurationUtils implements Component {

    /** 日志记录器 */
    private static final Logger logger = LoggerFactory
            .getLogger(SoaConfigurationUtils.class);
    /** 配置信息监听器 */
    private static final SoaConfigurationListenter listener = new SoaConfigurationListenter();
    /** 是否完成初始化 */
    private static boolean inited = false;

    public SoaConfigurationUtils() {
    }

    @Override
    public void init() {
        doInit();
    }

    /**
     * 初始化配置
     *
     */
    public static void doInit() {

        // The flag is set once the callback is registered, not once it has run, so it means the
        // subscription is scheduled.
        if (inited) {
            return;
        }
        // The second check under the lock stops a second callback when two threads pass the first
        // check together.
        synchronized (logger) {
            if (inited) {
                return;
            }
            // 注册用来初始化的代码
            ApplicationContextHelper.addListener(new ContextInitedListener() {
                public void notify(final ApplicationContext applicationContext) {
                    final String application = ApplicationContextHelper
                            .getAppName();
                    Collection<Registry> registries = SoaRegistryUtils
                            .getRegistries(applicationContext);
                    // With no registries nothing is subscribed and no success is logged.
                    if (registries == null) {
                        return;
                    }
                    URL commoncfg = buildConfigRepo("commoncfg");
                    URL appcfg = buildConfigRepo(application);
                    // For each registry the common domain is subscribed before the application's,
                    // and both feed the same listener, so one repository holds both domains.
                    for (Registry registry : registries) {
                        initAndSubscribe(registry,
                                "commoncfg", commoncfg);
                        initAndSubscribe(registry, application, appcfg);

                    }

                    logger.info("init soa configration component success!");
                }
            });
            inited = true;
        }
    }

    @Override
    public void destroy() {
    }

    /**
     * 获取配置信息，先获取app的，如果没有则获取common的；
     * 如果都没有，返回null，
     * @param key
     * @return
     */
    public static Config getConfigObject(String key) {
        return listener.getConfigObject(key);
    }

    /**
     * 获取配置信息，先获取app的，如果没有则获取common的；
     * 如果都没有，返回null，
     * @param key
     * @return
     */
    public static Object getConfig(String key) {
        // The cast selects the Object-default overload rather than the Class one.
        return getConfig(key, (Object) null);
    }

    /**
     * 获取配置信息，先获取app的，如果没有则获取common的；
     * 找到且isEnabled()为true时，返回配置的值；否则返回传入的默认值
     * @param key 预期从配置中获取的key
     * @param defaultValue 默认值
     * @return Object
     */
    public static Object getConfig(String key, Object defaultValue) {
        return listener.getConfig(key, defaultValue);
    }

    /**
     * 只支持如下数据类型<br>
     * String,char,Character-->String<br>
     * long,Long,int,Integer-->Long<br>
     * boolean,Boolean-->Boolean<br>
     * float,Float,double,Double-->Double<br>
     *
     * @param key
     * @return
     */
    public static <T> T getConfig(String key, Class<T> _class) {
        return getConfig(key, _class, null);
    }

    /**
     * 只支持如下数据类型<br>
     * String,char,Character-->String<br>
     * long,Long,int,Integer-->Long<br>
     * boolean,Boolean-->Boolean<br>
     * float,Float,double,Double-->Double<br>
     *
     * @param key
     * @param _class
     *            返回强制转换的数据类型
     * @param defaultValue
     *            如果没有找到值，则返回该默认值，如果为null则返回null
     * @return
     */
    @SuppressWarnings("unchecked")
    public static <T> T getConfig(String key, Class<T> _class, Object defaultValue) {
        // Any failure, such as text that is not a number, returns the default. The unchecked casts
        // do not verify T here, so a type mismatch surfaces only at the caller.
        try {
            Object value = getConfig(key, defaultValue);
            if (value == null) {
                return (T) defaultValue;
            } else {
                return (T) convertValue(value, _class);
            }
        } catch (Exception e) {
            return (T) defaultValue;
        }
    }

    /**
     * 注册占位配置并订阅该应用的配置
     */
    private static void initAndSubscribe(Registry registry,
                                         final String application, URL configRepo) {
        // A String value selects the Object constructor and gives a single-value entry; name and
        // key both equal the placeholder key that refresh filters out.
        Config dummyConfig = new Config(application, "soa.config.dummy.key",
                "soa.config.dummy.key", Boolean.TRUE.toString());
        dummyConfig.setEnabled(true);
        registry.register(dummyConfig.toURL());
        // Subscribing after registering lets the first push already include the placeholder.
        registry.subscribe(configRepo, listener);
    }

    /**
     * Subscribes through SoaRegistryUtils with no placeholder registration.
     */
    public static void subscribe(final String application) {
        URL configRepo = buildConfigRepo(application);
        SoaRegistryUtils.subscribe(configRepo, listener);
    }

    /**
     * The interface is "config-<app>" and group, version, classifier and enabled are wildcards.
     * Category is configurators and check is false.
     */
    private static URL buildConfigRepo(final String application) {
        return new URL("config", NetUtils.getLocalHost(), 0, "",
                new String[]{Constants.INTERFACE_KEY,
                        "config-" + application,
                        Constants.GROUP_KEY, Constants.ANY_VALUE,
                        Constants.VERSION_KEY, Constants.ANY_VALUE,
                        Constants.CLASSIFIER_KEY, Constants.ANY_VALUE,
                        "category", "configurators", "enabled",
                        Constants.ANY_VALUE, Constants.CHECK_KEY,
                        String.valueOf(false)});
    }

    /**
     * Text asked for as a number or a boolean is parsed first. Then numbers convert to other number
     * types and non-numbers to String. Any other request returns the value unchanged. Example: Long
     * 30 requested as int.class becomes Integer 30, and "true" requested as Boolean.class becomes
     * Boolean.TRUE.
     */
    private static <T> Object convertValue(Object value, Class<T> _class) {
        // Text goes through BigDecimal for any numeric target, so "3.7" requested as int becomes 3
        // via intValue; non-numeric text throws, and getConfig returns the default.
        if (value instanceof String && Number.class.isAssignableFrom(ClassUtils.primitiveToWrapper(_class))) {
            value = new BigDecimal(((String) value).trim());
        } else if (value instanceof String && ClassUtils.primitiveToWrapper(_class) == Boolean.class) {
            // Boolean.valueOf yields false for any text other than "true" in any case.
            value = Boolean.valueOf(((String) value).trim());
        }
        Object retValue = value;
        // A value already of the requested class is returned unchanged; primitive targets such as
        // int.class never match here and go through the Number branch.
        if (_class.isAssignableFrom(value.getClass())) {
            return value;
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            if (_class == Integer.class || _class == int.class) {
                retValue = number.intValue();
            } else if (_class == Long.class || _class == long.class) {
                retValue = number.longValue();
            } else if (_class == Double.class || _class == double.class) {
                retValue = number.doubleValue();
            } else if (_class == Float.class || _class == float.class) {
                retValue = number.floatValue();
            }
        } else if (_class == String.class) {
            retValue = value.toString();
        }

        return retValue;
    }


    /**
     * The application name is read at call time; if it is blank the repository files the listener
     * under commoncfg.
     */
    public static void addAppCfgListener(String key, SoaConfigChangeListener cfgListener) {
        doInit();
        listener.addConfigChangeListener(ApplicationContextHelper.getAppName(), key, cfgListener);
    }

    public static void addCommonCfgListener(String key, SoaConfigChangeListener cfgListener) {
        doInit();
        listener.addConfigChangeListener("commoncfg", key, cfgListener);
    }



}
