/*
 * Carries paging input, a 1-based page number and a page size, along with an optional Counter and
 * arbitrary query parameters. Row offsets for the query range are derived from the page number and
 * page size.
 */
package com.calmeto.g3.utils.dal.page;

import java.io.Serializable;

/**
 * 分页传递对象
 * 
 * 
 */
public class Page implements Serializable {

	private Integer currentPage = new Integer(1);

	private Integer countPerPage = new Integer(10);

	private Counter counter;
	
	private Object params;
	

	/**
	 * Assigns every argument as given, including null, so the field defaults above are replaced
	 * whenever this constructor runs.
	 */
	public Page(Integer currentPage, Integer countPerPage,
			Counter counter) {
		super();
		this.currentPage = currentPage;
		this.countPerPage = countPerPage;
		this.counter = counter;
	}
	
	
	
	public Object getParams() {
		return params;
	}



	public void setParams(Object params) {
		this.params = params;
	}



	public Counter getCounter() {
		return counter;
	}

	public void setCounter(Counter counter) {
		this.counter = counter;
	}

	/**
	 * 获取查询偏移量
	 * 
	 * @return
	 */
	public Integer getOffset() {
		// Page numbers of 1 or less, including 0 and negatives, clamp to index 0 and give offset
		// 0. Page 3 with 10 per page gives index 2 and offset 20. A null currentPage throws
		// NullPointerException on unboxing.
		Integer pageIndex = currentPage - 1 <= 0 ? 0 : currentPage - 1;
		if (pageIndex == 0) {
			return 0;
		}
		return pageIndex * countPerPage;
	}
	
	/**
	 * 获取查询结束偏移量
	 * 
	 * @return
	 */
	public Integer getEndOffset() {

		// The offset plus countPerPage, so every page spans countPerPage rows. For example, page 3
		// with 10 per page gives 30.
		return getOffset() + countPerPage;
	}

	public Integer getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(Integer currentPage) {
		this.currentPage = currentPage;
	}

	public Integer getCountPerPage() {
		return countPerPage;
	}

	public void setCountPerPage(Integer countPerPage) {
		this.countPerPage = countPerPage;
	}

}
