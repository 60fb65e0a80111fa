/*
 * Re-enables this application's exported RPC services once its web server is up. init registers a
 * context listener; when the Spring context is ready, it starts a ServerDetector with this object
 * as listener, but only if any exported services are found. When the detector fires, doRecover
 * does one of two things, chosen by the soa.service.recover.auto.del setting. It either
 * unregisters a disabling override entry for each exported service, or posts the local host and
 * app name to a recovery endpoint. Exported services are found by reflection into the protocol's
 * exporter map, and failures are logged rather than thrown.
 */
package com.calmeto.g3.utils.soa.trigger;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.common.utils.NetUtils;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.rpc.Exporter;
import com.alibaba.dubbo.rpc.Protocol;
import com.alibaba.dubbo.rpc.protocol.AbstractProtocol;
import com.calmeto.g3.utils.common.httpclient.SimpleHttpUtils;
import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;
import com.calmeto.g3.utils.soa.component.Component;
import com.calmeto.g3.utils.soa.config.SoaConfigurationUtils;
import com.calmeto.g3.utils.soa.context.ApplicationContextHelper;
import com.calmeto.g3.utils.soa.context.ContextInitedListener;
import com.calmeto.g3.utils.soa.registry.SoaRegistryUtils;

import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.context.ApplicationContext;

public class SoaServiceRecoverTrigger implements Component, ServerListener {
    protected final static Logger logger = LoggerFactory.getLogger(SoaServiceRecoverTrigger.class);

    private static final String OVERRIDER_TPL = "override://{0}/{1}?category=configurators&disabled=true&dynamic=false&enabled=true";
    private static final String DEFAULT_ENABLE_URL = "http://registry-center.example:8080/soa-center-hessian/addresses/enable";

    @Override
    public void init() {
        ApplicationContextHelper.addListener(new ContextInitedListener() {
            @Override
            public void notify(ApplicationContext applicationContext) {
                List<URL> services = findExportedService(applicationContext);
                if (services != null && !services.isEmpty()) {
                    ServerDetector detector = new ServerDetector(ApplicationContextHelper.getAppName(), ApplicationContextHelper.getServerPort(), applicationContext);
                    detector.addListener(SoaServiceRecoverTrigger.this);
                    detector.detect();
                }

            }
        });
    }


    @Override
    public void onStart(ApplicationContext applicationContext) {
        doRecover(applicationContext);
    }


    /**
     * Runs on the detector's daemon thread; every error is caught and logged so that the thread
     * ends normally.
     */
    private void doRecover(ApplicationContext applicationContext) {
        try {
            // The configured value is URL-decoded before use.
            String triggerUrl = URL.decode((String) SoaConfigurationUtils.getConfig("soa.service.recover.url", DEFAULT_ENABLE_URL));
            Boolean autoDel = (Boolean) SoaConfigurationUtils.getConfig("soa.service.recover.auto.del", false);
            // When true, an override is unregistered per exported service; when false, the remote
            // endpoint is asked to enable this host's addresses.
            if (autoDel) {
                List<URL> services = findExportedService(applicationContext);
                for (URL service : services) {
                    // Each service has its own try, so one failing unregister does not stop the
                    // rest.
                    try {
                        logger.info("auto recover service : " + service.toFullString());

                        String urlStr = MessageFormat.format(OVERRIDER_TPL, service.getAddress(), service.getParameter("interface"));
                        URL url = URL.valueOf(urlStr);
                        SoaRegistryUtils.unregister(url);
                        logger.info("unregister override : " + url);

                    } catch (Throwable t) {
                        logger.error("", t);
                    }
                }
            } else {
                Map<String, String> params = new HashMap<String, String>();
                params.put("address", NetUtils.getLocalHost());
                params.put("operator", ApplicationContextHelper.getAppName());
                logger.info("auto recover service , triggerUrl : {}, params : {}", triggerUrl, params.toString());
                SimpleHttpUtils.httpPost(triggerUrl,params);
            }
        } catch (Throwable e) {
            logger.error("", e);
        }
    }




    /**
     * Returns a list that is never null; it stays empty when the context is null or when
     * reflection fails before any exporter is read.
     */
    private static List<URL> findExportedService(ApplicationContext applicationContext) {
        List<URL> services = new ArrayList<URL>();
        try {

            if (applicationContext != null) {

                String protocolName = getProtocolName(applicationContext);

                Protocol protocol = ExtensionLoader.getExtensionLoader(Protocol.class).getExtension(protocolName);

                // Wrappers are peeled by reading each one's protocol field; if a layer lacks that
                // field, unwrap throws and the search ends with whatever was collected.
                while (!(protocol instanceof AbstractProtocol)) {
                    protocol = unwrap(protocol);//逐层解开包装，直到 AbstractProtocol
                }
                // The exporter map is read by reflection with access checks turned off; its values
                // are the exporters whose invoker URLs describe each exported service.
                Field field = AbstractProtocol.class.getDeclaredField("exporterMap");
                field.setAccessible(true);
                Map<String, Exporter<?>> exporterMap = (Map<String, Exporter<?>>) field.get(protocol);

                for (Exporter<?> exporter : exporterMap.values()) {
                    services.add(exporter.getInvoker().getUrl());
                }
            }

        } catch (Throwable e) {
            logger.error("find exported service error.", e);
        }


        return services;
    }

    private static String getProtocolName(ApplicationContext applicationContext) {
        if (applicationContext != null) {
            // The map is keyed by bean name, so the name returned below is a ProtocolConfig bean's
            // name.
            Map<String, ProtocolConfig> protocolConfigMap = BeanFactoryUtils.beansOfTypeIncludingAncestors(applicationContext, ProtocolConfig.class, false, false);
            if (protocolConfigMap != null && !protocolConfigMap.isEmpty()) {
                // Returns the first non-dubbo key in map order; if every key is dubbo, it falls
                // through to the default.
                for (String protocol : protocolConfigMap.keySet()) {
                    if (StringUtils.equalsIgnoreCase(protocol, "dubbo")) {//跳过dubbo
                        continue;
                    } else {
                        return protocol;
                    }
                }
            }
        }
        return "hessianx";//默认为hessianx
    }

    /**
     * Only fields declared on the wrapper's own class are searched, so a protocol field inherited
     * from a superclass makes getDeclaredField throw.
     */
    private static Protocol unwrap(Protocol protocolWrapper) throws Throwable {
        Field protocolField = protocolWrapper.getClass().getDeclaredField("protocol");
        protocolField.setAccessible(true);
        return (Protocol) protocolField.get(protocolWrapper);
    }


    @Override
    public void destroy() {

    }
}
