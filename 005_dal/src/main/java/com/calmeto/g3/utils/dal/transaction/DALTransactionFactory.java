/*
 * Builds a DALTransaction around a given connection, flagged as managed or not.
 */
package com.calmeto.g3.utils.dal.transaction;

import java.sql.Connection;

public interface DALTransactionFactory {
    DALTransaction newDALTransaction(Connection connection, boolean managedTransaction);
}
