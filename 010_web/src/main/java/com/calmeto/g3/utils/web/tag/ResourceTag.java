/*
 * Writes the text for key from a property file resource. That is the resource named by resource,
 * or the current ActionContext's resource when resource is unset. The output is escaped only if
 * escape, which defaults to "false", resolves to true.
 */
package com.calmeto.g3.utils.web.tag;

import com.calmeto.g3.utils.common.resource.PropertyFileResource;
import com.calmeto.g3.utils.common.resource.PropertyFileResourceUtils;
import com.calmeto.g3.utils.web.emvc.ActionContext;

public class ResourceTag extends EmvcTagSupport {
	private String resource;
	private String key;
	private String escape="false";
	@Override
	public int doStartTag() {
		PropertyFileResource fileResource=null;
		if(resource!=null){
			fileResource=PropertyFileResourceUtils.getPropertyFileResource(findStringValue(resource));
		}else{
			fileResource=ActionContext.getContext().getFileResource();
		}
		// With no resource available, the tag writes nothing rather than failing.
		if(fileResource==null){
			return SKIP_BODY;
		}
		String text=fileResource.getText(findStringValue(key));
		if(findBooleanValue(escape)){
			text=TagHelper.formater.escapeHtml(text);
		}
		write(text);
		return SKIP_BODY;
	}
	public void setEscape(String escape) {
		this.escape = escape;
	}
	public void setResource(String resource) {
		this.resource = resource;
	}
	public void setKey(String key) {
		this.key = key;
	}
	
}
