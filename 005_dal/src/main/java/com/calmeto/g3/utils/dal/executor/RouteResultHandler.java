/*
 * Contract for turning a table route result into a statement result.
 */
package com.calmeto.g3.utils.dal.executor;

/**
 * 路由结果处理器 <br />
 * 分库分表路由到一个或多个表，结果进入此处进行处理
 */

public interface RouteResultHandler {

    public Object handle(RouteResultHandlerParam handlerParam);

}
