/*
 * Extends the shared port lookup for Jetty and only steps in when that lookup finds nothing. It
 * then tries, in order, connector ports read by reflection through the context, the
 * jetty.http.port or jetty.port system properties, and finally 8080. Results are appended to the
 * inherited cached list, so on a later call the superclass returns a non-empty list and these
 * fallbacks are skipped.
 */
package com.calmeto.g3.utils.soa.context.server;

import com.calmeto.g3.utils.common.BeanUtils;
import com.calmeto.g3.utils.common.StringUtils;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;

/**
 * 服务器获取器 - Jetty
 *
 */
public class JettyServer extends AbstractServer {

    private static final int DEFAULT_JETTY_PORT = 8080;

    public JettyServer(ServletContext context) {
        super(context);
    }

    @Override
    public List<Integer> getPorts() {
        super.getPorts();

        // Only an empty result from the superclass triggers the Jetty-specific sources.
        if(this.ports.isEmpty()) {
            List<Integer> contextPorts = getPortsFromContext();
            if (null != contextPorts && !contextPorts.isEmpty()) {
                this.ports.addAll(contextPorts);
                return this.ports;
            }

            // -Djetty.http.port=8989
            String jettyPort = System.getProperty("jetty.http.port", System.getProperty("jetty.port"));
            // jetty.http.port takes precedence, and jetty.port is read only when the first is
            // unset.
            if (StringUtils.isNotBlank(jettyPort)) {
                this.ports.add(Integer.parseInt(jettyPort));
            } else {
                this.ports.add(DEFAULT_JETTY_PORT);
            }
        }
        return this.ports;
    }

    /**
     * Walks context.contextHandler.server.connectors. It returns null if any step is null, if the
     * last value is not an Object array, or if reflection throws. Otherwise it keeps each
     * connector port that is an Integer, so the list may be empty.
     */
    private List<Integer> getPortsFromContext(){
        String[] props = {"contextHandler", "server", "connectors"};
        try {
            Object bean = context;
            for (String prop : props){
                bean = BeanUtils.getProperty(bean, prop);
                if (bean == null){
                    return null;
                }
            }
            if (bean instanceof Object[]){
                List<Integer> ports = new ArrayList<Integer>();
                for (Object connector : (Object[]) bean){
                    Object port = BeanUtils.getProperty(connector, "port");
                    if (port instanceof Integer) {
                        ports.add((Integer)port);
                    }
                }
                return ports;
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }
}
