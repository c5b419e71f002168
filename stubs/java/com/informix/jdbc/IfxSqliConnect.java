// Stand-in for the JDBC driver: a connection that answers whether HDR is on (never, here).
package com.informix.jdbc;

import java.sql.SQLException;

public interface IfxSqliConnect extends IfxConnection {
  boolean isHDREnabled() throws SQLException;
}
