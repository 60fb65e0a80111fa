package com.calmeto.g3.utils.soa.config.model;

import com.alibaba.dubbo.common.URL;

import java.io.Serializable;

/**
 * One entry of a STRUCTURE config: a key, its value and the value's own data type.
 */
public class Structure implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;

    private Object value;

    private ConfigDataTypeEnum type;

    public Structure(String key, Object value, ConfigDataTypeEnum type) {
        this.key = key;
        this.value = value;
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public ConfigDataTypeEnum getType() {
        return type;
    }

    /**
     * The form StructureConverter.parse reads: key=value=TYPE, the value URL-encoded so that it
     * holds no '&' or '='. Without a type the third part is left out and the entry reads as STRING.
     */
    public String toString() {
        String text = ConfigConverterFactory.getConverter(ConfigValueTypeEnum.VALUE).build(value, type);
        return key + "=" + URL.encode(text) + (type == null ? "" : "=" + type.name());
    }
}
