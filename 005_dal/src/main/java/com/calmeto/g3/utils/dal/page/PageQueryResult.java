/*
 * Holds one page of query results together with the page size used and the Counter that carries
 * totals.
 */
package com.calmeto.g3.utils.dal.page;

import java.io.Serializable;
import java.util.List;

/**
 * 分页查询结果
 * 
 * 
 */
public class PageQueryResult implements Serializable {

	/** 每页数量 */
	private Integer countPerPage;
	/** 数据列表 */
	private List<Object> datas;

	private Counter counter;

	/**
	 * 是否最后一页
	 * 
	 * @return
	 */
	public boolean isLastPage(){
		// Integer is compared with int, so it unboxes. A page shorter than countPerPage counts as
		// last. A null countPerPage or datas throws NullPointerException.
		if(countPerPage!=datas.size()){
			return true;
		}
		return false;
	}

	public Counter getCounter() {
		return counter;
	}

	public void setCounter(Counter counter) {
		this.counter = counter;
	}

	public Integer getCountPerPage() {
		return countPerPage;
	}

	public void setCountPerPage(Integer countPerPage) {
		this.countPerPage = countPerPage;
	}

	public List<Object> getDatas() {
		return datas;
	}

	public void setDatas(List<Object> datas) {
		this.datas = datas;
	}

}
