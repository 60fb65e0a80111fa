/*
 * Writes a resolved value to the page, HTML-escaping it unless escape resolves to false; escape
 * defaults to "true".
 */
package com.calmeto.g3.utils.web.tag;

public class PropertyTag extends EmvcTagSupport {
	private String value;
	private String escape="true";
	
	@Override
	public int doStartTag() {
		String output=findStringValue(value);
		if(findBooleanValue(escape)){
			output=TagHelper.formater.escapeHtml(output);
		}
		write(output);
		return SKIP_BODY;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setEscape(String escape) {
		this.escape = escape;
	}
	
}
