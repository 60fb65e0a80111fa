/*
 * Holds one configuration entry: its domain, key, display name, value, the value's string form,
 * and the value and data types that drive conversion. Constructors either build from a registry
 * URL, parsing the encoded string with the converter for the value type, or from a typed value,
 * deriving the string with that same converter. toURL encodes the fields into the URL parameters
 * that Config(URL) reads back, so the parameter names in both must stay in step. Equality compares
 * only the value strings.
 */
package com.calmeto.g3.utils.soa.config.model;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.common.URL;
import com.calmeto.g3.utils.common.CheckUtils;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 配置信息类
 *
 */
public class Config implements Serializable {
    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 2189537560666631476L;
    /**
     * 配置所在的应用，通用配置时存放app的值固定为commoncfg
     */
    private String domain;
    /**
     * 为了方便对配置进行显示，name中保存配置的名称
     */
    private String name;
    /**
     * 程序通过获取key来获取配置
     */
    private String key;
    /**
     * 配置值的数据类型（单值/List/Map）
     */
    private ConfigValueTypeEnum valueType;
    /**
     * 数据类型
     */
    private ConfigDataTypeEnum dataType;
    /**
     * 配置保存的值
     */
    private Object value;
    /**
     * 配置保存的值的字符串形式
     */
    private String valueStr;
    /**
     * 配置是否有效
     */
    private boolean enabled;
    /**
     * 配置原始url
     */
    private URL origUrl;

    /**
     * The value type follows the runtime class: List, then Map, else single value; the converter
     * then detects the data type. enabled stays false until set.
     */
    public Config(String domain, String name, String key, Object value) {

        CheckUtils.notEmpty(domain, "domain");
        CheckUtils.notEmpty(name, "name");
        CheckUtils.notEmpty(key, "key");
        CheckUtils.notEmpty(value, "value");

        ConfigValueTypeEnum valueType=null;
        if(value instanceof List){
            valueType=ConfigValueTypeEnum.LIST;
        }else if(value instanceof Map){
            valueType=ConfigValueTypeEnum.MAP;
        }else{
            valueType=ConfigValueTypeEnum.VALUE;
        }
        init(domain, name, key, value, valueType, null);
    }

    /**
     * The application parameter wins as domain; otherwise the first "config-" is stripped from the
     * path. A missing or unknown _valueType makes valueOf throw, which refresh catches and logs.
     */
    public Config(URL url) {
        CheckUtils.notEmpty(url, "url");

        Map<String, String> params = url.getParameters();
        domain = url.getParameter("application");
        if (domain == null) {
            domain = url.getPath().replaceFirst("config-", "");
        }
        valueType = ConfigValueTypeEnum.valueOf(params.get("_valueType"));
        String dataTypeName = params.get("_dataType");
        if (dataTypeName != null && dataTypeName.trim().length() > 0) {
            dataType = ConfigDataTypeEnum.valueOf(dataTypeName);
        }
        name = URL.decode(params.get("_name"));
        key = URL.decode(params.get("_key"));
        valueStr = URL.decode(params.get("_value"));
        value = ConfigConverterFactory.getConverter(valueType).parse(valueStr,
                dataType);
        // A URL without an enabled parameter gives a disabled entry.
        enabled = url.getParameter("enabled", false);
        origUrl = url;
    }

    /**
     * A data type may be omitted only for STRUCTURE; the text is kept as valueStr and parsed into
     * value, while enabled stays false and origUrl null.
     */
    public Config(String domain, String name, String key, String value,
                  ConfigValueTypeEnum valueType, ConfigDataTypeEnum dataType) {
        CheckUtils.notEmpty(domain, "domain");
        CheckUtils.notEmpty(name, "name");
        CheckUtils.notEmpty(key, "key");
        CheckUtils.notEmpty(value, "value");
        CheckUtils.notEmpty(valueType, "valueType");
        if (valueType != ConfigValueTypeEnum.STRUCTURE) {
            CheckUtils.notEmpty(dataType, "dataType");
        }
        this.domain = domain;
        this.name = name;
        this.valueType = valueType;
        this.dataType = dataType;
        this.key = key;
        this.valueStr = value;
        this.value = ConfigConverterFactory.getConverter(valueType).parse(
                value, dataType);
    }

    public Config(String domain, String name, String key, List<?> value,
                  ConfigDataTypeEnum dataType) {
        init(domain, name, key, value, ConfigValueTypeEnum.LIST,
                dataType);
    }

    public Config(String domain, String name, String key,
                  Map<String, ?> value, ConfigDataTypeEnum dataType) {
        init(domain, name, key, value, ConfigValueTypeEnum.MAP,
                dataType);
    }

    /**
     * dataType is still unset here, so build receives null.
     */
    public Config(String domain, String name, String key,
                  List<Structure> value) {
        CheckUtils.notEmpty(domain, "domain");
        CheckUtils.notEmpty(name, "name");
        CheckUtils.notEmpty(key, "key");
        CheckUtils.notEmpty(value, "value");

        this.domain = domain;
        this.name = name;
        this.key = key;
        this.value = value;

        this.valueType = ConfigValueTypeEnum.STRUCTURE;
        this.valueStr = ConfigConverterFactory.getConverter(valueType).build(
                value, dataType);
    }

    public Config(String domain, String name, String key, Object value,
                  ConfigValueTypeEnum valueType, ConfigDataTypeEnum dataType) {
        init(domain, name, key, value, valueType, dataType);
    }

    /**
     * For STRUCTURE the data type stays unset; otherwise an explicit one is kept, or the converter
     * detects it from the value.
     */
    private void init(String domain, String name, String key, Object value,
                      ConfigValueTypeEnum valueType, ConfigDataTypeEnum dataType) {
        CheckUtils.notEmpty(domain, "domain");
        CheckUtils.notEmpty(name, "name");
        CheckUtils.notEmpty(key, "key");
        CheckUtils.notEmpty(value, "value");
        CheckUtils.notEmpty(valueType, "valueType");

        this.domain = domain;
        this.valueType = valueType;
        if (dataType == null
                && valueType != ConfigValueTypeEnum.STRUCTURE) {
            this.dataType = ConfigConverterFactory.getConverter(valueType)
                    .detectDataType(value);
        } else if (valueType != ConfigValueTypeEnum.STRUCTURE) {
            this.dataType = dataType;
        }
        this.name = name;
        this.key = key;
        this.value = value;

        // build receives the dataType argument, which is null when the type was detected;
        // ListConverter.build then detects it again.
        this.valueStr = ConfigConverterFactory.getConverter(valueType).build(
                value, dataType);
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Rebuilding valueStr keeps equals in line with the new value.
     */
    public void setValue(Object value) {
        this.value = value;
        this.valueStr = ConfigConverterFactory.getConverter(valueType).build(
                value, dataType);
    }

    /**
     * Built lazily when a constructor left it null.
     */
    public String getValueStr() {
        if (this.valueStr == null) {
            this.valueStr = ConfigConverterFactory.getConverter(valueType)
                    .build(value, dataType);
        }
        return this.valueStr;
    }

    public ConfigValueTypeEnum getValueType() {
        return valueType;
    }

    public void setValueType(ConfigValueTypeEnum valueType) {
        this.valueType = valueType;
    }

    public ConfigDataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(ConfigDataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setOrigUrl(URL origUrl) {
        this.origUrl = origUrl;
    }

    public URL getOrigUrl() {
        return origUrl;
    }

    public String toString() {
        return name + ":" + key + "=" + value;
    }

    /**
     * The display form comes from the converter, e.g. ListConverter formats dates per element.
     */
    public String valueToString() {
        return ConfigConverterFactory.getConverter(valueType).toString(value,
                dataType);
    }

    /**
     * Also refreshes valueStr as a side effect.
     */
    public URL toURL() {
        Map<String, String> param = new LinkedHashMap<String, String>();
        param.put("application", domain);
        param.put("_name", URL.encode(name));
        param.put("_key", URL.encode(key));
        param.put("_valueType", valueType.name());
        valueStr = ConfigConverterFactory.getConverter(valueType).build(
                value, dataType);
        // Encoded here and decoded once in Config(URL), so the converter sees the same string in
        // both directions.
        param.put("_value", URL.encode(valueStr));
        // Optional; Config(URL) leaves dataType null when the parameter is absent.
        if (dataType != null) {
            param.put("_dataType", dataType.name());
        }
        param.put(Constants.CATEGORY_KEY,
                Constants.CONFIGURATORS_CATEGORY);
        param.put(Constants.DYNAMIC_KEY, Boolean.FALSE.toString());
        param.put("enabled", String.valueOf(isEnabled()));
        // The path "config-<domain>" mirrors the interface of the subscription URL built in
        // SoaConfigurationUtils.
        return new URL("config", Constants.ANYHOST_VALUE, 0,
                "config-" + domain, param);
    }

    /**
     * Entries with different keys, domains or enabled flags but the same value string are equal;
     * refresh relies on this to skip unchanged values.
     */
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof Config)) {
            return false;
        }
        Config config = (Config) obj;
        return StringUtils.equals(this.getValueStr(),config.getValueStr());
    }

}
