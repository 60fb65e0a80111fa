/*
 * A base class for actions whose helpers hold no state of their own: each one looks up
 * ActionContext.getContext() on every call and reads or writes that context's EmvcModel. Calls
 * therefore need a context bound to the calling thread; with none, getContext returns null and the
 * call throws NullPointerException. Errors, messages and model objects added here are later copied
 * into the view context by ActionContext.initViewContext.
 */
package com.calmeto.g3.utils.web.emvc;

import com.calmeto.g3.utils.common.MessageFormater;
import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;
import com.calmeto.g3.utils.config.TextResource;
import com.calmeto.g3.utils.web.MVCFacade;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ActionSupport {
	/**
	 * The logger is created per instance from the runtime class, so subclasses log under their own
	 * class name.
	 */
	protected Logger logger = LoggerFactory.getLogger(getClass());
	private static final long serialVersionUID = -3414974220756659164L;
	/**
	 * 常用的几个视图名
	 */
	public static final String SUCCESS = "success";
	/**
	 * These are common result names. ActionProxy maps result names to views through
	 * addActionResult.
	 */
	public static final String ERROR = "error";
	public static final String INPUT = "input";

	public static final String JSON = "json";
	/**
	 * 空结果
	 */
	public static final String NONE = "none";
	/**
	 * 流视图名
	 */
	public static final String STREAM = "stream";

	public TextResource getTextResource() {
		return ActionContext.getContext().getTextResource();
	}

	public MessageFormater getFormater() {
		return ActionContext.getContext().getFormater();
	}

	public MVCFacade getMvcFacade() {
		return ActionContext.getContext().getMvcFacade();
	}

	public HttpServletRequest getRequest() {
		// The request, response and session getters go through the facade, so they also need
		// initMVCFacade to have run; otherwise they throw NullPointerException.
		return ActionContext.getContext().getMvcFacade().getRequest();
	}

	public HttpServletResponse getResponse() {
		return ActionContext.getContext().getMvcFacade().getResponse();
	}

	public HttpSession getSession() {
		return ActionContext.getContext().getMvcFacade().getHttpSession();
	}

	/**
	 * 重定向参数
	 * 
	 * @param name
	 * @param value
	 */
	public void addRedirectParam(String name, Object value) {
		// The name and value are stored on the model as a redirect parameter; what is done with
		// them is left to EmvcModel.
		ActionContext.getContext().getModel().addRedirectParam(name, value);
	}

	public void addActionError(String msg) {
		ActionContext.getContext().getModel().addActionError(msg);
	}

	public void addFiledError(String fieldName, String msg) {
		ActionContext.getContext().getModel().addFiledError(fieldName, msg);
	}

	public void addActionMessages(String msg) {
		ActionContext.getContext().getModel().addActionMessages(msg);
	}

	public void addModelObject(String key, Object value) {
		ActionContext.getContext().getModel().addModelObject(key, value);
	}

	public void setJsonModel(Object value) {
		// The value goes into the model's JSON slot, which is separate from the named model
		// objects.
		ActionContext.getContext().getModel().setJsonObject(value);
	}

	public String getFieldError(String name) {
		return ActionContext.getContext().getModel().getFieldError(name);
	}

	public List<String> getActionErrors() {
		return ActionContext.getContext().getModel().getActionErrors();
	}

	public Map<String, String> getFieldErrors() {
		return ActionContext.getContext().getModel().getFieldErrors();
	}

	public List<String> getActionMessages() {
		return ActionContext.getContext().getModel().getActionMessages();
	}

	public Map<String, Object> getModelObjects() {
		return ActionContext.getContext().getModel().getModelObjects();
	}

	public EmvcModel getModel() {
		return ActionContext.getContext().getModel();
	}

	public void setInputStream(InputStream inputStream) {
		// The stream is only handed to the model; nothing here reads or closes it.
		ActionContext.getContext().getModel().setInputStream(inputStream);
	}

}
