package com.calmeto.g3.utils.dal.config.xml;

import com.calmeto.g3.utils.dal.config.DALConfiguration;

import java.io.InputStream;

/**
 * xml parser
 */
public interface XMLParser {
	/**
	 * parse xml file
	 */
	public void parse(InputStream is,DALConfiguration config);
}
