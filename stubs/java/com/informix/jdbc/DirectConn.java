// Stand-in for the JDBC driver: an IfxDirectConnection made with java.lang.reflect.Proxy over an
// H2 connection to standin.Natives.h2Url. Database and user are the stand-in server's
// (Natives.database, Natives.user): getDbName, getCatalog and getMetaData().getUserName() give
// them. Statements, result sets (IfxResultSet) and the metadata are proxies too (Wrap), so SQL
// passes through Catalog (owner-quoted names, the engine DDL that H2 lacks) and H2's "no such
// table" errors come back as -206 with SQLState 42000. The Solano form (jdbc:informix-direct:/...)
// is registered with DBA until closed. getSecondConn() gives the same connection; the database
// type is 0 (no forced commits); the type map is kept per connection.
package com.informix.jdbc;

import informix.jvp.DBA;
import informix.jvp.dbapplet.impl.DBAThreadImpl;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import standin.Natives;

final class DirectConn implements InvocationHandler {
  final Connection h2;
  final IfxDirectConnection proxy;
  private final boolean solano;
  private final IfxDirectProtocol proto = new IfxDirectProtocol();
  private Map<String, Class<?>> typeMap = new HashMap<String, Class<?>>();

  private DirectConn(Connection h2, boolean solano) {
    this.h2 = h2;
    this.solano = solano;
    proxy = (IfxDirectConnection) proxy(this, IfxDirectConnection.class);
  }

  static IfxDirectConnection open(boolean solano) throws SQLException {
    Connection h2 = DriverManager.getConnection(Natives.h2Url, "sa", "");
    Catalog.ensure(h2);
    DirectConn c = new DirectConn(h2, solano);
    if (solano) {
      DBA.addSolanoConn(c.proxy);
      if (Thread.currentThread() instanceof DBAThreadImpl)
        ((DBAThreadImpl) Thread.currentThread()).setHasSolanoConns();
    }
    return c.proxy;
  }

  private static Object proxy(InvocationHandler h, Class<?> type) {
    return Proxy.newProxyInstance(DirectConn.class.getClassLoader(), new Class<?>[] {type}, h);
  }

  @Override
  @SuppressWarnings("unchecked")
  public Object invoke(Object p, Method m, Object[] a) throws Throwable {
    String n = m.getName();
    switch (n) {
      case "getDbName":
      case "getCatalog":
        return Natives.database;
      case "isHDREnabled":
        return false;
      case "getProto":
        return proto;
      case "getSecondConn":
        return proxy;
      case "getDatabaseType":
        return 0;
      case "setForcedSendCommit":
        return null;
      case "gettypebyname":
        return Catalog.typeCode(h2, (String) a[1]);
      case "getTypeMap":
        return typeMap;
      case "setTypeMap":
        typeMap = (Map<String, Class<?>>) a[0];
        return null;
      case "setResultSetMetaData":
        proto.metaData = (IfxResultSetMetaData) a[0];
        return null;
      case "makeInstance":
        return make(proto.metaData.getColumnType((Integer) a[0]));
      case "makeInstanceFromIfxType":
        return make((Short) a[1]);
      case "close":
        if (solano)
          DBA.removeSolanoConn(proxy);
        break;
      default:
        if (n.startsWith("prepare") || n.equals("nativeSQL"))
          a[0] = Catalog.rewrite((String) a[0]);
    }
    Object o = objectMethod(p, m, a);
    return o != null ? o : wrap(call(h2, m, a));
  }

  private IfxObject make(int type) {
    return type == 22 ? new IfxRow() : new IfxCollection();
  }

  static Object objectMethod(Object p, Method m, Object[] a) {
    if (m.getDeclaringClass() != Object.class)
      return null;
    if (m.getName().equals("equals"))
      return p == a[0];
    if (m.getName().equals("hashCode"))
      return System.identityHashCode(p);
    return p.getClass().getInterfaces()[0].getSimpleName() + "@" + System.identityHashCode(p);
  }

  static Object call(Object target, Method m, Object[] a) throws Throwable {
    try {
      return m.invoke(target, a);
    } catch (InvocationTargetException e) {
      Throwable t = e.getCause();
      if (t instanceof SQLException) {
        int code = ((SQLException) t).getErrorCode();
        // H2: table or view not found (42102..42104), schema not found (90079)
        if (code == 42102 || code == 42103 || code == 42104 || code == 90079)
          t = new SQLException(t.getMessage(), "42000", -206, t);
      }
      throw t;
    }
  }

  /** Wraps what H2 returns so that SQL and results keep going through the stand-in. */
  Object wrap(Object o) {
    Class<?> type = o instanceof CallableStatement ? CallableStatement.class
        : o instanceof PreparedStatement ? PreparedStatement.class
        : o instanceof Statement ? Statement.class
        : o instanceof ResultSet ? IfxResultSet.class
        : o instanceof DatabaseMetaData ? DatabaseMetaData.class : null;
    return type == null ? o : proxy(new Wrap(o), type);
  }

  /** A statement, result set or database metadata of this connection. */
  private final class Wrap implements InvocationHandler {
    private final Object t;
    private Integer engineCount; // the update count of engine DDL the catalog took

    Wrap(Object t) {
      this.t = t;
    }

    @Override
    public Object invoke(Object p, Method m, Object[] a) throws Throwable {
      String n = m.getName();
      Object o = objectMethod(p, m, a);
      if (o != null)
        return o;
      if (n.equals("getConnection"))
        return proxy;
      if (n.equals("getUserName"))
        return Natives.user;
      if (m.getDeclaringClass() == IfxResultSet.class)
        return ((ResultSet) t).getBlob((String) a[0]);
      if (t instanceof Statement) {
        if (n.startsWith("execute") && a != null && a.length > 0 && a[0] instanceof String) {
          engineCount = null;
          a[0] = Catalog.rewrite((String) a[0]);
          if (Catalog.engineDdl(h2, (String) a[0])) {
            engineCount = 0;
            Class<?> r = m.getReturnType();
            return r == boolean.class ? Boolean.FALSE : r == long.class ? (Object) 0L
                : r == int.class ? (Object) 0 : null;
          }
        } else if (engineCount != null) {
          if (n.equals("getUpdateCount"))
            return engineCount;
          if (n.equals("getResultSet"))
            return null;
          if (n.equals("getMoreResults")) {
            engineCount = -1;
            return false;
          }
        }
      }
      return wrap(call(t, m, a));
    }
  }
}
