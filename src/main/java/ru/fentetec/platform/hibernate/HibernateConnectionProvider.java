package ru.fentetec.platform.hibernate;

import java.sql.Connection;
import java.sql.SQLException;

import org.hibernate.HibernateException;
import org.hibernate.engine.jdbc.connections.spi.ConnectionProvider;

import ru.fentetec.platform.core.dao.hibernate.HibernateConnectionWrapper;

/** Коннекшн-провайдер подключения, который хранит соединение в ThreadLocal переменной. Если
 *  соединение не задано, возвращается новый HibernateConnectionWrapper */
public class HibernateConnectionProvider implements ConnectionProvider {
  private static final long serialVersionUID = -7504830649949876013L;

  /**
   * A connection set on one thread is invisible to other threads. It stays bound until that thread
   * calls setConnection again, for example with null.
   */
  private static ThreadLocal<Connection> connectionHolder = new ThreadLocal<>();

  public static void setConnection(Connection conn) {
    connectionHolder.set(conn);
  }

  @Override
  public Connection getConnection() throws SQLException {
    Connection connection = connectionHolder.get();
    // With nothing bound to this thread, each call creates a separate HibernateConnectionWrapper,
    // so two calls never share one.
    if (connection == null) {
      connection = new HibernateConnectionWrapper();
    }
    return connection;
  }

  @Override
  public void closeConnection(Connection conn) throws SQLException {
    // A connection bound to the thread stays open: it is its binder's, and later getConnection
    // calls on the same thread return it again.
    if (conn != connectionHolder.get()) {
      conn.close();
    }
  }

  @Override
  public boolean supportsAggressiveRelease() {
    return true;
  }

  @Override
  public boolean isUnwrappableAs(Class unwrapType) {
    throw new HibernateException("Не реализован метод ''public boolean isUnwrappableAs(Class unwrapType)'' класса " +
      "HibernateConnectionProvider");
  }

  @Override
  public <T> T unwrap(Class<T> unwrapType) {
    throw new HibernateException("Не реализован метод ''public <T> T unwrap(Class<T> unwrapType)'' класса " +
      "HibernateConnectionProvider");
  }
}
