/*
 * Renders a drop-down from a collection through the "select" template. An optional header option
 * comes first. Then comes one UIListElement per item, with its key from listKey and its text from
 * listValue, each marked selected when its key is among the selected values. Unlike the list tags,
 * it sets no element ids, last flags, delimiter or labelClass.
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

public class SelectTag extends EmvcUITagSupport {

    protected String list;

    protected String listKey = "key";

    protected String listValue = "value";

    /**
     * Evaluated as a boolean. When true, a blank option is added at the top even without
     * headerKey.
     */
    protected String emptyOption;

    /**
     * When set, its evaluated value and the evaluated headerValue form the first option.
     */
    protected String headerKey;

    protected String headerValue;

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
     * @param emptyOption the emptyOption to set
     */
    public void setEmptyOption(String emptyOption) {
        this.emptyOption = emptyOption;
    }

    /**
     * @param headerKey the headerKey to set
     */
    public void setHeaderKey(String headerKey) {
        this.headerKey = headerKey;
    }

    /**
     * @param headerValue the headerValue to set
     */
    public void setHeaderValue(String headerValue) {
        this.headerValue = headerValue;
    }

    @Override
    public int doStartTag() {
        // 取出标签的属性
        Object listable = findObjectValue(list);
        Map tagContext = getTagContext();

        if (!MakeIterator.isIterable(listable)) {
            throw new ETagException("target is not iterable : " + list);
        }

        Iterator listIterator = MakeIterator.convert(listable);

        retriveIdAndNameAttr();
        retriveDynamicAttrs();

        // The request parameter under the tag's name is used when reserved allows and it is
        // present, otherwise the value attribute. It is turned into a string list that may be
        // null.
        List<String> selectedValues = MakeIterator.makeStringList(getValueAttr(true));

        List<UIListElement> elements = new ArrayList<UIListElement>();

        boolean emptyOptionValue = findBooleanValue(emptyOption);

        // With emptyOption true and no headerKey, the first option has value "" and content "".
        // The header option is never marked selected.
        if ((headerKey != null) || emptyOptionValue) {
            String headerKey_str = "";
            String headerValue_str = "";

            if (headerKey != null) {
                headerKey_str = findStringValue(headerKey);
                headerValue_str = findStringValue(headerValue);
            }

            UIListElement ele = new UIListElement();
            ele.setValue(headerKey_str);
            ele.setContent(headerValue_str);

            elements.add(ele);
        }
        ViewContext viewcontext = ActionContext.getContext().getViewContext();
        while (listIterator.hasNext()) {
            Object obj = listIterator.next();
            // The root object makes listKey and listValue resolve against this item; it is cleared
            // in finally.
            viewcontext.setRootObject(obj);
            try {
                String value_attr = helper.evalToString(listKey, "");
                String content_attr = helper.evalToString(listValue, "");

                UIListElement ele = new UIListElement();
                ele.setContent(content_attr);
                ele.setValue(value_attr);
                if (selectedValues != null) {
                    // Every item whose key is in the list is marked, so more than one option can
                    // be selected.
                    if (selectedValues.contains(value_attr)) {
                        ele.setSelected(true);
                    }
                }
                elements.add(ele);
            } finally {
                viewcontext.clearRootObject();
            }
        }
        tagContext.put("list", elements);

        writeTemplateHtml("select");
        return SKIP_BODY;
    }

}
