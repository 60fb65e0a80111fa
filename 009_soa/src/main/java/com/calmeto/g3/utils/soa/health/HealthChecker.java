/*
 * Dubbo extension point for a named health check that is run against the incoming HTTP request.
 */
package com.calmeto.g3.utils.soa.health;

import com.alibaba.dubbo.common.extension.SPI;

import javax.servlet.http.HttpServletRequest;

@SPI
public interface HealthChecker {

    String getName();

    HealthCheckResult checkHealth(HttpServletRequest request);
}
