/*
 * True when either child passes; the right child is evaluated only when the left fails, and both
 * must be set before evaluate.
 */
package com.calmeto.g3.utils.dal.tableroute.expression;

import com.calmeto.g3.utils.dal.tableroute.Parameter;

import java.util.List;

/**
 * leftCriterion为true或rightCriterion为true，返回true
 *
 */
public class OrCriterion extends AbstractCriterion{

	@Override
	public boolean evaluate(List<Parameter> params) {
		if (leftCriterion.evaluate(params) || rightCriterion.evaluate(params)) {
			return true;
		}
		return false;
	}

}
