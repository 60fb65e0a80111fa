package com.calmeto.g3.utils.dal.tableroute.function;

import java.util.List;

/**
 * 表达式中func的展开函数
 * 
 *
 */
public interface ExpressionFunction {

	/**
	 * 计算上下文参数后的结果
	 * @param values 参数列表
	 * @param funcParameter 函数的参数
	 * @return
	 */
	public Object func(List<Object> values,Object funcParameter);
}
