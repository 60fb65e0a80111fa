package com.calmeto.g3.utils.soa.context;

import com.alibaba.dubbo.common.utils.ConfigUtils;
import com.calmeto.g3.utils.soa.consts.SOAConstants;

import java.util.Properties;

/**
 *  dubbo 配置加载工具
 */
public class DubboConfigUtils {

    private static volatile Properties PROPERTIES;

    public static Properties loadProperties() {
        // Double-checked locking on a volatile field means the files are read once per class
        // loader. Later edits to them are not seen. The field is set only once all files are merged.
        if (PROPERTIES == null) {
            synchronized (DubboConfigUtils.class) {
                if (PROPERTIES == null) {
                    Properties properties = ConfigUtils.loadProperties(SOAConstants.DEFAULT_DUBBO_PROPERTIES, false, true);
                    Properties commoncfg = ConfigUtils.loadProperties(SOAConstants.COMMONCFG_PATH + "dubbo.properties", false, true);
                    properties.putAll(commoncfg);
                    // The file location is taken from the system property first, then the
                    // environment variable, then "dubbo.properties".
                    String path = System.getProperty("dubbo.properties.file");
                    if (path == null || path.length() == 0) {
                        path = System.getenv("dubbo.properties.file");
                        if (path == null || path.length() == 0) {
                            path = "dubbo.properties";
                        }
                    }
                    Properties appProperties = ConfigUtils.loadProperties(path, false, true);
                    // Precedence runs bundled defaults, then commoncfg, then the application file,
                    // with later sources winning.
                    properties.putAll(appProperties);
                    PROPERTIES = properties;
                }
            }
        }
        return PROPERTIES;
    }

    public static String getEnvironment(){
        // Loads the files first so that the fallback to "product" applies only when no file sets
        // the key.
        loadProperties();
        return ConfigUtils.getProperty("dubbo.application.environment", SOAConstants.DEFAULT_ENVIRONMENT);
    }

    private DubboConfigUtils(){}

}
