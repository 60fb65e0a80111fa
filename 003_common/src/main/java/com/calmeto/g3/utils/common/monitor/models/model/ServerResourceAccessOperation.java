/*
 * Offers on-demand probes of the server's surroundings as managed operations: file attributes of a
 * local path, name resolution, fetching a URL, ICMP or TCP reachability, and whether a configured
 * database can be connected to. Each operation stands alone and turns a failure into a fixed
 * fallback value (null, "UnknownHost", "UnknownURL" or false) instead of throwing. The data-source
 * probe reads its connection settings from a properties file under /apps/dbconfig and checks,
 * through isInsideDir, that the resolved file really lies in that directory before opening it.
 */
package com.calmeto.g3.utils.common.monitor.models.model;

import com.calmeto.g3.utils.common.HttpClientUtil;
import com.calmeto.g3.utils.common.datasource.Config;
import com.calmeto.g3.utils.common.httpclient.MethodType;
import com.calmeto.g3.utils.management.core.annotation.ManagedBean;
import com.calmeto.g3.utils.management.core.annotation.ManagedOperation;
import com.calmeto.g3.utils.management.core.annotation.Param;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Description: 服务器的资源访问操作
 */
@ManagedBean(name = "com.calmeto.3g.management:type=YeepayOperation,name=ServerResourceAccessOperation")
public class ServerResourceAccessOperation {

    //时间格式化
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * 获取本地磁盘读写符，最后更新时间，文件大小（D表示目录），磁盘空闲空间
     *
     * @param dir
     * @return
     */
    @ManagedOperation
    public Map<String, String> accquireDirAccessProperty(@Param("serverDir") String dir) {
        // A blank path returns null, while a path that does not exist returns an empty map.
        if (dir == null || dir.trim().length() == 0) {
            return null;
        }
        Map<String, String> map = new HashMap<String, String>();

        File file = new File(dir);
        if (file.exists()) {
            // Flags are concatenated, so a readable and writable path gives "RW", a read-only one
            // "R" and one with neither "".
            map.put("rwProperty", (file.canRead() ? "R" : "") + (file.canWrite() ? "W" : ""));
            map.put("lastModifyTime", simpleDateFormat.format(new Date(file.lastModified())));
            // Directories report "D" in place of a byte count.
            map.put("size", "" + (file.isDirectory() ? "D" : file.length()));
            map.put("freespace", "" + file.getFreeSpace());
        }
        return map;
    }


    /**
     * 获取Dns对应的ip
     *
     * @param dns
     * @return
     */
    @ManagedOperation
    public String accquireDnsMappingIP(@Param("dns") String dns) {
        try {
            InetAddress address = InetAddress.getByName(dns);
            if (address == null) {
                return null;
            }
            return address.getHostAddress();
        } catch (Exception e) {
            // Any resolution failure is reported as this fixed string, not as an exception.
            return "UnknownHost";
        }
    }

    /**
     * 获取Url内容
     *
     * @param url
     * @return
     */
    @ManagedOperation
    public String accquireUrlContent(@Param("httpUrl") String url) {
        // A new HttpClientUtil is made for each call, and any failure during the GET comes back as
        // "UnknownURL".
        HttpClientUtil httpClientUtil = new HttpClientUtil();
        try {
            return httpClientUtil.doRequest(MethodType.GET, url, "utf-8");
        } catch (Exception e) {
            return "UnknownURL";
        }
    }


    /**
     * 获取dns的连接状态
     *
     * @param dns
     * @param timeout
     * @return
     */
    @ManagedOperation
    public boolean accquireDnsConnectStatus(@Param("dns") String dns, @Param("timeout") int timeout) {
        // Timeouts are in milliseconds and held to at least one second, so a request for 200 waits
        // up to 1000.
        if (timeout < 1000) {
            timeout = 1000;
        }
        InetAddress address = null;
        boolean reachable = false;
        try {
            address = InetAddress.getByName(dns);
            // A name that cannot be resolved, or a probe that throws, leaves reachable false.
            reachable = address.isReachable(timeout);
        } catch (Exception e) {
            // 无法解析或不可达时视为连接失败
        }
        return reachable;
    }

    /**
     * 获取Dns端口的连接状态
     *
     * @param dns
     * @param port
     * @param timeout
     * @return
     */
    @ManagedOperation
    public boolean accquireDnsPortConnectStatus(@Param("dns") String dns, @Param("port") int port, @Param("timeout") int timeout) {
        if (timeout < 1000) {
            timeout = 1000;
        }
        InetAddress address = null;
        boolean connected = false;
        try {
            address = InetAddress.getByName(dns);
        } catch (UnknownHostException e) {
        }
        // A name that could not be resolved leaves address null and returns false without opening
        // a socket.
        if (address == null) {
            return connected;
        }
        Socket soc = new Socket();
        try {
            soc.setSoTimeout(timeout);
            // The same timeout limits both the connect and later reads; connected becomes true
            // only if connect returns without throwing.
            soc.connect(new InetSocketAddress(address, port), timeout);
            connected = true;
        } catch (Exception e) {
        } finally {
            if (soc != null) {
                try {
                    // The socket is closed on success and on failure alike, and errors from close
                    // are ignored.
                    soc.close();
                } catch (Exception e) {
                }
            }
        }
        return connected;
    }

    /**
     * 获取配置好的数据源的连接状态
     *
     * @param dataSourceName
     * @param timeout
     * @return
     */
    @ManagedOperation
    public boolean accquireDataSourceStatus(@Param("dataSourceName") String dataSourceName, @Param("timeout") int timeout) {

        //载入Connection对象
        Connection conn = null;
        //定义属性文件的输入流对象
        InputStream is = null;
        //实例化一个属性对象
        Properties pro = new Properties();
        //定义并实例化一个属性文件对象
        String dsFile = "/apps/dbconfig/" + dataSourceName + ".properties";
        File f = new File(dsFile);
        // Rejects names that resolve outside /apps/dbconfig; for example, "../x" makes
        // "/apps/dbconfig/../x.properties", whose canonical path "/apps/x.properties" does not
        // start with "/apps/dbconfig/".
        if(!f.exists() || !isInsideDir(f, new File("/apps/dbconfig"))){
            return false;
        }
        try {
            is = new FileInputStream(f);
            //载入属性对象
            pro.load(is);
            //实例化一个数据源对象
            Config config = Config.instance(pro);
            //加载驱动类
            Class.forName(config.getDriverClass()).newInstance();
            //创建Connection对象
            String url = config.getJdbcUrl();
            String user = config.getUser();
            String passwd = config.getPassword();
            conn = DriverManager.getConnection(url, user, passwd);
            // isValid takes its timeout in seconds, not milliseconds, and it is passed unclamped;
            // a negative value throws SQLException, which the catch turns into false.
            return conn.isValid(timeout);
        } catch (Exception e) {
            return false;
        } finally {
            // Both the connection and the properties stream are closed in finally, whatever the
            // outcome, and errors while closing are ignored.
            if(conn != null){
                try {
                    conn.close();
                } catch (SQLException e) {
                }
            }
            if(is != null){
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }
    }

    private static boolean isInsideDir(File file, File dir) {
        try {
            // The trailing separator keeps a sibling such as "/apps/dbconfigX" from passing as
            // inside the directory.
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

}
