/*
 * Kinds of argument-binding failure; isRuntimeError counts every kind except NOTNULL,
 * VALUECONVERTFAIL and VALIDATEFAIL as a runtime error.
 */
package com.calmeto.g3.utils.web.emvc.invoker;

public enum ArgumentErrorType {

	CREATEINSTANCEFAIL , // 除Array外，其它类型创建对象错误，一定由非法调用引起
	NOTNULL ,	        // 参数和引用对象均不能为空
	TYPEMISMATCH , 		// 转换类型不匹配
	VALUECONVERTFAIL , 	// 值转换失败
	VALIDATEFAIL , 		// 校验失败（必输项）
	NOPROPERTY , 		// 对象不存在属性
	NOSETTER ; 			// 对象属性缺少setter方法
	
	public boolean isRuntimeError(){
		return !(NOTNULL.equals(this)||VALUECONVERTFAIL.equals(this)||VALIDATEFAIL.equals(this));
	}
}
