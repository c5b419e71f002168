// Stand-in for the JDBC driver: a locator in its raw (byte) form; see IfxLocator.
package com.informix.jdbc;

import java.sql.Connection;

public class IfxLoc {
  final IfxLocator locator;

  public IfxLoc(byte[] raw, Connection conn) {
    locator = IfxLocator.fromRaw(raw);
  }

  public IfxLoc(IfxLocator loc) {
    locator = loc;
  }

  public byte[] getRawLocator() {
    return locator.raw();
  }
}
