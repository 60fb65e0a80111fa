/*
 * Wraps a JDBC Connection in a dynamic proxy that sends every call through invoke. Closing the
 * proxy closes the real connection and reports it to the owning MonitorDataSource. Other calls go
 * to MonitorUtils.invoke with the real connection as target. When the data source enables
 * statement monitoring, statements made through the proxy are wrapped in MonitorStatement objects
 * and kept in a map until releaseStatement drops them; the caller receives their proxies. The
 * remaining fields are only stored and read through accessors.
 */
package com.calmeto.g3.utils.common.datasource;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

public class MonitorConnection implements InvocationHandler{
	
	private MonitorDataSource monitorDataSource;
	/**
	 * Used as a concurrent set, with each MonitorStatement mapped to itself.
	 */
	private ConcurrentHashMap< MonitorStatement, MonitorStatement > statements = new ConcurrentHashMap< MonitorStatement, MonitorStatement >();
	
	private long id;
	private Connection proxy;
	private Connection connection;
	
	private Thread ownerThread;
	private Date createdTime;
	private Date proxyTime;
	
	private String threadStack;
	private String status;
	
	public MonitorConnection( MonitorDataSource monitorDataSource ) {
		this.monitorDataSource = monitorDataSource;
	}
	
	public MonitorDataSource getMonitorDataSource() {
		return monitorDataSource;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Connection getProxy() {
		// Built once on first request with the context class loader, so later calls return the
		// same proxy object.
		if( this.proxy == null ) {
			Class<?>[] classes = new Class<?>[]{Connection.class};
			this.proxy = (Connection) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), classes, this);
		}
		return proxy;
	}

	public Connection getConnection() {
		return connection;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	public Thread getOwnerThread() {
		return ownerThread;
	}

	public void setOwnerThread(Thread ownerThread) {
		this.ownerThread = ownerThread;
	}

	public Date getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(Date createdTime) {
		this.createdTime = createdTime;
	}

	public Date getProxyTime() {
		return proxyTime;
	}

	public void setProxyTime(Date proxyTime) {
		this.proxyTime = proxyTime;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// close is handled here instead of being forwarded, so the data source is told about the
		// release.
		if( "close".equals(method.getName()) ) {
			close();
			return null;
		}
		
		Object result = MonitorUtils.invoke( method, this.connection, args );
		
		if( monitorDataSource.isEnableMonitorStatement() && result != null ) {
			if( "createStatement".equals(method.getName()) ) {
				MonitorStatement statement = new MonitorStatement( this, monitorDataSource, null, (Statement)result );
				statements.put( statement, statement );
				result = statement.getProxy();
			} else if( "prepareStatement".equals(method.getName()) ) {
				String preparedSql = null;
				// A statement is wrapped only when the first argument is the SQL string. Otherwise
				// the unwrapped result is returned, as it is for every other method.
				if( args != null && args.length > 0 && args[0] instanceof String) {
					preparedSql = (String)args[0];
				}
				
				if( preparedSql != null ) {
					MonitorStatement statement = new MonitorStatement( this, monitorDataSource, preparedSql, (Statement)result );
					statements.put( statement, statement );
					result = statement.getProxy();
				}
			}

		}
		
		return result;
	}
	
	public void close( ) throws SQLException {
		try {
			connection.close();
		} finally {
			monitorDataSource.releaseConnection( connection );
		}
	}

	public String getThreadStack() {
		return threadStack;
	}

	public void setThreadStack(String threadStack) {
		this.threadStack = threadStack;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	protected void releaseStatement( MonitorStatement monitorStatement) {
		// Removing a statement that is not tracked leaves the map unchanged.
		monitorStatement = statements.remove(monitorStatement);
		if( monitorStatement == null ) {
			return ;
		}
	}
}
