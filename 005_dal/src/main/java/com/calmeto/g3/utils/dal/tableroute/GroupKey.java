/*
 * Groups routing rules by their parameter list, compared as a set: equals and hashCode ignore
 * order, so ["A","B"] and ["B","A"] land in one group. The between-and flag takes no part in
 * equality or hashing. compareTo orders keys with more parameters first.
 */
package com.calmeto.g3.utils.dal.tableroute;

import java.util.List;

public class GroupKey implements Comparable<GroupKey> {

	private List<String> parameters;

	/**
	 * 是否为between and key
	 */
	private boolean isBetweenAnd;

	public GroupKey(List<String> parameters) {
		this.parameters = parameters;
	}

	public int getKeyLength() {
		return this.parameters.size();
	}

	public boolean isBetweenAnd() {
		return isBetweenAnd;
	}

	public void setBetweenAnd(boolean isBetweenAnd) {
		this.isBetweenAnd = isBetweenAnd;
	}

	public boolean isMultiValues() {
		return this.isBetweenAnd;
	}

	public List<String> getParameters() {
		return parameters;
	}

	@Override
	public boolean equals(Object obj) {

		if (!(obj instanceof GroupKey)) {
			return false;
		}

		GroupKey gk = (GroupKey) obj;

		// 长度不相等的情况
		if (this.parameters.size() != gk.parameters.size()) {
			return false;
		}

		for (int index = 0; index < this.parameters.size(); index++) {
			String param = this.parameters.get(index);

			if (!gk.parameters.contains(param)) {
				return false;
			}

		}

		return true;
	}

	@Override
	public int hashCode() {

		int hashcode = -1;

		for (int index = 0; index < this.parameters.size(); index++) {
			String param = this.parameters.get(index);
			// Summing element hashes keeps the hash independent of order, matching equals.
			hashcode += param.hashCode();
		}

		return (hashcode * 37);
	}

	@Override
	public int compareTo(GroupKey gk) {
		// Descending by size, so after sorting index 0 holds the key with the most parameters.
		return gk.parameters.size() - this.parameters.size();
	}

}
