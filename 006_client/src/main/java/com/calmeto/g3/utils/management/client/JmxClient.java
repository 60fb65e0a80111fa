/*
 * Declares the attribute read, name query and operation call that both clients offer, each taking
 * an ObjectName or its string form.
 */
package com.calmeto.g3.utils.management.client;

import java.util.Set;

import javax.management.ObjectName;


public interface JmxClient {

	public Object getAttribute(ObjectName name, String attributeName);

	public Object getAttribute(String objectName, String attributeName);

	public Set<ObjectName> queryObjectNames(ObjectName nameExpress);

	public Set<ObjectName> queryObjectNames(String nameExpress);

	public Object invokeOperation(String oname, String operName, Object... params) throws RuntimeException;

}
