/*
 * Wraps one JDBC connection and remembers whether auto-commit was on, so a unit of work can turn
 * it off and later switch it back. storeConnectiontEnvironment is meant to run before
 * restoreConnectionEnvironment, since restore compares against the flag that store records. clear
 * resets only that flag, so the same holder can record again for the next unit of work.
 */
package com.calmeto.g3.utils.dal.datasource;

import com.calmeto.g3.utils.dal.exception.DataSourceException;

import java.sql.Connection;
import java.sql.SQLException;

public class ConnectionHolder{

	private Connection connection;
	
	/**
	 * Starts false and becomes true only when storeConnectiontEnvironment finds auto-commit on;
	 * restore uses it as the target value.
	 */
	private boolean oldAutoCommit;
	
	private ConnectionHolder(Connection connection){
		this.connection = connection;
	}
	
	public static ConnectionHolder newInstance(Connection connection){
		return new ConnectionHolder(connection);
	}
	
	/**
	 * When auto-commit is on and the flag is still false, records true and turns auto-commit off.
	 * Example: a fresh holder on an auto-commit connection ends with oldAutoCommit true and
	 * auto-commit false. If auto-commit is already off, nothing changes.
	 */
	public void storeConnectiontEnvironment(){
		try {
			boolean current = connection.getAutoCommit();				
			if(current != oldAutoCommit){
				if(current == true){					
					oldAutoCommit = true;
					connection.setAutoCommit(!oldAutoCommit);
				}
			}		
		} catch (SQLException e) {
			throw new DataSourceException("connection.getAutoCommit or connection.setAutoCommit failed.", e);
		}				
	}
	
	/**
	 * Calls setAutoCommit only when the current mode differs from the recorded one. Any
	 * SQLException is rethrown as DataSourceException.
	 */
	public void restoreConnectionEnvironment(){
		try {		
			boolean current = connection.getAutoCommit();					
			if(oldAutoCommit != current){
				connection.setAutoCommit(oldAutoCommit);
			}
		} catch (SQLException e) {
			throw new DataSourceException("connection.getAutoCommit or connection.setAutoCommit failed.", e);
		}		
	}
	
	public Connection getConnection(){
		return connection;
	}
	
	/**
	 * The connection is left as it is; only the recorded auto-commit flag goes back to false.
	 */
	public void clear(){
		this.oldAutoCommit = false;
	}
	
}
