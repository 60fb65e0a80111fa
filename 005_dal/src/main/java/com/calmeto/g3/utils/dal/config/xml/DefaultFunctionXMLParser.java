/*
 * Reads a function XML file laid out in two levels: each root child is a group, and each element
 * inside a group names one function and its implementing class. Every function is registered in
 * FunctionRegistry under the group element's tag name, with its name upper-cased.
 */
package com.calmeto.g3.utils.dal.config.xml;

import com.calmeto.g3.utils.dal.config.DALConfiguration;
import com.calmeto.g3.utils.dal.exception.FileParseException;
import com.calmeto.g3.utils.dal.tableroute.function.FunctionRegistry;

import java.io.InputStream;
import java.util.Iterator;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class DefaultFunctionXMLParser implements XMLParser {

	private static final String NAME = "name";
	private static final String CLASSNAME = "class";

	public void parse(InputStream is, DALConfiguration dalConfig) {
        //创建一个xml解析器
        SAXReader saxReader = new SAXReader();
        try {
            Document document = saxReader.read(is);
            Element root = document.getRootElement();
            // The file name used in error messages is taken from the DALConfiguration, so
            // setFunctionFile should be called before parse.
            parseFunctionNode(root,dalConfig.getFunctionFile());
        } catch (DocumentException e) {
            throw new FileParseException(dalConfig.getFunctionFile()+" parse failed.", e);
       
        }
        
	}

	private void parseFunctionNode(Element root,String functionFile) {
		Iterator iter = root.elementIterator();
        
       while (iter.hasNext())
       {
           Element e = (Element) iter.next();
           
           doParseFunctionsNode(e, functionFile);
       }
	}
	
	private void doParseFunctionsNode(Element element,String functionFile){
		 Iterator iter = element.elementIterator();
	        
	       while (iter.hasNext())
	       {
	           Element e = (Element) iter.next();
	           
	           Attribute nameAttr = e.attribute(NAME);
	           Attribute classNameAttr = e.attribute(CLASSNAME);
	           
	           if(nameAttr==null||classNameAttr==null){
	        	   // Both attributes are required on every function element, and the message names
	        	   // the group tag and the file.
	        	   throw new FileParseException("[name,class] attributes must be existed in "+element.getName()+" node at "+functionFile);
	           }
	           
	           // Because the name is upper-cased, "addDay" and "AddDay" both register as "ADDDAY".
	           FunctionRegistry.registeFunctionClass(element.getName(), nameAttr.getValue().toUpperCase(), classNameAttr.getValue());
	       }
	}
}
