/*
 * Installs, replaces and removes Java jar archives kept in the 'sqlj'.retained_jars table, keeps
 * 'sqlj'.alter_java_paths and 'sqlj'.udtextnames in step, and registers or drops the casts and
 * functions a Java user-defined type needs. Each public entry point opens its own connection
 * through getConnDbUser or DriverManager, turns the given jar name into database.user.jar form
 * with setThreePartJarName, checks the system catalogs, changes the tables and then closes the
 * connection. Jar bytes go from a URL to a file under getJarTmpPath and then into a smart blob,
 * and that file stays as a cached copy until the jar is removed. The deploy and undeploy variants
 * also read the jar's manifest and run the SQL between the BEGIN and END markers of each
 * descriptor it names. When IsWindows is set, the class loaders in mgr.jarMap are updated
 * directly; otherwise the UDRLMInfo native calls are flagged instead.
 */
package informix.jvp.dbapplet.impl;

import com.informix.jdbc.IfxBblob;
import com.informix.jdbc.IfxConnection;
import com.informix.jdbc.IfxDirectConnection;
import com.informix.jdbc.IfxLobDescriptor;
import com.informix.jdbc.IfxLocator;
import com.informix.jdbc.IfxResultSet;
import com.informix.jdbc.IfxSmartBlob;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Most public operations are static synchronized methods, so they run one at a time on the class
 * lock; renameInstalledJars, removeTempFile and the package-level helpers are not synchronized.
 */
class JarHandler {

  /**
   * Every connection opened here uses this URL, so driver tracing into /tmp/jdbc.out is on for all
   * of them.
   */
  final static String ConnURL = "jdbc:informix-direct:;tracefile=/tmp/jdbc.out;trace=1";

  /**
   * Caller codes passed from removeOrReplaceJarInternal to checkJarReferencesBeforeRemoval and
   * removeJarFromDatabase, and from there to UDRLMInfo.setJarRemoveFlag, to tell a removal from a
   * replacement.
   */
  private static final int REMOVE = 1;
  private static final int REPLACE = 2;
  /**
   * Passed as the check argument of setThreePartJarName: VERIFY makes it reject a user or database
   * part that differs from the connection's, and NO_VERIFY takes the given parts as they stand.
   */
  static final boolean VERIFY = true;
  static final boolean NO_VERIFY = false;
  /**
   * Name of the environment variable read by getJarTmpPath; when it is set, its value is the
   * directory for downloaded and cached jar files.
   */
  private static final String jarTmpPath  = "JAR_TEMP_PATH";
  /**
   * Cache for getJarTmpPath; once set it is returned unchanged, so later changes to the
   * environment are not seen.
   */
  private static String jarTmpPathVal = null;
  static String WINOS = "Windows";
  /**
   * Set true only by installJarInternal when thisOS starts with WINOS; removeJarFromDatabase,
   * addOrAlterPath and renameInstalledJars read it to choose between mgr.jarMap and the UDRLMInfo
   * native calls.
   */
  static boolean IsWindows = false;
  /**
   * Read with startsWith in installJarInternal, so it must hold a value before any install, or a
   * NullPointerException results.
   */
  static String thisOS = null; //OS variable
  /**
   * Separator cached by getSlashType from IsWindows as it stands on the first call.
   */
  private static String slashType = null;
  private static String BACKSLASH = "\\";
  private static String FORWSLASH = "/";
  /**
   * Its jarMap is read and changed here as a map from three-part jar name to JVPClassLoader.
   */
  static UDRDBAManagerImpl mgr;

  // Dispatches to the plain or the deploying install
  public synchronized static void installJar(String url, String jarName, int deploy) throws SQLException {
    // Any nonzero deploy value selects the deploying path, which also runs the install sections of
    // the manifest's descriptors.
    if (deploy == 0) {
      installJar(url, jarName);
    }
    else {
      installJarDeploy(url, jarName);
    }
  }

  // Dispatches to the plain or the undeploying remove
  public synchronized static void removeJar(String jarName, int undeploy) throws SQLException {
    // Any nonzero undeploy value first runs the remove section of each descriptor before the jar
    // is removed.
    if (undeploy == 0) {
      removeJar(jarName);
    }
    else {
      removeJarUndeploy(jarName);
    }
  }

  public synchronized static void installJar(String url, String jarName) throws SQLException {
    // Single-element arrays act as output parameters that getConnDbUser fills with the
    // connection's database and user names.
    String[] dbName = new String[1];
    String[] userName = new String[1];
    Connection myConn = getConnDbUser(dbName, userName);
    // setForcedSendCommit is turned off only when the driver reports database type 1; every jar
    // operation here opens with this same guard.
    if (((IfxDirectConnection) myConn).getDatabaseType() == 1) {
      ((IfxDirectConnection) myConn).setForcedSendCommit(false);
    }

    // make sure jar name is in three-part form
    String fullJarName = setThreePartJarName(dbName[0], userName[0], jarName, VERIFY);
    // The jar is stored under its three-part name: jarName myjar on database stores as user joe
    // becomes stores.joe.myjar.
    installJarInternal(url, fullJarName, myConn);
    myConn.close();
  }

  /**
   * Returns the downloaded file so installJarDeploy can read its manifest. The order matters:
   * checkRetainedJars creates the table or rejects a duplicate name before anything is downloaded,
   * and the bytes are stored only after downloadJarFromURL has confirmed the file opens as a zip.
   */
  private static File installJarInternal(String url, String fullJarName, Connection myConn) throws SQLException {
    System.out.println("Installing jar " + fullJarName + "...");
    checkRetainedJars(fullJarName, myConn);
    File fileObj = downloadJarFromURL(url, fullJarName);
    installJarData(myConn, fileObj, fullJarName);
    // When thisOS starts with WINOS, IsWindows is set and any class loader still cached under this
    // name in mgr.jarMap is dropped; otherwise the name is added to the native global list, and -1
    // from that call aborts after the row has been inserted.
    if (thisOS.startsWith(WINOS)) {
        IsWindows = true;
        mgr.jarMap.remove(fullJarName);
    } else if (UDRLMInfo.addJarToList(fullJarName, UDRDBAContextImpl.javaLangHandle) == -1) {
      throw GenErr.sqle(-9481, " Error adding jar in global JVP list.");
    }
    return fileObj;
  }

  public synchronized static void removeJar(String jarName) throws SQLException {
    System.out.println("Removing jar " + jarName + "...");
    // REMOVE makes removeOrReplaceJarInternal skip the download and delete the cached jar file at
    // the end.
    removeOrReplaceJarInternal(null, jarName, REMOVE);
  }

  public synchronized static void replaceJar(String url, String jarName) throws SQLException {
    System.out.println("Replacing jar " + jarName + "...");
    // REPLACE keeps the jar's three-part name as the row key and swaps the stored bytes and the
    // cached file for those at url.
    removeOrReplaceJarInternal(url, jarName, REPLACE);
  }

  /**
   * Both paths first confirm the jar exists. For a replace, the new jar is downloaded and opened
   * before anything changes, so that checkJarReferencesBeforeRemoval can confirm it holds every
   * class named by a registered routine of this jar; only then is the old row deleted and the new
   * bytes inserted under the same name.
   */
  private static void removeOrReplaceJarInternal(String url, String jarName, int caller) throws SQLException {
    String[] dbName = new String[1];
    String[] userName = new String[1];
    Connection myConn = getConnDbUser(dbName, userName);
    if (((IfxDirectConnection) myConn).getDatabaseType() == 1) {
      ((IfxDirectConnection) myConn).setForcedSendCommit(false);
    }

    // make sure jar name is in three-part form
    String fullJarName = setThreePartJarName(dbName[0], userName[0], jarName, VERIFY);

    checkJarExistence(myConn, fullJarName);

    File fileObj  = null;
    ZipFile z = null;
    // For stores.joe.myjar, downloadJarFromURL appends .jar, so the new file is the temp path plus
    // stores.joe.myjar.new.jar, next to the cached stores.joe.myjar.jar.
    if (caller == REPLACE) {
      // downloaded beside the cached copy of the installed jar, which it replaces once installed
      fileObj = downloadJarFromURL(url, fullJarName + ".new");
      try {
        // Opening it here makes an unreadable archive fail before the old jar is touched; z stays
        // open for the reference check.
        z = new ZipFile(fileObj);
      }
      catch (ZipException ze) {
        throw GenErr.sqle(-9481, ze.toString());
      }
      catch (IOException ioe) {
        throw GenErr.sqle(-9481, ioe.toString());
      }
    }

    // For a remove z is null, and any routine still pointing at this jar aborts; for a replace,
    // only a routine whose class file is absent from z aborts.
    checkJarReferencesBeforeRemoval(myConn, fullJarName, z, caller);

    // Deletes the retained_jars and alter_java_paths rows and passes caller on to the loader
    // state; with REPLACE it leaves the cached old file in place for the rename below.
    removeJarFromDatabase(myConn, fullJarName, caller);

    if (caller == REPLACE) {
      try {
        // The zip is closed before installJarData reads the same file and it is renamed.
        z.close();
      }
      catch (ZipException ze) {
        throw GenErr.sqle(-9481, ze.toString());
      }
      catch (IOException ioe) {
        throw GenErr.sqle(-9481, ioe.toString());
      }

      // Stores the new bytes under the three-part name that removeJarFromDatabase has just freed;
      // if this fails, installJarData deletes the .new file before rethrowing.
      installJarData(myConn, fileObj, fullJarName);
      // The old cached file is deleted and the new one renamed to that name, so removeJarUndeploy,
      // which looks for the temp path plus the name plus .jar, later finds the replacement.
      File oldFileObj = new File(getJarTmpPath() + fullJarName + ".jar");
      oldFileObj.delete();
      fileObj.renameTo(oldFileObj);
    }

    myConn.close();
  }

  /**
   * Installs the jar as installJar does, then reads the stored file's manifest and runs the
   * install section of each descriptor it names. The SQL runs after the jar row exists, so create
   * statements can refer to the jar through thisjar: in their external name.
   */
  public synchronized static void installJarDeploy(String url, String jarName) throws SQLException {
    String[] dbName = new String[1];
    String[] userName = new String[1];
    Connection myConn = getConnDbUser(dbName, userName);
    if (((IfxDirectConnection) myConn).getDatabaseType() == 1) {
      ((IfxDirectConnection) myConn).setForcedSendCommit(false);
    }

    // make sure jar name is in three-part form
    String fullJarName = setThreePartJarName(dbName[0], userName[0], jarName, VERIFY);

    File jarFile = installJarInternal(url, fullJarName, myConn);

    try {
      ZipFile zipObj = new ZipFile(jarFile);
      // Throws when the jar has no META-INF/MANIFEST.MF, and by then the jar is already stored.
      InputStream inStream = getManifestInputStream(zipObj, jarName);

      InputStreamReader ir = new InputStreamReader(inStream);
      BufferedReader bufRead = new BufferedReader(ir);

      String currManifestLine;

      // Example: the lines "Name: deploy/install.sql" and then "SQLJDeploymentDescriptor: TRUE"
      // make deploy/install.sql a descriptor; a Name section whose attribute is absent or has any
      // other value is passed over.
      while ((currManifestLine = bufRead.readLine()) != null) {
        currManifestLine = currManifestLine.trim();
        int pos = currManifestLine.indexOf(":");
        if (pos == -1)
          continue;

        String name = currManifestLine.substring(0, pos);
        name = name.trim();
        if (!name.equals("Name"))
          continue;

        String depLine = null;
        // Read the following lines, looking for SQLJDeploymentDescriptor or the next Name entry
        do {
          // Each following line is trimmed, and the scan stops at the descriptor attribute, at the
          // next Name line or at the end of the manifest.
          depLine = bufRead.readLine();
          if (depLine != null) {
            depLine = depLine.trim();
          }
        } while (depLine != null && !depLine.startsWith("SQLJDeploymentDescriptor") && !depLine.startsWith("Name"));

        // Reaching the end of the manifest while scanning ends the whole descriptor search.
        if (depLine == null)
          break;

        int depPos = depLine.indexOf(":");
        if (depPos == -1)
          continue;

        String depStr = depLine.substring(0, depPos);
        depStr = depStr.trim();
        if (!depStr.equals("SQLJDeploymentDescriptor"))
          continue;

        String depVal = depLine.substring(depPos+1);
        depVal = depVal.trim();
        if (!depVal.equals("TRUE"))  // we only process deployment descriptors that exist and are set to TRUE, ignoring otherwise
          continue;

        // At this point, we know we have a deployment descriptor. The value of the Name
        // attribute is the name of the deployment descriptor file to be extracted.
        String depFile = currManifestLine.substring(pos+1);
        depFile = depFile.trim();

        System.out.println("Deploying file: " + depFile);
        // An entry that the manifest names but the jar lacks is only reported, and the search goes
        // on.
        ZipEntry depEntry = zipObj.getEntry(depFile);
        if (depEntry == null) {
          System.out.println("DEPLOYMENT FAILURE: File " + depFile + " not found in jar " + jarName + ". Continuing to look for more deployment descriptors.");
          continue;
        }

        InputStream depIn = zipObj.getInputStream(depEntry);
        // Now extract the data, so that can process the deployment install descriptors
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream(512); // hold 512 bytes of descriptor data
        // The chunk size only sets how much each read can return; the ByteArrayOutputStream grows
        // past its 512-byte start as needed.
        byte[] ba = new byte[1024]; // read in up to 1 K chunks

        int count = 0;
        long bytesRead = 0;
        try {
          // Copies until read returns 0 or -1; an EOFException counts as a failure only when fewer
          // bytes than the entry's recorded size were read.
          while ((count = depIn.read(ba)) > 0) {
            bytesRead += count;
            byteOut.write(ba, 0, count);
          }
        }
        catch (EOFException eofe) {
          long size = depEntry.getSize();
          if (bytesRead != size)
            throw GenErr.sqle(-9487, eofe.toString());
        }

        depIn.close();
        // The bytes are decoded with the platform default charset.
        depStr = new String(byteOut.toByteArray());
        byteOut.close();

        // Only the text between the markers is run: "BEGIN INSTALL create function f ...; grant
        // execute on function f to public; END INSTALL" gives two statements, and adding 13 skips
        // the BEGIN INSTALL marker itself. A descriptor that lacks either marker aborts the
        // deploy.
        int beginPos = depStr.indexOf("BEGIN INSTALL");
        int endPos = depStr.indexOf("END INSTALL");
        if (beginPos == -1 || endPos == -1) {
          throw GenErr.sqle(-9482, depFile);
        }

        depStr = depStr.substring(beginPos + 13, endPos);
        depStr = depStr.trim();
        // Statements are split at every ';', and each piece is trimmed and given back its ';'
        // before it runs.
        StringTokenizer token = new StringTokenizer(depStr, ";");

        String query = null;
        Statement stmt = myConn.createStatement();

        while (token.hasMoreTokens()) {
          try {
            query = token.nextToken();
            query = query.trim();
            // The prefix test is case sensitive, so only create, CREATE, grant or GRANT pass; a
            // mixed-case keyword such as Create is rejected with the error below.
            query = query + ";";

            // only create and grant statements are supported for install
            if (query.startsWith("create") || query.startsWith("CREATE") || query.startsWith("grant") || query.startsWith("GRANT")) {
              if (query.startsWith("create") || query.startsWith("CREATE")) {
                // Only create statements have thisjar: in their external name rewritten; see
                // replaceThisjar.
                query = replaceThisjar(query, fullJarName);
              }
              stmt.execute(query);
              // Each command runs on a fresh Statement.
              stmt.close();
              stmt = myConn.createStatement();
            }
            else {
              System.out.println("Unsupported command from depoyment descriptor: " + query);
              throw GenErr.sqle(-9493, query);
            }
          }
          catch (SQLException sqle) {
            // A failure stops the remaining statements and descriptors, and statements that have
            // already run are not undone here.
            System.out.println("COMMAND EXECUTION FAILURE: The following exception occurred when executing the SQL statement \"" + query + "\" in deployment descriptor file " + depFile + ": " + sqle.toString());
            throw sqle;
          }
        }
        stmt.close();
      }

      bufRead.close();
      ir.close();
      inStream.close();
      zipObj.close();

    }
    catch (EOFException eofe) {}
    catch (ZipException ze) {
      throw GenErr.sqle(-9481, ze.toString());
    }
    catch (IOException ioe) {
      throw GenErr.sqle(-9481, ioe.toString());
    }

    // Also reached after a stray EOFException, which the empty catch above swallows, so the method
    // then returns normally.
    myConn.close();
  }

  /**
   * Runs the remove section of each deployment descriptor in the stored jar, then removes the jar
   * as removeJar does. The descriptors run first so that their drop statements clear the routines
   * that would otherwise make checkJarReferencesBeforeRemoval refuse the removal.
   */
  public synchronized static void removeJarUndeploy(String jarName) throws SQLException {
    ZipFile zipObj = null;

    String[] dbName = new String[1];
    String[] userName = new String[1];
    Connection myConn = getConnDbUser(dbName, userName);
    if (((IfxDirectConnection) myConn).getDatabaseType() == 1) {
      ((IfxDirectConnection) myConn).setForcedSendCommit(false);
    }

    // make sure jar name is in three-part form
    String fullJarName = setThreePartJarName(dbName[0], userName[0], jarName, VERIFY);

    checkJarExistence(myConn, fullJarName);

    // At this point we know the jar exists. Now, undeploy based on the jar's deployment
    // descriptors
    String fileName = getJarTmpPath() + fullJarName;

    // The cached copy from install is expected at the temp path plus the three-part name plus
    // .jar, for example /tmp/stores.joe.myjar.jar.
    if (!fileName.endsWith(".jar")) {
      fileName = fileName + ".jar";
    }

    File jarFile = new File(fileName);
    // If the cached file is gone, it is rebuilt from the jardata blob; the result of rs.next() is
    // not checked because checkJarExistence has just confirmed the row.
    if (!jarFile.exists()) {
      PreparedStatement stmt = myConn.prepareStatement("select jardata from 'sqlj'.retained_jars where jarname = ?");
      stmt.setString(1, fullJarName);
      ResultSet rs = stmt.executeQuery();
      rs.next();
      Blob blob = ((IfxResultSet) rs).getBlob("jardata");
      // The whole blob is read into memory, with its length cast to int.
      byte[] blobdata = blob.getBytes(1, (int) blob.length());

      rs.close();
      stmt.close();
      try {
        FileOutputStream Out = new FileOutputStream(fileName);
        try {
          Out.write(blobdata);
        }
        finally {
          Out.close();
        }
      }
      catch (IOException ioe) {
        System.out.println("Error writing jar blob data to file: " + ioe.toString());
        // a part written file would be taken for the jar later
        jarFile.delete();
        throw GenErr.sqle(-9481, ioe.toString());
      }
    }

    try {
      zipObj = new ZipFile(jarFile);
      InputStream inStream = getManifestInputStream(zipObj, jarName);

      InputStreamReader ir = new InputStreamReader(inStream);
      BufferedReader bufRead = new BufferedReader(ir);

      String currManifestLine;

      while ((currManifestLine = bufRead.readLine()) != null) {
        currManifestLine = currManifestLine.trim();
        int pos = currManifestLine.indexOf(":");
        if (pos == -1)
          continue;

        String name = currManifestLine.substring(0, pos);
        name = name.trim();
        if (!name.equals("Name"))
          continue;

        String depLine = null;
        // Read the following lines, looking for SQLJDeploymentDescriptor or the next Name entry
        do {
          depLine = bufRead.readLine();
          if (depLine != null) {
            depLine = depLine.trim();
          }
        } while (depLine != null && !depLine.startsWith("SQLJDeploymentDescriptor") && !depLine.startsWith("Name"));

        if (depLine == null)
          break;

        int depPos = depLine.indexOf(":");
        if (depPos == -1)
          continue;

        String depStr = depLine.substring(0, depPos);
        depStr = depStr.trim();
        if (!depStr.equals("SQLJDeploymentDescriptor"))
          continue;

        String depVal = depLine.substring(depPos+1);
        depVal = depVal.trim();
        if (!depVal.equals("TRUE"))  // we only process deployment descriptors that exist and are set to TRUE, ignoring otherwise
          continue;

        // At this point, we know we have a deployment descriptor. The value of the Name
        // attribute is the name of the deployment descriptor file to be extracted.
        String depFile = currManifestLine.substring(pos+1);
        depFile = depFile.trim();

        System.out.println("Undeploying file: " + depFile);
        ZipEntry depEntry = zipObj.getEntry(depFile);
        if (depEntry == null) {
          System.out.println("DEPLOYMENT FAILURE: File " + depFile + " not found in jar " + jarName + ". Continuing to look for more deployment descriptors.");
          continue;
        }

        InputStream depIn = zipObj.getInputStream(depEntry);
        // Now extract the data, so that can process the deployment remove descriptors
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream(512); // hold 512 bytes of descriptor data
        // Same copy loop as the install path, in reads of up to 512 bytes.
        byte[] ba = new byte[512]; // read in up to 512 byte chunks

        int count = 0;
        long bytesRead = 0;

        try {
          while ((count = depIn.read(ba)) > 0) {
            bytesRead += count;
            byteOut.write(ba, 0, count);
          }
        }
        catch (EOFException eofe) {
          long size = depEntry.getSize();
          if (bytesRead != size)
            throw GenErr.sqle(-9487, eofe.toString());
        }

        depStr = new String(byteOut.toByteArray());

        // Looks for the REMOVE markers in place of the INSTALL ones, and each pair is searched
        // separately, so one descriptor file can hold both sections.
        int beginPos = depStr.indexOf("BEGIN REMOVE");
        int endPos = depStr.indexOf("END REMOVE");
        if (beginPos == -1 || endPos == -1) {
          throw GenErr.sqle(-9482, depFile);
        }

        depStr = depStr.substring(beginPos + 13, endPos);
        depStr = depStr.trim();
        StringTokenizer token = new StringTokenizer(depStr, ";");

        Statement stmt = myConn.createStatement();

        String query = null;
        while(token.hasMoreTokens()) {
          try {
            query = token.nextToken();
            query = query.trim();
            // Only drop, DROP, revoke or REVOKE pass the case-sensitive test below; anything else
            // aborts the undeploy before the jar is removed.
            query = query + ";";

            // only drop and revoke statements are supported for remove
            if (query.startsWith("drop") || query.startsWith("DROP") || query.startsWith("revoke") || query.startsWith("REVOKE")) {
              stmt.execute(query);
              stmt.close();
              stmt = myConn.createStatement();
            }
            else {
              System.out.println("Unsupported command from deployment descriptor: " + query);
              throw GenErr.sqle(-9493, query);
            }
          }
          catch (SQLException sqle) {
            System.out.println("COMMAND EXECUTION FAILURE: The following exception occurred when executing the SQL statement \"" + query + "\" in deployment descriptor file " + depFile + ": " + sqle.toString());
            throw sqle;
          }
        }

        depIn.close();
        byteOut.close();
        stmt.close();

      } // while
      zipObj.close();
      inStream.close();
      ir.close();
      bufRead.close();
    }
    catch (EOFException eofe) {}
    catch (ZipException ze) {
      throw GenErr.sqle(-9481, ze.toString());
    }
    catch (IOException ioe) {
      throw GenErr.sqle(-9481, ioe.toString());
    }

    // Now fall into the standard code for removing jar
    checkJarReferencesBeforeRemoval(myConn, fullJarName, null, REMOVE);

    // The reference check just above runs with REMOVE and a null zip, so any routine still using
    // the jar aborts the removal after the descriptor statements have already run.
    removeJarFromDatabase(myConn, fullJarName, REMOVE);

    myConn.close();

  }

  /**
   * Stores path as the Java path for one jar, or for the literal name NULL when jarName is "NULL".
   */
  public synchronized static void alterJavaPath(String jarName, String path) throws SQLException {
    System.out.println("Alter java path to path string " + path + " for jar " + jarName + "...");

    String[] dbName = null;
    String[] userName = null;
    Connection myConn = null;

    // For the literal "NULL" the arrays stay null, so getConnDbUser skips the name lookups, no
    // three-part form or existence check is applied, and the row is keyed by the string NULL
    // itself.
    if (!jarName.equals("NULL")) {
      dbName = new String[1];
      userName = new String[1];
    }

    myConn = getConnDbUser(dbName, userName);
    if (((IfxDirectConnection) myConn).getDatabaseType() == 1) {
      ((IfxDirectConnection) myConn).setForcedSendCommit(false);
    }

    // make sure jar name is in three-part form
    String fullJarName = jarName;
    if (!jarName.equals("NULL")) {
      fullJarName = setThreePartJarName(dbName[0], userName[0], jarName, VERIFY);
      checkJarExistence(myConn, fullJarName);
    }
    addOrAlterPath(myConn, fullJarName, path);
    myConn.close();
  }

  // Maps a SQL type name (or a set, list or multiset collection) to a Java external name,
  // creating the 'sqlj'.udtextnames table on first use.
  public synchronized static void setUDTExternalName(String sqlName, String externalName) throws SQLException {
    System.out.println("Setting UDT external name as " + externalName + " for type " + sqlName + "...");
    Connection myConn = DriverManager.getConnection(ConnURL);
    Statement stmt = myConn.createStatement();
    IfxDirectConnection idc = (IfxDirectConnection) myConn;
    // Splitting at '(' tells a collection from a plain type: "set(integer not null)" gives two
    // tokens, the first is set, and sqlName becomes just set; "point" gives one token and is
    // checked against the catalog, where a gettypebyname result of 0 rejects it.
    StringTokenizer token = new StringTokenizer(sqlName, "(", false);
    int numTokens = token.countTokens();
    boolean complextype = false;

    if (numTokens > 1) {
      if (token.hasMoreTokens()) {
        String type = token.nextToken().trim();
        if (type.equals("set") || type.equals("list") || type.equals("multiset")) {
          complextype = true;
          sqlName = type;
        }
      }
    }

    // if not complex type, check that sqlName is valid
    if (!complextype && (idc.gettypebyname(null, sqlName.toLowerCase()) == 0)) {
      System.out.println("ERROR: " + sqlName + " is not a recognized type.");
      throw GenErr.sqle(-9483, sqlName);
    }

    // Done before the insert so that the stored value names the jar in the form
    // setThreePartJarName gives, with no check of the parts.
    externalName = qualifyExternalName(externalName, myConn);
    try {
      insertUDTExternalName(myConn, sqlName, externalName);
      stmt.close();
    }
    catch (SQLException e) {
      // Only this error code together with SQLState 42000 is taken to mean the table does not
      // exist yet; the table is then created, opened to public for select, and the insert retried
      // once. Any other error, or a failure of the retry, propagates.
      boolean OK = (e.getErrorCode() == -206 && e.getSQLState().equals("42000"));
      if (!OK) {
        throw e;
      }
      // sqlname is unique, so a second mapping for the same type fails on insert.
      stmt.execute("create table 'sqlj'.udtextnames(sqlname varchar(255) unique, externalname varchar(255))");
      stmt.execute("grant select on 'sqlj'.udtextnames to public as 'sqlj'");
      // try again, now table exists
      insertUDTExternalName(myConn, sqlName, externalName);
      stmt.close();
    }
    myConn.close();
  }

  /**
   * Stores the SQL name in lower case, matching the lower-case delete in unsetUDTExternalName.
   */
  private static void insertUDTExternalName(Connection myConn, String sqlName, String externalName) throws SQLException {
    PreparedStatement prep = myConn.prepareStatement("insert into 'sqlj'.udtextnames values(?, ?)");
    prep.setString(1, sqlName.toLowerCase());
    prep.setString(2, externalName);
    prep.executeUpdate();
    prep.close();
  }


  /**
   * Deletes the mapping for sqlName, matched in lower case, when the udtextnames table exists; an
   * absent row or table is not an error. The UDT caches are flagged for cleanup in either case,
   * and -1 from that native call throws.
   */
  public synchronized static void unsetUDTExternalName(String sqlName) throws SQLException {
    System.out.println("UnSetting UDT external name for type " + sqlName + "...");
    Connection myConn = DriverManager.getConnection(ConnURL);
    Statement stmt = myConn.createStatement();
    ResultSet rs = stmt.executeQuery("select tabname from 'informix'.systables where tabname = 'udtextnames' and owner = 'sqlj'");
    boolean tableExists = rs.next();
    rs.close();
    stmt.close();
    if (tableExists) {
      PreparedStatement prep = myConn.prepareStatement("delete from 'sqlj'.udtextnames where sqlname = ?");
      prep.setString(1, sqlName.toLowerCase());
      prep.executeUpdate();
      prep.close();
    }

    myConn.close();

    // Now flag the UDT caches for cleanup
    if (UDRLMInfo.setUDTCacheCleanFlag(UDRDBAContextImpl.javaLangHandle) == -1) {
      throw GenErr.sqle(-9300, sqlName);
    }

  }

  // register the I/O conversion functions for this UDT
  public synchronized static void registerJUDTfuncs(String sqlName) throws SQLException {
    System.out.println("Registering UDT support functions for type " + sqlName + "...");
    Connection myConn = DriverManager.getConnection(ConnURL);
    Statement stmt = myConn.createStatement();
    IfxDirectConnection idc = (IfxDirectConnection) myConn;
    // An unrecognized type is rejected before any statement runs.
    if (idc.gettypebyname(null, sqlName.toLowerCase()) == 0) {
      System.out.println("ERROR: " + sqlName + " is not a recognized type.");
      throw GenErr.sqle(-9483, sqlName);
    }
    String sqlNameLower = sqlName.toLowerCase();
    // Each of the four formats runs six statements, so a full call runs 24; a failure partway
    // leaves in place the objects created so far.
    registerInOutFuncs(stmt, sqlNameLower, "LVARCHAR");
    registerInOutFuncs(stmt, sqlNameLower, "SENDRECV");
    registerInOutFuncs(stmt, sqlNameLower, "IMPEXP");
    registerInOutFuncs(stmt, sqlNameLower, "IMPEXPBIN");
    stmt.close();
    myConn.close();
  }

  /**
   * For format LVARCHAR and type circle, this creates an implicit cast from LVARCHAR to circle
   * using IfxJavaLVARCHARIn_circle, that function bound to IfxDataPointer.IfxDataInput, and an
   * execute grant to public, then the reverse explicit cast, the Out function bound to
   * IfxDataOutput, and its grant.
   */
  private static void registerInOutFuncs(Statement stmt, String sqlName, String format ) throws SQLException {
    stmt.executeUpdate("create implicit cast (" + format + " as " + sqlName.toLowerCase() + " with IfxJava" + format + "In_" + sqlName.toLowerCase() + ")");

    // Example: create function IfxJavaLVARCHARIn_cyrcle(lvarchar) returns cyrcle external name 'com.informix.jdbc.IfxDataPointer.IfxDataInput(java.lang.Object)' language java;
    stmt.executeUpdate("create function IfxJava" + format + "In_" + sqlName.toLowerCase() + "(" + format + ") returns " + sqlName.toLowerCase() + " external name " + "'com.informix.jdbc.IfxDataPointer.IfxDataInput(java.lang.Object)' language java");

    stmt.executeUpdate("grant execute on function IfxJava" + format +  "In_" + sqlName.toLowerCase() + " to public");

    // Example: create explicit cast (cyrcle as LVARCHAR with IfxJavaLVARCHAROut_cyrcle);
    stmt.executeUpdate("create explicit cast (" + sqlName.toLowerCase() + " as " + format + " with IfxJava" + format + "Out_" + sqlName.toLowerCase() + ")");

    // Example: create function IfxJavaLVARCHAROut_cyrcle(cyrcle) returns lvarchar external name 'com.informix.jdbc.IfxDataPointer.IfxDataOutput(java.sql.SQLData)' language java not variant;
    stmt.executeUpdate("create function IfxJava" + format + "Out_" + sqlName.toLowerCase() + "(" + sqlName.toLowerCase() + ") returns " + format + " external name " + "'com.informix.jdbc.IfxDataPointer.IfxDataOutput(java.sql.SQLData)' language java not variant");

    stmt.executeUpdate("grant execute on function IfxJava" + format +  "Out_" + sqlName.toLowerCase() + " to public");
  }


  // unregister the I/O conversion functions for this UDT
  public synchronized static void unregisterJUDTfuncs(String sqlName) throws SQLException {
    System.out.println("Unregistering UDT support functions for type " + sqlName + "...");
    Connection myConn = DriverManager.getConnection(ConnURL);
    Statement stmt = myConn.createStatement();
    IfxDirectConnection idc = (IfxDirectConnection) myConn;
    if (idc.gettypebyname(null, sqlName.toLowerCase()) == 0) {
      System.out.println("ERROR: " + sqlName + " is not a recognized type.");
      throw GenErr.sqle(-9483, sqlName);
    }
    String sqlNameLower = sqlName.toLowerCase();
    unregisterInOutFuncs(stmt, sqlNameLower, "LVARCHAR");
    unregisterInOutFuncs(stmt, sqlNameLower, "SENDRECV");
    unregisterInOutFuncs(stmt, sqlNameLower, "IMPEXP");
    unregisterInOutFuncs(stmt, sqlNameLower, "IMPEXPBIN");
    stmt.close();
    myConn.close();
  }

  /**
   * Drops the In cast and function, then the Out cast and function; dropFunction gets the bare
   * function name, without parameter types.
   */
  private static void unregisterInOutFuncs(Statement stmt, String sqlName, String format ) throws SQLException {
    dropCast(stmt, format, sqlName);
    dropFunction(stmt, "IfxJava" + format + "In_" + sqlName);
    dropCast(stmt, sqlName, format);
    dropFunction(stmt, "IfxJava" + format + "Out_" + sqlName);
  }

  /**
   * Drop a cast.
   * @param stmt A Statement on which execute the 'drop cast' statement.
   * @param from The source type.
   * @param to The destination type.
   * @exception SQLException if the statement fails with an error other than -9634.
   */
  private static void dropCast(Statement stmt, String from, String to) throws SQLException {
    try
    {
      stmt.executeUpdate("drop cast (" + from + " as " + to + ")");
    }
    catch (SQLException e)
    {
      // Tolerating this one error code lets unregisterJUDTfuncs go on to the remaining objects
      // when a drop fails with it.
      if (e.getErrorCode() != -9634) {
        throw e;
      }
    }
  }

  /**
   * Drop a function.
   * @param stmt A Statement on which execute the 'drop function' statement.
   * @param signature The function name and parameter types.
   *    Example: IfxJavaSENDRECVIn_cyrcle(SENDRECV)
   * @exception SQLException if the statement fails with an error other than -674.
   */
  private static void dropFunction(Statement stmt, String signature) throws SQLException
  {
    try
    {
      stmt.executeUpdate("drop function " + signature);
    }
    catch (SQLException e)
    {
      // As in dropCast, this single error code is swallowed so the remaining drops still run.
      if (e.getErrorCode() != -674) {
        throw e;
      }
    }
  }

  /**
   * Opens a new connection on each call, and the caller must close it. When both arrays are
   * non-null, their first elements receive the current database name and the metadata user name; a
   * null array skips both lookups.
   */
  private static Connection getConnDbUser(String[] db, String[] user) throws SQLException {
    Connection myConn = null;
    myConn = DriverManager.getConnection(ConnURL);

    if (db != null && user != null) {
      db[0] = ((IfxConnection) myConn).getDbName();
      user[0] = myConn.getMetaData().getUserName();
    }

    return myConn;
  }

  /**
   * Splits jarName at dots and builds database.user.jar from the count. myjar with db stores and
   * user joe gives stores.joe.myjar; joe.myjar gives stores.joe.myjar, with a case-insensitive
   * user check when check is true; stores.joe.myjar is compared part by part, or returned as given
   * when check is false. Any other count, such as four parts or an empty name, returns null.
   */
  static String setThreePartJarName(String dbName, String userName, String jarName, boolean check) throws SQLException {
    StringTokenizer tokens = new StringTokenizer(jarName, ".", false);
    int numTokens = tokens.countTokens();
    String fullJarName = null;
    switch (numTokens) {

      case 1: //just jar name
        fullJarName = dbName + "." + userName + "." + jarName;
        break;

      case 2: //just user.jar
        if (check) {
          String user = tokens.nextToken();
          if (!user.toLowerCase().equals(userName.toLowerCase())) {
            System.out.println("Invalid jar name. Must use current user name.");
            throw GenErr.sqle(-9484);
          }
        }
        fullJarName = dbName + "." + jarName;
        break;

      case 3: //fully qualified
        // none of the three names can contain the '.' character. For example, a DBA cannot
        // call an install jar with a database name containing a '.' :
        // "db.1.sales.sqtyjar"
        if (!check)
          return jarName;

        String db = tokens.nextToken();
        String user = tokens.nextToken();
        if (!db.toLowerCase().equals(dbName.toLowerCase()) || !user.toLowerCase().equals(userName.toLowerCase())) {
          System.out.println("Invalid jar name. Must use current database and user names.");
          throw GenErr.sqle(-9484);
        }
        fullJarName = jarName;
        break;
    }

    return fullJarName;
  }

  /**
   * Readies the table for a new jar: creates 'sqlj'.retained_jars on the first install, and
   * otherwise throws if a row with this three-part name exists, so an install never overwrites
   * one; replaceJar is the route for new bytes.
   */
  private static void checkRetainedJars(String fullJarName, Connection myConn) throws SQLException {
    Statement stmt = myConn.createStatement();
    ResultSet rs = stmt.executeQuery("select tabname from 'informix'.systables where tabname = 'retained_jars' and owner = 'sqlj'");

    boolean tableExists = rs.next();
    rs.close();
    stmt.close();
    stmt = myConn.createStatement();

    if (!tableExists) {
      // jarname is not null and unique, which also rejects a duplicate at the insert in
      // installJarData.
      stmt.execute("create table 'sqlj'.retained_jars(jarname varchar(255) not null unique, jardata Blob)");
    }
    else {
      PreparedStatement prep = myConn.prepareStatement("select jarname from 'sqlj'.retained_jars where jarname = ?");
      prep.setString(1, fullJarName);
      rs = prep.executeQuery();
      // The jar name exists if the result set is non-empty
      if (rs.next()) {
        rs.close();
        prep.close();
        stmt.close();
        throw GenErr.sqle(-9485, fullJarName);
      }
      rs.close();
      prep.close();
    }
    stmt.close();
  }

  /**
   * Fetches the jar at urlVal into the getJarTmpPath directory under jarName, adding .jar when
   * absent, and returns that file once it has been shown to open as a zip.
   */
  private static File downloadJarFromURL(String urlVal, String jarName) throws SQLException {
    File fileObj = null;
    URL URLObj = null;

    String url = urlVal;
    int idx = 0;
    String envVar = null;

    // First, process the url, expanding any environment variables referenced in it
    if (urlVal.startsWith("file") && (idx = urlVal.indexOf("$")) > -1) {
      // Only the first $ in a file URL is expanded, up to the next '/': file:$JARDIR/lib/a.jar
      // with JARDIR=/opt becomes file:/opt/lib/a.jar. With no '/' after the $, the URL is used
      // unchanged; an unset variable makes getEnv return null, which the concatenation writes as
      // the text null.
      int idx2 = urlVal.indexOf('/', idx);

      if (idx2 > -1) {
        envVar = urlVal.substring(idx+1, idx2);
      }

      if (envVar != null) {
        String first = urlVal.substring(0, idx);
        String last = urlVal.substring(idx2, urlVal.length());
        String envVal = getEnv(envVar);
        url = first + envVal + last;
      }
    }

    // Now, download using the expanded URL
    if (url.startsWith("file")) {
      // For file:/opt/lib/a.jar, name is everything after the first '/', here opt/lib/a.jar,
      // tested as a path relative to the working directory; if it exists and can be read, the URL
      // is built from it, and otherwise the string is parsed as given below.
      String name = url.substring(url.indexOf("/")+1);
      File localFile = new File(name);
      if (localFile.exists() && localFile.canRead()) {
        try {
          URLObj = new URL("file", null, name);
        }
        catch (MalformedURLException mue) {
          System.out.println(mue.toString());
          throw GenErr.sqle(-9486);
        }
      }
    }

    // Any non-file URL, and any file URL whose local path test failed, goes through the normal URL
    // parser; a malformed string gets the same error code as a bad archive.
    try {
      if (URLObj == null)
        URLObj = new URL(url);
    }
    catch (MalformedURLException mue) {
      System.out.println(mue.toString());
      throw GenErr.sqle(-9486);
    }

    try {
      InputStream inStream = URLObj.openStream();

      // First, make sure jarName has a .jar extension

      String fullJarName = jarName;

      if (!jarName.endsWith(".jar"))
        fullJarName = jarName.concat(".jar");

      // The target name is fixed, so an earlier file of the same name is overwritten.
      String fileName = JarHandler.getJarTmpPath() + fullJarName;

      fileObj = new File(fileName);
      FileOutputStream Out = new FileOutputStream(fileObj);

      byte[] buf = new byte[512];
      int count = 0;
      while ((count = inStream.read(buf)) > 0)
        Out.write(buf, 0, count);
      Out.close();
      inStream.close();
    }
    catch (FileNotFoundException fnfe) {
      // A FileNotFoundException, from either the source or the target file, gets its own error
      // code; any other I/O failure gets the general one.
      throw GenErr.sqle(-9498, fnfe.toString());
    }
    catch (IOException ioe) {
      throw GenErr.sqle(-9481, ioe.toString());
    }

    // call ZipFile to verify the object is really zipped
    try {
      // Opening and closing the archive only checks its format.
      ZipFile z = new ZipFile(fileObj);
      z.close();
    }
    catch (ZipException ze) {
      throw GenErr.sqle(-9486);
    }
    catch (IOException ioe) {
      throw GenErr.sqle(-9486);
    }
    return fileObj;
  }

  /**
   * Copies the file into a new smart large object through IfxSmartBlob, then inserts the
   * three-part name and a blob built from that locator into retained_jars. The write length is the
   * file length cast to int. Any failure deletes the downloaded file before rethrowing.
   */
  private static void installJarData(Connection myConn, File fileObj, String fullJarName) throws SQLException {
    try {
      InputStream inStream = new FileInputStream(fileObj);
      PreparedStatement prep = myConn.prepareStatement("insert into 'sqlj'.retained_jars values(?, ?)");
      prep.setString(1, fullJarName);

      IfxLobDescriptor loDesc = new IfxLobDescriptor(myConn);
      loDesc.setCreateFlags(1);
      IfxLocator loPtr = new IfxLocator();
      IfxSmartBlob smb = new IfxSmartBlob(myConn);
      int loFd = smb.IfxLoCreate(loDesc, 8, loPtr);
      smb.IfxLoWrite(loFd, inStream, (int) fileObj.length());
      smb.IfxLoClose(loFd);
      Blob blb = new IfxBblob(loPtr);
      prep.setBlob(2, blb);
      prep.executeUpdate();
      prep.close();
      inStream.close();
    }
    catch (FileNotFoundException fnfe) {
      // remove the downloaded temporary file
      fileObj.delete();
      throw GenErr.sqle(-9481, fnfe.toString());
    }
    catch (IOException ioe) {
      fileObj.delete();
      throw GenErr.sqle(-9481, ioe.toString());
    }
    catch (SQLException sqle) {
      fileObj.delete(); // need to delete the temporary file
      throw sqle;
    }
  }


  /**
   * Run before every operation on an existing jar; an absent table and an absent row raise the
   * same error with the jar name.
   */
  static void checkJarExistence(Connection myConn, String fullJarName) throws SQLException {
    Statement stmt = myConn.createStatement();
    ResultSet rs = stmt.executeQuery("select tabname from 'informix'.systables where tabname = 'retained_jars' and owner = 'sqlj'");
    boolean tabExists = rs.next();
    rs.close();
    stmt.close();
    if (!tabExists) {
      throw GenErr.sqle(-9487, fullJarName);
    }

    PreparedStatement prep = myConn.prepareStatement("select jarname from 'sqlj'.retained_jars where jarname = ?");
    prep.setString(1, fullJarName);
    rs = prep.executeQuery();
    boolean jarExists = rs.next();
    rs.close();
    prep.close();

    if (!jarExists) {
      throw GenErr.sqle(-9487, fullJarName);
    }
  }

  /**
   * Scans the external name of each sysprocedures row with langid 3, in the form
   * jar:class.method(args). For stores.joe.myjar, a row matches when its jar part is
   * stores.joe.myjar or just myjar. A match aborts a REMOVE; for a REPLACE, pkg.Cls.meth(int)
   * yields pkg/Cls.class, which must be an entry of the new zip z.
   */
  private static void checkJarReferencesBeforeRemoval(Connection myConn, String fullJarName, ZipFile z, int caller) throws SQLException {
    Statement stmt = myConn.createStatement();
    ResultSet rs = stmt.executeQuery("select externalname from 'informix'.sysprocedures where langid = 3");

    String jar = null;
    while (rs.next()) {
      String ext = rs.getString("externalname");
      int pos = ext.indexOf(":");

      // A name without a colon has no jar part and is skipped.
      if (pos == -1)
        continue;

      jar = ext.substring(0, pos);
      // jarID is the text after the last dot, which is the bare jar name.
      String jarID = fullJarName.substring(fullJarName.lastIndexOf('.')+1, fullJarName.length());

      if (jar.equals(jarID) || jar.equals(fullJarName)) {
        if (caller == REMOVE) {
          throw GenErr.sqle(-9488);
        }
        else if (caller == REPLACE) {
          // check whether the jar passed to replace contains the .class files that are
          // referenced in the external name string
          int parenPos = ext.indexOf("(");
          // Without parentheses, the class and method run to the end of the string.
          if (parenPos == -1)
            parenPos = ext.length();
          String className = ext.substring(pos + 1, parenPos);

          // discard the method name to get class name
          className = className.substring(0, className.lastIndexOf("."));
          className = className.replace('.', '/') + ".class";

          ZipEntry entry = z.getEntry(className);
          if (entry == null)
            throw GenErr.sqle(-9489, className);
        }
      }
    }

    rs.close();
    stmt.close();
  }

  /**
   * Clears the jar in order: the retained_jars row, any alter_java_paths row, then the loader
   * state. The cached file is deleted only for REMOVE, because a replace renames its new file over
   * it afterwards.
   */
  private static void removeJarFromDatabase(Connection myConn, String fullJarName, int caller) throws SQLException {
    PreparedStatement prep = myConn.prepareStatement("delete from 'sqlj'.retained_jars where jarname = ?");
    prep.setString(1, fullJarName);
    prep.executeUpdate();
    prep.close();

    //remove any reference to this jar in the alter_java_paths table
    Statement stmt = myConn.createStatement();
    ResultSet rs = stmt.executeQuery("select tabname from 'informix'.systables where tabname = 'alter_java_paths' and owner = 'sqlj'");
    boolean tableExists = rs.next();
    rs.close();
    stmt.close();
    if (tableExists) {
      prep = myConn.prepareStatement("delete from 'sqlj'.alter_java_paths where jarname = ?");
      prep.setString(1, fullJarName);
      prep.executeUpdate();
      prep.close();
    }
    // With IsWindows, the cached loader is dropped from mgr.jarMap; otherwise the native layer is
    // flagged with caller, and -1 aborts after the rows are already deleted.
    if (IsWindows) {
	mgr.jarMap.remove(fullJarName);
    } else if (UDRLMInfo.setJarRemoveFlag(fullJarName, UDRDBAContextImpl.javaLangHandle, caller) == -1) {
      throw GenErr.sqle(-9301, fullJarName);
    }

    if (caller == REMOVE) {
      File fileObj = new File(JarHandler.getJarTmpPath() + fullJarName + ".jar");
      if (fileObj != null) {
        fileObj.delete();
      }
    }
  }

  /**
   * Returns an open stream on META-INF/MANIFEST.MF that the caller must close; a jar without one
   * stops deployment with an error naming jarName.
   */
  private static InputStream getManifestInputStream(ZipFile zipObj, String jarName) throws SQLException {
    ZipEntry entry = zipObj.getEntry("META-INF/MANIFEST.MF");

    if (entry == null) {
      System.out.println("ERROR:No deployment descriptors processed. Jar " + jarName + " has no manifest file.");
      throw GenErr.sqle(-9490, jarName);
    }

    try {
      return zipObj.getInputStream(entry);
    }
    catch (IOException ioe) {
      throw GenErr.sqle(-9481, ioe.toString());
    }
  }

  /**
   * Inserts or updates the jar's path row, creating 'sqlj'.alter_java_paths first if needed. A
   * table created just now holds no rows, so the lookup is skipped and an insert is used. When a
   * row already exists, the running side is told first: with IsWindows the cached loader's jarPath
   * is set directly, and otherwise a native flag is raised, where -1 aborts before the update.
   */
  private static void addOrAlterPath(Connection myConn, String fullJarName, String path) throws SQLException
  {
    Statement stmt = myConn.createStatement();
    ResultSet rs = stmt.executeQuery("select tabname from 'informix'.systables where tabname = 'alter_java_paths' and owner = 'sqlj'");
    boolean tableExists = rs.next();
    rs.close();
    stmt.close();

    if (!tableExists) {
      stmt = myConn.createStatement();
      stmt.execute("create table 'sqlj'.alter_java_paths" +
        "(jarname varchar(255) not null unique, " +
        "jarpath varchar(255) not null)");
      stmt.close();
    }

    boolean newEntry = true;
    String query = null;
    PreparedStatement prep = null;

    if (tableExists) {
      prep = myConn.prepareStatement("select jarname from 'sqlj'.alter_java_paths where jarname = ?");
      prep.setString(1, fullJarName);
      rs = prep.executeQuery();
      // The jar name exists if the result set is non-empty
      newEntry = !rs.next();
      rs.close();
      prep.close();

      if (!newEntry) {
        query = "update 'sqlj'.alter_java_paths set jarpath = ? where jarname = ?;";
        if (IsWindows) {
          // A jar with no loader cached yet needs no in-memory change here.
          JVPClassLoader loader = (JVPClassLoader) mgr.jarMap.get(fullJarName);
          if (loader != null) {
            loader.jarPath = path;
          }
        } else {
          if (UDRLMInfo.setNewPathFlag(fullJarName, UDRDBAContextImpl.javaLangHandle) == -1) {
            throw GenErr.sqle(-9302, fullJarName);
          }
        }
      }
    }

    if (newEntry) {
      query = "insert into 'sqlj'.alter_java_paths values(?, ?)";
    }

    prep = myConn.prepareStatement(query);
    // the insert takes (jarname, jarpath), the update takes (jarpath, jarname)
    if (newEntry) {
      prep.setString(1, fullJarName);
      prep.setString(2, path);
    } else {
      prep.setString(1, path);
      prep.setString(2, fullJarName);
    }
    prep.executeUpdate();
    prep.close();
  }

  // For install: only replace "thisjar:" with fullJarName in the "create function ..." command
  private static String replaceThisjar(String query, String fullJarName) {

    // With fullJarName stores.joe.myjar, the text external name 'thisjar:pkg.Cls.f()' becomes
    // external name 'stores.joe.myjar:pkg.Cls.f()'. Only the first external name is looked at,
    // written all in lower or all in upper case.
    int extNameIndex = query.indexOf("external name");
    if (extNameIndex == -1) {
      extNameIndex = query.indexOf("EXTERNAL NAME");
    }

    if (extNameIndex == -1) {
      return query;
    }

    int quoteIndex = -1;
    // A double quote after the keyword is preferred, and a single quote is used only if no double
    // quote follows; text that does not start with thisjar: just inside that quote is returned
    // unchanged.
    if ((quoteIndex = query.indexOf('\"', extNameIndex)) == -1) {
      if ((quoteIndex = query.indexOf('\'', extNameIndex)) == -1) {
        return query;
      }
    }

    if (!query.startsWith("thisjar:", quoteIndex + 1))
      return query;

    String qFirstPart = query.substring(0, quoteIndex + 1);
    // The second part starts at the colon, so only thisjar is replaced and the colon stays.
    String qSecondPart = query.substring(query.indexOf(':', quoteIndex));

    return qFirstPart + fullJarName + qSecondPart;
  }

  /**
   * The native getEnv returns a pointer and writes the byte length into len[0]; the bytes are
   * copied into a buffer of that size and decoded with the default charset. A zero pointer means
   * the variable is unset and gives null.
   */
  static String getEnv(String envVar) {
    int len[] = new int[1];
    long envValPtr = getEnv(envVar, len);
    byte buf[] = new byte[len[0]];

    String envVal = null;
    if (envValPtr != 0) {
      UDREnvImpl.copyCString(envValPtr, buf);
      envVal = new String(buf);
    }

    return envVal;
  }

  /**
   * Chooses the jar directory once: JAR_TEMP_PATH plus a separator, else INFORMIXDIR plus tmp,
   * else a root tmp directory. With INFORMIXDIR=/opt/ifx and no JAR_TEMP_PATH the result is
   * /opt/ifx/tmp/. Callers append file names directly, so the trailing separator is needed.
   */
  static String getJarTmpPath() {
    String informixdir = null;
    if (jarTmpPathVal != null)
      return jarTmpPathVal;

    jarTmpPathVal = getEnv(jarTmpPath);
    informixdir = getEnv("INFORMIXDIR");
    if (jarTmpPathVal != null) {
      jarTmpPathVal = jarTmpPathVal+getSlashType();
    } else if (informixdir!= null) {
      jarTmpPathVal = informixdir + getSlashType() + "tmp" + getSlashType();
    } else {
      jarTmpPathVal = getSlashType() + "tmp" + getSlashType();
    }

    return jarTmpPathVal;
  }

  /**
   * The separator is fixed on the first call from IsWindows as it is at that moment, and is never
   * worked out again.
   */
  private static String getSlashType() {
    if (slashType != null) {
       return slashType;
    }
    if (IsWindows) {
      slashType = BACKSLASH;
    } else {
      slashType = FORWSLASH;
    }
    return  slashType;
  }

  /**
   * For every retained jar, swaps the database part of its name for the connection's current
   * database, so olddb.joe.myjar becomes stores.joe.myjar, and carries the change to the row, the
   * class loader map, the cached file, the native list when IsWindows is false, and each
   * sysprocedures external name that begins with the old name and a colon.
   */
  public static void renameInstalledJars() throws SQLException
  {
    String jarName = null;
    String userPlusId = null;
    String newJarName = null;
    JVPClassLoader loader = null;
    String tmpPath = null;
    String oldFileName = null;
    File oldFileObj = null;
    String extName = null;
    String latter = null;

    String[] dbName = new String[1];
    String[] userName = new String[1];
    Connection myConn = getConnDbUser(dbName, userName);

    Statement stmt = myConn.createStatement();
    ResultSet rs = stmt.executeQuery("select jarname from 'sqlj'.retained_jars");

    UDRDBAManagerImpl udrmgr = (UDRDBAManagerImpl) UDRDBAContextImpl.udrDBAManager;
    PreparedStatement updtstmt = myConn.prepareStatement("update 'sqlj'.retained_jars set jarname = ? where jarname = ?");
    PreparedStatement extupdtstmt = myConn.prepareStatement("update 'informix'.sysprocedures set externalname = ? where externalname = ?");

    PreparedStatement extstmt = myConn.prepareStatement("select externalname from 'informix'.sysprocedures where langid = 3 and externalname like ?");
    ResultSet extrs = null;

    while (rs.next()) {
      jarName = rs.getString(1);
      // Takes everything from the first dot, here .joe.myjar, so the user and jar parts are kept.
      userPlusId = jarName.substring(jarName.indexOf("."), jarName.length());
      newJarName = dbName[0] + userPlusId;
      updtstmt.setString(1, newJarName);
      updtstmt.setString(2, jarName);
      updtstmt.executeUpdate();

      // The loader is told its new name and re-keyed, so lookups by the new name find it.
      loader = (JVPClassLoader) udrmgr.jarMap.get(jarName);
      if (loader != null) {
        loader.setJarName(newJarName);
        udrmgr.jarMap.remove(jarName);
        udrmgr.jarMap.put(newJarName, loader);
      }

      tmpPath = getJarTmpPath();
      oldFileName = tmpPath + jarName + ".jar";
      oldFileObj = new File(oldFileName);

      if (oldFileObj != null && oldFileObj.exists()) {
        oldFileObj.renameTo(new File(tmpPath + newJarName + ".jar"));
      }

      if (!IsWindows && UDRLMInfo.renameJarInList(jarName, newJarName, UDRDBAContextImpl.javaLangHandle) == -1) {
        throw GenErr.sqle(-9481, " Error renaming jar in global JVP list.");
      }

      // The LIKE pattern olddb.joe.myjar:% selects this jar's routines, and each keeps its tail
      // from the colon on: olddb.joe.myjar:pkg.Cls.f() becomes stores.joe.myjar:pkg.Cls.f().
      extstmt.setString(1, jarName + ":%");
      extrs = extstmt.executeQuery();

      while (extrs.next()) {
        extName = extrs.getString(1);
        latter = extName.substring(extName.indexOf(":"), extName.length());
        extupdtstmt.setString(1, newJarName + latter);
        extupdtstmt.setString(2, extName);
        extupdtstmt.executeUpdate();
      }
    }

    if (extrs != null) {
      extrs.close();
    }
    extstmt.close();
    extupdtstmt.close();
    updtstmt.close();
    rs.close();
    stmt.close();
    myConn.close();
  }

  /**
   * Native lookup behind getEnv(String): returns a C string pointer or 0 and writes the byte
   * length into len[0].
   */
  private static native long getEnv(String envVar, int len[]);

    /**
     * Deletes the named file when fileName is non-null; the result of delete is not checked.
     */
    public static void removeTempFile(String fileName) {
	if (fileName != null) {
	    File fileObj = new File(fileName);
	    if (fileObj != null) {
		fileObj.delete();
	    }
	}

    }

    /**
     * Qualify the jar name within an external name to be fully qualified (that is, three-part) form.
     **/

    private static String qualifyExternalName(String externalName, Connection myConn) throws SQLException {
      // Only the jar part before the first colon is qualified, with no verification:
      // myjar:pkg.Point on database stores as user joe becomes stores.joe.myjar:pkg.Point, and a
      // name without a colon is returned unchanged.
      int pos = externalName.indexOf(":");

      // It is also possible that the external name is missing the jar name (and colon) that
      // is in front of the class name. For the sake of legacy, support this case.
      if (pos != -1) {
        // strip off jar name, qualify, then reassemble external name
        String jarName = externalName.substring(0, pos);
        String className = externalName.substring(pos + 1);

        jarName = setThreePartJarName(((IfxConnection) myConn).getDbName(), myConn.getMetaData().getUserName(), jarName, NO_VERIFY);
        externalName = jarName + ":" + className;
      }
      return externalName;
    }

}
