/*
 * Wraps a JDBC connection and forwards every call to it except four: setAutoCommit, commit,
 * rollback() and close return without acting. Statements made through the wrapper come from the
 * wrapped connection, so all their work joins whatever transaction the owner has open. That work
 * is committed or undone only when the owner acts. The wrapper holds no state of its own beyond
 * the wrapped connection, so settings changed through it, such as read-only, catalog, schema or
 * isolation, stay on the shared connection after the wrapper is dropped.
 */
package com.linkedin.espresso.store;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * A connection that runs inside the transaction of the connection it wraps: co-processors get it so that their
 * statements commit or roll back with the request's. Committing, rolling back, closing it and changing its auto-commit
 * mode are left to the owner of the wrapped connection; everything else is handed on.
 */
public class NonCommittingConnection implements Connection
{
  /**
   * The owner's connection. It is final and the only field, so every forwarded call and every
   * setting lands on this one object.
   */
  private final Connection _conn;

  /**
   * No null check is made, so a null connection fails only at the first forwarded call, with a
   * NullPointerException.
   */
  public NonCommittingConnection(Connection conn)
  {
    _conn = conn;
  }

  @Override
  public Statement createStatement() throws SQLException
  {
    // The statement belongs to the wrapped connection, so by JDBC its getConnection() returns that
    // connection, not this wrapper, and whatever runs through it lands in the owner's transaction.
    return _conn.createStatement();
  }

  @Override
  public PreparedStatement prepareStatement(String arg0) throws SQLException
  {
    return _conn.prepareStatement(arg0);
  }

  @Override
  public CallableStatement prepareCall(String arg0) throws SQLException
  {
    return _conn.prepareCall(arg0);
  }

  @Override
  public String nativeSQL(String arg0) throws SQLException
  {
    return _conn.nativeSQL(arg0);
  }

  /**
   * Ignored, so a caller cannot switch the shared connection to auto-commit; under JDBC, that
   * switch in mid-transaction would commit the owner's open work.
   */
  @Override
  public void setAutoCommit(boolean arg0) throws SQLException
  {
    // the caller's transaction decides
  }

  @Override
  public boolean getAutoCommit() throws SQLException
  {
    // Reports the wrapped connection's mode, which calls to setAutoCommit on this wrapper never
    // change.
    return _conn.getAutoCommit();
  }

  /**
   * Returns without acting, so statements run through this wrapper stay uncommitted until the
   * owner commits the wrapped connection.
   */
  @Override
  public void commit() throws SQLException
  {
    // the caller's transaction decides
  }

  /**
   * Returns without acting; the work is undone only if the owner rolls back the wrapped
   * connection.
   */
  @Override
  public void rollback() throws SQLException
  {
    // the caller's transaction decides
  }

  /**
   * Returns without acting, so the wrapped connection stays open for the owner. isClosed still
   * answers for the wrapped connection, so it stays false after this call for as long as the
   * owner's connection is open.
   */
  @Override
  public void close() throws SQLException
  {
    // the caller's transaction decides
  }

  @Override
  public boolean isClosed() throws SQLException
  {
    return _conn.isClosed();
  }

  @Override
  public DatabaseMetaData getMetaData() throws SQLException
  {
    return _conn.getMetaData();
  }

  @Override
  public void setReadOnly(boolean arg0) throws SQLException
  {
    _conn.setReadOnly(arg0);
  }

  @Override
  public boolean isReadOnly() throws SQLException
  {
    return _conn.isReadOnly();
  }

  @Override
  public void setCatalog(String arg0) throws SQLException
  {
    _conn.setCatalog(arg0);
  }

  @Override
  public String getCatalog() throws SQLException
  {
    return _conn.getCatalog();
  }

  @Override
  public void setTransactionIsolation(int arg0) throws SQLException
  {
    _conn.setTransactionIsolation(arg0);
  }

  @Override
  public int getTransactionIsolation() throws SQLException
  {
    return _conn.getTransactionIsolation();
  }

  @Override
  public SQLWarning getWarnings() throws SQLException
  {
    return _conn.getWarnings();
  }

  @Override
  public void clearWarnings() throws SQLException
  {
    // Clears the warnings held by the shared connection, so after this call the owner no longer
    // sees warnings raised before it.
    _conn.clearWarnings();
  }

  @Override
  public Statement createStatement(int arg0, int arg1) throws SQLException
  {
    return _conn.createStatement(arg0, arg1);
  }

  @Override
  public PreparedStatement prepareStatement(String arg0, int arg1, int arg2) throws SQLException
  {
    return _conn.prepareStatement(arg0, arg1, arg2);
  }

  @Override
  public CallableStatement prepareCall(String arg0, int arg1, int arg2) throws SQLException
  {
    return _conn.prepareCall(arg0, arg1, arg2);
  }

  @Override
  public Map<String, Class<?>> getTypeMap() throws SQLException
  {
    return _conn.getTypeMap();
  }

  @Override
  public void setTypeMap(Map<String, Class<?>> arg0) throws SQLException
  {
    _conn.setTypeMap(arg0);
  }

  @Override
  public void setHoldability(int arg0) throws SQLException
  {
    _conn.setHoldability(arg0);
  }

  @Override
  public int getHoldability() throws SQLException
  {
    return _conn.getHoldability();
  }

  @Override
  public Savepoint setSavepoint() throws SQLException
  {
    // The savepoint is set on the wrapped connection, inside the owner's open transaction.
    return _conn.setSavepoint();
  }

  @Override
  public Savepoint setSavepoint(String arg0) throws SQLException
  {
    return _conn.setSavepoint(arg0);
  }

  @Override
  public void rollback(Savepoint arg0) throws SQLException
  {
    // Forwarded, unlike rollback(): under JDBC, rolling back to a savepoint discards only the work
    // done after it and leaves the owner's transaction open.
    _conn.rollback(arg0);
  }

  @Override
  public void releaseSavepoint(Savepoint arg0) throws SQLException
  {
    _conn.releaseSavepoint(arg0);
  }

  @Override
  public Statement createStatement(int arg0, int arg1, int arg2) throws SQLException
  {
    return _conn.createStatement(arg0, arg1, arg2);
  }

  @Override
  public PreparedStatement prepareStatement(String arg0, int arg1, int arg2, int arg3) throws SQLException
  {
    return _conn.prepareStatement(arg0, arg1, arg2, arg3);
  }

  @Override
  public CallableStatement prepareCall(String arg0, int arg1, int arg2, int arg3) throws SQLException
  {
    return _conn.prepareCall(arg0, arg1, arg2, arg3);
  }

  @Override
  public PreparedStatement prepareStatement(String arg0, int arg1) throws SQLException
  {
    return _conn.prepareStatement(arg0, arg1);
  }

  @Override
  public PreparedStatement prepareStatement(String arg0, int[] arg1) throws SQLException
  {
    return _conn.prepareStatement(arg0, arg1);
  }

  @Override
  public PreparedStatement prepareStatement(String arg0, String[] arg1) throws SQLException
  {
    return _conn.prepareStatement(arg0, arg1);
  }

  @Override
  public Clob createClob() throws SQLException
  {
    return _conn.createClob();
  }

  @Override
  public Blob createBlob() throws SQLException
  {
    return _conn.createBlob();
  }

  @Override
  public NClob createNClob() throws SQLException
  {
    return _conn.createNClob();
  }

  @Override
  public SQLXML createSQLXML() throws SQLException
  {
    return _conn.createSQLXML();
  }

  @Override
  public boolean isValid(int arg0) throws SQLException
  {
    return _conn.isValid(arg0);
  }

  @Override
  public void setClientInfo(String arg0, String arg1) throws SQLClientInfoException
  {
    _conn.setClientInfo(arg0, arg1);
  }

  @Override
  public void setClientInfo(Properties arg0) throws SQLClientInfoException
  {
    _conn.setClientInfo(arg0);
  }

  @Override
  public String getClientInfo(String arg0) throws SQLException
  {
    return _conn.getClientInfo(arg0);
  }

  @Override
  public Properties getClientInfo() throws SQLException
  {
    return _conn.getClientInfo();
  }

  @Override
  public Array createArrayOf(String arg0, Object[] arg1) throws SQLException
  {
    return _conn.createArrayOf(arg0, arg1);
  }

  @Override
  public Struct createStruct(String arg0, Object[] arg1) throws SQLException
  {
    return _conn.createStruct(arg0, arg1);
  }

  @Override
  public void setSchema(String arg0) throws SQLException
  {
    _conn.setSchema(arg0);
  }

  @Override
  public String getSchema() throws SQLException
  {
    return _conn.getSchema();
  }

  @Override
  public void abort(Executor arg0) throws SQLException
  {
    _conn.abort(arg0);
  }

  @Override
  public void setNetworkTimeout(Executor arg0, int arg1) throws SQLException
  {
    _conn.setNetworkTimeout(arg0, arg1);
  }

  @Override
  public int getNetworkTimeout() throws SQLException
  {
    return _conn.getNetworkTimeout();
  }

  @Override
  public <T> T unwrap(Class<T> arg0) throws SQLException
  {
    return _conn.unwrap(arg0);
  }

  @Override
  public boolean isWrapperFor(Class<?> arg0) throws SQLException
  {
    return _conn.isWrapperFor(arg0);
  }
}
