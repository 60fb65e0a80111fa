package com.calmeto.g3.utils.dal;

import com.calmeto.g3.utils.dal.page.Counter;
import com.calmeto.g3.utils.dal.page.Page;
import com.calmeto.g3.utils.dal.page.PageQueryResult;

import java.util.List;

/**
 * DALSession是DAL客户调用的主要实现，首先需要通过DALSessionFactory实例化，
 * 然后就可以使用此API来进行插入/更新/删除/查询(返回列表、单个记录、总数、分页数据)等数据库操作。
 */
public interface DALSession {
	/**
	 * 实现插入操作
	 */
	public void insert(String sql, Object entity);
	/**
	 * 实现更新操作
	 */
	public void update(String sql, Object param);
	/**
	 * 实现删除操作
	 */
	public void delete(String sql, Object param);
	/**
	 * 实现查询操作
	 */
	public Object queryOne(String sql, Object param);
	/**
	 * 实现查询操作
	 */
	public List queryList(String sql, Object param);
	/** 
	 * 实现查询操作
	 * @param selectMode: 主要涉及分表场景下的查询，级联分表下须选择枢纽分表; 非级联（即单分表)时无须选择，采用默认值SelectMode.DEFAULT即可
	 * SelectMode.PIVOT_LEFT_STOP(做枢纽, 按group by条件聚合) 
	 * 		如：select name, sum(age) from person where id=1 and name like 'j' group by id
	 * SelectMode.PIVOT_LEFT_NOSTOP(做枢纽, 不按group by条件聚合, 只关注直属的若干张表的合并结果) 
	 * 		如：select name, sum(age) from person where id=1 and name like 'j' group by id
	 * SelectMode.PIVOT_RIGHT_STOP(做枢纽, 按group by条件聚合)
	 * 		如：select n.name_spell, sum(n.cocced_value) from address_name n, address_name_flow f where n.id = f.add_ned_id group by n.name_id
	 * SelectMode.PIVOT_RIGHT_NOSTOP(做枢纽，不按group by条件聚合，只关注直属的若干张表的合并结果)
	 * 		如：select name_city, sum(amount) from address_name where add_id = 1 and add_name like 'BJ%' group by id
	 */
	public List queryList(String sql, SelectMode selectMode, Object param);
	/** 
	 * 实现查询操作, 结果多于一条时抛出异常
	 * @param selectMode  参见上
	 */
	public Object queryOne(String sql, SelectMode selectMode, Object param);
	/** 
	 * 实现查询总数操作
	 */
	public Counter queryCounter(String sql, Object param);
	/** 
	 * 实现查询分页操作
	 */
	public PageQueryResult queryPage(String sql, Page page);
	/**
	 * 提交当前线程中所有工作单元的事务
	 */
	public void commit();
	/**
	 * 回滚当前线程中所有工作单元的事务
	 */
	public void rollback();
	/**
	 * 在使用完DALSession后必须调用此方法，用以关闭工作单元和连接并清理线程变量，否则内存将逐渐泄露;
	 * @param isRevokeConnection 此参数指是否显式关闭连接
	 */
	public void close(boolean isRevokeConnection);
}
