package com.calmeto.g3.utils.soa.context.server;

import java.util.List;

/**
 * 服务器接口
 *
 */
public interface Server {

    /**
     * 获取端口
     * @return
     */
    List<Integer> getPorts();

}
