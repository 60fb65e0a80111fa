package com.calmeto.g3.utils.dal;

import com.calmeto.g3.utils.dal.config.DALConfiguration;

import javax.sql.DataSource;

/**
 * DALSessionFactory是生产DALSession实例的加工厂，
 * 所有相关的与Session相关的配置和操作都通过DALConfiguration拿到
 * 而并不仅限于读.xml文件这一种配置DAL的方式
 */
public interface DALSessionFactory {
	/**
	 * 需要绑定传入的DataSource，会在一些需要获取DataSource的地方被调用</br>
	 */
	public DALSession createSession(DataSource dataSource);
	
	/**
	 * 返回DALConfiguration的实例，供客户在需要时可以修改DAL的配置
	 */
	public DALConfiguration getDALConfiguration();
	
	/**
	 * 调用之后会销毁整个DAL，包括线程池中的线程也会被销毁。
	 */
	public void destroy();
}
