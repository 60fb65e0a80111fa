/*
 * Maps a file-type key to a new parser instance on each call, using the keys the DAL config parser
 * passes for nested files plus dalConfigFile; unknown keys throw FileParseException.
 */
package com.calmeto.g3.utils.dal.config.xml;

import com.calmeto.g3.utils.dal.exception.FileParseException;

public class XMLParserFactory {

	public static XMLParser getXMLParser(String type){
		
		if("dalConfigFile".equals(type)){
			return new DefaultDALConfigXMLParser();
		} if("functionFile".equals(type)){
			return new DefaultFunctionXMLParser();
		} else if("routeRuleFile".equals(type)){
			return new DefaultTableRuleXMLParser();
		} else if("dataSourceFile".equals(type)){
			return new DefaultDataSourceXMLParser();
		}
		
		throw new FileParseException("no XmlParser to parse file[ "+type+"]");
	}
	
}
