/*
 * Gives the Struts test actions: biz always throws OrderBizException, and getDate and getAmount
 * return fixed values for the format tags.
 */
package com.calmeto.g3.utils.web.struts2;

import com.opensymphony.xwork2.ActionSupport;

import java.util.Calendar;
import java.util.Date;

/**
 * Actions of the Struts2 test application (struts.xml).
 */
public class StrutsActions extends ActionSupport {
	private static final long serialVersionUID = 1L;

	public String biz() {
		throw new OrderBizException("E01", "order 42 refused");
	}

	public Date getDate() {
		Calendar c = Calendar.getInstance();
		// clear() zeroes seconds and milliseconds, so the date is exact.
		c.clear();
		c.set(2024, Calendar.MARCH, 5, 10, 30, 0);
		return c.getTime();
	}

	public double getAmount() {
		return 12345.678;
	}
}
