/*
 * Extends the Hessian client proxy so each outgoing request carries two extra headers: the thread
 * UID from the calling thread's context and the mangled name of the method being called. invoke
 * stores that name in a per-thread slot before delegating. addRequestHeaders, which the parent
 * runs on the same thread while it builds the request, reads the name back.
 */
package com.calmeto.g3.utils.soa.rpc.protocol.hessian;

import com.caucho.hessian.client.HessianConnection;
import com.caucho.hessian.client.HessianProxy;
import com.caucho.hessian.client.HessianProxyFactory;
import com.calmeto.g3.utils.common.ThreadContextUtils;
import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;
import com.calmeto.g3.utils.common.threadcontext.ThreadContextType;
import com.calmeto.g3.utils.soa.context.ApplicationContextHelper;

import java.lang.reflect.Method;
import java.net.URL;

public class HessianProxyWrapper extends HessianProxy {

    private static final long serialVersionUID = -8935685478475448895L;
    private static final Logger logger=LoggerFactory.getLogger(HessianProxyWrapper.class);    
    
	private ThreadLocal<String> currentMethod=new ThreadLocal<String>();
    protected HessianProxyWrapper(URL url, HessianProxyFactory factory) {
		super(url, factory);
	}

    protected HessianProxyWrapper(URL url,HessianProxyFactory factory,Class<?> type){
    	super(url,factory,type);
    }
    
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable{
	    	currentMethod.set(super.mangleName(method));
	    	return super.invoke(proxy, method, args);   	
    } 
	protected void addRequestHeaders(HessianConnection conn){
		super.addRequestHeaders(conn);
		 // The header needs a thread UID, so a thread without a context gets one built from the
		 // application name with type INTERFACE.
		 if(!ThreadContextUtils.contextInitialized()){
			 logger.info("_thread_uid : ThreadContext not Initialized");
			 ThreadContextUtils.initContext(ApplicationContextHelper.getAppName(), null, ThreadContextType.INTERFACE);
		 }
		String guid = ThreadContextUtils.getContext().getThreadUID();
		conn.addHeader("_thread_uid",guid);
		conn.addHeader("_method",currentMethod.get());
	}
}
