/*
 * Extends Spring's web ContextLoaderListener to prepare the SOA layer before the Spring context is
 * built. On startup it works out the app name, sets up the thread context, registers application
 * info and Dubbo properties, and starts components. It then lets Spring build the root context and
 * hands that context to ApplicationContextHelper. On shutdown it destroys components before Spring
 * closes the context.
 */
package com.calmeto.g3.utils.soa.context;

import com.calmeto.g3.utils.common.InitializeUtils;
import com.calmeto.g3.utils.common.ThreadContextUtils;
import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;
import com.calmeto.g3.utils.common.threadcontext.ThreadContextType;

import javax.servlet.ServletContextEvent;

import org.apache.commons.lang.StringUtils;
import org.springframework.core.SpringVersion;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class ContextLoaderListener extends org.springframework.web.context.ContextLoaderListener{
    protected static final Logger logger = LoggerFactory.getLogger(ContextLoaderListener.class);

    public static final String INIT_PARAMETER_APP_NAME = "soa_app_name";

    @Override
    public void contextInitialized(ServletContextEvent event) {

        //get app name
        int springVersion = Integer.parseInt(SpringVersion.getVersion().substring(0, 1));
        String appName = null;
        if (springVersion > 2) {
            //spring version >= 3.x , app name == context path
            if (event.getServletContext().getContextPath().startsWith("/")) {
                appName = event.getServletContext().getContextPath().substring(1);
            } else {
                appName = event.getServletContext().getInitParameter(INIT_PARAMETER_APP_NAME);
            }
        } else {
            //spring version == 2.x , get app name from init parameter
            // 在低版本spring环境,上下文path只能通过手动配置的方式获得
            appName = event.getServletContext().getInitParameter(INIT_PARAMETER_APP_NAME);
        }
        if (StringUtils.isBlank(appName)) {
            // Startup aborts when neither source yields a name.
            throw new RuntimeException("can not acquire application name from context!");
        }

        if (ThreadContextUtils.contextInitialized()) {
            // Clears any context left on this thread so the new one carries this app's name, which
            // later lookups fall back on.
            ThreadContextUtils.clearContext();
        }
        ThreadContextUtils.initContext(appName, null, ThreadContextType.TASK);

        //init application info
        logger.info("init app info!");
        // Runs before super.contextInitialized, so Dubbo's properties and the application record
        // exist before Spring creates any bean.
        ApplicationContextHelper.initApplicationInfo(appName, event.getServletContext());

        //init components
        logger.info("init components!");
        InitializeUtils.initComponents();
        SoaInitializeUtils.initComponents();

        //super
        super.contextInitialized(event);
        WebApplicationContext context = WebApplicationContextUtils.getWebApplicationContext(event.getServletContext());
        // The helper finds the record again through this thread's class loader, so the record from
        // initApplicationInfo receives the Spring context.
        ApplicationContextHelper.setApplicationContext(context);
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        logger.info("destory components!");
        // Failures are logged, not rethrown, so Spring's own shutdown below still runs.
        try {
            InitializeUtils.destoryComponents();
            SoaInitializeUtils.destoryComponents();
        } catch (Throwable e) {
            logger.error("destor components error : " + e.getMessage(), e);
        }
        super.contextDestroyed(event);
    }

}
