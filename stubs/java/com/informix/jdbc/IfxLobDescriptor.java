// Stand-in for the JDBC driver: the create settings of a smart large object; plainest form,
// the stand-in keeps every large object in memory and ignores the flags.
package com.informix.jdbc;

import java.sql.Connection;

public class IfxLobDescriptor {
  public IfxLobDescriptor(Connection conn) {
  }

  public void setCreateFlags(int flags) {
  }
}
