// Stand-in for the JDBC driver: creates and writes smart large objects, kept in memory by
// IfxLocator. The descriptor of an open object is its locator id.
package com.informix.jdbc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;

public class IfxSmartBlob {
  public IfxSmartBlob(Connection conn) {
  }

  public int IfxLoCreate(IfxLobDescriptor desc, int flags, IfxLocator loc) {
    loc.create();
    return loc.id;
  }

  /** Appends up to len bytes of the stream to the object. */
  public int IfxLoWrite(int fd, InputStream in, int len) throws SQLException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] old = IfxLocator.data.get(fd);
    out.write(old, 0, old.length);
    byte[] buf = new byte[4096];
    int n, left = len;
    try {
      while (left > 0 && (n = in.read(buf, 0, Math.min(left, buf.length))) > 0) {
        out.write(buf, 0, n);
        left -= n;
      }
    } catch (IOException e) {
      throw new SQLException(e.toString());
    }
    IfxLocator.data.put(fd, out.toByteArray());
    return len - left;
  }

  public void IfxLoClose(int fd) {
  }
}
