/*
 * Converts a list of Structure entries (key, value, data type) to one URL-encoded, '&'-joined text
 * and back, using the VALUE converter for each value. Unlike the plain map form, each entry
 * carries its own type. In parse, that type comes from an optional third '='-field. asMap flattens
 * a parsed list into an ordered map.
 */
package com.calmeto.g3.utils.soa.config.model;

import com.alibaba.dubbo.common.URL;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StructureConverter implements ConfigConverter {
	
	private static final String SPLITOR_AND="&";
	private static final String SPLITOR_EQ="=";

	public String build(Object value, ConfigDataTypeEnum type) {
		List<Structure> list = (List<Structure>)value;
		StringBuilder builder=new StringBuilder();
		boolean first=true;
		for(Structure s : list){
			if(first){
				first=false;
			}else{
				builder.append(SPLITOR_AND);
			}
			builder.append(s.toString());
		}
		return URL.encode(builder.toString());
	}

	public Object parse(String value, ConfigDataTypeEnum type) {
		ConfigConverter valueConverter = ConfigConverterFactory.getConverter(ConfigValueTypeEnum.VALUE);
		value=URL.decode(value);
		String[] kvtList = value.split(SPLITOR_AND);
		List<Structure> values = new ArrayList<Structure>();
		ConfigDataTypeEnum entryType=type;
		for(String kvtStr : kvtList){
			String[] kvt=kvtStr.split(SPLITOR_EQ);
			if(kvt.length>2){
				// The third field must be the exact name of a ConfigDataTypeEnum constant, or
				// valueOf throws IllegalArgumentException. Without a third field the entry is
				// STRING, whatever type was passed in.
				entryType=ConfigDataTypeEnum.valueOf(kvt[2]);
			}else{
				entryType=ConfigDataTypeEnum.STRING;
			}
			// Only the value is decoded a second time here. The key is used as it stands after the
			// whole-text decode.
			Structure structure = new Structure(kvt[0],valueConverter.parse(URL.decode(kvt[1]), entryType),entryType);
			values.add(structure);
		}
		return values;
	}

	public ConfigDataTypeEnum detectDataType(Object value) {
			return null;
	}

	public String toString(Object value, ConfigDataTypeEnum type) {
		List<Structure> values = (List<Structure>)value;
		ConfigConverter valueConverter = ConfigConverterFactory.getConverter(ConfigValueTypeEnum.VALUE);
		List<String> strValues=new ArrayList<String>();
		for(Structure v : values){
			// Each item reads key=text(TYPE), and the list's toString wraps them all as [item,
			// item].
			strValues.add(v.getKey()+SPLITOR_EQ+valueConverter.toString(v.getValue(), v.getType())+"("+v.getType()+")");
		}
		return strValues.toString();
	}
	
	
	public static Map<String,Object> asMap(List<Structure> list){
		Map<String,Object> map=new LinkedHashMap<String,Object>();
		for(Structure s : list){
			// A repeated key keeps the position of its first entry but the value of its last.
			map.put(s.getKey(), s.getValue());
		}
		return map;
	}

}
