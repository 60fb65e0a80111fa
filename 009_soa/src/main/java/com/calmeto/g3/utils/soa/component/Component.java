/*
 * Lifecycle contract with init and destroy, loadable as a Dubbo SPI extension.
 */
package com.calmeto.g3.utils.soa.component;

import com.alibaba.dubbo.common.extension.SPI;

@SPI
public interface Component {

    void init();

    void destroy();

}
