/*
 * Servlet whose only work happens in init: it makes the monitor helper singleton load, which
 * registers the monitoring models when the container initialises this servlet.
 */
package com.calmeto.g3.utils.common.monitor.models.servlet;

import com.calmeto.g3.utils.common.monitor.models.util.InitializationHelper;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.log4j.Logger;

/**
 * 应用初始化Servlet
 */
public class InitializationServlet extends HttpServlet{
    
	private static final long serialVersionUID = 119350222612349351L;
	
	private static Logger logger = Logger.getLogger(InitializationServlet.class);
    
    public void init() throws ServletException{
        logger.info("start jmx monitor init...");
        // The helper builds its instance eagerly, so this first call triggers the registrations
        // and any later call just returns the same object.
        InitializationHelper.getInstance();
        logger.info("jmx monitor init completed!");
    }
}
