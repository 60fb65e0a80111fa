/*
 * Routes by a value derived from the parameters: the function chain computes a value from params
 * and factor, taken as a number when its text is numeric or as its hashCode otherwise, then
 * reduced modulo factor unless the chain is a lone Hash; the criterion passes when the result
 * equals modValue. functionChain must be set before evaluate, since the two-argument and
 * no-argument constructors leave it null.
 */
package com.calmeto.g3.utils.dal.tableroute.expression;

import com.calmeto.g3.utils.common.StringUtils;
import com.calmeto.g3.utils.dal.tableroute.Parameter;
import com.calmeto.g3.utils.dal.tableroute.function.ExpressionFunction;
import com.calmeto.g3.utils.dal.tableroute.function.FunctionChain;
import com.calmeto.g3.utils.dal.tableroute.function.Hash;

import java.util.List;

/**
 * hash表达式
 * 
 */
public class HashCriterion extends AbstractCriterion {
	private int factor;
	private int modValue;
	private FunctionChain functionChain;
	
	
	public HashCriterion(int factor, int modValue){
		this(factor, modValue, null);
	}
	
	public HashCriterion(int factor, int modValue, FunctionChain chain) {
		this.factor = factor;
		this.modValue = modValue;
		this.functionChain = chain;
	}
	
	public HashCriterion(){}
	
	/**
	 * 检测在FunctionChain中只含有Hash这个function
	 * @return
	 */
	private boolean isOnlyHashInFunctionChain() {
		int size = this.functionChain.size();
		
		if (size == 1) {
			ExpressionFunction function = functionChain.getFunction(0).getTarget();
			if (function instanceof Hash) {
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public boolean evaluate(List<Parameter> params) {
		boolean passed = false;
		
		// A null result from the chain means no match.
		Object value = functionChain.func(params, factor);
		if (value != null) {
			long hashValue;
			//value是纯数字，直接取值，否则hash操作
			if (StringUtils.isNotEmpty(value.toString()) && StringUtils.isNumeric(value.toString())) {
				// Numeric text too large for a long makes parseLong throw out of evaluate.
				hashValue = Long.parseLong(value.toString());
			} else {
				hashValue = value.hashCode();
			}
			
			// When the chain is not a single Hash, the result is reduced by factor, e.g. factor 4
			// and value 10 give 2, then compared with modValue. A negative remainder counts by its
			// absolute value.
			if (!isOnlyHashInFunctionChain()){
				// A factor of zero makes this remainder throw ArithmeticException.
				hashValue = Math.abs(hashValue % factor);
			}
			passed = (hashValue == modValue)? true : false;
		}
		return passed;
	}

	public int getFactor() {
		return factor;
	}

	public void setFactor(int factor) {
		this.factor = factor;
	}

	public int getModValue() {
		return modValue;
	}

	public void setModValue(int modValue) {
		this.modValue = modValue;
	}
	
	public FunctionChain getFunctionChain() {
		return functionChain;
	}
	
	public void setFunctionChain(FunctionChain functionChain) {
		this.functionChain = functionChain;
	}

}
