/*
 * Reads a data-source XML file and registers one DataSourceConfig per root child in
 * DataSourceRepository under the DEFAULT locator type. Each child gives name and class attributes,
 * and its own child elements supply driver class, URL, user name and password values.
 */
package com.calmeto.g3.utils.dal.config.xml;

import com.calmeto.g3.utils.dal.config.DALConfiguration;
import com.calmeto.g3.utils.dal.datasource.DataSourceLocatorType;
import com.calmeto.g3.utils.dal.datasource.DataSourceRepository;
import com.calmeto.g3.utils.dal.exception.FileParseException;
import com.calmeto.g3.utils.dal.tableroute.DataSourceConfig;

import java.io.InputStream;
import java.util.Iterator;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class DefaultDataSourceXMLParser implements XMLParser {

	private static final String NAME = "name";
	private static final String CLASS = "class";
	private static final String VALUE = "value";
	
	private static final String DRIVER_CLASS = "driverClass";
	private static final String URL = "url";
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";
	
	
	public void parse(InputStream is, DALConfiguration dalConfig) {
        //创建一个xml解析器
        SAXReader saxReader = new SAXReader();
        // Only DocumentException is wrapped here; the FileParseException for missing attributes
        // propagates as thrown. The file name in messages comes from the DALConfiguration, so it
        // should be set before parse is called.
        try {
            Document document = saxReader.read(is);
            
            Element root = document.getRootElement();
            parseDataSource(root,dalConfig.getDataSourceFile());
           
        } catch (DocumentException e) {
            throw new FileParseException(dalConfig.getDataSourceFile()+" parse failed.", e);
       
        }      
	}

	private void parseDataSource(Element root,String dataSourceFile) {
        Iterator iter = root.elementIterator();
        
        while(iter.hasNext()){
        	Element element = (Element) iter.next();
        	
        	// Both attributes are required on every data-source element; the first element missing
        	// one stops parsing, after earlier elements have already been registered.
        	Attribute nameAttr = element.attribute(NAME);
        	Attribute classAttr = element.attribute(CLASS);
        	
        	if(nameAttr==null||classAttr==null){
        		throw new FileParseException("[name,class] attributes must be existed in "+dataSourceFile);
        	}
        	
        	DataSourceConfig dataSource = new DataSourceConfig();
        	dataSource.setName(nameAttr.getValue());
        	dataSource.setClazz(classAttr.getValue());
        	
        	parseProperties(element, dataSource);
        	
        	// Registration happens per element inside the loop, only after that element's
        	// properties are filled.
        	DataSourceRepository.registeDataSource(dataSource,DataSourceLocatorType.DEFAULT);
        }
	}

	private void parseProperties(Element element,DataSourceConfig dataSource) {
       Iterator iter = element.elementIterator();
        
        while(iter.hasNext()){
        	Element e = (Element) iter.next();
        	// A property element without a value attribute passes null, so the matching setter
        	// receives null.
        	Attribute attribute = e.attribute(VALUE);
        	String value = (attribute == null) ? null : attribute.getValue();
        	fillAttribute(e.getName(), value, dataSource);
        }
	}

	/**
	 * Tags are matched by exact, case-sensitive name, and tags other than the four known ones are
	 * ignored.
	 */
	private void fillAttribute(String tag,String value,DataSourceConfig dataSource) {
		if(DRIVER_CLASS.equals(tag)){
			dataSource.setDriverClass(value);
		}
		if(URL.equals(tag)){
			dataSource.setUrl(value);
		}
		
		if(USERNAME.equals(tag)){
			dataSource.setUserName(value);
		}
		
		if(PASSWORD.equals(tag)){
			dataSource.setPassword(value);
		}
	}
	
}
