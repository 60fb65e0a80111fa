/*
 * Holds the framework's runtime for one servlet. init builds an EmvcGlobalBean from the Spring
 * context's global config bean and the context's EmvcPackageConfig beans, then publishes this
 * object in the ServletContext. For each request, getActionInvocation strips a configured
 * extension from the lookup path and asks the global bean for a matching invocation; when there is
 * none, the caller falls back to handleRequestDefault. initActionContext and clearActionContext
 * bracket the running of an action: the first wraps multipart requests and fills the current
 * ActionContext, and the second clears that context and frees multipart resources. init must run
 * before any request method, since they all read globalBean.
 */
package com.calmeto.g3.utils.web.emvc;

import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;
import com.calmeto.g3.utils.web.emvc.config.EmvcGlobalConfig;
import com.calmeto.g3.utils.web.emvc.config.EmvcGlobalConfigDefinitionParser;
import com.calmeto.g3.utils.web.emvc.config.EmvcPackageConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.web.multipart.MultipartException;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.MultipartResolver;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;
import org.springframework.web.servlet.resource.DefaultServletHttpRequestHandler;
import org.springframework.web.util.UrlPathHelper;

public class EmvcApplicationContext {
    protected static Logger logger = LoggerFactory.getLogger(EmvcApplicationContext.class);

    public final static String EMVC_APPLICATION_KEY = "_emvc_application_key_";

    private EmvcGlobalBean globalBean;
    private final static UrlPathHelper urlPathHelper = new UrlPathHelper();
    /**
     * Created here and not reassigned in this class; checkMultipart uses it to wrap uploads and
     * cleanupMultipart uses it to release them.
     */
    private MultipartResolver multipartResolver = new CommonsMultipartResolver();
    private EmvcHandlerAdapter actionHandlerAdapter = new EmvcHandlerAdapter();
    private DefaultServletHttpRequestHandler defaultHandler = new DefaultServletHttpRequestHandler();
    private ServletContext servletContext;

    public void init(ServletContext servletContext, ApplicationContext context) {
        logger.info("init EmvcApplicationContext!!!");
        this.servletContext = servletContext;
        // DefaultServletHttpRequestHandler needs the ServletContext to locate the container's
        // default servlet before it can forward anything.
        defaultHandler.setServletContext(servletContext);
        // The cast requires the Spring context to be an AbstractApplicationContext, because its
        // bean factory is handed to the global bean; any other implementation fails here with
        // ClassCastException.
        AbstractApplicationContext acontext = (AbstractApplicationContext)context;
        EmvcGlobalConfig globalConfig = (EmvcGlobalConfig)context.getBean(EmvcGlobalConfigDefinitionParser.GLOBALCONFIBEAN_NAME);
        if (globalConfig == null)
        {
            // With no global config object, an empty default config is used, so only the package
            // configs below shape the result.
            globalConfig = new EmvcGlobalConfig();
        }
        // The package list is rebuilt from every EmvcPackageConfig bean in the context, in the
        // order the returned map yields them, and replaces whatever list the config held.
        Map<String, EmvcPackageConfig> packageConfigs = context.getBeansOfType(EmvcPackageConfig.class);
        globalConfig.setPackageConfigs(new ArrayList<EmvcPackageConfig>(packageConfigs.values()));
        globalBean = new EmvcGlobalBean();
        globalBean.init(globalConfig, acontext.getBeanFactory());
        // Registering under EMVC_APPLICATION_KEY comes last, so other components that look this
        // instance up through the ServletContext only see it after globalBean is built.
        servletContext.setAttribute(EMVC_APPLICATION_KEY, this);
    }
    /**
     * Convert the request into a multipart request, and make multipart resolver available.
     * <p>If no multipart resolver is set, simply use the existing request.
     * @param request current HTTP request
     * @return the processed request (multipart wrapper if necessary)
     * @see MultipartResolver
     */
    protected HttpServletRequest checkMultipart(HttpServletRequest request) throws MultipartException {
        if (this.multipartResolver != null && this.multipartResolver.isMultipart(request)) {
            if (!(request instanceof MultipartHttpServletRequest)) {
                // The returned wrapper is a different object from the original request, and
                // clearActionContext relies on that identity difference to decide whether to clean
                // up.
                return this.multipartResolver.resolveMultipart(request);
            }
            else {
                // A MultipartHttpServletRequest has been passed in (presumably
                // created by a MultipartFilter) -> keep it in case of another
                // forward... can't reparse the multipart request in that case.
                logger.debug("Request is already a MultipartHttpServletRequest - " +
                    "if not in a forward, this typically results from an additional MultipartFilter in web.xml");
            }
        }
        return request;
    }

    /**
     * Clean up the multipart request, removing temporary load files if necessary.
     * @param request current HTTP request
     * @see #checkMultipart
     */
    protected void cleanupMultipart(HttpServletRequest request) {
        if (request instanceof MultipartHttpServletRequest) {
            this.multipartResolver.cleanupMultipart((MultipartHttpServletRequest) request);
        }
    }

    protected void handleRequestDefault(HttpServletRequest _request, HttpServletResponse response) throws ServletException, IOException
    {
        // Used when no action matches the path, so the container's default servlet serves the
        // request instead.
        defaultHandler.handleRequest(_request, response);
    }

    protected EmvcActionInvocation getActionInvocation(HttpServletRequest request) throws Exception
    {
        // Example with extensions {"do","action"}: "/user/list.do" becomes "/user/list"; only the
        // first matching extension is removed, and a path with no match is looked up unchanged.
        String lookupPath = urlPathHelper.getLookupPathForRequest(request);
        if (globalBean.getExtensions() != null)
        {
            for (String extension : globalBean.getExtensions()) {
                if (lookupPath.endsWith("." + extension)) {
                    // Removes the extension plus one extra character for the dot.
                    lookupPath = lookupPath.substring(0, lookupPath.length() - extension.length() - 1);
                    break;
                }
            }
        }
        EmvcActionInvocation invocation = globalBean.getInvocation(lookupPath);
        if (invocation != null)
        {
            ((DefaultEmvcActionInvocation)invocation).setHandlerAdapter(actionHandlerAdapter);
            return invocation;
        }
        return null;
    }

    protected boolean isContextInitialized() {
        // A non-null current context means an outer call already set one up, so the caller neither
        // re-initializes it nor clears it.
        if (ActionContext.getContext() != null)
        {
            return true;
        }
        return false;
    }


    protected HttpServletRequest initActionContext(HttpServletRequest request,  HttpServletResponse response) {
        // Multipart wrapping happens first so the facade, the model and the upload map all see the
        // parsed wrapper rather than the raw request.
        HttpServletRequest processedRequest = checkMultipart(request);
        ActionContext.initActionContext();
        ActionContext.getContext().initMVCFacade(
                processedRequest, response, servletContext, globalBean);
        // The global default encoding applies only when the model has no encoding of its own yet.
        if (ActionContext.getContext().getModel().getEncoding() == null)
        {
            ActionContext.getContext().getModel().setEncoding(globalBean.getDefaultEncoding());
        }
        ActionContext.getContext().initViewHelpers(globalBean.getViewHelpers());
        if (processedRequest instanceof MultipartHttpServletRequest)
        {
            // Uploaded files are exposed only for multipart requests; for other requests
            // setUploadFiles is not called.
            Map<String, MultipartFile> files = ((MultipartHttpServletRequest) processedRequest).getFileMap();
            ActionContext.getContext().setUploadFiles(files);
        }
        return processedRequest;
    }

    protected void clearActionContext( HttpServletRequest processedRequest,
                                       HttpServletRequest request) {
        ActionContext.clearActionContext();
        // Cleanup runs only when checkMultipart created a new wrapper; a request that arrived
        // already wrapped is left to whoever created it.
        if (processedRequest != request) {
            cleanupMultipart(processedRequest);
        }
    }

    public EmvcGlobalBean getGlobalBean() {
        return globalBean;
    }
}
