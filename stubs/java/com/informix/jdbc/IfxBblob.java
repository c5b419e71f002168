// Stand-in for the JDBC driver: a BLOB over the bytes the stand-in keeps for a locator.
// getLocator() stores the current bytes back under the locator (a routine's BLOB result).
package com.informix.jdbc;

import java.sql.SQLException;
import javax.sql.rowset.serial.SerialBlob;

public class IfxBblob extends SerialBlob {
  private final IfxLocator loc;

  public IfxBblob(IfxLocator l) throws SQLException {
    super(IfxLocator.data.get(l.id));
    loc = l;
  }

  public IfxLocator getLocator() throws SQLException {
    IfxLocator.data.put(loc.id, getBytes(1, (int) length()));
    return loc;
  }

  public void close() {
  }
}
