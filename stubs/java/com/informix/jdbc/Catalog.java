// Stand-in for the JDBC driver: the stand-in catalog in H2 and the SQL rewriting.
//
// Made on the first connection to a database (if missing): schemas informix and sqlj;
//   informix.sysprocedures(procname, owner, paramtypes, rettype, externalname, isproc, variant,
//     langid, iterator): one row per routine. procname is lower case without owner; paramtypes
//     are the parameter types, lower case, names dropped, joined by ',' (an OUT parameter keeps
//     its "out " or "inout " prefix), e.g. "int,decimal(10,2),set(integer not null)"; rettype is
//     null for a procedure; langid 3 = java (1 otherwise); iterator is true when
//     "with (...)" names iterator; variant is false for "not variant". The external name is
//     kept as written, except that a jar name before ':' is completed to db.user.jar (db.jar
//     when it has one dot), e.g. "testdb.informix.calc:demo.Calc.add(int,int)".
//     The sqlj routines are registered here with external names without a jar, i.e.
//     "informix.jvp.dbapplet.impl.JarHandler.installJar(java.lang.String,java.lang.String,int)":
//     module = the part before the last '.' ahead of '(', loaded through Class.forName.
//   informix.sysxtdtypes(name, owner, kind, type, length, maxlen, source): kind 'opaque' (type 41
//     fixed with length = maxlen = internallength, or 40 variable with length 0 and maxlen as
//     given, default 2048), 'distinct' (type = the base type's code, source = the base type
//     text) or 'row' (type 22, source = the field list text).
//   informix.syscasts(fromtype, totype, routine, kind); informix.systables, a view of the H2
//     tables: tabname, owner (lower case schema);
//   sqlj.retained_jars(jarname, jardata blob), sqlj.udtextnames(sqlname, externalname),
//   sqlj.alter_java_paths(jarname, jarpath), as JarHandler makes them.
// Rewriting: 'owner'.name becomes owner.name; trailing ';' is dropped. Engine DDL recorded here
// instead of going to H2: create/drop function|procedure (drop of a missing one: -674),
// create [implicit|explicit] cast / drop cast (missing: -9634), create opaque|distinct|row type;
// grant and revoke are accepted and do nothing.
package com.informix.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import standin.Natives;

final class Catalog {
  private static final Set<String> made = new HashSet<String>();
  private static final String[] TABLES = {
    "create schema if not exists informix",
    "create schema if not exists sqlj",
    "create table if not exists informix.sysprocedures(procname varchar(128), owner varchar(32),"
        + " paramtypes varchar(2000), rettype varchar(255), externalname varchar(2000),"
        + " isproc boolean, variant boolean, langid int, iterator boolean)",
    "create table if not exists informix.sysxtdtypes(name varchar(128), owner varchar(32),"
        + " kind varchar(8), type int, length int, maxlen int, source varchar(2000))",
    "create table if not exists informix.syscasts(fromtype varchar(255), totype varchar(255),"
        + " routine varchar(128), kind varchar(8))",
    "create or replace view informix.systables as select lower(table_name) tabname,"
        + " lower(table_schema) owner from information_schema.tables",
    "create table if not exists sqlj.retained_jars(jarname varchar(255) not null unique,"
        + " jardata blob)",
    "create table if not exists sqlj.udtextnames(sqlname varchar(255) unique,"
        + " externalname varchar(255))",
    "create table if not exists sqlj.alter_java_paths(jarname varchar(255) not null unique,"
        + " jarpath varchar(255) not null)"};
  // the sqlj routines: SQL name, parameter types, JarHandler method
  private static final String[] SQLJ = {
    "install_jar", "lvarchar,lvarchar,int", "installJar(java.lang.String,java.lang.String,int)",
    "install_jar", "lvarchar,lvarchar", "installJar(java.lang.String,java.lang.String)",
    "replace_jar", "lvarchar,lvarchar", "replaceJar(java.lang.String,java.lang.String)",
    "remove_jar", "lvarchar,int", "removeJar(java.lang.String,int)",
    "remove_jar", "lvarchar", "removeJar(java.lang.String)",
    "alter_java_path", "lvarchar,lvarchar", "alterJavaPath(java.lang.String,java.lang.String)",
    "setudtextname", "lvarchar,lvarchar", "setUDTExternalName(java.lang.String,java.lang.String)",
    "unsetudtextname", "lvarchar", "unsetUDTExternalName(java.lang.String)",
    "registerjudtfuncs", "lvarchar", "registerJUDTfuncs(java.lang.String)",
    "unregisterjudtfuncs", "lvarchar", "unregisterJUDTfuncs(java.lang.String)",
    "renameinstalledjars", "", "renameInstalledJars()"};
  private static final String BUILTIN = " char 0 character 0 smallint 1 integer 2 int 2 float 3"
      + " double 3 smallfloat 4 real 4 decimal 5 dec 5 numeric 5 serial 6 date 7 money 8"
      + " datetime 10 byte 11 text 12 varchar 13 interval 14 nchar 15 nvarchar 16 int8 17"
      + " serial8 18 set 19 multiset 20 list 21 row 22 lvarchar 43 sendrecv 44 boolean 45"
      + " impexp 46 impexpbin 47 bigint 52 bigserial 53 clob 101 blob 102 ";
  private static final int F = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
  private static final Pattern OWNER = Pattern.compile("'(\\w+)'\\s*\\.");
  private static final Pattern ROUTINE = Pattern.compile("create\\s+(function|procedure)\\s+"
      + "([\\w.]+)\\s*\\((.*?)\\)\\s*(?:return(?:s|ing)\\s+(.+?)\\s*)?(?:with\\s*\\((.*?)\\)\\s*)?"
      + "external\\s+name\\s+(['\"])(.*?)\\6\\s*language\\s+(\\w+)\\s*(not\\s+)?(variant)?", F);
  private static final Pattern DROP = Pattern.compile(
      "drop\\s+(?:function|procedure|routine)\\s+([\\w.]+)\\s*(?:\\((.*)\\))?", F);
  private static final Pattern CAST = Pattern.compile("create\\s+(?:(implicit|explicit)\\s+)?"
      + "cast\\s*\\(\\s*(.+?)\\s+as\\s+(.+?)\\s*(?:with\\s+([\\w.]+)\\s*)?\\)", F);
  private static final Pattern DROPCAST =
      Pattern.compile("drop\\s+cast\\s*\\(\\s*(.+?)\\s+as\\s+(.+?)\\s*\\)", F);
  private static final Pattern TYPE = Pattern.compile(
      "create\\s+(opaque|distinct|row)\\s+type\\s+([\\w.]+)\\s*(?:as\\s+(.+)|\\((.*)\\))", F);
  private static final Pattern GRANT = Pattern.compile("(grant|revoke)\\s.*", F);

  private Catalog() {
  }

  static synchronized void ensure(Connection h2) throws SQLException {
    if (!made.add(Natives.h2Url))
      return;
    Statement s = h2.createStatement();
    for (String q : TABLES)
      s.execute(q);
    ResultSet rs = s.executeQuery("select count(*) from informix.sysprocedures where owner = 'sqlj'");
    rs.next();
    if (rs.getInt(1) == 0) {
      for (int i = 0; i < SQLJ.length; i += 3)
        addRoutine(h2, SQLJ[i], "sqlj", SQLJ[i + 1], null,
            "informix.jvp.dbapplet.impl.JarHandler." + SQLJ[i + 2], true, true, 3, false);
    }
    s.close();
  }

  static String rewrite(String sql) {
    sql = sql.trim();
    while (sql.endsWith(";"))
      sql = sql.substring(0, sql.length() - 1).trim();
    return OWNER.matcher(sql).replaceAll("$1.");
  }

  /** Records engine DDL in the catalog; false when the statement is for H2. */
  static boolean engineDdl(Connection h2, String sql) throws SQLException {
    Matcher m;
    if (GRANT.matcher(sql).matches())
      return true;
    if ((m = ROUTINE.matcher(sql)).matches()) {
      String[] on = ownerName(m.group(2));
      boolean java = m.group(8).equalsIgnoreCase("java");
      addRoutine(h2, on[1], on[0], params(m.group(3)), m.group(4) == null ? null : norm(m.group(4)),
          qualify(m.group(7)), m.group(1).equalsIgnoreCase("procedure"),
          m.group(9) == null, java ? 3 : 1,
          m.group(5) != null && norm(m.group(5)).matches(".*\\biterator\\b.*"));
    } else if ((m = DROP.matcher(sql)).matches()) {
      String q = "delete from informix.sysprocedures where procname = ?";
      if (m.group(2) != null)
        q += " and paramtypes = ?";
      if (update(h2, q, ownerName(m.group(1))[1], m.group(2) == null ? null : params(m.group(2))) == 0)
        throw new SQLException("Routine (" + m.group(1) + ") can not be resolved.", "IX000", -674);
    } else if ((m = CAST.matcher(sql)).matches()) {
      update(h2, "insert into informix.syscasts values(?, ?, ?, ?)", norm(m.group(2)),
          norm(m.group(3)), m.group(4) == null ? null : norm(m.group(4)),
          m.group(1) == null ? "explicit" : m.group(1).toLowerCase());
    } else if ((m = DROPCAST.matcher(sql)).matches()) {
      if (update(h2, "delete from informix.syscasts where fromtype = ? and totype = ?",
          norm(m.group(1)), norm(m.group(2))) == 0)
        throw new SQLException("Cast (" + m.group(1) + " as " + m.group(2) + ") does not exist.",
            "IX000", -9634);
    } else if ((m = TYPE.matcher(sql)).matches()) {
      String[] on = ownerName(m.group(2));
      String kind = m.group(1).toLowerCase();
      String src = m.group(3) != null ? m.group(3) : m.group(4);
      int type = 22, length = 0, maxlen = 0;
      if (kind.equals("distinct")) {
        type = builtin(src);
      } else if (kind.equals("opaque")) {
        Matcher len = Pattern.compile("internallength\\s*=\\s*(\\d+)", F).matcher(src);
        Matcher max = Pattern.compile("maxlen\\s*=\\s*(\\d+)", F).matcher(src);
        type = len.find() ? 41 : 40;
        length = type == 41 ? Integer.parseInt(len.group(1)) : 0;
        maxlen = type == 41 ? length : max.find() ? Integer.parseInt(max.group(1)) : 2048;
      }
      if (kind.equals("distinct") != (m.group(3) != null))
        return false;
      PreparedStatement p = h2.prepareStatement(
          "insert into informix.sysxtdtypes values(?, ?, ?, ?, ?, ?, ?)");
      p.setString(1, on[1]);
      p.setString(2, on[0]);
      p.setString(3, kind);
      p.setInt(4, type);
      p.setInt(5, length);
      p.setInt(6, maxlen);
      p.setString(7, norm(src));
      p.executeUpdate();
      p.close();
    } else {
      return false;
    }
    return true;
  }

  /** gettypebyname: a built-in code, a catalog type's code (distinct: | 0x800), or 0. */
  static int typeCode(Connection h2, String name) throws SQLException {
    int code = builtin(name);
    if (code >= 0)
      return code;
    PreparedStatement p =
        h2.prepareStatement("select kind, type from informix.sysxtdtypes where name = ?");
    p.setString(1, name.trim().toLowerCase());
    ResultSet rs = p.executeQuery();
    code = !rs.next() ? 0 : rs.getString(1).equals("distinct") ? rs.getInt(2) | 0x800 : rs.getInt(2);
    p.close();
    return code;
  }

  /** The code of a built-in type text such as "decimal(10,2)"; -1 when not built in. */
  private static int builtin(String type) {
    String w = type.trim().toLowerCase().split("[\\s(]", 2)[0];
    int i = BUILTIN.indexOf(" " + w + " ");
    return i < 0 ? -1 : Integer.parseInt(BUILTIN.substring(i + w.length() + 2).split(" ")[0]);
  }

  private static void addRoutine(Connection h2, String name, String owner, String params,
      String ret, String ext, boolean isProc, boolean variant, int lang, boolean iterator)
      throws SQLException {
    PreparedStatement p = h2.prepareStatement(
        "insert into informix.sysprocedures values(?, ?, ?, ?, ?, ?, ?, ?, ?)");
    p.setString(1, name);
    p.setString(2, owner);
    p.setString(3, params);
    p.setString(4, ret);
    p.setString(5, ext);
    p.setBoolean(6, isProc);
    p.setBoolean(7, variant);
    p.setInt(8, lang);
    p.setBoolean(9, iterator);
    p.executeUpdate();
    p.close();
  }

  private static int update(Connection h2, String sql, String... values) throws SQLException {
    PreparedStatement p = h2.prepareStatement(sql);
    for (int i = 0; i < values.length && values[i] != null; i++)
      p.setString(i + 1, values[i]);
    int n = p.executeUpdate();
    p.close();
    return n;
  }

  private static String norm(String s) {
    return s.trim().replaceAll("\\s+", " ").replaceAll("\\s*([(),])\\s*", "$1").toLowerCase();
  }

  /** {owner, name} of a name that may be owner-qualified. */
  private static String[] ownerName(String s) {
    s = s.toLowerCase();
    int dot = s.lastIndexOf('.');
    return new String[] {dot < 0 ? Natives.user : s.substring(0, dot), s.substring(dot + 1)};
  }

  /** The parameter list without parameter names, as sysprocedures keeps it. */
  static String params(String list) {
    List<String> out = new ArrayList<String>();
    int depth = 0, start = 0;
    list = list + ",";
    for (int i = 0; i < list.length(); i++) {
      char c = list.charAt(i);
      depth += c == '(' ? 1 : c == ')' ? -1 : 0;
      if (c != ',' || depth > 0)
        continue;
      String p = norm(list.substring(start, i));
      start = i + 1;
      if (p.isEmpty())
        continue;
      String mode = "";
      Matcher m = Pattern.compile("(in|out|inout) (.*)").matcher(p);
      if (m.matches()) {
        mode = m.group(1).equals("in") ? "" : m.group(1) + " ";
        p = m.group(2);
      }
      String[] w = p.split(" ", 3);
      if (w.length > 1 && (builtin(w[0]) < 0 || builtin(w[1]) >= 0))
        p = p.substring(w[0].length() + 1);
      out.add(mode + p);
    }
    return String.join(",", out);
  }

  /** Completes the jar name of an external name to db.user.jar (db.jar with one dot). */
  private static String qualify(String ext) {
    int colon = ext.indexOf(':');
    if (colon < 0)
      return ext;
    String jar = ext.substring(0, colon);
    int dots = jar.length() - jar.replace(".", "").length();
    String prefix = dots == 0 ? Natives.database + "." + Natives.user + "." : dots == 1 ? Natives.database + "." : "";
    return prefix + ext;
  }
}
