/*
 * Renders a group of radio buttons through the "radiolist" template. It builds one UIListElement
 * per item of the resolved collection, with ids formed from the tag id and a running index. The
 * selection is a single value: the request parameter under the tag's name, or else the value
 * attribute. That value is compared by equals with each item's key.
 */
package com.calmeto.g3.utils.web.tag.ui;

import com.calmeto.g3.utils.web.emvc.ActionContext;
import com.calmeto.g3.utils.web.emvc.ViewContext;
import com.calmeto.g3.utils.web.tag.ETagException;
import com.calmeto.g3.utils.web.tag.MakeIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 单选列表组件
 *
 */
public class RadioListTag extends EmvcUITagSupport {

    protected String list;

    protected String listKey = "key";

    protected String listValue = "value";

    protected String delimiter;

    protected String labelClass;

    /**
     * @param list the list to set
     */
    public void setList(String list) {
        this.list = list;
    }

    /**
     * @param listKey the listKey to set
     */
    public void setListKey(String listKey) {
        this.listKey = listKey;
    }

    /**
     * @param listValue the listValue to set
     */
    public void setListValue(String listValue) {
        this.listValue = listValue;
    }

    /**
     * @param delimiter the delimiter to set
     */
    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    public void setLabelClass(String labelClass) {
        this.labelClass = labelClass;
    }

    @Override
    public int doStartTag() {
        // 取出标签的属性
        Object listable = findObjectValue(list);
        // This is the same shared map that retriveIdAndNameAttr fills below; it is fetched before
        // the iterable check.
        Map tagContext = getTagContext();

        if (!MakeIterator.isIterable(listable)) {
            throw new ETagException("target is not iterable : " + list);
        }

        Iterator listIterator = MakeIterator.convert(listable);

        retriveIdAndNameAttr();
        retriveDynamicAttrs();

        String id_attr = (String) tagContext.get("id");

        // Unlike the checkbox list, this value is not turned into a list, so it is compared as it
        // is.
        Object selectedValue = getValueAttr(true);

        List<UIListElement> elements = new ArrayList<UIListElement>();
        int index = 0;
        ViewContext viewcontext = ActionContext.getContext().getViewContext();
        while (listIterator.hasNext()) {
            Object obj = listIterator.next();
            // The item becomes the expression root so listKey and listValue resolve against it.
            // The finally block clears it even when evaluation throws.
            viewcontext.setRootObject(obj);
            try {
                String value_attr = helper.evalToString(listKey, "");
                String content_attr = helper.evalToString(listValue, "");

                UIListElement ele = new UIListElement();
                ele.setContent(content_attr);
                ele.setValue(value_attr);
                // With id "size", the items get "size-0", "size-1" and so on.
                ele.setId(id_attr + "-" + (index++));
                if (selectedValue != null) {
                    if (selectedValue.equals(value_attr)) {
                        ele.setSelected(true);
                    }
                }

                // Taken after next(), so only the final item is flagged as last.
                ele.setLast(!listIterator.hasNext());
                elements.add(ele);
            } finally {
                viewcontext.clearRootObject();
            }
        }
        tagContext.put("list", elements);

        // A null delimiter is replaced by an empty string, while labelClass may stay null.
        String delimiter_attr = findStringValue(delimiter);
        tagContext.put("delimiter", delimiter_attr == null ? "" : delimiter_attr);
        
        String labelClass_attr = findStringValue(labelClass);
        tagContext.put("labelClass", labelClass_attr);

        writeTemplateHtml("radiolist");
        return SKIP_BODY;
    }

}
