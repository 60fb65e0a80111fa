/*
 * Plain bean with one data source's settings: a name, an implementation class name, the JDBC
 * driver class, the URL and credentials. Nothing is validated, and every field stays null until it
 * is set.
 */
package com.calmeto.g3.utils.dal.tableroute;

/**
 * dataSources.xml中的一个数据源配置
 */
public class DataSourceConfig {
	private String name;
	/**
	 * Holds a class name as text, named clazz because class is a reserved word.
	 */
	private String clazz;
	private String driverClass;
	private String url;
	private String userName;
	private String password;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getClazz() {
		return clazz;
	}

	public void setClazz(String clazz) {
		this.clazz = clazz;
	}

	public String getDriverClass() {
		return driverClass;
	}

	public void setDriverClass(String driverClass) {
		this.driverClass = driverClass;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
