/*
 * Renders the same checkbox group as CheckboxListTag, using the inherited list, listKey,
 * listValue, delimiter and labelClass fields, but evaluates the "checkboxlabellist" template. The
 * shared tag context receives the same keys, so that template can rely on list, delimiter,
 * labelClass, id, name and htmlAttrs being set.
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
 * 带外部label的复选列表组件
 */

public class CheckboxListWithOuterLabelTag extends CheckboxListTag {

    @Override
    public int doStartTag() {
        // 取出标签的属性
        Object listable = findObjectValue(list);

        if (!MakeIterator.isIterable(listable)) {
            throw new ETagException("target is not iterable : " + list);
        }

        Iterator listIterator = MakeIterator.convert(listable);

        retriveIdAndNameAttr();
        retriveDynamicAttrs();

        Map tagContext = getTagContext();
        String id_attr = (String) tagContext.get("id");

        // Selected values come from the request parameter under the tag's name when reserved is
        // true and the parameter exists, otherwise from the value attribute. makeStringList may
        // return null, which is checked below.
        List<String> selectedValues = MakeIterator.makeStringList(getValueAttr(true));

        List<UIListElement> elements = new ArrayList<UIListElement>();
        int index = 0;
        ViewContext viewcontext = ActionContext.getContext().getViewContext();
        while (listIterator.hasNext()) {
            Object obj = listIterator.next();
            viewcontext.setRootObject(obj);
            try {
                String value_attr = helper.evalToString(listKey, "");
                String content_attr = helper.evalToString(listValue, "");

                UIListElement ele = new UIListElement();
                ele.setContent(content_attr);
                ele.setValue(value_attr);
                ele.setId(id_attr + "-" + (index++));
                if (selectedValues != null) {
                    // Matching is by string equality with the evaluated key, so a selected "2"
                    // matches an item whose key evaluates to "2".
                    if (selectedValues.contains(value_attr)) {
                        ele.setSelected(true);
                    }
                }

                ele.setLast(!listIterator.hasNext());
                elements.add(ele);
            } finally {
                viewcontext.clearRootObject();
            }
        }
        tagContext.put("list", elements);

        String delimiter_attr = findStringValue(delimiter);
        tagContext.put("delimiter", delimiter_attr == null ? "" : delimiter_attr);

        String labelClass_attr = findStringValue(labelClass);
        tagContext.put("labelClass", labelClass_attr);

        // Only this template name differs from the parent's rendering.
        writeTemplateHtml("checkboxlabellist");
        return SKIP_BODY;
    }
}
