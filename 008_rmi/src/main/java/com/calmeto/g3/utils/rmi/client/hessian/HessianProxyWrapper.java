/*
 * Intercepts every call on a Hessian service proxy: invoke decides from CacheAOPUtils whether the
 * call is cacheable and either calls through, evicts, or serves and stores a cached outcome.
 * invokeTarget does the actual remote call, first taking a permit from a QuotaManager
 * semaphore-like bean when the method carries @Quota. It also turns framework and Hessian
 * exceptions into ones carrying the caller's stack or the service URL, and logs elapsed time.
 * addRequestHeaders attaches the current thread UID to each request.
 */
package com.calmeto.g3.utils.rmi.client.hessian;

import com.caucho.hessian.client.HessianConnection;
import com.caucho.hessian.client.HessianProxy;
import com.caucho.hessian.client.HessianProxyFactory;
import com.caucho.hessian.client.HessianRuntimeException;
import com.calmeto.g3.utils.cache.config.CacheAOPUtils;
import com.calmeto.g3.utils.cache.config.CacheConfig;
import com.calmeto.g3.utils.cache.config.CachedResult;
import com.calmeto.g3.utils.common.ThreadContextUtils;
import com.calmeto.g3.utils.common.exception.YeepayBizException;
import com.calmeto.g3.utils.common.exception.YeepayRuntimeException;
import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;
import com.calmeto.g3.utils.common.quota.Quota;
import com.calmeto.g3.utils.common.quota.QuotaBean;
import com.calmeto.g3.utils.common.quota.QuotaIsFullException;
import com.calmeto.g3.utils.common.quota.QuotaManager;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.concurrent.TimeUnit;

public class HessianProxyWrapper extends HessianProxy{

	private static final long serialVersionUID = -8935685478475448895L;
	
	private static Logger logger = LoggerFactory.getLogger(HessianProxyWrapper.class);
	private static Logger performanceLogger = LoggerFactory.getLogger("com.calmeto.g3.PerformanceLogger");
	private Class _type;
	private String _systemNo;
	
	protected HessianProxyWrapper(URL url, HessianProxyFactory factory) {
		super(url, factory);
	}
	
	protected HessianProxyWrapper(URL url, HessianProxyFactory factory,Class<?> type) {
		super(url, factory,type);
		_type = type;
	}
	
	protected HessianProxyWrapper(URL url, HessianProxyFactory factory,Class<?> type,String systemNo){
		super(url, factory,type);
		_type = type;
		_systemNo = systemNo;
	}
	
	/**
	 * A null cache config means the call is not cacheable and goes straight to the remote service.
	 */
	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		
		String url = this.getURL().toString();
		String threadUid = "";
		if(ThreadContextUtils.contextInitialized()){
			threadUid = ThreadContextUtils.getContext().getThreadUID();
		}
		CacheConfig cacheConfig = CacheAOPUtils.getCacheConfig(_type, method, args);
		logger.info(new StringBuilder().append("start to call remote service, url[").append(url)
                .append("] interface[").append(_type.getSimpleName()).append(".").append(method.getName())
                .append("] threadUID[").append(threadUid)
                .append("] cacheable[").append(cacheConfig != null)
                .append("]").toString());
		
		if(cacheConfig == null){
		    return this.invokeTarget(proxy, method, args,url);
		} else {
            String cacheKey = CacheAOPUtils.getCacheKey(cacheConfig, args);
            // Update-style calls always evict the entry in finally, even when the remote call
            // fails, so the next read refetches.
            if(cacheConfig.isUpdate()){
                try{
                    return this.invokeTarget(proxy, method, args,url);
                }finally{
                    CacheAOPUtils.removeCachedResult(cacheConfig, cacheKey);
                }
            } else {
                CachedResult cachedResult =  CacheAOPUtils.getCachedResult(cacheConfig, cacheKey);
                if(cachedResult != null){
                    logger.debug(new StringBuilder().append("return cached result, obj[").append(cachedResult.getResult())
                            .append("] exception[").append(cachedResult.getException())
                            .append("]").toString());
                }
                // On a cache miss, the outcome is stored in finally whether it is a result or a
                // thrown exception, so failures are cached as well; the exception is still
                // rethrown to this caller.
                if(cachedResult == null){
                    Throwable exception = null;
                    Object result = null;
                    try{
                        result = this.invokeTarget(proxy, method, args,url);
                        return result;
                    }catch(Throwable t){
                        exception = t;
                        throw t;
                    }finally{
                        CacheAOPUtils.putCachedResult(cacheConfig, cacheKey, result, exception);
                    }
                }
                
                // A hit returns what the cached entry yields, without any remote call.
                return cachedResult.result();
            }
		}
		
	}

	/**
	 * The finally block logs the time for every outcome, and that time includes any wait for a
	 * quota permit.
	 */
	private Object invokeTarget(Object proxy,Method method,Object[] args,String url) throws Throwable{
	
		long startTime = System.currentTimeMillis();
		try{
		    
		    Quota quota = method.getAnnotation(Quota.class);
		    if(quota == null){
		        return super.invoke(proxy, method, args);
		    }else{
		        String quotaKey = this.createQuotaKey(method, _systemNo);
		        logger.debug(new StringBuilder().append("get quota key [quotaKey=").append(quotaKey).append("]").toString());
		        int quotaNum = quota.quota();
		        long timeout = quota.timeout();
		        String[] quotas = quota.quotas();
		        // A zero quota falls back to "systemNo:count" entries; with quotas
		        // {"A01:5","B02:3"} and system "B02", quotaNum becomes 3. A later duplicate wins,
		        // no match leaves 0, and a non-numeric count throws NumberFormatException, which
		        // none of the catch clauses below handle.
		        if(quotaNum == 0){
		            if(quotas.length == 1 && quotas[0].trim().equals("")){
		                logger.info("no suitable config for Map");
		            }else{
		                for(String quotaStr : quotas){
		                    String[] tokens = quotaStr.split(":");
		                    if(tokens.length == 2 && _systemNo != null && _systemNo.equals(tokens[0])){
		                        quotaNum = Integer.parseInt(tokens[1]);
		                    }
		                }
		            }
		        }
		        
		        QuotaManager manager = QuotaManager.instance();
		        QuotaBean qb = manager.getQuotaBean(quotaKey, quotaNum);
		        boolean acquired = true;
		        try{
		            // Waits up to the annotation's timeout in milliseconds; when no permit comes,
		            // QuotaIsFullException is thrown and the finally block skips the release.
		            acquired = qb.tryAcquire(timeout, TimeUnit.MILLISECONDS);
		            if(!acquired){
		                throw new QuotaIsFullException(new StringBuilder().append("quota of method[").append(quotaKey)
		                        .append("] is full. totalQuota [").append(quota)
		                        .append("]").toString());
		            }
		            logger.debug(new StringBuilder().append("get Quota success [method=").append(quotaKey).append("]").toString());
		            return super.invoke(proxy, method, args);
		        }finally{
		            if(acquired){
		                qb.release();
		                logger.info(new StringBuilder().append("release quota success [method=").append(quotaKey).append("]").toString());
		            }
		        }
		    }
		}catch(YeepayBizException e){
			// Downcasts the business exception, then adds the current thread's frames to its stack
			// trace, so the caller's path appears next to the remote one.
			YeepayBizException downcast = e.downcasting();
			downcast.mergeStackTrace(Thread.currentThread().getStackTrace());
			throw downcast;
		}catch(YeepayRuntimeException e) {
			e.mergeStackTrace(Thread.currentThread().getStackTrace());
			throw e;
		}catch(HessianRuntimeException e) {
			// Rethrows with the interface, method and URL in the message, keeping the original
			// stack trace.
			HessianRuntimeException he = new HessianRuntimeException(new StringBuilder().append("calling remote service fail, interface[")
                    .append(_type.getSimpleName()).append(".").append(method.getName())
                    .append("] url[").append(url)
                    .append("], message:").append(e.getMessage()).toString());
		    he.setStackTrace(e.getStackTrace());
		    throw he;
		}finally{
			
			performanceLogger.debug(new StringBuilder().append("finish calling remote service, interface[")
                    .append(_type.getSimpleName()).append(".").append(method.getName())
                    .append("], timeelapse:").append(System.currentTimeMillis()-startTime).toString());
			
		}
	}
	
	/**
	 * Declaring class, method name and each parameter's simple name keep overloads apart;
	 * pay(String,int) on com.x.PayService for system "S1" gives
	 * "com.x.PayService_pay_String_int_[S1]".
	 */
	private String createQuotaKey(Method method,String systemNo){
		StringBuffer sb = new StringBuffer();
		sb.append(method.getDeclaringClass().getName()).append("_").append(method.getName()).append("_");
		Class[] parameters = method.getParameterTypes();
		if(parameters != null){
			for (int i = 0; i < parameters.length; i++) {
				Class parameterType = parameters[i];
				sb.append(parameterType.getSimpleName()).append("_");
			}	
		}
		sb.append("[").append(systemNo).append("]");
		return sb.toString();
	}

	/**
	 * When a thread context exists, its UID goes out as the "_thread_uid" header, so the request
	 * can be matched to the calling thread.
	 */
	@Override
	protected void addRequestHeaders(HessianConnection conn) {
		super.addRequestHeaders(conn);
		if(ThreadContextUtils.contextInitialized()){
			conn.addHeader("_thread_uid", ThreadContextUtils.getContext().getThreadUID());
		}
	}
	
}
