// Stand-in for the JDBC driver: a CLOB over the bytes (UTF-8 text) the stand-in keeps for a
// locator. getLocator() stores the current text back under the locator.
package com.informix.jdbc;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import javax.sql.rowset.serial.SerialClob;

public class IfxCblob extends SerialClob {
  private final IfxLocator loc;

  public IfxCblob(IfxLocator l) throws SQLException {
    super(new String(IfxLocator.data.get(l.id), StandardCharsets.UTF_8).toCharArray());
    loc = l;
  }

  public IfxLocator getLocator() throws SQLException {
    IfxLocator.data.put(loc.id, getSubString(1, (int) length()).getBytes(StandardCharsets.UTF_8));
    return loc;
  }

  public void close() {
  }
}
