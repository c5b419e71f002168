package com.informix.lang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.informix.jdbc.IfxCollection;
import com.informix.jdbc.IfxLocales;
import com.informix.jdbc.IfxObject;
import com.informix.jdbc.IfxRow;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Struct;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashSet;
import org.junit.Test;

/** The byte forms of the stand-in driver and its parsing of literals, qualifiers and locales. */
public class ConversionTest {
  @Test
  public void dateCountsDaysFrom18991231() {
    assertArrayEquals(new byte[] {0, 0, 0, 1}, JavaToIfxType.JavaToIfxDate(Date.valueOf("1900-01-01")));
    byte[] b = JavaToIfxType.JavaToIfxDate(Date.valueOf("2024-02-29"));
    assertEquals(Date.valueOf("2024-02-29"), IfxToJavaType.IfxToJavaDate(b, (short) 0));
    assertNull(IfxToJavaType.IfxToJavaDate(JavaToIfxType.JavaToIfxDate(null), (short) 0));
  }

  @Test
  public void int8HasSignAndMagnitude() {
    byte[] b = JavaToIfxType.JavaToIfxLongInt(-258L);
    assertArrayEquals(new byte[] {-1, -1, 0, 0, 0, 0, 0, 0, 1, 2}, b);
    assertEquals(-258L, IfxToJavaType.IfxToJavaLongInt(b, (short) 0));
    assertEquals(Long.MAX_VALUE, IfxToJavaType.IfxToJavaLongInt(JavaToIfxType.JavaToIfxLongInt(Long.MAX_VALUE), (short) 0));
    assertEquals(0, IfxToJavaType.IfxToJavaSmallInt(JavaToIfxType.JavaToIfxLongInt(null), (short) 0));
  }

  @Test
  public void charHasLengthPrefixAndEndsAtZero() throws Exception {
    byte[] b = new JavaToIfxType().JavaToIfxChar("h\u00e9", "UTF-8");
    assertEquals(3, IfxToJavaType.IfxToJavaSmallInt(b, (short) 0));
    assertEquals("h\u00e9", new IfxToJavaType().IfxToJavaChar(Arrays.copyOfRange(b, 2, 5), (short) 0, "UTF-8"));
    assertEquals("ab", new IfxToJavaType().IfxToJavaChar(new byte[] {'a', 'b', 0, 'c'}, (short) 0, null));
  }

  @Test
  public void qualifiers() {
    assertEquals(0x0d, IfxTypes.qualifier("datetime year to fraction(3)"));
    assertEquals(0x68, IfxTypes.qualifier("interval hour(3) to minute"));
    assertEquals(0x44, IfxTypes.qualifier("interval day(5)"));
    assertEquals(0x0f, IfxTypes.qualifier("datetime"));
  }

  @Test
  public void intervalsNormaliseAndRejectBadText() throws SQLException {
    assertEquals("-1-06", new IntervalYM(" -1-6", (short) 0x02).toString());
    assertEquals("30:01:02.500", new IntervalDF("30:01:02.5", (short) 0x6d).toString());
    assertEquals("1 00:00", IfxToJavaType.toText(JavaToIfxType.fromText("0 24:00", 14, 0x48), 14, 0x48));
    try {
      new IntervalDF("1:2:3", (short) 0x68);
      fail();
    } catch (SQLException e) {
      assertEquals("22006", e.getSQLState());
    }
  }

  @Test
  public void datetimeTextFollowsTheQualifier() throws Exception {
    Timestamp t = IfxToJavaType.IfxToJavaDateTime(JavaToIfxType.fromText("10:59", 10, 0x68), (short) 0x68);
    assertEquals(Timestamp.valueOf("1970-01-01 10:59:00"), t);
    byte[] b = JavaToIfxType.JavaToIfxDateTime(Timestamp.valueOf("2024-01-02 03:04:05.678"));
    assertEquals("2024-01-02 03:04:05.67800", new String(b, "US-ASCII"));
    assertEquals("01-02 03", IfxToJavaType.toText(b, 10, 0x26));
    assertNull(IfxToJavaType.IfxToJavaDateTime(new byte[8], (short) 0));
  }

  @Test
  public void locales() {
    assertEquals("en_US", IfxLocales.FromIfxToJdkLocale("en_us"));
    assertNull(IfxLocales.FromIfxToJdkLocale("xx_yy"));
    assertEquals("ISO-8859-1", IfxLocales.FromIfxNameToJdkName("8859-1"));
    assertEquals("UTF-8", IfxLocales.FromIfxNameToJdkName("utf8"));
    assertNull(IfxLocales.FromIfxNameToJdkName("819"));
    assertEquals("ISO-8859-1", IfxLocales.FromIfxNoToJdkName("819"));
    assertArrayEquals(new String[] {"en_US", "ISO-8859-1"}, IfxLocales.FromNLSToJDK("en_US.ISO8859-1"));
  }

  @Test
  public void collectionsTakeTheirElementType() throws SQLException {
    IfxCollection c = new IfxCollection();
    c.fromIfx(IfxObject.fromText("set(integer not null)", "SET{3, 1,2,3}"));
    assertEquals(new HashSet<Object>(Arrays.asList(1, 2, 3)), c.toObject());
    c.fromIfx(IfxObject.fromText("list(int8 not null)", "{5,NULL}"));
    assertEquals(Arrays.asList(5L, null), c.toObject());
    c.fromObject(Arrays.asList("a'b", 2), null);
    assertEquals("list{'a''b',2}", IfxObject.toText(c.toIfx()));
  }

  @Test
  public void unmappedRowIsAStruct() throws SQLException {
    IfxRow r = new IfxRow();
    r.fromIfx(IfxObject.fromText("row(a int8, b list(row(x int) not null))", "row(1, {row(2)})"));
    Struct s = (Struct) r.toObject();
    assertEquals(1L, s.getAttributes()[0]);
    Object inner = ((java.util.List) s.getAttributes()[1]).get(0);
    assertEquals(2, ((Struct) inner).getAttributes()[0]);
    assertEquals("row(1,list{row(2)})", IfxObject.toText(r.toIfx()));
    r.fromIfx(IfxObject.fromText("person_t", "NULL"));
    assertTrue(r.isNull());
  }
}
