/*
 * Renders one radio button with the "radio" template. It is checked by an explicit checked
 * expression when one is given, otherwise by the submitted parameter under its name.
 */
package com.calmeto.g3.utils.web.tag.ui;

import java.util.Map;

public class RadioTag extends EmvcUITagSupport {

    private String checked;

    /**
     * @param checked the checked to set
     */
    public void setChecked(String checked) {
        this.checked = checked;
    }

    @Override
    public int doStartTag() {
        retriveIdAndNameAttr();
        // Reads only the value attribute, so the button keeps its own value while the request
        // decides whether it is checked.
        retriveValueAttr(false);
        retriveDynamicAttrs();

        Map tagContext = getTagContext();
        boolean checked_attr = false;
        if (checked != null) {
            checked_attr = findBooleanValue(checked);
        } else {
            String value_attr = (String) tagContext.get("value");

            Object selectedValue = getReservedValueAttr();
            if (selectedValue != null) {
                if (selectedValue.equals(value_attr)) {
                    checked_attr = true;
                }
            }
        }
        tagContext.put("checked", checked_attr);

        writeTemplateHtml("radio");
        return SKIP_BODY;
    }
}
