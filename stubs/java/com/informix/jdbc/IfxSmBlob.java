// Stand-in for the JDBC driver: a smart large object seen as a java.sql.Blob or Clob.
package com.informix.jdbc;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;

public class IfxSmBlob {
  private final IfxLocator loc;

  public IfxSmBlob(IfxConnection conn, IfxLoc l) {
    loc = l.locator;
  }

  public Blob toBlob() throws SQLException {
    return new IfxBblob(loc);
  }

  public Clob toClob() throws SQLException {
    return new IfxCblob(loc);
  }
}
