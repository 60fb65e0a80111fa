/*
 * A Spring FrameworkServlet that routes each request either to an emvc action or to the
 * container's default servlet. onRefresh rebuilds the EmvcApplicationContext each time Spring
 * refreshes the web context. doService looks up an invocation, sets up the per-request
 * ActionContext unless one is already active, checks the optional form token, runs the action and
 * renders its result view. Any exception from those steps becomes an HTTP 500 response.
 */
package com.calmeto.g3.utils.web.emvc;

import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;
import com.calmeto.g3.utils.web.MVCFacade;
import com.calmeto.g3.utils.web.WebRuntimeException;
import com.calmeto.g3.utils.web.emvc.exception.TokenInvalidException;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.ApplicationContext;
import org.springframework.web.servlet.FrameworkServlet;
import org.springframework.web.servlet.i18n.AcceptHeaderLocaleResolver;

public class EmvcDispatcherServlet extends FrameworkServlet {
    protected static Logger logger = LoggerFactory.getLogger(EmvcDispatcherServlet.class);

    //默认使用AcceptHeaderLocaleResolver
    private AcceptHeaderLocaleResolver localeResolver = new AcceptHeaderLocaleResolver();

    private EmvcApplicationContext emvcApplicationContext;

    @Override
    protected void onRefresh(ApplicationContext context) {
        // init app context
        emvcApplicationContext = new EmvcApplicationContext();
        emvcApplicationContext.init(this.getServletContext(), context);
    }

    @Override
    protected void doService(HttpServletRequest _request, HttpServletResponse response)
            throws Exception {
        HttpServletRequest processedRequest = _request;
        // The lookup uses the original request; multipart wrapping only happens later, for matched
        // actions.
        EmvcActionInvocation invocation = emvcApplicationContext.getActionInvocation(_request);
        if (invocation == null)
        {
            emvcApplicationContext.handleRequestDefault(_request, response);
            return;
        }
        String resultName = null;
        // This flag is remembered so that the finally block clears only a context this call
        // created, and leaves an outer caller's context intact.
        boolean contextAlreadyInitialized = emvcApplicationContext.isContextInitialized();
        if (!contextAlreadyInitialized){
            processedRequest = emvcApplicationContext.initActionContext(_request, response);

        }

        try {
            checkToken(ActionContext.getContext().getMvcFacade());
            resultName = invocation.invoke();

            // A null result from the action maps to NONE_VIEW, so view resolution still runs.
            if (resultName == null) resultName = EmvcViewResolver.NONE_VIEW;

            ActionContext.getContext().initViewContext();
            executeView(
                    invocation.getActionProxy(), resultName, processedRequest, response);
        } catch (Exception e) {
            // The exception is stored under the standard servlet error attribute for error pages;
            // sendError throws IllegalStateException if the response was already committed.
            processedRequest.setAttribute("javax.servlet.error.exception", e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,e.getMessage());
        }
        finally {
            if (!contextAlreadyInitialized){
                emvcApplicationContext.clearActionContext(processedRequest, _request);
            }
        }
    }

    /**
     * Enforces a one-time token: a request without the token parameter skips the check; otherwise
     * the value must equal the session copy (a missing session copy also fails), and on a match
     * the session copy is removed, so the same token fails if it is submitted again.
     */
    protected void checkToken(MVCFacade mvcFacade)
    {
        Object token = mvcFacade.getRequestParams().getParam(ActionContext.TOKEN_KEY);
        if (token != null)
        {
            Object tokenInSession = mvcFacade.getHttpSession().getAttribute(ActionContext.TOKEN_KEY);
            if (!token.equals(tokenInSession))
            {
                throw new TokenInvalidException("token in request : " + token + " , token in session : " +
                                                tokenInSession);
            }
            mvcFacade.getHttpSession().removeAttribute(ActionContext.TOKEN_KEY);
        }
    }

    protected  EmvcView executeView(ActionProxy actionProxy, String result, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        EmvcModel model = ActionContext.getContext().getModel();
        // The action's own result names take precedence; global results, which include the default
        // views, are consulted only when the action defines none for this name.
        EmvcView resultView = actionProxy.getActionResult(result);
        if (resultView == null)
        {
            resultView = emvcApplicationContext.getGlobalBean().getGlobalResult(result);
        }
        if (resultView == null)
        {
            throw new WebRuntimeException("no result defined : " + result);
        }
        resultView.execute(model, request, response);
        // The locale comes from the request's Accept-Language header, via
        // AcceptHeaderLocaleResolver.
        Locale locale = localeResolver.resolveLocale(request);

        response.setLocale(locale);
        return resultView;
    }
}
