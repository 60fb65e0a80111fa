/*
 * Renders a password field whose value comes only from the value attribute, never from the
 * request.
 */
package com.calmeto.g3.utils.web.tag.ui;

public class PasswordTag extends EmvcUITagSupport {

    @Override
    public int doStartTag() {
        retriveIdAndNameAttr();
        retriveValueAttr(false);
        retriveDynamicAttrs();
        write(generateHtmlText("password"));
        return SKIP_BODY;
    }

}
