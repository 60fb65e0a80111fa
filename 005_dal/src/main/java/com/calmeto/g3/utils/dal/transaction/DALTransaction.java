/*
 * Wraps a JDBC connection with commit and rollback, each of which may throw SQLException.
 */
package com.calmeto.g3.utils.dal.transaction;

import java.sql.Connection;
import java.sql.SQLException;

public interface DALTransaction {
    Connection getConnection();

    void commit() throws SQLException;

    void rollback() throws SQLException;
}
