// Stand-in for the JDBC driver: the protocol object of a connection (see IfxDirectProtocol).
package com.informix.jdbc;

public interface IfxProtocol {
}
