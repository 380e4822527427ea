package com.pelnovia.apps.qemconvert;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A converter for one version of the QEM (Mac) data file, read through JDBC. QEMImportTask calls
 * the import steps in this order, after isCompatible has picked the converter.
 */
public interface IQemConvert {
  public boolean isCompatible(Connection connection);

  public void importAccountTypes(Connection connection) throws SQLException;

  public void importAccounts(Connection connection) throws SQLException;

  public void importPayees(Connection connection) throws SQLException;

  public void importCategories(Connection connection) throws SQLException;

  public void importTransactions(Connection connection, ProgressWindow progressBar) throws SQLException;

  public void importBudgets(Connection connection) throws SQLException;

  public void doPostImportTasks();
}
