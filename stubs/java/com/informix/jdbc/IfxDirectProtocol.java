// Stand-in for the JDBC driver: the protocol of a direct connection. Internal-query marks have no
// effect here; it only keeps the row metadata the connection was given (setResultSetMetaData).
package com.informix.jdbc;

public class IfxDirectProtocol implements IfxProtocol {
  IfxResultSetMetaData metaData;

  public void setInternalQuery() {
  }

  public void resetInternalQuery() {
  }

  public IfxResultSetMetaData getMetaData() {
    return metaData;
  }
}
