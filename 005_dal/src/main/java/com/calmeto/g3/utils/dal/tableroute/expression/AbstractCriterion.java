/*
 * Base for every criterion: it holds the parameter name a comparing criterion reads and the left
 * and right children that combining criteria join, and looks up a parameter's value by that name.
 */
package com.calmeto.g3.utils.dal.tableroute.expression;

import com.calmeto.g3.utils.dal.tableroute.Parameter;

import java.util.Iterator;
import java.util.List;

/**
 * 逻辑表达式抽象类
 */
public abstract class AbstractCriterion implements Criterion {
	
	protected String parameter;
	protected Criterion leftCriterion;
	protected Criterion rightCriterion;
	
	public AbstractCriterion() {
	}
	
	public AbstractCriterion(String parameter, Criterion leftCriterion, Criterion rightCriterion) {
		this.parameter = parameter;
		this.leftCriterion = leftCriterion;
		this.rightCriterion = rightCriterion;
	}
	
	/**
	 * Returns the value of the first parameter whose name matches this.parameter ignoring case, or
	 * null when none matches or the list is empty.
	 */
	protected Object getParameterValue(List<Parameter> params) {
		Parameter param = null;
		Iterator<Parameter> iter = params.iterator();
		while (iter.hasNext()) {
			param = iter.next();
			if (param.getParamName().toUpperCase().equals(this.parameter.toUpperCase())) {
				return param.getParamValue();
			} 
		}
		
		return null;
	}
	
	/**
	 * 设置左侧criterion
	 * @param criterion
	 */
	@Override
	public void setLeftCriterion(Criterion criterion) {
		this.leftCriterion = criterion;
	}
	/**
	 * 设置右侧criterion
	 * @param criterion
	 */
	@Override
	public void setRightCriterion(Criterion criterion) {
		this.rightCriterion = criterion;
	}
	
	public void setParameter(String parameter) {
		this.parameter = parameter;
	}
	
	@Override
	public String getParameter() {
	    return this.parameter;
	}
	/**
	 * Defaults to null; ArithmeticCriterion and BetweenAndCriterion return their bound instead.
	 */
	@Override
	public Comparable getTarget() {
		return null;
	}
}
