/*
 * Uses the shared system-property and connector-MBean port lookup unchanged.
 */
package com.calmeto.g3.utils.soa.context.server;

import javax.servlet.ServletContext;

/**
 * 服务器获取器 - Tomcat
 *
 */
public class TomcatServer extends AbstractServer {

    public TomcatServer(ServletContext context){
        super(context);
    }

}
