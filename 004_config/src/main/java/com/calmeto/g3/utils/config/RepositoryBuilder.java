/*
 * Chooses the ConfigRepository for a mode. ZOOKEEPER tries that singleton and, if it fails, falls
 * back to the bean defaultConfigRepository from a Spring XML context.
 */
package com.calmeto.g3.utils.config;

import com.calmeto.g3.utils.common.exception.YeepayRuntimeException;
import com.calmeto.g3.utils.common.log.Logger;
import com.calmeto.g3.utils.common.log.LoggerFactory;
import com.calmeto.g3.utils.config.enumtype.ConfigModeEnum;
import com.calmeto.g3.utils.config.impl.ZookeeperConfigRepository;

import org.springframework.beans.BeansException;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * 配置中心构造类
 * ZooKeeper：ZookeeperConfigRepository, zk配置中心客户端
 * default：defaultConfigRepository
 * 
 */
public class RepositoryBuilder {
	private static final Logger logger = LoggerFactory.getLogger(RepositoryBuilder.class);

	/**
	 * Holds the context made by the last default build so that destory can close it.
	 */
	private AbstractApplicationContext context = null;

	public ConfigRepository build(ConfigModeEnum mode) {
		ConfigRepository configRepository = null;

		// A null mode throws NullPointerException here; any mode but ZOOKEEPER goes straight to
		// the default path.
		switch (mode) {
		case ZOOKEEPER:
			try {
				configRepository = ZookeeperConfigRepository.getInstance();
				return configRepository;
			} catch (Exception e) {
				logger.warn("ZookeeperConfigRepository getInstance error,use defaultConfigRepository");
			}
			break;
		default:
			break;
		}

		// default
		try {
			context = new ClassPathXmlApplicationContext("configserver/config-service.spring.xml");
			configRepository = (ConfigRepository) context.getBean("defaultConfigRepository");
			return configRepository;
		} catch (BeansException ex) {
			logger.error(ex.getMessage());
			// A context that cannot load or lacks the bean fails as YeepayRuntimeException, with
			// no further fallback.
			throw new YeepayRuntimeException(ex);
		}
	}

	public void destory(ConfigModeEnum mode) {
		// Only DEFAULT mode with a built context is closed; a ZooKeeper repository is left alone.
		if (mode == ConfigModeEnum.DEFAULT && context != null) {
			context.destroy();
		}
	}

}
