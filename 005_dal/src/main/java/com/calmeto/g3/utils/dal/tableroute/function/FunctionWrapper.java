package com.calmeto.g3.utils.dal.tableroute.function;

import com.calmeto.g3.utils.dal.tableroute.Parameter;

import java.util.List;

/**
 * 
 * 函数包装，将扩展func在包装中维护
 * 
 *
 */
public interface FunctionWrapper 
{

	/**
	 * Adds a context parameter name whose value is handed to the target function.
	 */
	public void addParameter(String parameter);
	
	/**
	 * 设置因子，非空时替代传入的初始值，默认为null
	 * @param factor
	 */
	public void setFactor(Object factor);
	
	/**
	 * 计算上下文参数后的结果
	 * @param parameters 参数列表
	 * @param value 初始值
	 * @return
	 */
	public Object func(List<Parameter> parameters,Object value);
	
	public ExpressionFunction getTarget(); 
}
