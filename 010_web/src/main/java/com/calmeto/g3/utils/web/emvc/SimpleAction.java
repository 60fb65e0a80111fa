/*
 * Action whose execute does nothing but return SUCCESS.
 */
package com.calmeto.g3.utils.web.emvc;

public class SimpleAction extends ActionSupport {

	public String execute() {
		return SUCCESS;
	}
	
}
