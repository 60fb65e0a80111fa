/*
 * Lists the four shapes a config value takes: single, list, map and structure.
 */
package com.calmeto.g3.utils.soa.config.model;

/**
 * 配置值的结构类型（单值/List/Map/结构体），每种类型由 ConfigConverterFactory 给出对应的转换器
 *
 */
public enum ConfigValueTypeEnum {

    VALUE, LIST, MAP, STRUCTURE

}
