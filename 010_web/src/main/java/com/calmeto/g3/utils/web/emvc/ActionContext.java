/*
 * Holds one request's MVC state per thread: the request facade, the shared formatter and
 * resources, the action model, the view context and free-form params. initActionContext binds a
 * new instance to the current thread and clearActionContext unbinds it. initMVCFacade must run
 * before initViewHelpers, initViewContext or setUploadFiles, since they read the facade. The view
 * context gathers helper objects and model contents so views can read them by the key constants
 * declared here.
 */
package com.calmeto.g3.utils.web.emvc;

import com.calmeto.g3.utils.common.MessageFormater;
import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;
import com.calmeto.g3.utils.common.resource.PropertyFileResource;
import com.calmeto.g3.utils.config.TextResource;
import com.calmeto.g3.utils.web.MVCFacade;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 保存了当前线程的请求上下文的工具类 基础工具
 */
public class ActionContext {
	protected static Logger logger = LoggerFactory.getLogger(ActionContext.class);
	/**
	 * token在http请求中的键名
	 */
	public static final String TOKEN_KEY = "_emvc_http_token";
	/**
	 * 在线程中的key
	 */
	public static final String ACTIONCONTEXT_THREAD_KEY = "com.calmeto.g3.utils.web.springmvc.ActionContext";
	/**
	 * These keys are the names under which initViewContext exposes the model's errors and messages
	 * to views; ctxPath goes into request attributes instead.
	 */
	public static final String ACTION_ERROR_KEY = "actionError";
	public static final String FIELD_ERROR_KEY = "fieldError";
	public static final String ACTION_MESSAGE_KEY = "actionMessage";
	public static final String CONTEXT_PATH_KEY = "ctxPath";
	/**
	 * These keys are the names initViewHelpers uses for the servlet objects and helpers it puts
	 * into the view context.
	 */
	public static final String HTTP_REQUEST_KEY = "_request";
	public static final String HTTP_RESPONSE_KEY = "_response";
	public static final String HTTP_SESSION_KEY = "_session";
	/**
	 * 格式化工具对象
	 */
	public static final String MESSAGE_FORMATER_KEY = "_formater";
	/**
	 * 资源文件
	 */
	public static final String TEXT_RESOURCE_KEY = "_textResource";
	/**
	 * 文件工具类
	 */
	public static final String FILE_RESOURCE_KEY = "_fileResource";
	/**
	 * servlet容器
	 */
	public static final String SERVLET_CONTEXT_KEY = "_servletContext";
	/**
	 * actionContext 对象要扔到view里
	 */
	public static final String ACTION_CONTEXT_KEY = "_context";
	/**
	 * The formatter and both resources are copied from the global bean on every initMVCFacade
	 * call.
	 */
	private MessageFormater formater;
	private TextResource textResource;
	private PropertyFileResource fileResource;
	private MVCFacade mvcFacade;
	private Map<String, Object> viewHelpers;
	/**
	 * 视图内容上下文
	 */
	private ViewContext viewContext = new ViewContext();
	/**
	 * action的数据模型
	 */
	private EmvcModel model = new EmvcModel();
	/**
	 * Per-request values set and read by name. Being a HashMap, a repeated name replaces the
	 * earlier value, and an unknown name reads as null.
	 */
	private Map<String, Object> contextParams = new HashMap<String, Object>();
 
	public void initMVCFacade(HttpServletRequest request,HttpServletResponse response, ServletContext servletContext,EmvcGlobalBean globalBean) {
		// 初始化MVCFacade（request response servletContext）
		if (mvcFacade == null) {
			// The facade and model encoding are set only on the first call. Later calls keep the
			// first request, response and encoding, while the global helpers below are refreshed
			// each time.
			this.mvcFacade = new MVCFacade(request, response, servletContext);
			// The request's character encoding is null when the client declared none, and that
			// null is passed to the model.
			this.model.setEncoding(request.getCharacterEncoding());
		}
		// 设置格式化工具 资源文件 资源文件操作工具
		this.formater = globalBean.getFormater();
		this.textResource = globalBean.getTextResource();
		this.fileResource = globalBean.getFileResource();
	}

	/**
	 * 传入文件相关
	 * @param uploadFiles
	 */
	public void setUploadFiles(Map uploadFiles) {
		// initMVCFacade must run first; otherwise mvcFacade is null and this throws
		// NullPointerException.
		mvcFacade.setUploadFiles(uploadFiles);
	}

	public MessageFormater getFormater() {
		return formater;
	}

	public TextResource getTextResource() {
		return textResource;
	}

	public PropertyFileResource getFileResource() {
		return fileResource;
	}

	public EmvcModel getModel() {
		return model;
	}

	public MVCFacade getMvcFacade() {
		return mvcFacade;
	}
	public static ActionContext getContext() {
		// Returns null when initActionContext has not run on this thread, or after
		// clearActionContext.
		return threadContext.get();
	}
	//设置到 thread context中
	public static void initActionContext() {
		logger.debug("initActionContext");
		// Replaces any context already bound to this thread with a new, empty one.
		threadContext.set(new ActionContext());
	}
	//从thread context中删除
	public static void clearActionContext() {
		logger.debug("clearActionContext");
		// Must run at the end of each request so that a pooled thread does not keep the previous
		// request's context.
		threadContext.remove();
	}
	//初始化要放到view中的对象  request  response session  servletContext formater textResource  fileResource和 this
	public void initViewHelpers(Map<String, Object> helpers) {
		// Rebuilt on each call. The standard entries go in first so caller helpers override them:
		// a helper keyed "_request" replaces the servlet request.
		this.viewHelpers = new HashMap<String, Object>();
		this.viewHelpers.put(HTTP_REQUEST_KEY, mvcFacade.getRequest());
		this.viewHelpers.put(HTTP_RESPONSE_KEY, mvcFacade.getResponse());
		this.viewHelpers.put(HTTP_SESSION_KEY, mvcFacade.getHttpSession());
		this.viewHelpers.put(SERVLET_CONTEXT_KEY, mvcFacade.getServletContext());
		this.viewHelpers.put(MESSAGE_FORMATER_KEY, this.formater);
		this.viewHelpers.put(TEXT_RESOURCE_KEY, this.textResource);
		this.viewHelpers.put(FILE_RESOURCE_KEY, this.fileResource);
		this.viewHelpers.put(ACTION_CONTEXT_KEY, this);
		if (helpers != null) {
			this.viewHelpers.putAll(helpers);
		}
		//helper  放入到 viewContext中
		this.viewContext.addContextValues(this.viewHelpers);
	}
    //初始化view上下文，就是将一些参数全部放到  view中
	public void initViewContext() {
		//ctxPath放入到request中
		mvcFacade.getRequest().setAttribute(CONTEXT_PATH_KEY, mvcFacade.getRequest().getContextPath());
		//modelObjects  放入到  viewContext中
		this.viewContext.addContextValues(this.model.getModelObjects());
		// The errors and messages are added as whole collections under fixed keys, next to the
		// individual model objects added just before.
		this.viewContext.addContextValue(ACTION_ERROR_KEY, this.model.getActionErrors());
		this.viewContext.addContextValue(FIELD_ERROR_KEY, this.model.getFieldErrors());
		this.viewContext.addContextValue(ACTION_MESSAGE_KEY, this.model.getActionMessages());
	}

	public ViewContext getViewContext() {
		return viewContext;
	}

	public void setContextParam(String name, Object value) {
		this.contextParams.put(name, value);
	}

	public Object getContextParam(String name) {
		return this.contextParams.get(name);
	}
	
	/**
	 * initialValue returns null, so on threads where nothing was bound getContext yields null
	 * instead of creating a context.
	 */
	private static ThreadLocal<ActionContext> threadContext = new ThreadLocal<ActionContext>(){
		protected ActionContext initialValue() {
			return null;
		}
	};
}
