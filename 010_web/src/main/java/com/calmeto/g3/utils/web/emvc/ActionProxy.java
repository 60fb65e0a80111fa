/*
 * An ObjectProxy for an action that also carries the action's config, a map from result name to
 * the view to render, and the interceptor proxies to apply.
 */
package com.calmeto.g3.utils.web.emvc;

import com.calmeto.g3.utils.web.emvc.config.ActionConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * action对象的代理，保存其配置、结果视图和拦截器
 */
public class ActionProxy extends ObjectProxy {
	private ActionConfig config;
	private Map<String, EmvcView> results;
	private List<ObjectProxy> interceptors;

	public void setConfig(ActionConfig _config) {
		this.config = _config;
	}

	public ActionConfig getConfig() {
		return this.config;
	}

	public void addActionResult(String name, EmvcView resultView) {
		// The map is created on the first add; adding an existing name replaces its view.
		if (this.results == null) {
			this.results = new HashMap<String, EmvcView>();
		}
		this.results.put(name, resultView);
	}

	public EmvcView getActionResult(String name) {
		// With no results added, every lookup returns null, the same as for an unknown name.
		if (this.results == null) {
			return null;
		}
		return this.results.get(name);
	}

	public List<ObjectProxy> getInterceptors() {
		return interceptors;
	}

	public void setInterceptors(List<ObjectProxy> interceptors) {
		this.interceptors = interceptors;
	}
}
