/*
 * Catches any exception thrown by the rest of the action invocation, logs it and stores a summary
 * on the current servlet request under "_exception_info". The exception mappings configured for
 * the action then decide what happens next. handelException runs for every caught exception,
 * before the mapping lookup, so the attribute is set even when no mapping matches and the
 * exception is rethrown. Business exceptions are logged as warnings, with a code and text looked
 * up from resources. Runtime and unknown exceptions are logged as errors and carry only an id and
 * a class name.
 */
package com.calmeto.g3.utils.web.struts2.interceptor;

import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.config.entities.ExceptionMappingConfig;
import com.opensymphony.xwork2.interceptor.ExceptionHolder;
import com.opensymphony.xwork2.interceptor.ExceptionMappingInterceptor;
import com.calmeto.g3.utils.common.exception.YeepayBizException;
import com.calmeto.g3.utils.common.exception.YeepayRuntimeException;
import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;
import com.calmeto.g3.utils.config.TextResourceUtils;
import com.calmeto.g3.utils.web.ExceptionInfo;

import java.util.List;

import javax.servlet.ServletRequest;

import org.apache.struts2.ServletActionContext;

/**
 * 异常处理
 *
 */
public class ActionExceptionInterceptor extends ExceptionMappingInterceptor {

    protected final static Logger logger = LoggerFactory
            .getLogger(ActionExceptionInterceptor.class);

    /*
     * (non-Javadoc)
     *
     * @see com.opensymphony.xwork2.interceptor.ExceptionMappingInterceptor#intercept(com.opensymphony.xwork2.ActionInvocation)
     */
    @Override
    public String intercept(ActionInvocation invocation) throws Exception {
        String result = null;
        try {
            // Runs the remaining interceptors and the action; when nothing is thrown, its result
            // string is returned unchanged.
            result = invocation.invoke();
        } catch (Exception e) {
            //增加异常处理
            handelException(e, ServletActionContext.getRequest());
            List<ExceptionMappingConfig> exceptionMappings = invocation
                    .getProxy().getConfig().getExceptionMappings();
            // findResultFromExceptions is inherited from the Struts mapping interceptor and
            // returns null when no configured mapping matches this exception.
            String mappedResult = this
                    .findResultFromExceptions(exceptionMappings, e);
            if (mappedResult != null) {
                result = mappedResult;
                // The holder is published so the mapped result can read the exception.
                publishException(invocation, new ExceptionHolder(e));
            } else {
                throw e;
            }
        }
        return result;
    }

    /**
     * 记录异常日志，并将异常信息放入请求属性"_exception_info"中
     *
     * @param e
     * @param servletRequest
     */
    public void handelException(Throwable e, ServletRequest servletRequest) {
        ExceptionInfo einfo = new ExceptionInfo();
        einfo.setException(e);
        einfo.setExceptionMessage(e.getMessage());

        if (e instanceof YeepayBizException) {
            YeepayBizException ye = (YeepayBizException) e;

            logger.warn("catch YeepayBizException, {} ", new Object[] { e.getClass().getName() });
            logger.warn("realClass:{}, defineCode:{}, exceptionId:{}", new Object[] { ye
                    .getRealClassName(), ye.getDefineCode(), ye.getId() });
            logger.warn("exception message : {}", new Object[] { e.getMessage() });
            logger.warn(ye.getCoreStackTraceStr());
            // A failed lookup is logged and swallowed, leaving code and text unset while the rest
            // of the info is still stored.
            try {
                String exceptionCode = TextResourceUtils.getExceptionCode(ye
                        .getRealClassName(), ye.getDefineCode());
                String exceptionText = TextResourceUtils.getExceptionMessage(ye
                        .getRealClassName(), ye.getDefineCode());

                einfo.setExceptionCode(exceptionCode);
                einfo.setExceptionText(exceptionText);
            } catch (Throwable t) {
                logger.error("build ExceptionInfo fail!");
                logger.error(t.getMessage(), t);
            }
            // Only this branch marks the info as not a system error; the class info is the class
            // name and define code joined by '|'.
            einfo.setSystemError(false);
            einfo.setExceptionClassInfo(ye.getClass().getName() + "|"
                    + ye.getDefineCode());
            einfo.setExceptionId(ye.getId());
        } else if (e instanceof YeepayRuntimeException) {
            YeepayRuntimeException ye = (YeepayRuntimeException) e;

            logger.error("catch YeepayRuntimeException, {}", new Object[] { e.getClass()
                    .getName() });
            logger.error("realClass:{}, exceptionId:{}", new Object[] { ye.getRealClassName(),
                    ye.getId() });
            logger.error("exception message : {}", new Object[] { e.getMessage() });
            logger.error(ye.getCoreStackTraceStr());

            einfo.setExceptionId(ye.getId());
            einfo.setExceptionClassInfo(ye.getClass().getName());
        } else {
            // Other exceptions are wrapped in a YeepayRuntimeException so they get an exception
            // id, and the original stack trace and class name are copied onto it. einfo keeps the
            // original exception, set before the wrap.
            YeepayRuntimeException ye = new YeepayRuntimeException(e
                    .getMessage(), new Object[0]);
            ye.setStackTrace(e.getStackTrace());
            ye.setRealClassName(e.getClass().getName());
            logger.error("catch UnknowException, {}", new Object[] { e.getClass().getName() });
            logger.error("exceptionId:{}", new Object[] { ye.getId() });
            logger.error(e.getMessage(), e);

            e = ye;
            einfo.setExceptionId(ye.getId());
            einfo.setExceptionClassInfo(ye.getClass().getName());
        }

        servletRequest.setAttribute("_exception_info", einfo);

    }

}
