/*
 * Plain enum with two constants and no fields or behavior.
 */
package com.calmeto.g3.utils.config.enumtype;

/**
 * 配置中心模式
 */
public enum ConfigModeEnum {
    DEFAULT, ZOOKEEPER
}
