/*
 * Wraps a Criterion fixed at construction, plus a settable date-type flag that defaults to false.
 */
package com.calmeto.g3.utils.dal.tableroute.expression;

/**
 * 解析后的规则表达式
 */
public class CriterionExpression {
	private Criterion criterion;
	private boolean dateType;

	public CriterionExpression(Criterion criterion) {
		this.criterion = criterion;
	}

	public Criterion getCriterion() {
		return criterion;
	}

	public boolean isDateType() {
		return dateType;
	}

	public void setDateType(boolean dateType) {
		this.dateType = dateType;
	}
}
