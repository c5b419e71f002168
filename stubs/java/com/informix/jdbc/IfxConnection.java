// Stand-in for the JDBC driver: a connection that names its database.
package com.informix.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public interface IfxConnection extends Connection {
  String getDbName() throws SQLException;
}
