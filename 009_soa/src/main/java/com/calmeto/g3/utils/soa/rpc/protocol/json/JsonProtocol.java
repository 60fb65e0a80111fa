/*
 * A Dubbo protocol that serves exported services as JSON over HTTP and builds generic proxies for
 * references. Exports share one HTTP server per ip:port. Each server's handler looks up the
 * service's JsonFacadeHandler in a map keyed by service path, so unexporting only drops that
 * entry, and servers are closed only in destroy. Every reply, success or failure, is written as a
 * ResponseMessage in JSON.
 */
package com.calmeto.g3.utils.soa.rpc.protocol.json;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.remoting.http.HttpBinder;
import com.alibaba.dubbo.remoting.http.HttpHandler;
import com.alibaba.dubbo.remoting.http.HttpServer;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.calmeto.g3.utils.common.StringUtils;
import com.calmeto.g3.utils.common.exception.YeepayRuntimeException;
import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;
import com.calmeto.g3.utils.soa.context.ApplicationContextHelper;
import com.alibaba.dubbo.rpc.protocol.AbstractProxyProtocol;
import com.calmeto.g3.utils.soa.rpc.protocol.json.dto.ResponseMessage;
import com.calmeto.g3.utils.soa.rpc.proxy.SoaGenericServiceProxy;
import com.calmeto.g3.utils.soa.service.SoaGenericService;
import com.calmeto.g3.utils.soa.service.impl.SoaGenericServiceImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.remoting.RemoteAccessException;

public class JsonProtocol extends AbstractProxyProtocol {
    private static final Logger LOGGER=LoggerFactory.getLogger(JsonProtocol.class);
    public static final int DEFAULT_PORT=80;
    private final Map<String, HttpServer> serverMap = new ConcurrentHashMap<String, HttpServer>();
    private final Map<String,JsonFacadeHandler> jsonFacadeHandlerMap = new ConcurrentHashMap<String, JsonFacadeHandler>();
    
    private HttpBinder httpBinder; 

    public JsonProtocol() { 
        super(RemoteAccessException.class); 
    } 

    public void setHttpBinder(HttpBinder httpBinder) { 
        this.httpBinder = httpBinder; 
    }
    
    private class JsonHandler implements HttpHandler {
		@Override
		public void handle(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
			ResponseMessage responseMessage = null;
			try {
				String uriWithMethod = request.getRequestURI();
				// Dropping the last segment turns /app/com.x.Foo/query into /app/com.x.Foo, which
				// is the key doExport stores from the URL's absolute path.
				String uri = StringUtils.substringBeforeLast(uriWithMethod, "/");
				JsonFacadeHandler facadeHandler = jsonFacadeHandlerMap.get(uri);
				if(facadeHandler == null){
					throw new YeepayRuntimeException("service not found,service:{0}",uri);
				}
				// Records the caller's address in the RpcContext so the target method can read it
				// during the call.
				RpcContext.getContext().setRemoteAddress(request.getRemoteAddr(), request.getRemotePort());
				String result = facadeHandler.invoke(request, response);
				responseMessage = new ResponseMessage(ResponseMessage.Status.SUCCESS, null, result);
			}catch (Exception e) {
				LOGGER.warn("", e);
				// Failures, including an unknown service, are reported in the body as an ERROR
				// message, not through an HTTP status set here.
				responseMessage = new ResponseMessage(ResponseMessage.Status.ERROR, e, null);
			} finally {
				response.getWriter().write(responseMessage.toJson());
			}
		}
	}

	@Override
	protected <T> Runnable doExport(T impl, Class<T> type, URL url)
			throws RpcException { 
		String addr = url.getIp() + ":" + url.getPort(); 
		// The first export on an address binds the server; later exports on the same address reuse
		// it.
		HttpServer server = serverMap.get(addr); 
		if (server == null) { 
		    server = httpBinder.bind(url,new JsonHandler()); 
		    serverMap.put(addr, server); 
		} 
		final String path=url.getAbsolutePath();
		JsonFacadeHandler jsonFacadeHandler=new JsonFacadeHandler(impl,type);
		// The map is keyed by path alone, so exporting the same path again replaces the earlier
		// handler for every server.
		jsonFacadeHandlerMap.put(path,jsonFacadeHandler);
		
		// The returned task runs on unexport and removes only the handler; the HTTP server stays
		// bound.
		return new Runnable() { 
			@Override 
			public void run() { 
				jsonFacadeHandlerMap.remove(path); 
			} 
		}; 
	}

	@Override
	protected <T> T doRefer(Class<T> type, URL url) throws RpcException {
		// The proxy is built for an interface type, so classes are rejected.
		if(!type.isInterface()){
			throw new IllegalArgumentException("传入的类型必须是是接口");
		}
		SoaGenericService service = new SoaGenericServiceImpl(url);
		SoaGenericServiceProxy proxy=new SoaGenericServiceProxy(service);
		return proxy.getService(type);
	}
	
	@Override
	public int getDefaultPort() {
		try {
			// Uses the application's server port when it can be read; if that lookup throws, the
			// port falls back to 80.
			return ApplicationContextHelper.getServerPort();
		} catch (Exception e) {
			logger.error("",e);
		}
		return DEFAULT_PORT;
	}
	
	@Override
    public void destroy() {
        super.destroy();
        // Iterates over a copy of the keys while removing entries. A server that fails to close is
        // logged, and the remaining servers are still closed.
        for(String key : new ArrayList<String>(serverMap.keySet())) {
            HttpServer server = serverMap.remove(key);
            if(server != null){
                try {
                    if(logger.isInfoEnabled()) {
                        logger.info("Close json server " + server.getUrl());
                    }
                    server.close();
                } catch (Throwable t) {
                    logger.warn(t.getMessage(), t);
                }
            }
        }
    }
	
}
