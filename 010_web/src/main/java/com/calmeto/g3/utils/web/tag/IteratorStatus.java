/*
 * Tracks the position of the current loop element. The index starts at 0 and rises by one per
 * element, and last is set by the caller.
 */
package com.calmeto.g3.utils.web.tag;

public class IteratorStatus {
	private int index=0;
	private boolean last;
	public void add(){
		index++;
	}
	public void setLast(boolean last){
		this.last=last;
	}
	/**
	 * Index 0, the first element, counts as even.
	 */
	public boolean isEven() {
		return index%2==1?false:true;
	}
	public boolean isOdd() {
		return index%2==1?true:false;
	}
	public boolean isFirst() {
		return index==0?true:false;
	}
	public int getIndex() {
		return index;
	}
	public boolean isLast() {
		return last;
	}
}
