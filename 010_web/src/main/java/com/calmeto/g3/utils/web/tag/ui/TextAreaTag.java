/*
 * Renders a textarea whose content prefers the submitted request parameter over the value
 * attribute.
 */
package com.calmeto.g3.utils.web.tag.ui;

public class TextAreaTag extends EmvcUITagSupport {

    @Override
    public int doStartTag() {
        retriveIdAndNameAttr();
        retriveValueAttr(true);
        retriveDynamicAttrs();
        writeTemplateHtml("textarea");
        return SKIP_BODY;
    }

}
