package com.calmeto.g3.utils.dal.tableroute.function;

import com.calmeto.g3.utils.dal.tableroute.Parameter;

import java.util.List;

/**
 * Ordered function wrappers. func passes each wrapper's result to the next one as its initial
 * value.
 */
public interface FunctionChain {

	/**
	 * 添加函数
	 * @param function
	 */
	public void addFunction(FunctionWrapper function);
	
	/**
	 * 移除函数
	 * @param function
	 */
	public void removeFunction(FunctionWrapper function);
	
	/**
	 * 返回链的大小
	 * @return
	 */
	public int size();
	
	/**
	 * 返回function
	 * @param index
	 * @return
	 */
	public FunctionWrapper getFunction(int index);
	
	/**
	 * 判断链是否包含函数
	 * @return
	 */
	public boolean containsFunctions();
	
	/**
	 * 计算上下文参数后的结果
	 * @param parameters 参数列表
	 * @param value 初始值
	 * @return
	 */
	public Object func(List<Parameter> parameters,Object value);
}
