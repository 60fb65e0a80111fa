/*
 * A Tomcat valve that sets up a ThreadContext for each request and clears it once the rest of the
 * pipeline returns. The trace id comes from the _thread_uid header and the level from
 * _transfer_level, falling back to a new UUID and "1". WEB or INTERFACE is chosen from the content
 * type, and the context path supplies the app name.
 */
package com.calmeto.g3.utils.common.tomcat;

import com.calmeto.g3.utils.common.CommonUtils;
import com.calmeto.g3.utils.common.StringUtils;
import com.calmeto.g3.utils.common.ThreadContextUtils;
import com.calmeto.g3.utils.common.threadcontext.ThreadContextType;

import java.io.IOException;

import javax.servlet.ServletException;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;

public class ThreadContextValve extends ValveBase {

    @Override
    public void invoke(Request request, Response response) throws IOException, ServletException {
        // Tomcat reuses pooled threads, so any context left from an earlier request is dropped
        // before the new one is built.
        if(ThreadContextUtils.contextInitialized())
            ThreadContextUtils.clearContext();
        String guid = request.getHeader("_thread_uid");
        // A blank header is treated the same as an absent one.
        if (guid == null || guid.trim().length() == 0) {
            guid = CommonUtils.getUUID();
        }
        
        //remote interface calls (hessian / java serialization) get the INTERFACE context type
        ThreadContextType contextType=ThreadContextType.WEB;
        String contentType=request.getContentType();
        // The match is exact apart from case, so a content type carrying parameters such as ";
        // charset=..." stays WEB.
        if("x-application/hessian".equalsIgnoreCase(contentType)||"application/x-java-serialized-object".equalsIgnoreCase(contentType)){
        	contextType=ThreadContextType.INTERFACE;
        }
        
        String transferLevel = request.getHeader("_transfer_level");
        // The default "1" is one character long, so upTransferLevel takes its single-character
        // branch for requests without the header.
        transferLevel =StringUtils.isBlank(transferLevel) ? "1":transferLevel;

        ThreadContextUtils.initContext(getAppName(request), guid, contextType,transferLevel);
        
        try {
            getNext().invoke(request, response);
        } finally {
            // Clearing in finally keeps the context from leaking to the next request on this
            // thread, even when a later valve throws.
            ThreadContextUtils.clearContext();
        }

    }

    private String getAppName(Request request){
        return StringUtils.replace(request.getContextPath(), "/", "");
    }

}
