/*
 * Builds and holds the framework's application-wide state from an EmvcGlobalConfig: global
 * properties, named interceptors and interceptor stacks, view helpers, global result views,
 * default interceptors, and one EmvcPackageBean per package. init must run once before any other
 * use, and its order matters. Stacks refer to interceptors, default interceptors may name either,
 * and package beans receive this instance only after these registries are filled. getInvocation
 * then searches the packages in configuration order and returns the first match.
 */
package com.calmeto.g3.utils.web.emvc;

import com.calmeto.g3.utils.common.CheckUtils;
import com.calmeto.g3.utils.common.MessageFormater;
import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;
import com.calmeto.g3.utils.common.resource.PropertyFileResource;
import com.calmeto.g3.utils.common.resource.PropertyFileResourceUtils;
import com.calmeto.g3.utils.config.TextResource;
import com.calmeto.g3.utils.web.WebRuntimeException;
import com.calmeto.g3.utils.web.emvc.config.EmvcGlobalConfig;
import com.calmeto.g3.utils.web.emvc.config.EmvcPackageConfig;
import com.calmeto.g3.utils.web.emvc.config.InterceptorConfig;
import com.calmeto.g3.utils.web.emvc.config.InterceptorStackConfig;
import com.calmeto.g3.utils.web.emvc.config.PropertyConfig;
import com.calmeto.g3.utils.web.emvc.config.ResultConfig;
import com.calmeto.g3.utils.web.emvc.config.ViewHelperConfig;
import com.calmeto.g3.utils.web.emvc.exception.EmvcConfigException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;

public class EmvcGlobalBean {
    protected static Logger logger = LoggerFactory.getLogger(EmvcGlobalBean.class);

    public final static String DEFAULT_ENCODING = "utf-8";
    /**
     * Keyed by interceptor name; stays null when the config defines no interceptors.
     */
    private Map<String, InterceptorProxy> interceptors;
    /**
     * Maps a stack name to its interceptors, already resolved in the configured order.
     */
    private Map<String, List<ObjectProxy>> interceptorStacks;
    private List<EmvcPackageBean> emvcPackageBeans;
    private Map<String, Object> viewHelpers;
    private Map<String, EmvcView> globalResults;
    private EmvcViewResolver viewResolver;
    private ObjectFactory objectFactory;
    /**
     * Package names are stored with a leading slash, so "user" is kept as "/user".
     */
    private Set<String> packageNames;

    private List<ObjectProxy> defaultInterceptors;

    /**
     * Filled from the comma-separated "extensions" property; stays null when that property is
     * unset.
     */
    private String[] extensions;
    private String defaultEncoding;
    private String[] resourceFiles;
    protected MessageFormater formater;
    private TextResource textResource;
    private PropertyFileResource fileResource;

    private CommonsMultipartResolver multipartResolver;

    private ObjectProxy getInterceptor(String name)
    {
        // Null-safe lookup, so lookupInterceptors can fall through to the stacks when no
        // interceptors are configured.
        if (interceptors != null)
        {
            return interceptors.get(name);
        }
        return null;
    }

    private List<ObjectProxy> getInterceptorStack(String name)
    {
        if (interceptorStacks != null)
        {
            return interceptorStacks.get(name);
        }
        return null;
    }


    /**
     * resolves a list of interceptor or interceptor stack names; an interceptor
     * name is looked up first, otherwise all interceptors of the stack with that
     * name are added in its place
     */
    public List<ObjectProxy> lookupInterceptors(String[] interceptorNames)
    {
        List<ObjectProxy> result = new ArrayList<ObjectProxy>();
        // Example: with interceptor "auth" and stack "base" = [log, auth], the names
        // {"auth","base"} resolve to [auth, log, auth]; order is kept and duplicates are not
        // removed.
        for (String interceptorName : interceptorNames)
        {
            ObjectProxy interceptorProxy = getInterceptor(interceptorName);
            if (interceptorProxy != null)
            {
                result.add(interceptorProxy);
            }
            else
            {
                List<ObjectProxy> stack = getInterceptorStack(interceptorName);
                if (stack == null)
                {
                    throw new RuntimeException("undefined interceptor or interceptorstack : " +
                            interceptorName);
                }
                result.addAll(stack);
            }
        }

        return result;
    }

    public EmvcView getGlobalResult(String name)
    {
        // Returns null before init runs; after init the map always contains at least the default
        // views.
        if (globalResults == null)
        {
            return null;
        }
        return globalResults.get(name);
    }

    private void resolveProperties(List<PropertyConfig> properties)
    {
        // Only three property names are accepted and any other name throws. Values are split on
        // commas without trimming, so "do, action" yields " action" with a leading space. A
        // repeated property overwrites the earlier value.
        for (PropertyConfig config : properties)
        {
            if ("extensions".equals(config.getName()))
            {
                extensions = config.getValue().split(",");
            }
            else if ("defaultEncoding".equals(config.getName()))
            {
                defaultEncoding = config.getValue();
            }
            else if ("resourceFiles".equals(config.getName()))
            {
                resourceFiles = config.getValue().split(",");
            }
            else
            {
                throw new WebRuntimeException("invalid property name : " + config.getName());
            }
        }
    }

    public void init(EmvcGlobalConfig globalConfig, ConfigurableListableBeanFactory beanFactory)
    {

        // The factory wraps the Spring bean factory and is shared by the view resolver and by
        // interceptor and view-helper creation below.
        objectFactory = new DefaultObjectFactory(beanFactory);

        viewResolver  = new EmvcViewResolver(objectFactory);
        formater = new MessageFormater();
        textResource = new TextResource();

        List<InterceptorConfig> interceptorConfigs = globalConfig.getInterceptors();
        List<InterceptorStackConfig> interceptorStackConfigs = globalConfig.getInterceptorStacks();
        Map<String, ViewHelperConfig> viewHelperConfigs = globalConfig.getViewHelpers();
        List<EmvcPackageConfig> packageConfigs = globalConfig.getPackageConfigs();
        List<PropertyConfig> properties = globalConfig.getProperties();
        String[] interceptorNames = globalConfig.getDefaultInterceptors();
        Map<String, ResultConfig> globalResultConfigs = globalConfig.getGlobalResults();

        multipartResolver = new CommonsMultipartResolver();

        globalResults = new HashMap<String, EmvcView>();
        // The default views are seeded first, so a configured global result that reuses one of
        // their names fails the duplicate check further down.
        globalResults.putAll(EmvcViewResolver.getDefaultViews());
        if (properties != null)
        {
            resolveProperties(properties);
        }
        if (defaultEncoding == null)
        {
            defaultEncoding = DEFAULT_ENCODING;
        }

        // With no resource files configured, an empty PropertyFileResource is used.
        if (resourceFiles == null || resourceFiles.length == 0)
        {
            fileResource = new PropertyFileResource();
        }
        else
        {
            fileResource = PropertyFileResourceUtils.getPropertyFileResource(resourceFiles);
        }

        logger.info("init emvc global bean, defaultEncoding : " + defaultEncoding);
        logger.info("init emvc global bean, extensions : " + ToStringBuilder.reflectionToString(extensions));
        logger.info("init emvc global bean, resourceFiles : " + ToStringBuilder.reflectionToString(resourceFiles));
        logger.info("init emvc global bean, defaultEncoding : " + defaultEncoding);
        if (interceptorConfigs != null)
        {
            interceptors = new HashMap<String, InterceptorProxy>();
            for (InterceptorConfig config : interceptorConfigs)
            {
                // Interceptor names must be unique; a repeated name throws before a second proxy
                // is created.
                if (interceptors.containsKey(config.getName()))
                {
                    throw new RuntimeException("duplicate interceptor name  : " + config.getName());
                }
                InterceptorProxy proxy = objectFactory.createInterceptorProxy(config);
                interceptors.put(config.getName(), proxy);
            }

        }
        logger.info("init emvc global bean, interceptors : " + interceptors);
        if (interceptorStackConfigs != null)
        {
            interceptorStacks = new HashMap<String, List<ObjectProxy>>();
            for (InterceptorStackConfig config : interceptorStackConfigs)
            {
                // A stack name may not equal any interceptor or stack name, so the
                // interceptor-first lookup in lookupInterceptors never hides a stack.
                if (interceptors.containsKey(config.getName()) ||
                    interceptorStacks.containsKey(config.getName()))
                {
                    throw new RuntimeException("duplicate interceptorStack name  : " + config.getName());
                }

                List<ObjectProxy> interceptorList = new ArrayList<ObjectProxy>();

                // Stack members must be plain interceptors; naming another stack here throws, so
                // stacks cannot nest.
                for (String interceptorName : config.getInterceptorNames())
                {
                    if(interceptors == null || !interceptors.containsKey(interceptorName)) {
                        throw new RuntimeException("no interceptor define with name : " + interceptorName);
                    }
                    interceptorList.add(interceptors.get(interceptorName));
                }
                interceptorStacks.put(config.getName(), interceptorList);
            }
        }
        logger.info("init emvc global bean, interceptorStacks : " + interceptorStacks);
        if (viewHelperConfigs != null)
        {
            viewHelpers = new HashMap<String, Object>();
            for (String key : viewHelperConfigs.keySet()) {
                ViewHelperConfig config = viewHelperConfigs.get(key);

                Object viewHelper = null;
                // A bean reference takes precedence over a class name; when both are empty,
                // startup fails with the helper's key in the message.
                if (!CheckUtils.isEmpty(config.getRef())) {
                    viewHelper = objectFactory.createObjectByBeanName(
                            config.getRef(), null);
                }
                else if (!CheckUtils.isEmpty(config.getClassName())) {
                    viewHelper = objectFactory.createObjectByClassName(config.getClassName(), null);
                } else
                {
                    throw new RuntimeException("class or ref must be specified in viewHelper : " + key);
                }
                viewHelpers.put(key, viewHelper);
            }
        }
        logger.info("init emvc global bean, viewHelpers : " + viewHelpers);
        if (globalResultConfigs != null)
        {
            for (Map.Entry<String, ResultConfig> entry : globalResultConfigs.entrySet())
            {
                ResultConfig resultConfig = entry.getValue();
                // The view is built before the duplicate check, and the key used is the
                // ResultConfig's own name, not the map entry's key.
                EmvcView view = viewResolver.createResultView(resultConfig.getType(), resultConfig);

                if (globalResults.containsKey(resultConfig.getName()))
                {
                    throw new EmvcConfigException("duplicated global result name : " + resultConfig.getName());
                }
                globalResults.put(resultConfig.getName(), view);
            }
        }
        logger.info("init emvc global bean, globalResults : " + globalResults);
        if (interceptorNames != null && interceptorNames.length > 0)
        {
            // Default interceptors are resolved only after stacks exist, so they may name
            // interceptors or stacks.
            defaultInterceptors = lookupInterceptors(interceptorNames);
        }
        logger.info("init emvc global bean, defaultInterceptors : " + defaultInterceptors);
        this.packageNames = new HashSet<String>();

        if (packageConfigs != null)
        {
            // Every package name is checked before any package bean is built, so a duplicate fails
            // startup before any package initializes.
            for (EmvcPackageConfig config : packageConfigs)
            {
                String packageName = config.getPackageName();
                if (packageNames.contains("/" + packageName))
                {
                    throw new WebRuntimeException("duplicate package defined, packageName : " + packageName);
                }
                packageNames.add("/" + packageName);
            }
            this.emvcPackageBeans = new ArrayList<EmvcPackageBean>();


            for (EmvcPackageConfig config : packageConfigs)
            {
                EmvcPackageBean packageBean = new EmvcPackageBean();
                // Each package bean receives this instance with all global registries and the full
                // packageNames set already in place.
                packageBean.init(config, beanFactory, this);
                emvcPackageBeans.add(packageBean);
                logger.info("init emvc global bean, add package : " + packageBean.getPackageName());
            }
        }

    }


    public EmvcActionInvocation getInvocation(String lookupPath) {
        // Returns null when no package configs were given, so every request falls through to the
        // default handler.
        if (emvcPackageBeans == null)
        {
            return null;
        }

        // Packages are tried in configuration order, and the first package returning an invocation
        // wins.
        for (EmvcPackageBean packageBean : emvcPackageBeans)
        {
            EmvcActionInvocation invocation= packageBean.getInvocation(lookupPath);
            if (invocation != null)
            {
                return invocation;
            }
        }
        return null;
    }

    public Map<String, InterceptorProxy> getInterceptors() {
        // Null when no interceptors were configured.
        return interceptors;
    }

    public Map<String, List<ObjectProxy>> getInterceptorStacks() {
        return interceptorStacks;
    }

    public List<EmvcPackageBean> getEmvcPackageBeans() {
        return emvcPackageBeans;
    }

    public Map<String, Object> getViewHelpers() {
        return viewHelpers;
    }

    public EmvcViewResolver getViewResolver() {
        return viewResolver;
    }

    public ObjectFactory getObjectFactory() {
        return objectFactory;
    }

    public String[] getExtensions() {
        return extensions;
    }

    public Set<String> getPackageNames() {
        return packageNames;
    }

    public String getDefaultEncoding() {
        return defaultEncoding;
    }

    public MessageFormater getFormater() {
        return formater;
    }

    public TextResource getTextResource() {
        return textResource;
    }

    public PropertyFileResource getFileResource() {
        return fileResource;
    }

    public List<ObjectProxy> getDefaultInterceptors() {
        // Null unless default interceptor names were configured.
        return defaultInterceptors;
    }
}
