/*
 * Checks every Spring ApplicationContext known to ApplicationContextHelper. A running Lifecycle
 * context adds nothing. A missing or stopped context makes the level ERROR, and a context that is
 * not a Lifecycle makes it UNKNOWN only if nothing worse was found first. The problem messages are
 * joined with ", " and each is also logged as a warning.
 */
package com.calmeto.g3.utils.soa.health.status;

import com.alibaba.dubbo.common.status.Status;
import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;
import com.calmeto.g3.utils.soa.context.ApplicationContextHelper;

import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.springframework.context.Lifecycle;

public class SpringStatusChecker extends AbstractStatusChecker {
    private final static Logger logger = LoggerFactory.getLogger(SpringStatusChecker.class);

    @Override
    public Status check() {
        Map<String, ApplicationContext> contexts = ApplicationContextHelper.getAllContext();
        if (contexts.isEmpty()) {
            // With no contexts registered at all the level is UNKNOWN and there is no message.
            return new Status(Status.Level.UNKNOWN);
        }
        Status.Level level = Status.Level.OK;
        StringBuilder buf = new StringBuilder();
        for (Map.Entry<String, ApplicationContext> ctx : contexts.entrySet()) {
            String message = null;
            ApplicationContext context = ctx.getValue();
            if (context == null) {
                message = ctx.getKey() + " : ApplicationContext is not initialized";
                // ERROR is never lowered by later contexts, because the UNKNOWN branch runs only
                // while the level is still OK.
                level = Status.Level.ERROR;
            } else if (context instanceof Lifecycle){
                if (((Lifecycle) context).isRunning()) {
                    // Running contexts are skipped entirely, so a fully healthy set yields OK with
                    // an empty message.
                    continue; // next
                } else {
                    message = ctx.getKey() + " : ApplicationContext is not running";
                    level = Status.Level.ERROR;
                }
            } else if (level == Status.Level.OK){
                message = ctx.getKey() + " : ApplicationContext is not a instance of Lifecycle ";
                level = Status.Level.UNKNOWN;
            }

            if (buf.length() > 0){
                buf.append(", ");
            }
            buf.append(message);
            logger.warn(message);
        }
        return new Status(level, buf.toString());
    }

}
