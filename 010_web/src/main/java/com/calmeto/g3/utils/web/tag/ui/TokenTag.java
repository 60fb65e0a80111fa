/*
 * Issues a fresh token on each render and stores it in the session under TOKEN_KEY, replacing the
 * previous one. It hands the name and token to the "token" template.
 */
package com.calmeto.g3.utils.web.tag.ui;

import com.calmeto.g3.utils.web.emvc.ActionContext;

import java.util.UUID;

public class TokenTag extends EmvcUITagSupport {

    public static String generateToken() {
        // Removing the four hyphens from the UUID string leaves 32 hex characters.
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    @Override
    public int doStartTag() {
        String token = generateToken();
        ActionContext.getContext().getMvcFacade().setSessionAttribute(ActionContext.TOKEN_KEY, token);

        getTagContext().put("name", ActionContext.TOKEN_KEY);
        getTagContext().put("token", token);

        writeTemplateHtml("token");
        return SKIP_BODY;
    }

}
