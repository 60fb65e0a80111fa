/*
 * Base class for the form-field tags. It evaluates id, name, value and any extra attributes
 * through helper, and places the results in one tag-context map kept in the view context under
 * TAG_CONTEXT_KEY. The template named in writeTemplateHtml reads from that map. Subclasses call
 * retriveIdAndNameAttr first, because getReservedValueAttr looks up the request parameter by the
 * name stored there.
 */
package com.calmeto.g3.utils.web.tag.ui;

import com.calmeto.g3.utils.web.emvc.ActionContext;
import com.calmeto.g3.utils.web.tag.EmvcTagSupport;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.DynamicAttributes;

/**
 * EMVC中, 一个标准的UI标签的基类, 它之间做好了id, name, value ,dynamic attributes 的处理
 */
public abstract class EmvcUITagSupport extends EmvcTagSupport implements DynamicAttributes {
    /**
     * Insertion-ordered, so extra attributes render in the order they were set. A repeated name
     * replaces its value in place.
     */
    protected Map<String, Object> dynamicAttributes = new LinkedHashMap<String, Object>();
    protected String id;
    protected String name;
    protected String value;
    /**
     * Evaluated as a boolean. While true, a request parameter under the field's name takes
     * precedence over the value attribute.
     */
    protected String reserved = "true";

    /**
     * @param reserved the reserved to set
     */
    public void setReserved(String reserved) {
        this.reserved = reserved;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * 动态属性.
     */
    public void setDynamicAttribute(String uri, String localeName, Object value) throws JspException {
        // The key is the local name only; the namespace uri is ignored.
        dynamicAttributes.put(localeName, value != null ? value.toString() : null);
    }

    public void writeTemplateHtml(String templateName) {
        write(generateHtmlText(templateName));
    }

    public String generateHtmlText(String templateName) {
        return helper.evalTemplate(templateName, getTagContext());
    }
    /**
     * 取得模板引擎标签的上下文
     */
    public Map getTagContext() {
        // One map is shared. Once created, every later caller that finds it gets the same map, so
        // keys set for one tag stay until overwritten.
        Map tagContext = (Map) ActionContext.getContext().getViewContext().getContextValue(TAG_CONTEXT_KEY);
        if (tagContext == null) {
            tagContext = new HashMap();
            tagContext.put("helper", helper); // helper始终存放在上下文中
            ActionContext.getContext().getViewContext().addContextValue(TAG_CONTEXT_KEY, tagContext);
        }
        return tagContext;
    }

    public Object getValueAttr(boolean checkReserved) {
        Object value_attr = null;
        if (checkReserved) {
            // The request parameter wins when it is non-null. Otherwise the value expression is
            // evaluated, and the result is null if value is unset.
            Object val = getReservedValueAttr();
            if (val != null)
                return val;
        }

        if (value != null) {
            value_attr = helper.findObjectValue(value);
        }
        return value_attr;
    }

    public Object getReservedValueAttr() {
        Object value_attr = null;
        boolean reservedValue = helper.findBooleanValue(reserved);
        if (reservedValue) {
            String name_attr = (String) getTagContext().get("name");
            value_attr = getMVCFacade().getRequestParams().getParam(name_attr);
        }
        return value_attr;
    }

    public void retriveValueAttr(boolean checkReserved) {
        Object value_attr = getValueAttr(checkReserved);
        getTagContext().put("value", value_attr != null ? value_attr.toString() : null);
    }

    public void retriveDynamicAttrs() {
        StringBuffer htmlAttrs = new StringBuffer();
        for (String key : dynamicAttributes.keySet()) {
            Object value = dynamicAttributes.get(key);
            String attr_value = (value == null ? null : value.toString());
            attr_value = helper.findStringValue(attr_value);
            // Each pair becomes key="value" plus a space. For example, class a and size 3 give
            // class="a" size="3" after the trailing space is cut below.
            htmlAttrs.append(key + "=\"" + attr_value + "\" ");
        }
        if ((htmlAttrs.length() > 0)) {
            getTagContext().put("htmlAttrs", htmlAttrs.substring(0, htmlAttrs.length() - 1));
        } else {
            // Null is stored explicitly so attributes from a previously rendered tag do not carry
            // over in the shared map.
            getTagContext().put("htmlAttrs", null);
        }
    }
    public void retriveIdAndNameAttr() {
        String name_str = helper.findStringValue(name);
        String id_str = null;
        if (id != null) {
            id_str = helper.findStringValue(id);
        } else {
            // With no id attribute, the evaluated name doubles as the id.
            id_str = name_str;
        }
        getTagContext().put("id", id_str);
        getTagContext().put("name", name_str);
    }

    public static final String TAG_CONTEXT_KEY = "_tag_context";

}
