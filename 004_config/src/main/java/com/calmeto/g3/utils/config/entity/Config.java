/*
 * Serializable bean for one configuration item: namespace, type and configKey locate it, and
 * valueType, valueDataType and value hold the stored text and how it is parsed.
 */
package com.calmeto.g3.utils.config.entity;

import java.io.Serializable;

/**
 * 一个配置项, 序列化后存放在 zookeeper 节点 /Configuraton/namespace/type/configKey 中
 */
public class Config implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Namespace, type and configKey together form the node path that ZkUtils.makeConfigPath builds
     * in the test support.
     */
    private String namespace;

    /**
     * The group name, such as config_type_sys, that the item is read under through
     * getConfigParamGroup.
     */
    private String type;

    private String configKey;

    /**
     * 值的结构, 见 ConfigUtil.XmlStrToObject
     */
    private String valueType;

    /**
     * 值的数据类型, 见 ConfigUtil.XmlStrToObject
     */
    private String valueDataType;

    /**
     * Always kept as text; for example value 30 with valueDataType int is read back from the
     * repository as the Integer 30.
     */
    private String value;

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getConfigKey() {
        return configKey;
    }

    public void setConfigKey(String configKey) {
        this.configKey = configKey;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getValueDataType() {
        return valueDataType;
    }

    public void setValueDataType(String valueDataType) {
        this.valueDataType = valueDataType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
