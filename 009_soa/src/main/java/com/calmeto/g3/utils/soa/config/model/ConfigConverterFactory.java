/*
 * Maps each value type to one converter instance, filled once in a static block, so every caller
 * gets the same instances.
 */
package com.calmeto.g3.utils.soa.config.model;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取对应的configConverter
 *
 */
public class ConfigConverterFactory {
    private static final Map<ConfigValueTypeEnum, ConfigConverter> converters = new HashMap<ConfigValueTypeEnum, ConfigConverter>();
    static{
        converters.put(ConfigValueTypeEnum.VALUE, new ValueConverter());
        converters.put(ConfigValueTypeEnum.LIST, new ListConverter());
        converters.put(ConfigValueTypeEnum.MAP, new MapConverter());
        converters.put(ConfigValueTypeEnum.STRUCTURE, new StructureConverter());
    }
    
    /**
     * A null or unmapped type gives null.
     */
    public static ConfigConverter getConverter(ConfigValueTypeEnum type){
        return converters.get(type);
    }

    /**
     * The text must be an exact constant name, or valueOf throws.
     */
    public static ConfigConverter getConverter(String type){
        return converters.get(ConfigValueTypeEnum.valueOf(type));
    }
}
