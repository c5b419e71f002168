// Stand-in for the JDBC driver: the result sets of the stand-in driver (H2 rows underneath).
// getBlob(name, kind) reads the column as getBlob(name) does; the kind is not used here.
package com.informix.jdbc;

import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;

public interface IfxResultSet extends ResultSet {
  Blob getBlob(String column, int kind) throws SQLException;
}
