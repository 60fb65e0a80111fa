/*
 * Turns a list into one string and back: elements are URL-encoded, joined with "_&_", and the
 * whole string is encoded again. Parsing reverses this and hands each element to the single-value
 * converter with the given data type.
 */
package com.calmeto.g3.utils.soa.config.model;

import com.alibaba.dubbo.common.URL;

import java.util.ArrayList;
import java.util.List;

/**
 * 处理List类型配置数据的解析和转换
 *
 */
public class ListConverter implements ConfigConverter {
    private static final String SPLITOR = "_&_";

    /**
     * The data type is detected when null but is not otherwise used here; elements are written
     * through toString, and an empty list yields an empty string.
     */
    public String build(Object value, ConfigDataTypeEnum type) {
        if (type == null) {
            type = detectDataType(value);
        }
        List<Object> list = (List<Object>) value;
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                builder.append(SPLITOR);
            }
            // Encoding turns '&' into %26, so the separator cannot appear inside an element.
            builder.append(URL.encode(list.get(i).toString()));
        }
        return URL.encode(builder.toString());
    }

    public Object parse(String value, ConfigDataTypeEnum type) {
        ConfigConverter valueConverter=ConfigConverterFactory.getConverter(ConfigValueTypeEnum.VALUE);
        value = URL.decode(value);
        // An empty string still splits into one empty element, which is passed to the value
        // converter.
        String[] values = value.split(SPLITOR);
        List<Object> list=new ArrayList<Object>();
        for(String v:values){
            list.add(valueConverter.parse(URL.decode(v), type));
        }
        return list;
    }

    /**
     * Only the first element is inspected; an empty list throws IndexOutOfBoundsException.
     */
    public ConfigDataTypeEnum detectDataType(Object value) {
        List<Object> list = (List<Object>) value;
        return ConfigDataTypeEnum.getDataType(list.get(0));
    }

    @Override
    public String toString(Object value, ConfigDataTypeEnum type) {
        List<Object> values = (List<Object>) value;
        // Dates are formatted per element by the value converter, while other types use
        // List.toString, e.g. "[a, b]".
        if (type == ConfigDataTypeEnum.DATE
                || type == ConfigDataTypeEnum.DATETIME) {
            ConfigConverter valueConverter = ConfigConverterFactory
                    .getConverter(ConfigValueTypeEnum.VALUE);
            List<String> strValues=new ArrayList<String>();
            for (Object v : values) {
                strValues.add(valueConverter.toString(v, type));
            }
            return strValues.toString();

        } else {
            return values.toString();
        }

    }
}
