package com.informix.jdbc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The stand-in driver's SQL rules: owner-quoted names and routine parameter lists. */
public class CatalogTest {
  @Test
  public void ownerQuotedNamesBecomeSchemaNames() {
    assertEquals("select jardata from sqlj.retained_jars where jarname = 'a'",
        Catalog.rewrite("select jardata from 'sqlj'.retained_jars where jarname = 'a';"));
  }

  @Test
  public void parameterNamesAreDroppedAndOutIsKept() {
    assertEquals("int,out decimal(10,2),set(integer not null),date,datetime year to second,circle",
        Catalog.params("a INT, out b decimal(10, 2), s set(integer not null), date date,"
            + " datetime year to second, c circle"));
    assertEquals("", Catalog.params(" "));
  }
}
