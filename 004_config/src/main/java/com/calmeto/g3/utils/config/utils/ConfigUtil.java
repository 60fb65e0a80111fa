/*
 * Turns a stored config string into its value in one pass. A list or map valueType is parsed as
 * XML with dom4j and each child of the root is converted; any other valueType converts the whole
 * string. convert applies valueDataType through ConvertUtils, or keeps the text when the type is
 * blank.
 */
package com.calmeto.g3.utils.config.utils;

import com.calmeto.g3.utils.common.ConvertUtils;
import com.calmeto.g3.utils.common.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 配置值的解析
 *
 */
public class ConfigUtil {

    /**
     * 把配置中心保存的字符串转成配置值
     * valueType "list": &lt;list&gt;&lt;value&gt;a&lt;/value&gt;&lt;value&gt;b&lt;/value&gt;&lt;/list&gt; 转成 List
     * valueType "map": &lt;map&gt;&lt;entry key="k"&gt;v&lt;/entry&gt;&lt;/map&gt; 转成 Map
     * 其他 valueType: 整个字符串就是一个值
     * 每个值按 valueDataType (int, long, boolean, java.util.Date ...) 转换, 没有 valueDataType 时保持字符串
     *
     * @param valueType
     * @param valueDataType
     * @param value
     * @return
     * @throws DocumentException value 不是合法的 xml
     */
    public static Object XmlStrToObject(String valueType, String valueDataType, String value) throws DocumentException {
        // A null value returns null before any parsing, whatever the two type arguments are.
        if (value == null) {
            return null;
        }
        // Type names match ignoring case, so LIST and Map work too.
        if ("list".equalsIgnoreCase(valueType)) {
            Document document = DocumentHelper.parseText(value);
            List<Object> list = new ArrayList<Object>();
            // Child names are not checked: every element under the root becomes one entry, in
            // document order, and its text is taken as is.
            for (Element element : document.getRootElement().elements()) {
                list.add(convert(valueDataType, element.getText()));
            }
            return list;
        }
        if ("map".equalsIgnoreCase(valueType)) {
            Document document = DocumentHelper.parseText(value);
            Map<String, Object> map = new HashMap<String, Object>();
            for (Element element : document.getRootElement().elements()) {
                // The key comes from the key attribute, so a child without one is stored under
                // null, and a repeated key keeps the last value.
                map.put(element.attributeValue("key"), convert(valueDataType, element.getText()));
            }
            return map;
        }
        return convert(valueDataType, value);
    }

    private static Object convert(String valueDataType, String text) {
        // With no valueDataType each value stays the String read from the text, for example 30
        // stays 30 as text.
        if (StringUtils.isBlank(valueDataType)) {
            return text;
        }
        return ConvertUtils.convert(valueDataType, text);
    }
}
