/*
 * Renders a group of checkboxes from a collection through the "checkboxlist" template. doStartTag
 * evaluates listKey and listValue against each item to build one UIListElement per item, and marks
 * an element selected when its key is among the selected values. It writes the elements, id, name,
 * dynamic attributes, delimiter and labelClass into the shared tag context before rendering.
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
 * 复选列表组件
 *
 */
public class CheckboxListTag extends EmvcUITagSupport {

    /**
     * Expression for the collection. Its result must pass MakeIterator.isIterable, or doStartTag
     * throws ETagException naming this expression.
     */
    protected String list;

    /**
     * Evaluated against each item to give its checkbox value; listValue likewise gives the item's
     * label text.
     */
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

        if (!MakeIterator.isIterable(listable)) {
            throw new ETagException("target is not iterable : " + list);
        }

        Iterator listIterator = MakeIterator.convert(listable);

        // Must run before getValueAttr(true), which reads the name back from the tag context to
        // find the request parameter.
        retriveIdAndNameAttr();
        retriveDynamicAttrs();

        Map tagContext = getTagContext();
        String id_attr = (String) tagContext.get("id");

        List<String> selectedValues = MakeIterator.makeStringList(getValueAttr(true));

        List<UIListElement> elements = new ArrayList<UIListElement>();
        int index = 0;
        ViewContext viewcontext = ActionContext.getContext().getViewContext();
        while (listIterator.hasNext()) {
            Object obj = listIterator.next();
            // Setting the item as root object lets listKey and listValue resolve relative to it.
            // The finally block clears it even when evaluation throws.
            viewcontext.setRootObject(obj);
            try {
                String value_attr = helper.evalToString(listKey, "");
                String content_attr = helper.evalToString(listValue, "");

                UIListElement ele = new UIListElement();
                ele.setContent(content_attr);
                ele.setValue(value_attr);
                // Ids are the tag id plus a running index: id "color" gives "color-0", "color-1",
                // "color-2".
                ele.setId(id_attr + "-" + (index++));
                if (selectedValues != null) {
                    if (selectedValues.contains(value_attr)) {
                        ele.setSelected(true);
                    }
                }

                // Checked after next(), so only the final item is flagged; with three items the
                // third is last.
                ele.setLast(!listIterator.hasNext());
                elements.add(ele);
            } finally {
                viewcontext.clearRootObject();
            }
        }
        tagContext.put("list", elements);

        String delimiter_attr = findStringValue(delimiter);
        // A missing delimiter becomes an empty string. labelClass is stored even when null, which
        // replaces any earlier value.
        tagContext.put("delimiter", delimiter_attr == null ? "" : delimiter_attr);
        
        String labelClass_attr = findStringValue(labelClass);
        tagContext.put("labelClass", labelClass_attr);
        
        writeTemplateHtml("checkboxlist");
        return SKIP_BODY;
    }

}
