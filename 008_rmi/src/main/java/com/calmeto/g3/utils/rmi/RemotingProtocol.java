/*
 * Lists the supported remoting protocols, each pairing a URL prefix with the generator that builds
 * its client proxies. The prefix appears in repository cache keys and as a path segment in service
 * URLs.
 */
package com.calmeto.g3.utils.rmi;

import com.calmeto.g3.utils.rmi.client.hessian.HessianServiceProxyGenerator;
import com.calmeto.g3.utils.rmi.client.httpinvoker.HttpInvokerServiceProxyGenerator;

/**
 * Define URL protocol to retrieve remoting service.
 */
public enum RemotingProtocol {

   HESSIAN("hessian", new HessianServiceProxyGenerator()), HTTPINVOKER("httpinvoke",
         new HttpInvokerServiceProxyGenerator());

   private RemotingProtocol(String prefix, ServiceProxyGenerator generator) {
      this.urlPrefix = prefix;
      this.servieGenerator = generator;
   }

   public String getUrlPrefix() {
      return urlPrefix;
   }

   public void setUrlPrefix(String urlPrefix) {
      this.urlPrefix = urlPrefix;
   }

   public ServiceProxyGenerator getServieGenerator() {
      return servieGenerator;
   }

   public void setServieGenerator(ServiceProxyGenerator servieGenerator) {
      this.servieGenerator = servieGenerator;
   }

   /**
    * Enum constants are shared process-wide, so the setters change the prefix or generator for
    * every user of that constant.
    */
   private String urlPrefix = "";

   private ServiceProxyGenerator servieGenerator;
}
