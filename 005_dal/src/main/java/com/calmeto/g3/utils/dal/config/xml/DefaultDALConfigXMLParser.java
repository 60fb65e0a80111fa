/*
 * Reads the top-level DAL configuration XML with dom4j and fills a DALConfiguration. Each child of
 * the root is dispatched by tag name to environment, constraints or interceptors handling.
 * Environment entries record file names and the unit-of-work factory class. For the route-rule,
 * data-source and function files, they also load those files at once, through parsers from
 * XMLParserFactory that write into the same DALConfiguration. Entries are handled in document
 * order, and the route-rule step checks that a function file was already recorded, so functionFile
 * must be listed before routeRuleFile. After the whole tree is read, a validation step requires
 * the route-rule file and unit-of-work factory class.
 */
package com.calmeto.g3.utils.dal.config.xml;

import com.calmeto.g3.utils.common.CheckUtils;
import com.calmeto.g3.utils.common.Resources;
import com.calmeto.g3.utils.dal.config.DALConfiguration;
import com.calmeto.g3.utils.dal.exception.FileParseException;
import com.calmeto.g3.utils.dal.exception.TableRouteException;
import com.calmeto.g3.utils.dal.interceptor.DALInterceptor;
import com.calmeto.g3.utils.dal.support.ObjectInstancer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class DefaultDALConfigXMLParser implements XMLParser {

	private static final String ENVIRONMENT = "environment";
	private static final String NAME = "name";
	private static final String VALUE = "value";
	private static final String CONSTRAINS = "constrains";
	private static final String INTERCEPTORS = "interceptors";
	private static final String CLASS = "class";
	/**
	 * Any failure is caught below and rethrown as one FileParseException wrapping the cause. This
	 * covers read errors, number format errors, and exceptions from nested parsers or validation.
	 */
	public void parse(InputStream is, DALConfiguration dalConfig){
        //创建一个xml解析器
        SAXReader saxReader = new SAXReader();
        try {
            Document document = saxReader.read(is);
            Element root = document.getRootElement();
            parseDALConfig(root, dalConfig);
            // Validation runs only after every root child has been processed, so it sees settings
            // from all environment entries.
            validateDalConfig(dalConfig);
            
          
        } catch (Exception e) {
            throw new FileParseException(" dalConfig.xml parse failed.", e);
       
        }
	}
 
	private void parseDALConfig(Element root, DALConfiguration dalConfig)
			throws IOException {
 
        Iterator iter = root.elementIterator();
        
        while (iter.hasNext())
        {
            Element e = (Element) iter.next();
            String tagName = e.getName();
            
  			// Root children other than environment, constrains and interceptors are skipped
  			// silently.
  			if (ENVIRONMENT.equals(tagName)) {
				parseEnvironment(e,dalConfig);
			}else if (CONSTRAINS.equals(tagName)) {
				parseConstraints(e,dalConfig);
			}else if (INTERCEPTORS.equals(tagName)) {
				parseInterceptors(e,dalConfig);
			}
		}
	}
 
	/**
	 * Each child carries name and value attributes; the name selects which setting the value
	 * feeds, and unknown names are ignored.
	 */
	private void parseEnvironment(Element root, DALConfiguration dalConfig) throws IOException {
       Iterator iter = root.elementIterator();
        
       while (iter.hasNext())
       {
           Element e = (Element) iter.next();
           String nameAttr = e.attribute(NAME).getText();
           String valueAttr = e.attribute(VALUE).getText();
           
           if(nameAttr==null||valueAttr==null){
        	   continue;
           }
           
           // Entries are handled one at a time in document order, so nested files load in the
           // order listed. For example, a functionFile entry followed by routeRuleFile passes the
           // check in beforeParseRouteRuleFile, while the reverse order fails it.
           if(nameAttr.equals("ormConfigFile")){
        	   parseORMConfigFile(valueAttr, dalConfig);
   		   }else if(nameAttr.equals("routeRuleFile")){
   			   parseRouteRuleFile(valueAttr, dalConfig);
   		   }else if(nameAttr.equals("dataSourceFile")){
   			   parseDataSource(valueAttr, dalConfig);
   		   }else if(nameAttr.equals("functionFile")){
   			   parseFunction(valueAttr, dalConfig);
   		   }else if(nameAttr.equals("unitOfWorkFactoryClass")){
   			   parseUnitOfWorkFactory(valueAttr, dalConfig);
   		   } 
       }
	}
	
    /**
     * Numeric settings are converted with Integer.valueOf or Long.valueOf, so a value of "30"
     * becomes 30. Non-numeric text throws NumberFormatException, which parse wraps in
     * FileParseException. Unknown names are ignored.
     */
    private void parseConstraints(Element root, DALConfiguration dalConfig) {
         Iterator iter = root.elementIterator();
         
        while (iter.hasNext())
        {
            Element e = (Element) iter.next();
            String nameAttr = e.attribute(NAME).getText();
            String valueAttr = e.attribute(VALUE).getText();
            
            if(nameAttr==null||valueAttr==null){
         	   continue;
            }
            
            if(nameAttr.equals("splitKey.dateRange.limit")){
         	   dalConfig.setSplitKeyDateRangeLimit(Integer.valueOf(valueAttr));
    		}else if(nameAttr.equals("concurrent.threshold")){
    			dalConfig.setConcurrentThreshold(Integer.valueOf(valueAttr));
    		}else if(nameAttr.equals("thread.count")){
    			dalConfig.setThreadCount(Integer.valueOf(valueAttr));
    		}else if(nameAttr.equals("thread.timeout")){
    			dalConfig.setThreadTimeout(Long.valueOf(valueAttr));
    		}else if(nameAttr.equals("tableRule.maintain.interval")){
    			dalConfig.setTableRuleMaintainInterval(Long.valueOf(valueAttr));
    		} 
        }
	}

	
	/**
	 * Both fields are set only by environment entries, so a file lacking either routeRuleFile or
	 * unitOfWorkFactoryClass fails here even when everything else parsed.
	 */
	private void validateDalConfig(DALConfiguration dalConfig){
        if(dalConfig.getRouteRuleFile()==null||dalConfig.getUnitOfWorkFactoryClass()==null){
     	   throw new FileParseException("[ routeRuleFile, unitOfWorkFactoryClass ] must be set");
        }
	}
	
	private void parseORMConfigFile(String fileName,DALConfiguration dalConfig) {
		dalConfig.setOrmConfigFile(fileName);
	}
	
	/**
	 * The file name is stored before parsing, so the route-rule parser can read it back for its
	 * error messages.
	 */
	private void parseRouteRuleFile(String fileName,DALConfiguration dalConfig) throws IOException{
		beforeParseRouteRuleFile(dalConfig);
		
		dalConfig.setRouteRuleFile(fileName);
		// The name is resolved as a resource through Resources and parsed at once; the resulting
		// table rules are added to this same DALConfiguration.
		InputStream is = Resources.getResourceAsStream(fileName); 
		XMLParser parser = XMLParserFactory.getXMLParser("routeRuleFile");
		parser.parse(is,dalConfig);
	}
	
	/**
	 * Only checks that a function file name was recorded by an earlier entry; an empty or unset
	 * name throws TableRouteException.
	 */
	private void beforeParseRouteRuleFile(DALConfiguration dalConfig) {
		if(CheckUtils.isEmpty(dalConfig.getFunctionFile())){
			throw new TableRouteException("before parse tableRoute.xml, please parse function.xml first. you can check dalconfig.xml, see whether function.xml is configed before tableRoute.xml");
		}		
	}

	private void parseDataSource(String fileName,DALConfiguration dalConfig) throws IOException{
		// Stored first because the data-source parser reads getDataSourceFile for its error
		// messages.
		dalConfig.setDataSourceFile(fileName);
		InputStream is = Resources.getResourceAsStream(fileName);
		XMLParser parser = XMLParserFactory.getXMLParser("dataSourceFile");
		parser.parse(is, dalConfig);
	}
	
	private void parseFunction(String fileName,DALConfiguration dalConfig) throws IOException {
		// The function parser reads this name back through getFunctionFile for its error messages,
		// and recording it is what later satisfies beforeParseRouteRuleFile.
		dalConfig.setFunctionFile(fileName);
		InputStream is = Resources.getResourceAsStream(dalConfig.getFunctionFile()); 
		XMLParser parser = XMLParserFactory.getXMLParser("functionFile");
		parser.parse(is,dalConfig);
	}
	
	private void parseUnitOfWorkFactory(String unitOfWorkFactory,DALConfiguration dalConfig) {
		dalConfig.setUnitOfWorkFactoryClass(unitOfWorkFactory);
	}
	
	/**
	 * Each child needs name and class attributes, but only class is used; interceptors are added
	 * in document order.
	 */
	private void parseInterceptors(Element root,DALConfiguration dalConfig){
		Iterator iter = root.elementIterator();
        
        while (iter.hasNext())
        {
            Element e = (Element) iter.next();
            String nameAttr = e.attribute(NAME).getText();
            String classAttr = e.attribute(CLASS).getText();
            
            if(nameAttr==null||classAttr==null){
         	   continue;
            }
            
            parseInterceptor(classAttr, dalConfig);
        }
	}
	
	/**
	 * The class is instantiated through ObjectInstancer, and an object that is not a
	 * DALInterceptor is rejected with FileParseException rather than stored.
	 */
	private void parseInterceptor(String classAttr,DALConfiguration dalConfig){
		Object interceptor = ObjectInstancer.newInstance(classAttr);
		
		if(interceptor instanceof DALInterceptor){
			dalConfig.addInterceptor((DALInterceptor)interceptor);
		}else{
			throw new FileParseException("interceptor[ "+classAttr+"] is not implement DALInterceptor interface.");
		}
	}
}
