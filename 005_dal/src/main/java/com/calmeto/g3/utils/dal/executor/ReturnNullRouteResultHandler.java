/*
 * Route result handler that ignores its input and returns null.
 */
package com.calmeto.g3.utils.dal.executor;

public class ReturnNullRouteResultHandler implements RouteResultHandler {

    @Override
    public Object handle(RouteResultHandlerParam param) {
        return null;
    }

}
