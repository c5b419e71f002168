// Stand-in for the JDBC driver: a smart large object locator. The stand-in keeps the bytes of
// every large object in memory, under the locator's id; the raw locator form is that id as four
// bytes, big-endian. The stand-in server uses store/bytes to turn BLOB/CLOB literals into raw
// locators and back.
package com.informix.jdbc;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class IfxLocator {
  static final Map<Integer, byte[]> data = new ConcurrentHashMap<Integer, byte[]>();
  private static final AtomicInteger next = new AtomicInteger(1);
  int id;

  public IfxLocator() {
  }

  IfxLocator(int id) {
    this.id = id;
  }

  /** Gives the locator a new id with no bytes. */
  void create() {
    id = next.getAndIncrement();
    data.put(id, new byte[0]);
  }

  byte[] raw() {
    return ByteBuffer.allocate(4).putInt(id).array();
  }

  static IfxLocator fromRaw(byte[] raw) {
    return new IfxLocator(ByteBuffer.wrap(raw).getInt());
  }

  /** Keeps the bytes as a new large object; returns its raw locator. */
  public static byte[] store(byte[] bytes) {
    IfxLocator l = new IfxLocator();
    l.create();
    data.put(l.id, bytes);
    return l.raw();
  }

  /** The bytes of the large object a raw locator names (null when unknown). */
  public static byte[] bytes(byte[] raw) {
    return data.get(fromRaw(raw).id);
  }
}
