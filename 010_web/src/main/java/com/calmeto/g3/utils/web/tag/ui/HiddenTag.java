/*
 * Renders a hidden field, preferring a submitted parameter under its name over the value
 * attribute.
 */
package com.calmeto.g3.utils.web.tag.ui;

public class HiddenTag extends EmvcUITagSupport {

    @Override
    public int doStartTag() {
        retriveIdAndNameAttr();
        retriveValueAttr(true);
        retriveDynamicAttrs();
        write(generateHtmlText("hidden"));
        return SKIP_BODY;
    }
}
