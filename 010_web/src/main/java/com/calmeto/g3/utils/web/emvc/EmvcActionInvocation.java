/*
 * The contract handed to interceptors: invoke moves the chain on toward the action and returns its
 * String result, while the getters expose the action, its proxy and config, and the current
 * request facade.
 */
package com.calmeto.g3.utils.web.emvc;

import com.calmeto.g3.utils.web.MVCFacade;
import com.calmeto.g3.utils.web.emvc.config.ActionConfig;

public abstract interface EmvcActionInvocation {
	public abstract String invoke() throws Exception;

	public abstract Object getAction();

	public abstract ActionConfig getActionConfig();

	public abstract ActionProxy getActionProxy();

	public abstract MVCFacade getMVCFacade();
}
