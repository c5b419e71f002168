package informix.jvp.impl;

import informix.jvp.JVP;
import informix.jvp.JVPError;
import informix.jvp.JVPProperties;
import informix.jvp.dbapplet.impl.UDRDBAContextImpl;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Properties;

/**
 *   Implementation of the JVPProperties.
 * <P>
 *   System properties take precedence over the properties held here.
 *   Properties may also be loaded from a file.
 */
public class JVPPropertiesImpl
extends Properties
implements JVPProperties
{

    /*-------------------------------------------*\
    |  local vars                                 *
    \*-------------------------------------------*/
    private String propertyFile;
    //
    // keep these to reduce the amount of parsing
    // at runtime.
    //
    private boolean enable_type_cache = true;
    private boolean got_enable_type_cache = false;
    /**
     * Defaults go into this table itself, not into Properties defaults, so loadFromFile overwrites
     * them key by key and system properties still win over both.
     */
    public JVPPropertiesImpl()
    {
					// Defaults to use when user can't find
					//  property
	loadDefaults(
		     "JVP.properties.sourcefile:.jvpprops\n"
		     + "JVP.name:anonymous\n"
		     + "JVP.libs.native:lib/jvpnatives.so\n"
		     + "JVP.setuid.id:root\n"
		     + "JVP.RemoteAccess:false\n"
		     + "JVP.RemotePortNo:3333\n"
		     + "JVP.remote.logging.on:false\n"
		     + "JVP.dbapplet.interface.class:informix.dbapplet.DBApplet\n"
		     + "JVP.version.build:BETA version / development 0.2\n"
		     + "JVP.date.build:1998/1/21\n"
		     +"");
    }

    /*-------------------------------------------*\
    |  Simple methods                             *
    \*-------------------------------------------*/

    private void loadDefaults(String defaultVals)
    {
	try {
	    byte[] defaults = defaultVals.getBytes();
	    load(new ByteArrayInputStream(defaults));
	} catch ( Throwable thr ) {
	    JVPError.panic(thr);
	}
    }

    public void loadFromFile(String fileName)
    throws SQLException
    {
	try (FileInputStream in = new FileInputStream(fileName)) {
	    load(in);
	} catch ( IOException ioexc ) {
	    // A missing or unreadable file is not an error; clearing propertyFile stops getProperty
	    // from rereading it.
	    propertyFile = null;
					// no error
	    return;
	}
	propertyFile = fileName;
    }

    /*-------------------------------------------
    |  Custom methods
    \*-------------------------------------------*/

    public String  getProperty(String key)
    {

					// check the system properties first

	String value;
	if ( (value = System.getProperty(key)) == null )  {
	    try {
		// The file is reread on every lookup that misses the system properties, so edits apply
		// without a restart. load only merges, so keys deleted from the file remain, and a file
		// value replaces one set by setProperty.
		if (propertyFile != null) {
		    try (FileInputStream in = new FileInputStream(propertyFile)) {
			load(in);
		    }
		}
	    } catch ( IOException ioexc ) {
					// ignore
	    }
	    value = super.getProperty(key);
	}
	return value;
    }

    public String  getProperty(String key, String defaultValue)
    {
					// check the system properties first
	String value;
	if ( (value = System.getProperty(key)) == null ) {
	    try {
		if (propertyFile != null) {
		    try (FileInputStream in = new FileInputStream(propertyFile)) {
			load(in);
		    }
		}
	    } catch ( IOException ioexc ) {
					// ignore
	    }
	    value = super.getProperty(key, defaultValue);
	}
	if ( value == null ) {
	    return defaultValue;
	} else {
	    return value;
	}
    }

    //
    // get an integer property value. Value may be in Hex (0x prefix).
    // If the property is not set or cannot be parsed, defaultVal
    // is returned.
    public int getInteger(String key, int defaultVal)
    {
	if ( key == null ) {
	    JVP.traceable.tracePrint("JVP.Properties",4,"Null key value");
	    return defaultVal;
	}
	String value = getProperty(key);
	if ( value != null ) {
	    try {
		// Hex needs the 0x prefix: "0x1F" gives 31, while "-0x10" or a bare "0x" fails to parse
		// and yields defaultVal.
		if ( value.startsWith("0x") || value.startsWith("0X") ) {
		    return Integer.parseInt(value.substring(2), 16);
		}
		return Integer.parseInt(value);
	    } catch ( NumberFormatException nfexc ) {
		//
		// return default.
		return defaultVal;
	    }
	}
	return defaultVal;
    }

    //
    // get a boolean property value ("on" or "true").
    public boolean getSwitch(String key)
    {
	String value = getProperty(key);
	// Only "on" or "true" in any case count; a missing key or any other text gives false.
	if ( value != null &&
	     (value.equalsIgnoreCase("on") || value.equalsIgnoreCase("true"))) {
	    return true;
	} else {
	    return false;
	}
    }

    //   
    // Set the value of the specified property.
    //
    public Object setProperty(String key, String value) 
    {
	remove(key);
	// remove runs first, so put always returns null here.
	return put(key, value);
    }


    /*-------------------------------------------*\
    |  convenience methods                        *
    \*-------------------------------------------*/
    public String getAbsolutePath(String name)
    {
	String path = null;
	// A leading '/' or a drive letter such as "C:" marks an absolute path. A one-character name
	// other than "/" makes charAt(1) throw.
	if ( name.charAt(0) == '/' || name.charAt(1) == ':' ) {
	    path = name;
	}
	else if ( (path = getProperty("JVP.home.dir")) != null ) {
	    // No separator is added, so JVP.home.dir must end with one: "/opt/jvp/" + "lib/x.so" gives
	    // "/opt/jvp/lib/x.so".
	    path += name;
	} else {
	    path = "/vobs/tristarm/jvp/" + name;
	}

	return path;
    }

    /*-------------------------------------------*\
    |  High-level ops.                            *
    \*-------------------------------------------*/

    public void list(PrintWriter out)
    {
	System.getProperties().list(out);
	super.list(out);
    }

    //
    // the monitor port is offset by the VP id
    public int getJVPControlPort()
    {
	try {
	    String pnum = getProperty("JVP.monitor.port");
	    if ( pnum == null ) {
		return 0;
	    }
	    int res = new Integer(pnum).intValue();
	    // Each VP gets its own port: base 3000 with vpid 2 gives 3002. A missing or unparsable
	    // value yields 0.
	    return (res+UDRDBAContextImpl.vpid);
	}
	catch (Throwable tb ) {
	    return 0;
	}
    }

    public int getSplitLog()
    {
	try {
	    String num = getProperty("JVP.splitLog");
	    if ( num == null ) {
		return 0;
	    }
	    return new Integer(num).intValue();
	}
	catch (Throwable tb ) {
	    System.out.println("Cannot obtain splitLog size");
	    tb.printStackTrace();
	    return 0;
	}
    }

    public boolean getEnableTypeCache()
    {
	if ( !got_enable_type_cache) {
	    String enableString = getProperty("JVP.enable_type_cache");
	    // Read once and cached, so later changes to the file or system property are not seen. A
	    // missing value means true; any value but on/true means false.
	    got_enable_type_cache = true;
	    if ( enableString == null) {
		enable_type_cache = true;
	    } else {
		if (enableString.equalsIgnoreCase("on") ||
		    enableString.equalsIgnoreCase("true") ) {
		    enable_type_cache = true;
		} else {
		    enable_type_cache = false;
		}
	    }
	}
	return enable_type_cache;
    }

}
