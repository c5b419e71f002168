package informix.jvp.dbapplet.impl;

import com.informix.jdbc.IfxConnection;
import com.informix.jdbc.IfxDirectConnection;
import com.informix.jdbc.IfxDirectProtocol;
import com.informix.jdbc.IfxProtocol;
import com.informix.jdbc.IfxResultSet;
import com.informix.jdbc.IfxSqliConnect;
import com.informix.udr.UDREnv;

import informix.jvp.JVP;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Returns the UDR class for a given jar file / Java UDT if available
 * This implements a custom class loader for mapping Java UDRs or UDTS
 * 
 */

public class JVPClassLoader extends ClassLoader {

	/**
	 * Maps a UDT key to its Java external class name; keys are lowercased, "db.name" when filled
	 * for one type and the bare SQL name when filled for all types; created lazily and shared by
	 * every loader.
	 */
	private static Hashtable udtExtNames = null;
	/**
	 * Gates reuse of the cached names in cacheAllUdtExtNames; reset to false when the server flags
	 * the type cache stale.
	 */
	private static boolean haveAllTypes = false;
	/**
	 * Holds the maxlen value from sysxtdtypes under the same keys as udtExtNames, or -1 when the
	 * type has no row there.
	 */
	private static Hashtable udtLengths = null;
	/**
	 * Connection set by setSolanoConn; when non-null, jar and path queries run on its second
	 * connection instead of the routine's connection or a new Solano connection.
	 */
	private Connection callerConn;
	/**
	 * Cached path string from sqlj.alter_java_paths for this jar, kept per loader instance.
	 */
	String jarPath = null;
	/**
	 * Classes this loader defined from its own jar, keyed by plain class name; only the jar-name
	 * constructor creates it, so loadClass checks it for null.
	 */
	private Hashtable cache;
	/**
	 * Name of the jar this loader serves; null means no jar at all, and "NULL" means no own jar,
	 * so only the jar path is searched.
	 */
	private String jarName = null;
	private boolean isSolanoLoader = false;
	/**
	 * UDTCLASS and OTHERCLASS tell loadClassWorkHorse whether a miss throws ClassNotFoundException
	 * or returns null.
	 */
	private final static int UDTCLASS = 1;
	private final static int OTHERCLASS = 2;

	/**
	 * Jar-bound loader: name selects both the temporary jar file and the retained_jars row that
	 * getClassFromJar reads.
	 */
	protected JVPClassLoader(String name) {
		jarName = name;

		cache = new Hashtable();

		callerConn = null;
	}

	/**
	 * Leaves jarName and cache null, so unqualified names resolve only as system classes,
	 * jar-qualified names go to the manager, and a UDT name that is not a system class ends in
	 * ClassNotFoundException.
	 */
	public JVPClassLoader() {
		this.callerConn = null;
	}

	/**
	 * With jarName "NULL" the loader skips its own jar and resolves unqualified names only through
	 * the jar path.
	 */
	public JVPClassLoader(boolean isSolano) {
		this.isSolanoLoader = isSolano;
		this.callerConn = null;
		this.jarName = "NULL";
	}

	/**
	 * Load a class with the given name.
	 * 
	 * @param name
	 *            Qualified name of the class to be loaded.
	 * @param resolve
	 *            Boolean indicating whether or not to resolve the class.
	 * 
	 * @return Class representing the loaded class
	 */

	@Override
	public Class loadClass(String name, boolean resolve)
			throws ClassNotFoundException {
		// Locking the manager serializes class loading by all loaders that share it.
		UDRDBAManagerImpl mgr = (UDRDBAManagerImpl) UDRDBAContextImpl.udrDBAManager;

		synchronized (mgr) {
			Class ClassObj = null;
			String className = null;
			// The jar part is everything before the first colon, so "db.user.jar1:com.acme.Util"
			// gives jar "db.user.jar1" and class "com.acme.Util".
			int pos = name.indexOf(":");
			// check in cache
			if (pos != -1) {
				className = name.substring(pos + 1);
				try {
					if (cache != null)
						ClassObj = (Class) cache.get(className);
				} catch (ClassCastException cce) {
					throw new ClassNotFoundException(cce.toString());
				}
				if (ClassObj == null) {
					// a class of another jar is loaded through the manager
					String jar = name.substring(0, pos);
					// A class of the loader's own jar that is not cached is defined from the jar
					// file; another jar's class is returned by the manager without the resolve
					// step at the end.
					if (!jar.equals(jarName)) {
						mgr.loadClassWorkhorse(name);
						return mgr.getLoadedClass(name);
					}
					// getClassFromJar returns null both when the class file is absent and when the
					// jar could not be fetched, so both cases end in this exception.
					ClassObj = getClassFromJar(className, callerConn);
					if (ClassObj == null) {
						throw new ClassNotFoundException("Class " + name
								+ " not found in jar " + jarName
								+ ". Please verify the three part name "
								+ "(dbname.username.jarid) of the installed "
								+ "jar with the jar file name in your "
								+ "JAR_TEMP_PATH or /tmp directory.");
					}
				}

			} else { // no jar name in it. Check system class first
				try {
					// findSystemClass throws when the class is unknown; the exception is swallowed
					// so the lookup falls through to the jar sources.
					ClassObj = findSystemClass(name);
				} catch (ClassNotFoundException cnfe) {

				}
				if (ClassObj != null) {
					if (resolve)
						resolveClass(ClassObj);

					return ClassObj;
				}
				try {
					if (cache != null)
						ClassObj = (Class) cache.get(name);
				} catch (ClassCastException cce) {
					throw new ClassNotFoundException(cce.toString());
				}
				// OTHERCLASS makes a miss return null rather than throw, so the name can next be
				// tried as a SQL type name.
				if (ClassObj == null)
					ClassObj = loadClassWorkHorse(name, OTHERCLASS);
				if (ClassObj == null) {
					// The name is now treated as a SQL UDT name: the mapped Java class name goes
					// through the same system, cache and jar lookups, and loadClassWorkHorse with
					// UDTCLASS throws if it is still not found.
					className = getUDTExternalName(name, callerConn, true);
					if (className == null) {
						throw new ClassNotFoundException("cannot load class "
								+ name);
					} else {
						try {
							ClassObj = findSystemClass(className);
						} catch (ClassNotFoundException cnf) {

						}
						if (ClassObj == null && cache != null)
							ClassObj = (Class) cache.get(className);
						if (ClassObj == null) {
							ClassObj = loadClassWorkHorse(className, UDTCLASS);
						}
					}
				}
			}
			// Resolution happens once here for every branch that did not return early.
			if (resolve) {
				resolveClass(ClassObj);
			}
			return ClassObj;
		}
	}

	/**
	 * Tries the own jar first (unless jarName is "NULL"), then the jar path; a path hit is loaded
	 * by the manager under "jar:class", so that jar's loader defines the class.
	 */
	private Class loadClassWorkHorse(String className, int classType)
			throws ClassNotFoundException {
		Class ClassObj = null;
		if (jarName == null) {
			if (classType == UDTCLASS) {
				throw new ClassNotFoundException("cannot load class "
						+ className);
			} else
				return null;

		}
		if (!jarName.equals("NULL")) {
			ClassObj = getClassFromJar(className, callerConn);
		}
		if (ClassObj == null) {
			String jar = getJarFromPath(className, callerConn);
			if (jar != null) {
				UDRDBAManagerImpl mgr = (UDRDBAManagerImpl) UDRDBAContextImpl.udrDBAManager;
				// The rebuilt qualified name, e.g. "db.user.lib1:com.acme.Util", is what lets the
				// manager pick the loader of the resolution jar.
				className = jar + ":" + className;
				mgr.loadClassWorkhorse(className);
				return mgr.getLoadedClass(className);
			}
			if (classType == UDTCLASS) {
				throw new ClassNotFoundException("cannot load class "
						+ className);
			}
		} else
			return ClassObj;
		return null;
	}

	/**
	 * Reads the class file from the local copy of the jar and defines it in this loader; the copy
	 * is created from the retained blob on first use, so later calls only open the zip.
	 */
	private Class getClassFromJar(String className, Connection myConn) {

		IfxProtocol proto = null;
		String fileName = JarHandler.getJarTmpPath() + jarName + ".jar";
		byte[] classBytes = null;
		boolean connClose = false;
		File fileObj = new File(fileName);
		if (!fileObj.exists()) {
			try {
				// Connection choice: a caller connection is replaced by its second connection;
				// otherwise the routine's own JDBC connection is borrowed, or a Solano connection
				// is opened and closed when done, as connClose records.
				if (myConn == null) {
					if (((Thread.currentThread()) instanceof DBAThreadImpl)) {
						// If there is a first connection available, use that.
						// Otherwise, establish a Solano Connection.
						DBAThreadImpl currThread = (DBAThreadImpl) (Thread
								.currentThread());
						PerJavaUDRContext puc = currThread
								.getCurrentUDRContext();

						if (!puc.noJdbcConn) {
							UDREnv env = currThread.getUDREnv();
							myConn = ((UDREnvImpl) env).getJdbcConn();
						} else {
							myConn = openSolanoConn();
							connClose = true;
						}
					} else {
						myConn = openSolanoConn();
						connClose = true;
					}
				} else
					myConn = ((IfxDirectConnection) myConn).getSecondConn();

				// Check whether HDR is on or off
				((IfxSqliConnect) myConn).isHDREnabled();

				// The query is flagged internal on the protocol around executeQuery; the catch
				// below resets the flag too, so it is cleared on failure as well.
				proto = ((IfxDirectConnection) myConn).getProto();
				((IfxDirectProtocol) proto).setInternalQuery();

				Statement stmt = myConn.createStatement();

				// Single quotes in the jar name are doubled to keep it one SQL literal, e.g. a'b
				// becomes 'a''b'.
				ResultSet rs = stmt
						.executeQuery("select jardata from 'sqlj'.retained_jars where jarname = '"
								+ jarName.replace("'", "''") + "'");

				((IfxDirectProtocol) proto).resetInternalQuery();

				// No row means the jar is not installed; the result set, statement and any Solano
				// connection are closed before returning null.
				if (!rs.next()) {
					rs.close();
					stmt.close();
					if (connClose)
						myConn.close();
					return null;
				}

				Blob blob = ((IfxResultSet) rs).getBlob("jardata", 4);
				// Blob positions start at 1, and the whole length is read into one array after a
				// cast to int.
				byte[] blobdata = blob.getBytes(1, (int) blob.length());

				rs.close();
				stmt.close();
				if (connClose)
					myConn.close();

				try {
					FileOutputStream Out = new FileOutputStream(fileName);
					try {
						Out.write(blobdata);
					} finally {
						Out.close();
					}
				} catch (IOException ioe) {
					System.out.println("Error writing jar blob data to file: "
							+ ioe.toString());
					// a part written file would be taken for the jar later
					fileObj.delete();
					return null;
				}
				fileObj = new File(fileName);
				if (!fileObj.exists()) {
					return null;
				}
			} catch (SQLException sqle) {
				if (proto != null)
					((IfxDirectProtocol) proto).resetInternalQuery();
				try {
					if (connClose)
						myConn.close();
				} catch (SQLException e) {
					System.out.println(e.toString());
				}
				System.out.println(sqle.toString());
				return null;
			}
		}
		try {
			int count = 0;
			// Dotted class names map to zip paths, so com.acme.Util is read from entry
			// com/acme/Util.class.
			String entryName = className.replace('.', '/');

			ZipFile jarFile = new ZipFile(fileObj);
			ZipEntry entry = jarFile.getEntry(entryName + ".class");
			if (entry == null) {
				jarFile.close();
				return null;
			}
			InputStream inStream = jarFile.getInputStream(entry);
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream(512);
			byte buf[] = new byte[512];
			long size = -1;
			int bytesRead = 0;
			try {
				// Reads in 512-byte chunks until read returns a non-positive count; bytesRead
				// counts the bytes for the EOF check below.
				while ((count = inStream.read(buf)) > 0) {
					bytesRead += count;
					bytesOut.write(buf, 0, count);
				}
			} catch (EOFException eofe) { // Unexpected EOD check for size before throwing exception 
				// An EOFException is accepted when the bytes already read equal the entry's
				// declared size, and those bytes are then used as the class data.
				size = entry.getSize();
				if (bytesRead != size) {
					System.out.println("Error getting class data: "
							+ eofe.toString());
					return null;
				}
			}
			inStream.close();
			jarFile.close();
			classBytes = bytesOut.toByteArray();
			bytesOut.close();

		} catch (ZipException ze) {
			System.out.println(ze.toString());
			return null;
		} catch (IOException ioe) {
			System.out.println("Error getting class data: " + ioe.toString());
			return null;
		}

		Class udrClass = null;
		if (classBytes != null) {
			// defineClass makes this loader the class's defining loader; the class is then cached
			// so later loadClass calls with the qualified name skip the jar.
			udrClass = defineClass(className, classBytes, 0, classBytes.length);
		}
		if (udrClass != null) {
			cache.put(className, udrClass);
		}
		return udrClass;
	}

	/**
	 * Returns only what this loader has already defined; it never reads the jar.
	 */
	Class getClass(String className) {
		return (Class) cache.get(className);
	}

	/**
	 * Maps a SQL UDT name to its Java class name, from the static cache or else from
	 * sqlj.udtextnames through cacheUdtExtNames. internalFlag allows a Solano connection when the
	 * routine has no JDBC connection or the thread is not a DBA thread; without it those cases
	 * only print an error and return null. A Solano connection opened here is closed before
	 * returning.
	 */
	public static String getUDTExternalName(String name, Connection conn,
			boolean internalFlag) {
		String extName = null;
		boolean jdbcConn = false;
		boolean connClose = false;

		// When conn is null, jdbcConn is set so the connection chosen here is used directly; a
		// caller-supplied connection is replaced by its second connection before querying.
		if (conn == null) {
			if (((Thread.currentThread()) instanceof DBAThreadImpl)) {
				// Use first connection, if available. Otherwise, request a
				// Solano connection.
				DBAThreadImpl currThread = (DBAThreadImpl) (Thread
						.currentThread());
				PerJavaUDRContext puc = currThread.getCurrentUDRContext();

				if (!puc.noJdbcConn) {
					UDREnv env = currThread.getUDREnv();
					try {
					conn = ((UDREnvImpl) env).getJdbcConn();
					} catch (SQLException sqle) {
						// ignore this exception
					}
				} else if (internalFlag) {
							try {
								conn = openSolanoConn();
							} catch (SQLException e) {
								// ignore this exception
							}
							connClose = true;
				} else {
					System.out
							.println("Error : the method is invoked in a wrong context");
				}
			} else if (internalFlag) {
				try {
					conn = openSolanoConn();
				} catch (SQLException e) {
					System.out.println("Error in opening SolanoConnection in getUDTExternalName()");
				}
				connClose = true;
			} else {
				System.out
						.println("User threads are not allowed in this context, must be a DBAThread");
			}
			jdbcConn = true;
			// without a connection no name can be looked up
			if (conn == null)
				return null;
		}
		String dbName = null;
		String udtName = null;

		try {
			dbName = ((IfxConnection) (conn)).getDbName();
		} catch (SQLException sqle) {
			// ignore this exception
		}

		// This check is required to support the UDTs with different UDT names
		// other than their Java class names.
		int sub;
		// A dotted name already carries the database: "mydb.circle" keeps key "mydb.circle" and
		// queries sqlname "circle"; a bare "circle" on database mydb gets key "mydb.circle".
		if ((sub = name.indexOf('.')) != -1) {
			udtName = name; // Input parameter already consists database name and
							// UDT name.
			name = name.substring(sub + 1);
		} else if (dbName != null) {
			udtName = dbName + "." + name;
		} else {
			udtName = name;
		}

		// The stale flag is read only once the cache exists; when it is set, both maps and
		// haveAllTypes are reset before the lookup.
		if (udtExtNames != null) {
			// Cached UDT names are cleared when the cache is flagged as
			// stale, so the new cache map can be rebuilt.
			boolean clear = UDRLMInfo
					.getUDTCacheCleanFlag(UDRDBAContextImpl.javaLangHandle);
			if (clear) {
				haveAllTypes = false;
				udtExtNames.clear();
				udtLengths.clear();
			}
			extName = (String) udtExtNames.get(udtName);
		}

		if (extName == null) {
			try {
				if (!jdbcConn)
					conn = ((IfxDirectConnection) conn).getSecondConn();

				// The stored key is built from the connection's database name, not from a dotted
				// input; a null result is returned as is, and any thrown exception yields null
				// after closing a Solano connection.
				extName = cacheUdtExtNames(dbName, name, conn);
			} catch (Exception e) {
				try {
					if (connClose)
						conn.close();
				} catch (SQLException sqle) {
					System.out.println("Solano connection close failed ..");
				}
				return null;
			}
		}
		try {
			if (connClose) {
				conn.close();
			}
		} catch (SQLException e) {
			System.out.println("Solano connection close failed ..");
		}

		return extName;

	}

	/**
	 * Looks up one type: the row whose sqlname matches the lowercased name gives the class name in
	 * column 2, and sysxtdtypes gives its maxlen (column 2, or -1 when absent), both stored under
	 * the lowercased "dbname.name". Synchronized on the class, like cacheAllUdtExtNames, so the
	 * two fillers do not interleave. Returns null when no row matches.
	 */
	public static synchronized String cacheUdtExtNames(String dbname,
			String name, Connection myConn) throws ClassNotFoundException {
		String extName = null;
		ResultSet rs = null;
		Statement stmt = null;
		IfxProtocol proto = null;

		JVP.traceable.tracePrint("JVP.DBA.UDRClassLoader", 4,
				"Load information from udtextnames ");

		try {
			stmt = myConn.createStatement();
			proto = ((IfxDirectConnection) myConn).getProto();
			((IfxDirectProtocol) proto).setInternalQuery();

			rs = stmt
					.executeQuery("select * from 'sqlj'.udtextnames where sqlname = '"
							+ name.toLowerCase().replace("'", "''") + "'");
			// The maps are created only when a row exists, so a lookup that finds nothing leaves
			// them null.
			if (rs.next()) {
				if (udtExtNames == null) {
					udtExtNames = new Hashtable();
					udtLengths = new Hashtable();
				}
				extName = rs.getString(2);
				Statement stmt2 = myConn.createStatement();
				ResultSet rs2 = stmt2
						.executeQuery("select length, maxlen from 'informix'.sysxtdtypes where name = '"
								+ name.replace("'", "''") + "'");
				int udtlen = -1;
				if (rs2.next()) {
					udtlen = (rs2.getInt(2));
				}
				String udtName = (dbname + "." + name).toLowerCase();
				udtExtNames.put(udtName, extName);
				udtLengths.put(udtName, new Integer(udtlen));
				rs2.close();
				stmt2.close();
			}
			((IfxDirectProtocol) proto).resetInternalQuery();
			rs.close();
			stmt.close();

			JVP.traceable.tracePrint("JVP.DBA.UDRClassLoader", 4,
					"Done loading UDT name mapping");

			return (extName);
		} catch (SQLException sqle) {
			((IfxDirectProtocol) proto).resetInternalQuery();
			// Only error -206 with SQLSTATE 42000 is taken as no mapping and returns null; any
			// other SQL error becomes ClassNotFoundException.
			boolean OK = sqle.getErrorCode() == -206
					&& sqle.getSQLState().equals("42000");
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException sqle2) {
				// ignore this exception
			}

			if (OK) {
				return null;
			} else
				throw new ClassNotFoundException(sqle.toString());
		} finally {
		}
	}

	/**
	 * Fills the connection's type map for all UDTs: with the type cache enabled and haveAllTypes
	 * set, the cached names are reused; otherwise every udtextnames row is read and stored under
	 * its lowercased SQL name with its maxlen. Returns null on any error or when the type map
	 * cannot be obtained.
	 */
	public static synchronized Map cacheAllUdtExtNames(IfxDirectConnection myConn) {
		String extName = null;
		ResultSet rs = null;
		Statement stmt = null;
		IfxProtocol proto = null;

		Vector sqlNames = null;
		Vector extNames = null;

		JVP.traceable.tracePrint("JVP", 4, "!!! cacheAllUdtExtNames " + myConn);

		if (haveAllTypes && JVP.properties.getEnableTypeCache()) {
			JVP.traceable.tracePrint("JVP", 4, " !!! using Cached entries");
			return fillMap(myConn);
		}

		if (sqlNames == null) {
			sqlNames = new Vector(5, 1);
			extNames = new Vector(5, 1);
		} else {
			sqlNames.clear();
			extNames.clear();
		}

		try {
			stmt = myConn.createStatement();
			proto = myConn.getProto();
			((IfxDirectProtocol) proto).setInternalQuery();

			rs = stmt.executeQuery("select * from 'sqlj'.udtextnames");
			if (udtExtNames == null) {
				udtExtNames = new Hashtable();
				udtLengths = new Hashtable();
			}

			// all names are read first; the lengths are queried after the
			// cursor is closed
			while (rs.next()) {

				String sqlName = rs.getString(1);
				extName = rs.getString(2);
				JVP.traceable.tracePrint("JVP", 4, " !!! Select: " + sqlName
						+ ", " + extName);

				sqlNames.addElement(sqlName);
				extNames.addElement(extName);
			}

			JVP.traceable.tracePrint("JVP", 4,
					" !!! # of sqlNames " + sqlNames.size());

			rs.close();

			// One sysxtdtypes query per type, reusing the same statement; a type with no row gets
			// length -1.
			for (int i = 0; i < sqlNames.size(); i++) {
				String sqlName = (String) sqlNames.elementAt(i);
				extName = (String) extNames.elementAt(i);

				rs = stmt
						.executeQuery("select maxlen from 'informix'.sysxtdtypes where name = '"
								+ sqlName.replace("'", "''") + "'");
				int udtlen = -1;
				if (rs.next()) {
					udtlen = (rs.getInt(1));
				}
				// Keys here are the bare lowercased SQL name, without the database prefix that
				// cacheUdtExtNames uses.
				udtExtNames.put(sqlName.toLowerCase(), extName);
				udtLengths.put(sqlName.toLowerCase(), new Integer(udtlen));
			
			}
			
			((IfxDirectProtocol) proto).resetInternalQuery();
			rs.close();
			stmt.close();

			JVP.traceable.tracePrint("JVP.DBA.UDRClassLoader", 4,
					"Done loading UDT name mapping");

		} catch (SQLException sqle) {
			((IfxDirectProtocol) proto).resetInternalQuery();
			JVP.traceable.tracePrint("JVP.DBA.UDRClassLoader", 4,
					" EXCEPTION " + sqle.getMessage());
			boolean OK = sqle.getErrorCode() == -206
					&& sqle.getSQLState().equals("42000");
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException sqle2) {
				// ignore the exp
			}
			// Every SQL error, including -206, returns null here.
			return null;
		} catch (Exception e) {
			JVP.traceable.tracePrint("JVP.DBA.UDRClassLoader", 4, "Exception "
					+ e.getMessage());
			return null;
		}

		return (fillMap(myConn));
	}

	// Puts the classes of all cached UDT names into the connection's type map.
	private static Map fillMap(IfxDirectConnection myConn) {
		String extName = null;
		Map map = null;

		try {
			// A failure to get the type map returns null rather than an empty map.
			map = myConn.getTypeMap();
		} catch (Exception e) {
			return null;
		}

		udtExtNames.size();

		JVP.traceable.tracePrint("JVP", 4, "!!! fillMap Hashtable size is "
				+ udtExtNames.size());

		// Each cached name whose class cannot be found is traced and left out, so the map may hold
		// fewer entries than the cache.
		for (Enumeration sqlNames = udtExtNames.keys(); sqlNames
				.hasMoreElements();) {
			String sqlName = (String) sqlNames.nextElement();
			extName = (String) udtExtNames.get(sqlName);

			try {
				Class extClass = check4Interfaces(extName);
				if (extClass == null) {
					JVP.traceable.tracePrint("JVP", 4, "!!! classnotfound: "
							+ extName);
					continue;
				}
				JVP.traceable.tracePrint("JVP", 4, "!!! class found: "
						+ extName);

				map.put(sqlName, extClass);
			} catch (Exception e) {
				JVP.traceable.tracePrint("JVP", 4,
						"JVPClassLoader.fillMap can't find class: " + extName);
			}
		}
		return map;
	}

	/**
	 * Resolves a class name to a Class for the type map, on DBA threads only: a jar-qualified name
	 * ("jar:class") goes straight to the thread's parameter manager, while a plain name tries
	 * Class.forName first and falls back to the parameter manager.
	 */
	private static Class check4Interfaces(String extName) {
		// SQLJ mapping
		Class udtCls = null;
		SQLJParamImpl paramMgr = null;
		if (!(Thread.currentThread() instanceof DBAThreadImpl)) {
			System.out
					.println("ERROR: User threads are not allowed in this context");
			return null;
		}
		DBAThreadImpl currThread = (DBAThreadImpl) (Thread
				.currentThread());
		paramMgr = currThread.getParamMgr();

		if (extName != null) {
			try {
				int pos = extName.indexOf(":");
				if (pos != -1)
					udtCls = paramMgr.JavaToClass(extName);
				else {
					try {
						udtCls = Class.forName(extName);
					} catch (ClassNotFoundException cnf) {
						JVP.traceable
								.tracePrint("JVP.JLM.PARAM", 4,
										"check4Interfaces: Cannot find class for "
												+ extName + " Exception: "
												+ cnf.toString());
					}
					if (udtCls == null)
						udtCls = paramMgr.JavaToClass(extName);
				}
			} catch (SQLException e) {
				JVP.traceable.tracePrint("JVP.JLM.PARAM", 4,
						" <><><><> checkTypeMap JavaToClass failed: "
								+ e.toString());
				return null;
			}
			JVP.traceable.tracePrint("JVP.JLM.PARAM", 4,
					" <><><><> checkTypeMap udtCls " + udtCls);
		}

		if (udtCls == null)
			return null;

		// The java.sql.Array and java.sql.Struct interfaces are replaced by the driver's IfxArray
		// and IfxStruct classes; any other interface is returned unchanged.
		if (udtCls.isInterface()) {
			String className = udtCls.getName();

			try {
				if (className.equals("java.sql.Array")) {
					udtCls = Class.forName("com.informix.jdbc.IfxArray");
				} else if (className.equals("java.sql.Struct")) {
					udtCls = Class.forName("com.informix.jdbc.IfxStruct");
				}
			} catch (ClassNotFoundException cnfe) {
				System.out.println("ClassNotFoundException: "
						+ cnfe.getMessage());
				return null;
			}
			JVP.traceable.tracePrint("JVP.JLM.PARAM", 4,
					" ]]]] Converted interface to : " + udtCls.getName());
		}

		return (udtCls);
	}

	/**
	 * Returns the cached maxlen for a UDT key, loading the mapping on a miss; throws SQL error
	 * -9454 when no length is known.
	 */
	public static int getUDTLength(String name) throws SQLException {
		Integer len = null;

		if (udtLengths != null) {
			// The first lookup uses the name exactly as given, so an already lowercased key such
			// as "circle" or "mydb.circle" hits directly.
			len = (Integer) udtLengths.get(name);
		}
		// On a miss, getUDTExternalName with internalFlag false fills the maps through the
		// routine's own connection and never opens a Solano connection; e.g. "Circle" on database
		// mydb becomes "mydb.Circle" and is then looked up as "mydb.circle".
		if (len == null) {
			// a bare name is loaded under the lowercased "db.name" of the routine's connection
			if (getUDTExternalName(name, null, false) != null && name.indexOf('.') == -1)
				name = ((IfxConnection) ((UDREnvImpl) ((DBAThreadImpl) Thread
						.currentThread()).getUDREnv()).getJdbcConn()).getDbName()
						+ "." + name;
			if (udtLengths != null) {
				len = (Integer) udtLengths.get(name.toLowerCase());
			}
		}
		if (len == null) {
			throw GenErr.sqle(-9454, name);
		}
		return len.intValue();
	}

	/**
	 * Finds the jar that the alter_java_paths entry assigns to className and returns its
	 * three-part name after confirming it is installed, or null when there is no path or no
	 * pattern matches. Connections are chosen as in getClassFromJar.
	 */
	private String getJarFromPath(String className, Connection myConn)
			throws ClassNotFoundException {
		Statement stmt = null;
		ResultSet rs = null;
		IfxProtocol proto = null;
		boolean newPath = false;
		boolean connClose = false;

		try {
			if (myConn == null) {
				if (((Thread.currentThread()) instanceof DBAThreadImpl)) {
					// If there is a first connection available, use that.
					// Otherwise, establish a Solano Connection.
					DBAThreadImpl currThread = (DBAThreadImpl) (Thread
							.currentThread());
					PerJavaUDRContext puc = currThread.getCurrentUDRContext();

					if (!puc.noJdbcConn) {
						UDREnv env = currThread.getUDREnv();
						myConn = ((UDREnvImpl) env).getJdbcConn();
					} else {
						myConn = openSolanoConn();
						connClose = true;
					}
				} else {
					myConn = openSolanoConn();
					connClose = true;
				}
			} else
				myConn = ((IfxDirectConnection) myConn).getSecondConn();
			// check for new path on non Win machines
			if (!JarHandler.thisOS.startsWith(JarHandler.WINOS))
				newPath = UDRLMInfo.getNewPathFlag(jarName,
						UDRDBAContextImpl.javaLangHandle,
						UDRDBAContextImpl.vpid);

			// The path is requeried when not yet cached or when, on non-Windows systems, the
			// server flags a new path for this jar.
			if (jarPath == null || newPath) {
				stmt = myConn.createStatement();
				proto = ((IfxDirectConnection) myConn).getProto();

				((IfxDirectProtocol) proto).setInternalQuery();

				rs = stmt
						.executeQuery("select jarpath from 'sqlj'.alter_java_paths where jarname = '"
								+ jarName.replace("'", "''") + "'");

				if (rs.next()) {
					jarPath = rs.getString("jarpath");
				}

				((IfxDirectProtocol) proto).resetInternalQuery();

				rs.close();
				stmt.close();
			}
			// An empty or missing path means no other jar can supply the class.
			if (jarPath == null || jarPath.equals("")) {
				if (connClose)
					myConn.close();
				return null;
			}

		} catch (SQLException sqle) {
			if (proto != null)
				((IfxDirectProtocol) proto).resetInternalQuery();
			boolean OK = sqle.getErrorCode() == -206
					&& sqle.getSQLState().equals("42000");
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
				if (connClose)
					myConn.close();
			} catch (SQLException sqle2) {
			}
			// Any SQL error here, including -206, becomes ClassNotFoundException.
			throw new ClassNotFoundException(sqle.toString());
		}
		StringTokenizer tokens = new StringTokenizer(jarPath, "(,)");

		String jar = null;
		String resolutionJar = null;
		String classes = null;
		int wildPos;
		while (tokens.hasMoreTokens()) {
			classes = tokens.nextToken();
			classes = classes.trim();
			jar = tokens.nextToken();
			jar = jar.trim();
			if (classes.equals("*"))
				resolutionJar = jar;
			if (resolutionJar == null) {
				wildPos = classes.indexOf("*");
				if (wildPos != -1) {
					classes = classes.substring(0, wildPos);
					classes = classes.replace('/', '.');
					if (className.startsWith(classes)) {
						resolutionJar = jar;
					}
				} else if (className.equals(classes)) {
					resolutionJar = jar;
				}
			}
			// check to see if resolution jar is installed if not return null
			if (resolutionJar != null) {
				try {
					JVP.traceable.tracePrint("JVP.DBA.UDRClassLoader", 4,
							"Getting full name for resolution jar"
									+ " in path..");
					String db = myConn.getCatalog();
					String user = myConn.getMetaData().getUserName();
					// The short jar name from the path is expanded with the connection's catalog
					// and user; checkJarExistence fails with SQLException if that jar is not
					// installed, which surfaces as ClassNotFoundException.
					resolutionJar = JarHandler.setThreePartJarName(db, user,
							resolutionJar, JarHandler.NO_VERIFY);
					JVP.traceable.tracePrint("JVP.DBA.UDRClassLoader", 4,
							"Checking if resolution jar in"
									+ " path is installed..");
					JarHandler.checkJarExistence(myConn, resolutionJar);
					if (connClose)
						myConn.close();
					return resolutionJar;
				} catch (SQLException sqle) {
					throw new ClassNotFoundException(sqle.toString());
				}
			}
		}
		try {
			if (connClose)
				myConn.close();
		} catch (SQLException sqle) {
		}
		return null;
	}

	String getJarName() {
		return jarName;
	}

	void setJarName(String newname) {
		jarName = newname;
	}

	/**
	 * Sets the connection used by later class loads of this loader until unsetSolanoConn is
	 * called; those loads query through its second connection.
	 */
	public void setSolanoConn(Connection c) {
		synchronized (this) {
			callerConn = c;
		}
	}

	public void unsetSolanoConn() {
		synchronized (this) {
			callerConn = null;
		}
	}

	/**
	 * Opens a direct in-server connection with placeholder credentials; the manager's
	 * passwordCheck is switched off only for the getConnection call and restored in finally, even
	 * when the connection fails. Callers in this class close the returned connection when done.
	 */
	public static Connection openSolanoConn() throws SQLException {
		Connection myConn = null;

		UDRDBAManagerImpl mgr = (UDRDBAManagerImpl) UDRDBAContextImpl.udrDBAManager;

		mgr.passwordCheck = false;
		String url = "jdbc:informix-direct:/jdbc:usr=nouser;"
				+ "password=nopassword;";

		try {
			myConn = DriverManager.getConnection(url);
		} finally {
			mgr.passwordCheck = true;
		}

		return myConn;
	}

}
