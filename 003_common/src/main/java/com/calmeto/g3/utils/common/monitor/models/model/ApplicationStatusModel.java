/*
 * Reads the local Tomcat's connector port, engine base directory and per-web-application state
 * through a JmxClient, and exposes each as a managed attribute of this bean. Every getter queries
 * the MBean server afresh and keeps no results between calls; the shared client and date formatter
 * are the only state. getServerStatusAlarm builds on getAppStatusMap: it drops the applications in
 * the STARTED state and raises the alarm when anything is left, or when no status could be read at
 * all.
 */
package com.calmeto.g3.utils.common.monitor.models.model;

import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;
import com.calmeto.g3.utils.management.client.JmxClient;
import com.calmeto.g3.utils.management.client.LocalJmxClient;
import com.calmeto.g3.utils.management.core.annotation.ManagedAttribute;
import com.calmeto.g3.utils.management.core.annotation.ManagedBean;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.ObjectName;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Description: 应用状态模型
 */
@ManagedBean(name = "com.calmeto.3g.management:type=YeepayAttribute,name=ApplicationStatusModel")
public class ApplicationStatusModel implements Serializable {

    private static Logger logger = LoggerFactory.getLogger(ApplicationStatusModel.class);
    private static final long serialVersionUID = -1762653854205071265L;

    /**
     * Local JMX access that every getter goes through; nothing else is cached on the instance.
     */
    private JmxClient client = new LocalJmxClient();

    //时间格式化
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * 获取Tomcat端口号
     *
     * @return
     */
    @ManagedAttribute
    public String getPort() {
        // Stays null when no Connector name carries a port key, so null means none was found while
        // an empty string means the query failed.
        String port = null;
        try {
            Set<ObjectName> objectNames = client.queryObjectNames(new ObjectName("Catalina:type=Connector,*"));
            for (ObjectName objectName : objectNames) {
                // Takes the first connector in the set's iteration order that has a port; when
                // HTTP and AJP connectors both exist, which one wins is not fixed.
                port = objectName.getKeyProperty("port");
                if (port != null) {
                    break;
                }
            }
        } catch (Exception e) {
            return "";
        }
        return port;
    }

    /**
     * 服务名称
     *
     * @return
     */
    @ManagedAttribute
    public String getAppServerName() {
        try {
            Object tomcatDir = client.getAttribute(new ObjectName("Catalina:type=Engine"), "baseDir");
            // Paths without a forward slash, such as ones using backslashes, give null instead of
            // a name.
            if (tomcatDir == null || tomcatDir.toString().indexOf("/") < 0) {
                return null;
            }
            // split drops trailing empty strings, so "/opt/tomcat-a/" still yields "tomcat-a" as
            // its last element, while "/" yields an empty array and "app/" a single element, both
            // ending up null below.
            String[] parts = tomcatDir.toString().split("/");
            if (parts.length <= 1) {
                return null;
            }
            return parts[parts.length - 1];
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 各Web应用的状态信息，键为应用路径
     *
     * @return
     */
    @ManagedAttribute
    public Map<String, Map<String, String>> getAppStatusMap() {
        Map<String, Map<String, String>> appStatusMap = new HashMap<String, Map<String, String>>();
        try {
            Set<ObjectName> objectNames = client.queryObjectNames(new ObjectName("Catalina:j2eeType=WebModule,*"));
            // No matching web modules returns null, not an empty map, which getServerStatusAlarm
            // treats as an alarm.
            if (objectNames == null || objectNames.size() <= 0) {
                return null;
            }
            for (ObjectName objectName : objectNames) {
                Object webModule = client.getAttribute(objectName, "encodedPath");
                // Skips context paths starting with "/.", so they never show up in the result or
                // set off the alarm.
                if(webModule.toString().startsWith("/.")){
                    continue;
                }
                Map<String, String> statusValues = new HashMap<String, String>();
                //开始时间
                Object startTime = client.getAttribute(objectName, "startTime");
                // startTime is read as epoch milliseconds and rendered as yyyy-MM-dd HH:mm:ss; any
                // attribute that comes back null makes toString throw, and the catch below turns
                // the whole result into null.
                statusValues.put("startTime", simpleDateFormat.format(new Date(new Long(startTime.toString()))));
                //状态描述
                Object stateName = client.getAttribute(objectName, "stateName");
                statusValues.put("stateName", stateName.toString());
                //会话超时时间
                Object sessionTimeout = client.getAttribute(objectName, "sessionTimeout");
                statusValues.put("sessionTimeout", sessionTimeout.toString());
                //启动时间
                Object startupTime = client.getAttribute(objectName, "startupTime");
                statusValues.put("startupTime", startupTime.toString());

                appStatusMap.put(webModule.toString(), statusValues);
            }

        } catch (Exception e) {
            logger.error(e.getMessage(),e);
            return null;
        }
        return appStatusMap;
    }

    /**
     * 服务运行状态警报
     *
     * @return
     */
    @ManagedAttribute
    public boolean getServerStatusAlarm() {
        boolean alarm = false;
        // The map is built fresh on each call, so removing entries from it below changes nothing
        // another caller sees.
        Map<String, Map<String, String>> appStatusMap = getAppStatusMap();
        if (appStatusMap == null) {
            logger.warn("monitor alarm message:{}", "app status null!");
            alarm = true;
        } else {
            //正常状态(STARTED),otherwise is alarm status!
            Iterator<Map.Entry<String, Map<String, String>>> iterator = appStatusMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Map<String, String>> entry = iterator.next();
                Map<String, String> value = entry.getValue();
                String stateName = value.get("stateName");
                // Entries in the STARTED state are dropped; for example, with "/a" STARTED and
                // "/b" STOPPED, only "/b" is left, gets logged and sets the alarm, while a map
                // left empty means no alarm.
                if ("STARTED".equals(stateName)) {
                    iterator.remove();
                }
            }
            if (!appStatusMap.isEmpty()) {
                logger.warn("monitor alarm message:{}", appStatusMap.toString());
                alarm = true;
            }
        }
        return alarm;
    }


    @Override
    public String toString() {
        // The reflective output also lists the client and the formatter fields.
        return ToStringBuilder.reflectionToString(this);
    }
}
