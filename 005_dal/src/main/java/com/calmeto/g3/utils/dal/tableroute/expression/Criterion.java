package com.calmeto.g3.utils.dal.tableroute.expression;

import com.calmeto.g3.utils.dal.tableroute.Parameter;

import java.util.List;

/**
 * 逻辑表达式接口
 *
 */
@SuppressWarnings("rawtypes") 
public interface Criterion {
	/**
	 * 验证参数和表达式规则是否相符合
	 * @param params
	 * @return
	 */
	public boolean evaluate(List<Parameter> params);
	
	/**
	 * 设置左侧criterion
	 * @param criterion
	 */
	public void setLeftCriterion(Criterion criterion);
	/**
	 * 设置右侧criterion
	 * @param criterion
	 */
	public void setRightCriterion(Criterion criterion);
	
	/**
	 * 返回表达式右侧目标值
	 * @return
	 */
	public Comparable getTarget();
	
	/**
     * 获取参数名
     * <p>eg: where expression
     * @return
     */
	public String getParameter();
	
}
