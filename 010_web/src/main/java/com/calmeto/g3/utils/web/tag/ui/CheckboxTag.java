/*
 * Renders a single checkbox with the "checkbox" template. Its checked state comes from an explicit
 * checked expression, or else from the submitted request parameter.
 */
package com.calmeto.g3.utils.web.tag.ui;

import com.calmeto.g3.utils.web.tag.MakeIterator;

import java.util.List;
import java.util.Map;

public class CheckboxTag extends EmvcUITagSupport {

    private String checked;

    /**
     * @param checked the checked to set
     */
    public void setChecked(String checked) {
        this.checked = checked;
    }

    @Override
    public int doStartTag() {
        Map tagContext = getTagContext();
        retriveIdAndNameAttr();
        // Passing false takes the value from the value attribute only, so a submission never
        // replaces the checkbox's own value.
        retriveValueAttr(false);
        retriveDynamicAttrs();

        boolean checked_attr = false;
        if (checked != null) {
            checked_attr = findBooleanValue(checked);
        } else {
            // The box is checked when the parameter under its name contains this value; submitted
            // "a","b" checks value "b".
            String value_attr = (String) tagContext.get("value");

            List<String> selectedValues = MakeIterator.makeStringList(getReservedValueAttr());
            if (selectedValues != null) {
                if (selectedValues.contains(value_attr)) {
                    checked_attr = true;
                }
            }
        }
        tagContext.put("checked", checked_attr);
        writeTemplateHtml("checkbox");
        return SKIP_BODY;
    }

}
