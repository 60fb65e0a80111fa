/*
 * Builds one package's URL table from its config and turns each request path into an invocation.
 * init must run first: it sets globalBean, creates an ActionProxy for every action, attaches
 * result views and per-action interceptors, and registers each action under one or more URLs,
 * throwing on any conflict. getInvocation then looks the path up and picks interceptors by
 * precedence: the action's own, then the package defaults, then the global defaults.
 */
package com.calmeto.g3.utils.web.emvc;

import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;
import com.calmeto.g3.utils.web.emvc.config.ActionConfig;
import com.calmeto.g3.utils.web.emvc.config.EmvcPackageConfig;
import com.calmeto.g3.utils.web.emvc.config.ResultConfig;
import com.calmeto.g3.utils.web.emvc.exception.EmvcConfigException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

public class EmvcPackageBean {
	
	protected Logger logger = LoggerFactory.getLogger(EmvcPackageBean.class);

	/**
	 * Keys are request paths. Package "shop" with action "list" gives "/shop/list", and its
	 * nameless action gives both "/shop/" and "/shop". In the default package an action gives
	 * "/list" and the nameless action gives "/".
	 */
	private Map<String,ActionProxy> urlMap = new HashMap<String,ActionProxy>();
	
	//default interceptor for package
	private List<ObjectProxy> defaultInterceptors;
	
	private String packageName;
	
	private EmvcGlobalBean globalBean;
	
	public EmvcPackageBean(){
		super();
	}
	
	//is default package
	public boolean isDefaultPackage(){
		if(packageName != null && !"".equals(packageName) && !"/".equals(packageName)){
			return false;
		}
		return true;
	}
	
	/**
	 * Registers the package's nameless action. A second nameless action in the same package hits
	 * the existing key and throws.
	 */
	private void addDefaultUrlMapping(ActionProxy actionProxy){
		String urlWithSlash = null;
		String urlWithoutSlash = null;
		if(isDefaultPackage()){
			urlWithSlash = "/";
		}else{
			urlWithSlash = "/"+packageName+"/";
			urlWithoutSlash = "/"+packageName;
		}
		//check default action
		if(urlMap.containsKey(urlWithSlash)){
			throw new RuntimeException("duplicate default action defined in package : "+packageName);
		}
		
		if(urlWithSlash != null && urlMap.containsKey(urlWithoutSlash)){
			throw new RuntimeException("duplicate default action defined in package : "+packageName);
		}
		
		logger.debug("add url mapping, url["+urlWithSlash+"] action["+actionProxy+"]");
		urlMap.put(urlWithSlash,actionProxy);
		
		if(urlWithoutSlash != null){
			logger.debug("add url mapping, url["+urlWithoutSlash+"] action["+actionProxy+"]");
			urlMap.put(urlWithoutSlash,actionProxy);
		}
	}
	
	/**
	 * Throws if the url is found in the global package-name set or is already mapped in this
	 * package.
	 */
	private void addUrlMapping(ActionProxy actionProxy,String actionName,Set<String> packageNames){
		String url = null;
		if(isDefaultPackage()){
			url = "/"+actionName;			
		}else{
			url = "/"+packageName+"/"+actionName;
		}
		if(packageNames.contains(url)){
			throw new RuntimeException("action url conflict with packageName : "+url);
		}
		//check duplicate urlmapping
		if(urlMap.containsKey(url)){
			throw new RuntimeException("duplicate action defined, actionName : "+actionName+", packageName : "+packageName);
		}
		logger.debug("add url mapping, url["+url+"] action["+actionProxy+"]");
		urlMap.put(url,actionProxy);
	}
	
	/**
	 * Returns null when the path is not mapped. Each call builds a new invocation, and the action
	 * comes from getTarget, which may create a fresh object.
	 */
	public EmvcActionInvocation getInvocation(String lookupPath){
		ActionProxy proxy = urlMap.get(lookupPath);
		if(proxy == null){
			return null;
		}
		DefaultEmvcActionInvocation invocation = new DefaultEmvcActionInvocation();
		invocation.setAction(proxy.getTarget());
		invocation.setActionProxy(proxy);
		List<ObjectProxy> interceptors = proxy.getInterceptors();
		// An action-level list, even an empty one, takes precedence. Only null falls back to the
		// package defaults and then to the global defaults.
		if(interceptors == null){
			interceptors = defaultInterceptors;
		}
		
		if(interceptors == null){
			interceptors = globalBean.getDefaultInterceptors();
		}
		
		if(interceptors != null){
			// Interceptors are added last to first: for [A, B, C], addInterceptor receives C, then
			// B, then A.
			for(int i=interceptors.size()-1;i>=0;i--){
				invocation.addInterceptor((EmvcInterceptor)interceptors.get(i).getTarget());
			}
		}
		return invocation;
	}

	public void init(EmvcPackageConfig emvcPackageConfig,ConfigurableListableBeanFactory beanFactory,EmvcGlobalBean globalBean) {
		this.globalBean = globalBean;
		ObjectFactory objectFactory = globalBean.getObjectFactory();
		
		//all package names
		Set<String> packageNames = globalBean.getPackageNames();

		List<ActionConfig> actionConfigs = emvcPackageConfig.getActions();
		
		//package interceptors
		String[] interceptorNames = emvcPackageConfig.getDefaultInterceptors();
		
		packageName = emvcPackageConfig.getPackageName();
		// A blank or whitespace-only name is normalised to "/", so isDefaultPackage reports true.
		if(packageName == null || packageName.trim().length() == 0){
			packageName = "/";
		}
		
		if(actionConfigs != null){
			for(ActionConfig config : actionConfigs){
				String actionName = config.getName();
				ActionProxy actionProxy = objectFactory.createActionProxy(config);
				
				if(config.getResults() != null){
					//results
					for(Map.Entry<String,ResultConfig> entry : config.getResults().entrySet()){
						ResultConfig resultConfig = entry.getValue();
						// Result names must be unique within an action, and a repeated name raises
						// EmvcConfigException.
						if(actionProxy.getActionResult(resultConfig.getName()) != null){
							throw new EmvcConfigException("duplicated action result : " + resultConfig.getName()
									+ ", in action : " + config.getName() + " , package : " +packageName);
						}
						EmvcView result = globalBean.getViewResolver().createResultView(resultConfig.getType(),resultConfig);
						actionProxy.addActionResult(resultConfig.getName(),result);
					}
				}
				
				
				if(config.getInterceptors() != null){
					List<ObjectProxy> actionInterceptors = globalBean.lookupInterceptors(config.getInterceptors());
					actionProxy.setInterceptors(actionInterceptors);
				}
				
				// A blank action name marks the package's default action.
				if(actionName == null || actionName.trim().length() == 0){
					//default action
					addDefaultUrlMapping(actionProxy);
				}else{
					addUrlMapping(actionProxy,actionName,packageNames);
				}
			}
		}
		
		// Package defaults are looked up after the actions are registered, which is fine because
		// they are only read in getInvocation. A missing or empty list leaves the field null, so
		// the global defaults apply.
		if(interceptorNames != null && interceptorNames.length > 0){
			defaultInterceptors = globalBean.lookupInterceptors(interceptorNames);
		}
	}

	public Map<String, ActionProxy> getUrlMap() {
		return urlMap;
	}

	public String getPackageName() {
		return packageName;
	}
	
}
