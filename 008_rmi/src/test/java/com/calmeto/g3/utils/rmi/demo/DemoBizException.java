/*
 * Business exception thrown by the demo service; defineCode and a message pattern with its
 * arguments go straight to YeepayBizException, so "failed {0}" with E01 reads "failed E01".
 */
package com.calmeto.g3.utils.rmi.demo;

import com.calmeto.g3.utils.common.exception.YeepayBizException;

public class DemoBizException extends YeepayBizException {

	private static final long serialVersionUID = 1L;

	public DemoBizException(String defineCode, String message, Object... args) {
		super(defineCode, message, args);
	}
}
