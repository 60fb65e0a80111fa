/*
 * Callback that ServerDetector invokes with the application context once its wait ends.
 */
package com.calmeto.g3.utils.soa.trigger;

import org.springframework.context.ApplicationContext;

/**
 * 服务监听器
 */
public interface ServerListener {

    void onStart(ApplicationContext applicationContext);
}
