/*
 * Creates a new IDCPriorityRouter for each router URL; NAME holds the extension name
 * "idcpriority".
 */
package com.calmeto.g3.utils.soa.rpc.cluster.router.idc;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.cluster.Router;
import com.alibaba.dubbo.rpc.cluster.RouterFactory;

public class IDCPriorityRouterFactory implements RouterFactory {
    public final static String NAME = "idcpriority";

    public Router getRouter(URL url) {
        return new IDCPriorityRouter(url);
    }
}
