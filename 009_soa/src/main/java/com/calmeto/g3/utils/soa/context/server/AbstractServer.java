/*
 * Works out which HTTP ports the hosting servlet container listens on, and caches the list in the
 * protected ports field so later calls return the same list object. A numeric server.http.port
 * system property wins outright. Otherwise the platform MBean server is searched for connector
 * MBeans whose protocol attribute is HTTP/1.1, and each of their port keys is collected.
 * Subclasses share the ports and context fields and may append to the list after calling this
 * method.
 */
package com.calmeto.g3.utils.soa.context.server;

import com.calmeto.g3.utils.common.StringUtils;
import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.Query;
import javax.servlet.ServletContext;

/**
 * 服务器抽象类
 */
public abstract class AbstractServer implements Server{

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    protected ServletContext context;

    protected List<Integer> ports = null;

    public AbstractServer(ServletContext context){
        this.context = context;
    }

    @Override
    public List<Integer> getPorts() {
        // Once built, the list is returned as is, even when empty, so the lookup itself runs once
        // per instance.
        if (ports != null) {
            return ports;
        }
        ports = new ArrayList<Integer>();
        String fixedPort = System.getProperty("server.http.port");
        if (StringUtils.isNotBlank(fixedPort) && StringUtils.isNumeric(fixedPort)) {
            ports.add(Integer.parseInt(fixedPort));
            return ports;
        }
        try {
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            logger.info(mbs.queryNames(null, null).toString());

            Set<ObjectName> connectors = mbs.queryNames(new ObjectName("*:type=Connector,*"),
                    Query.match(Query.attr("protocol"), Query.value("HTTP/1.1")));
            for (Iterator<ObjectName> i = connectors.iterator(); i.hasNext(); ) {
                ObjectName connector = i.next();
                String strPort = connector.getKeyProperty("port");
                // Connectors with no port key, or with one that is not all digits, are skipped.
                if (strPort != null && strPort.matches("[0-9]+")) {
                    ports.add(Integer.parseInt(strPort));
                }
            }
        } catch (Exception e) {
            // Any failure, such as a bad pattern or query error, is only logged, and the ports
            // gathered up to that point are returned.
            logger.warn(e.getMessage());
        }
        return ports;
    }

}
