/*
 * Turns a string-keyed map into one URL-encoded text of key=value pairs joined by '&', and back
 * again. Each key and value is encoded on its own, and then the joined text is encoded once more.
 * So parse first decodes the whole text, splits it, and then decodes each part. Every value is
 * handed to the VALUE converter with one shared data type.
 */
package com.calmeto.g3.utils.soa.config.model;

import com.alibaba.dubbo.common.URL;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class MapConverter implements ConfigConverter {
	
	private static final String SPLITOR_AND="&";
	private static final String SPLITOR_EQ="=";

	public String build(Object value, ConfigDataTypeEnum type) {
		Map<String,Object> map = (Map<String,Object>)value;
		StringBuilder builder=new StringBuilder();
		boolean first=true;
		for(String key : map.keySet()){
			if(first){
				first=false;
			}else{
				builder.append(SPLITOR_AND);
			}
			// Each value must be non-null, since toString is called on it. The outer encode at the
			// return turns the '=' and '&' added here into %3D and %26, so they cannot clash with
			// the ones inside keys or values.
			builder.append(URL.encode(key)).append(SPLITOR_EQ).append(URL.encode(map.get(key).toString()));
			
		}
		
		return URL.encode(builder.toString());
	}

	public Object parse(String value, ConfigDataTypeEnum type) {
		ConfigConverter valueConverter = ConfigConverterFactory.getConverter(ConfigValueTypeEnum.VALUE);
		value=URL.decode(value);
		// Empty text is an empty map. Each pair needs '='; an empty value after it is kept.
		String[] kvtList = value.length() == 0 ? new String[0] : value.split(SPLITOR_AND);
		// Keeps the pair order of the text. A repeated key keeps its last value.
		Map<String,Object> map = new LinkedHashMap<String,Object>();
		for(String kvtStr : kvtList){
			String[] kvt=kvtStr.split(SPLITOR_EQ, -1);
			map.put(URL.decode(kvt[0]), valueConverter.parse(URL.decode(kvt[1]), type));
		}
		return map;
	}

	public ConfigDataTypeEnum detectDataType(Object value) {
		Map<String,Object> map= (Map<String,Object>)value;
		// Only the first value's type is read, so the map must hold at least one entry.
		return ConfigDataTypeEnum.getDataType(map.values().iterator().next());
	}

	public String toString(Object value, ConfigDataTypeEnum type) {
		Map<String, Object> values = (Map<String,Object>)value;
		if(type==ConfigDataTypeEnum.DATE || type==ConfigDataTypeEnum.DATETIME){
			// 需要转换日期类型
			ConfigConverter valueConverter = ConfigConverterFactory.getConverter(ConfigValueTypeEnum.VALUE);
			// Dates are rendered by the VALUE converter. This is a HashMap, so key order in the
			// output may differ from the input map.
			Map<String,String> strValues=new HashMap<String,String>();
			for(String key : values.keySet()){
				strValues.put(key, valueConverter.toString(values.get(key), type));
			}
			return strValues.toString();
		}
		return values.toString();
	}
	

}
