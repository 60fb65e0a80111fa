package com.calmeto.g3.utils.web.struts2;

import com.calmeto.g3.utils.common.exception.YeepayBizException;

/**
 * A business exception of the Struts2 test application; its code and text are in devcfg/configmock.properties.
 */
public class OrderBizException extends YeepayBizException {
	private static final long serialVersionUID = 1L;

	public OrderBizException(String defineCode, String message) {
		super(defineCode, message);
	}
}
