/*
 * Scans every singleton bean in the factory and its ancestor factories. For each interface of a
 * bean whose package is servicePackage or lies below it, the interface and the bean go to a
 * subclass's doExportServices. Spring calls setBeanFactory before afterPropertiesSet, so the scan
 * runs once the factory and servicePackage are both set.
 */
package com.calmeto.g3.utils.rmi;

import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.util.ClassUtils;

/**
 * 按包导出远程服务
 * 
 * 在 Spring 上下文（含父上下文）中查找实现了 servicePackage 包（及其子包）下接口的 bean，
 * 每个接口交给 doExportServices 以 "/" + 接口简单类名 注册一个导出 bean。
 * 配合 DispatcherServlet（如映射到 /hessian/*、/httpinvoke/*）的 BeanNameUrlHandlerMapping 使用，
 * 服务地址即为 .../hessian/接口简单类名、.../httpinvoke/接口简单类名。
 */
public abstract class ServicePackageExporter implements BeanFactoryAware, InitializingBean {

    private static Logger LOGGER = LoggerFactory.getLogger(ServicePackageExporter.class);

    protected ConfigurableListableBeanFactory beanFactory;

    private String servicePackage;

    public void setServicePackage(String servicePackage) {
        this.servicePackage = servicePackage;
    }

    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        // The cast throws ClassCastException when Spring supplies a factory that is not a
        // ConfigurableListableBeanFactory.
        this.beanFactory = (ConfigurableListableBeanFactory) beanFactory;
    }

    @Override
    public void afterPropertiesSet() {
        // The two false flags leave out non-singleton beans and avoid eager initialisation while
        // types are matched.
        String[] beanNames = BeanFactoryUtils.beanNamesForTypeIncludingAncestors(beanFactory, Object.class, false, false);
        for (String beanName : beanNames) {
            Class<?> beanType = beanFactory.getType(beanName);
            // getType gives null when a bean's type cannot be worked out without creating it, and
            // such beans are skipped.
            if (beanType == null) {
                continue;
            }
            for (Class<?> clz : ClassUtils.getAllInterfacesForClassAsSet(beanType)) {
                String pkg = ClassUtils.getPackageName(clz);
                // The added "." keeps a sibling package such as com.a.demo2 from matching
                // servicePackage com.a.demo, while com.a.demo.sub still matches.
                if (pkg.equals(servicePackage) || pkg.startsWith(servicePackage + ".")) {
                    LOGGER.info("found service bean:" + beanName + ", interface:" + clz.getName());
                    // A bean with two matching interfaces is exported twice, once under each
                    // interface's simple name.
                    doExportServices("/" + clz.getSimpleName(), clz, beanFactory.getBean(beanName));
                }
            }
        }
    }

    /**
     * 以 serviceName 注册 clz 接口的导出 bean，serviceInstance 为实现该接口的 bean
     */
    public abstract void doExportServices(String serviceName, Class clz, Object serviceInstance);
}
