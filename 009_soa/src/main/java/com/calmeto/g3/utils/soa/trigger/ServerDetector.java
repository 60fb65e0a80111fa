/*
 * Waits in the background until the local web server answers a health URL, then notifies the
 * registered listeners. detect starts one daemon thread that polls once a second for at most five
 * minutes. On success or on timeout alike, it calls every listener's onStart with the stored
 * application context, so listeners run even if the server never came up. Add listeners before
 * calling detect, because the polling thread iterates the plain list without synchronization.
 */
package com.calmeto.g3.utils.soa.trigger;

import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.ApplicationContext;

/**
 * 服务探测器
 */
public class ServerDetector {
    List<ServerListener> listeners = new ArrayList<ServerListener>();
    protected final static Logger logger = LoggerFactory.getLogger(SoaServiceRecoverTrigger.class);
    private String appName;
    private Integer port;
    ApplicationContext applicationContext;

    public ServerDetector(String appName, Integer port, ApplicationContext applicationContext) {
        this.appName = appName;
        this.port = port;
        this.applicationContext = applicationContext;
    }

    public void addListener(ServerListener listener) {
        listeners.add(listener);
    }

    private void startDaemonDetectThread() {

        //最多等待5分钟
        final long startTime = System.currentTimeMillis();
        final long maxTTL = 1000 * 60 * 5;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    // Elapsed time is measured from when detect set up the thread; past 300000 ms
                    // the loop stops polling.
                    boolean timeOut = System.currentTimeMillis() - startTime > maxTTL;
                    //等待超时 或者 服务已启动
                    if (timeOut || isStarted(port, appName)) {
                        break;
                    }

                    try {
                        Thread.sleep(1000);
                    } catch (Throwable e) {
                    }
                }
                logger.info("server detector begin to invoke listeners");
                for (ServerListener listener : listeners) {
                    listener.onStart(applicationContext);
                }
            }
        });
        thread.setDaemon(true);
        thread.setName("DelayRecoverThread");
        thread.start();
    }

    public void detect() {
        startDaemonDetectThread();
    }

    private boolean isStarted(Integer port, String appName) {

        HttpURLConnection conn = null;

        try {
            String healthUrl = String.format("http://127.0.0.1:%s/%s/soa/health/status", port, appName);
            logger.info("check status by healthUrl:" + healthUrl);

            URL url = new URL(healthUrl);
            conn = (HttpURLConnection) url.openConnection();

            //连接超时设置
            conn.setConnectTimeout(2000);
            //读取超时设置
            conn.setReadTimeout(2000);
            conn.setRequestMethod("GET");

            conn.connect();
            //先做健康检查
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK || conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                // Either 200 or 404 counts as started, since both prove the server is answering
                // HTTP requests on that port.
                logger.info("detect server start ");
                return true;
            }

        } catch (Exception e) {
            // Refused connections and 2-second connect or read timeouts land here and make the
            // check return false, so the loop sleeps and retries.
            logger.info("detect server start fail " + e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return false;
    }


}
