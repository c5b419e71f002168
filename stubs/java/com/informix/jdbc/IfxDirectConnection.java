// Stand-in for the JDBC driver: the connection type that IfxDriver hands out for
// jdbc:informix-direct: URLs. DirectConn (package-private) implements it over an H2 connection;
// its class comment describes the stand-in catalog and the SQL the driver takes.
package com.informix.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public interface IfxDirectConnection extends IfxSqliConnect {
  IfxProtocol getProto() throws SQLException;

  Connection getSecondConn() throws SQLException;

  int getDatabaseType() throws SQLException;

  void setForcedSendCommit(boolean on) throws SQLException;

  /** The type code of a built-in or catalog type; 0 for an unknown name. */
  int gettypebyname(String owner, String name) throws SQLException;

  /** A value object for column col (from 1) of the metadata given by setResultSetMetaData. */
  IfxObject makeInstance(int col) throws SQLException;

  /** A value object for a type code: 19 to 21 a collection, 22 a row. */
  IfxObject makeInstanceFromIfxType(Connection conn, short type) throws SQLException;

  void setResultSetMetaData(IfxResultSetMetaData md) throws SQLException;
}
