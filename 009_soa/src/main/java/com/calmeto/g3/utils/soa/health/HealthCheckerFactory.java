/*
 * During init, finds the Dubbo extension registered as health, strips any wrappers around it, and
 * exports every registered HealthChecker extension through it so each gets its own HTTP path. Any
 * failure at any stage is only logged, and checkers not yet exported stay unexported. destroy does
 * nothing.
 */
package com.calmeto.g3.utils.soa.health;

import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.rpc.Protocol;
import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;
import com.calmeto.g3.utils.soa.component.Component;

import java.lang.reflect.Field;

public class HealthCheckerFactory implements Component {

    protected static final Logger logger = LoggerFactory.getLogger(HealthCheckerFactory.class);

    public HealthCheckerFactory() {}

    @Override
    public void init() {
        try {
            ExtensionLoader<HealthChecker> extensionLoader = ExtensionLoader.getExtensionLoader(HealthChecker.class);
            ExtensionLoader<Protocol> protocolLoader = ExtensionLoader.getExtensionLoader(Protocol.class);

            // unwrap protocol wrappers until the HealthProtocol itself is reached
            Object protocol = protocolLoader.getExtension("health");
            // Each wrapper must declare a field named protocol that holds its delegate. A wrapper
            // without one throws NoSuchFieldException, which ends the whole init through the catch
            // below.
            while(protocol!=null && !(protocol instanceof HealthProtocol)){
                Field f = protocol.getClass().getDeclaredField("protocol");
                f.setAccessible(true);
                protocol = f.get(protocol);
            }

            if (protocol != null) {
                HealthProtocol healthProtocol = (HealthProtocol)protocol;
                // Every supported extension name is exported, each through its own export call.
                for (String name : extensionLoader.getSupportedExtensions()) {
                    HealthChecker healthChecker = extensionLoader.getExtension(name);
                    healthProtocol.export(healthChecker);
                }
            }
        } catch (Throwable t) {
            logger.error("", t);
        }
    }

    @Override
    public void destroy() {

    }

}
