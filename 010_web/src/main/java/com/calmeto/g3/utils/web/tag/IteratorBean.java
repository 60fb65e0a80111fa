/*
 * Per-loop state of one iterator tag, kept on a stack in the view context. It holds the current
 * element, its status, the live iterator being advanced, and the context names under which the
 * element and the status are published.
 */
package com.calmeto.g3.utils.web.tag;

import java.util.Iterator;

public class IteratorBean {
	public IteratorBean(Object _target,IteratorStatus _status,Iterator _iterator,String _targetName,String _iteratorStatusName){
		target=_target;
		status=_status;
		iterator=_iterator;
		targetName=_targetName;
		statusName=_iteratorStatusName;
	}
	private Object target;
	private IteratorStatus status;
	/**
	 * Stored as given, so advancing the iterator returned by getIterator moves this loop forward.
	 */
	private Iterator iterator;
	private String statusName;
	private String targetName;
	public String getStatusName() {
		return statusName;
	}
	public void setStatusName(String statusName) {
		this.statusName = statusName;
	}
	public String getTargetName() {
		return targetName;
	}
	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}
	public Object getTarget() {
		return target;
	}
	public void setTarget(Object target) {
		this.target = target;
	}
	public IteratorStatus getStatus() {
		return status;
	}
	public void setStatus(IteratorStatus status) {
		this.status = status;
	}
	public Iterator getIterator() {
		return iterator;
	}
	public void setIterator(Iterator iterator) {
		this.iterator = iterator;
	}
	
}
