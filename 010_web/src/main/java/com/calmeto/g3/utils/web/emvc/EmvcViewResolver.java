/*
 * Turns result configurations into view objects. A static registry maps each type name to a view
 * class. createResultView creates a new instance for each result, applies its configured
 * properties through the ObjectFactory, and then sets the result's value. Separate shared
 * instances exist only for the json, none and stream types, and they are exposed through
 * getDefaultViews.
 */
package com.calmeto.g3.utils.web.emvc;

import com.calmeto.g3.utils.web.emvc.config.PropertyConfig;
import com.calmeto.g3.utils.web.emvc.config.ResultConfig;
import com.calmeto.g3.utils.web.emvc.exception.EmvcConfigException;
import com.calmeto.g3.utils.web.emvc.view.ForwardView;
import com.calmeto.g3.utils.web.emvc.view.JsonView;
import com.calmeto.g3.utils.web.emvc.view.NoneView;
import com.calmeto.g3.utils.web.emvc.view.RedirectView;
import com.calmeto.g3.utils.web.emvc.view.StreamView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EmvcViewResolver {
	
	private ObjectFactory objectFactory;
	
    public static final String DISPATCHER_VIEW = "dispatcher";
    public static final String REDIRECT_VIEW = "redirect";
    public static final String JSON_VIEW = "json";
    public static final String NONE_VIEW = "none";
    public static final String STREAM_VIEW = "stream";
    
    /**
     * Type name to view class, filled once in the static block and used for every createView call.
     */
    private static Map<String,Class> views = new HashMap<String,Class>();
    
	/**
	 * Shared view instances for types that can be used without a per-result configuration. The
	 * dispatcher and redirect types have none.
	 */
	private static Map<String,EmvcView> defaultViews = new HashMap<String,EmvcView>();
    
    static{
    	views.put(DISPATCHER_VIEW,ForwardView.class);
    	views.put(REDIRECT_VIEW,RedirectView.class);
    	views.put(JSON_VIEW, JsonView.class);
    	views.put(STREAM_VIEW, StreamView.class);
    	views.put(NONE_VIEW, NoneView.class);
    	defaultViews.put(JSON_VIEW, new JsonView());
    	defaultViews.put(NONE_VIEW, new NoneView());
    	defaultViews.put(STREAM_VIEW, new StreamView());
    }
    
	
	public static Map<String,EmvcView> getDefaultViews(){
		return defaultViews;
	}
	
	public EmvcViewResolver(ObjectFactory _objectFactory){
		objectFactory = _objectFactory;
	}
	
	
	
	public EmvcView createResultView(String type,ResultConfig resultConfig) {
		
		List<PropertyConfig> properties = resultConfig.getProperties();
		EmvcView result = createView(type,properties);
		// The value is set after the properties are applied.
		result.setConfigValue(resultConfig.getValue());
		return result;
	}
	
	private EmvcView createView(String type,List<PropertyConfig> properties){
		EmvcView instance = null;
		try {
			// An unknown type makes views.get return null, and the resulting exception is wrapped,
			// like any instantiation failure, in EmvcConfigException.
			instance = (EmvcView)views.get(type).newInstance();
		} catch (Exception e) {
			throw new EmvcConfigException("create view instance fail : "+e.getMessage(),e);
		}
		// A null or empty property list skips the factory call.
		if(properties != null && !properties.isEmpty()){
			objectFactory.setProperties(instance, properties);
		}
		return instance;
	}
}
