/*
 * Registers three monitoring models (application status, server resource access operation and JVM)
 * with Registry when the class is first loaded and its static instance is built. Each registration
 * has its own try/catch, so a failure in one is logged and the rest still run. The constructor
 * also catches anything init throws, so loading this class does not fail because of a registration
 * error. Callers only need getInstance to start it.
 */
package com.calmeto.g3.utils.common.monitor.models.util;

import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;
import com.calmeto.g3.utils.common.monitor.models.model.ApplicationStatusModel;
import com.calmeto.g3.utils.common.monitor.models.model.JVMModel;
import com.calmeto.g3.utils.common.monitor.models.model.ServerResourceAccessOperation;
import com.calmeto.g3.utils.management.core.Registry;

/**
 * 应用初始化工具类
 */
public class InitializationHelper {
	
	private static final Logger logger = LoggerFactory.getLogger(InitializationHelper.class);
	
	/**
	 * Built during class initialisation, so the JVM runs the constructor, and with it the
	 * registrations, once per class loader.
	 */
	private static final InitializationHelper instance = new InitializationHelper();
	
	private InitializationHelper(){
		try {
			init();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	public static InitializationHelper getInstance(){
		return instance;
	}
    
    /**
     * Registration order is application status, then server resource operation, then JVM. Each
     * step builds its own model and Registry and uses no result of the others.
     */
    private void init(){
        initAppStatusMonitor();
        initServerResourceAccessOperation();
        initJVMMonitor();
    }
    
    private void initAppStatusMonitor(){
        ApplicationStatusModel appStatusModel = new ApplicationStatusModel();
        try {
            // A new Registry wraps each model. If register fails the error is only logged and that
            // model stays unregistered.
            new Registry(appStatusModel).register(true);
        } catch (Exception e) {
        	logger.error(e.getMessage(), e);
        }
    }
    
    private void initServerResourceAccessOperation(){
        ServerResourceAccessOperation operation = new ServerResourceAccessOperation();
        try {
            new Registry(operation).register(true);
        } catch (Exception e) {
        	logger.error(e.getMessage(), e);
        }
    }
    
    private void initJVMMonitor(){
        JVMModel jvmModel = new JVMModel();
        try {
            new Registry(jvmModel).register(true);
        } catch (Exception e) {
        	logger.error(e.getMessage(), e);
        }
    }
}
