/*
 * Picks the port lookup for the running container. It returns a JettyServer when the context's
 * server info contains jetty in any case, and a TomcatServer otherwise, including for a null
 * context or when reading the server info throws and is logged.
 */
package com.calmeto.g3.utils.soa.context.server;

import com.calmeto.g3.utils.common.StringUtils;
import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;

import javax.servlet.ServletContext;

/**
 * 服务检测器工厂实现类
 */
public class ServerDetectFactory {

    protected static final Logger LOGGER = LoggerFactory.getLogger(ServerDetectFactory.class);

    public static Server detect(final ServletContext context) {
        try {
            if (context != null && StringUtils.containsIgnoreCase(context.getServerInfo(), "jetty")){
                return new JettyServer(context);
            }
        } catch (Exception e) {
            LOGGER.error("", e);
        }
        return new TomcatServer(context);
    }
}
