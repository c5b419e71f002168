/*
 * Binds one SQL-invoked Java routine to a static Java method and converts values in both
 * directions across each call. The constructor runs on a DBAThreadImpl and reads the routine's
 * signature and SQL parameter types from lminfo. It resolves each Java parameter class through
 * JavaToClassTable or a class loader, checks each SQL/Java pair with checkSQLJavaTypeMap, and
 * looks up the method by reflection. invoke then fills params from the SQL inputs, calls the
 * method, writes the return value and output parameters back through UDRLMInfo, and closes
 * large-object inputs. Encoding and locale, read from the thread by setEnc, are shared by every
 * conversion step for string decoding and error messages.
 */
package informix.jvp.dbapplet.impl;

import com.informix.jdbc.IfmxSQLInStream;
import com.informix.jdbc.IfmxSQLOutStream;
import com.informix.jdbc.IfxBblob;
import com.informix.jdbc.IfxCblob;
import com.informix.jdbc.IfxCollection;
import com.informix.jdbc.IfxConnection;
import com.informix.jdbc.IfxDataPointer;
import com.informix.jdbc.IfxDirectConnection;
import com.informix.jdbc.IfxDirectProtocol;
import com.informix.jdbc.IfxLoc;
import com.informix.jdbc.IfxLocator;
import com.informix.jdbc.IfxObject;
import com.informix.jdbc.IfxResultSetMetaData;
import com.informix.jdbc.IfxRow;
import com.informix.jdbc.IfxSmBlob;
import com.informix.jdbc.SQLDistinctInput;
import com.informix.jdbc.SQLDistinctOutput;
import com.informix.lang.IfxToJavaType;
import com.informix.lang.IfxTypes;
import com.informix.lang.Interval;
import com.informix.lang.IntervalDF;
import com.informix.lang.IntervalYM;
import com.informix.lang.JavaToIfxType;
import com.informix.udr.UDREnv;

import informix.jvp.JVP;
import informix.jvp.dbapplet.DBAMonitor;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.Struct;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Each instance is built for one routine signature and keeps its parameter arrays and buffers
 * between calls to invoke, so later calls reuse the types and byte buffers resolved on earlier
 * ones.
 */
public class SQLJParamImpl 
{
    /**
     * Maps Java type names as written in a signature to Class objects. It is filled once by the
     * static block, and JavaToClass loads any name missing from it.
     */
    static Hashtable JavaToClassTable ;
    /**
     * Maps SQL type codes to Java type names. The constructor uses it only when the signature
     * lists no parameter types.
     */
    static Hashtable IfxToJavaTable ;
    /**
     * A short input equal to this value is treated as SQL NULL by convertInputParam. It is the
     * smallest short.
     */
    public static final short SMINTNULL = -32768;
    /**
     * An int input equal to this value, Integer.MIN_VALUE, is treated as SQL NULL.
     */
    public static final int   INTNULL = 0x80000000;
    /**
     * A bigint input equal to this value, Long.MIN_VALUE, is treated as SQL NULL.
     */
    public static final long  BIGINTNULL = 0x8000000000000000L;

    /**
     * Set to true by setEnc once dbEncoding and dbLocale have been read from the current
     * DBAThreadImpl. Error paths call setEnc first when it is still false, so dbLocale is filled
     * before it goes into the SQLException.
     */
    boolean gotEnc = false;
    /**
     * When null, string bytes are decoded with new String(bytes, 0, len) and written out as plain
     * Java strings. When set, the JavaToIfxType/IfxToJavaType char converters are used with this
     * encoding.
     */
    String dbEncoding = null;
    String dbLocale = null;

    /**
     * When true, parse and type-map details are printed to standard output. It starts as false.
     */
    static boolean schipdebug = false;

	/**
	 * Taken from the current thread. Text before the first ':' names a jar whose loader
	 * JavaToClassLoad uses, and text after it is the class name tried in the constructor's
	 * getMethod fallback.
	 */
	private String moduleName;
	/**
	 * The method name followed by its parameter type names. The constructor splits it on "(, )",
	 * and toString returns it.
	 */
	private String signature;

	static 
	{
		// The table starts with room for 54 entries.
		JavaToClassTable = new Hashtable(54);
		// dummy to get a byte class
		byte [] temp = new byte[1];

		// A failing Class.forName is caught below, so the table keeps every entry put before the
		// failure and lacks the rest.
		try
		{
            JavaToClassTable.put(new String("java.lang.Object"), Class.forName("java.lang.Object"));

            JavaToClassTable.put(new String("char"), char.class);
            JavaToClassTable.put(new String("java.lang.Character"), Class.forName("java.lang.Character"));
            JavaToClassTable.put(new String("java.lang.String"), Class.forName("java.lang.String"));
            JavaToClassTable.put(new String("java.math.BigDecimal"), Class.forName("java.math.BigDecimal"));

            JavaToClassTable.put(new String("boolean"), boolean.class);
            JavaToClassTable.put(new String("java.lang.Boolean"), Class.forName("java.lang.Boolean"));

            JavaToClassTable.put(new String("byte"), byte.class);
            JavaToClassTable.put(new String("short"), short.class);
            JavaToClassTable.put(new String("java.lang.Short"), Class.forName("java.lang.Short"));

            JavaToClassTable.put(new String("int"), int.class);
            JavaToClassTable.put(new String("java.lang.Integer"), Class.forName("java.lang.Integer"));

            JavaToClassTable.put(new String("long"), long.class);
            JavaToClassTable.put(new String("java.lang.Long"), Class.forName("java.lang.Long"));

            JavaToClassTable.put(new String("float"), float.class);
            JavaToClassTable.put(new String("java.lang.Float"), Class.forName("java.lang.Float"));

            JavaToClassTable.put(new String("double"), double.class);
            JavaToClassTable.put(new String("java.lang.Double"), Class.forName("java.lang.Double"));

            JavaToClassTable.put(new String("byte[]"), temp.getClass());

            JavaToClassTable.put(new String("java.sql.Date"), Class.forName("java.sql.Date"));
            JavaToClassTable.put(new String("java.sql.Time"), Class.forName("java.sql.Time"));
            JavaToClassTable.put(new String("java.sql.Timestamp"), Class.forName("java.sql.Timestamp"));
            JavaToClassTable.put(new String("java.sql.Blob"), Class.forName("java.sql.Blob"));
            JavaToClassTable.put(new String("java.sql.Clob"), Class.forName("java.sql.Clob"));
            JavaToClassTable.put(new String("java.sql.SQLData"), Class.forName("java.sql.SQLData"));
            JavaToClassTable.put(new String("java.sql.Struct"), Class.forName("java.sql.Struct"));
            JavaToClassTable.put(new String("java.sql.Array"), Class.forName("java.sql.Array"));

			JVP.traceable.tracePrint("JVP.JLM.JavaToClass",4,"map is set up");
		}
		catch (Exception e)
		{
			// Setup failure is only printed. Lookups of the missing names then fall through to
			// JavaToClassLoad.
			System.out.println ("cannot set up JavaToClass table " + e.toString()); 
		}

		IfxToJavaTable = new Hashtable(54);
		try
		{
            // Keys are the SQL type codes that also drive the switches in checkSQLJavaTypeMap,
            // convertInputParam and setRetAndOutputParams. Codes 0, 13, 15, 16 and 43 all map to
            // String here.
            IfxToJavaTable.put(new Integer(0)   , new String("java.lang.String"));
            IfxToJavaTable.put(new Integer(13)  , new String("java.lang.String"));
            IfxToJavaTable.put(new Integer(15)  , new String("java.lang.String"));
            IfxToJavaTable.put(new Integer(16)  , new String("java.lang.String"));
            IfxToJavaTable.put(new Integer(43)  , new String("java.lang.String"));
            // Codes 5 and 8 both map to BigDecimal, matching the shared case in
            // checkSQLJavaTypeMap and the unscaled-digits conversion in convertInputParam.
            IfxToJavaTable.put(new Integer(5)   , new String("java.math.BigDecimal"));
            IfxToJavaTable.put(new Integer(8)   , new String("java.math.BigDecimal"));
            IfxToJavaTable.put(new Integer(45)  , new String("java.lang.Boolean"));
            // A Hashtable keeps one value per key, so each repeated code below keeps only its
            // second put: 45 maps to "boolean", 11 to "byte[]", 1 to "short", 2 to "int", 52 and 17
            // to "long", 4 to "float", 3 to "double" and 10 to "java.sql.Timestamp". Types derived
            // from this table are therefore the primitive names, and byte[] for 11.
            IfxToJavaTable.put(new Integer(45)  , new String("boolean"));
            IfxToJavaTable.put(new Integer(11)  , new String("byte"));
            IfxToJavaTable.put(new Integer(11)  , new String("byte[]"));
            IfxToJavaTable.put(new Integer(1)   , new String("java.lang.Short"));
            IfxToJavaTable.put(new Integer(1)   , new String("short"));
            IfxToJavaTable.put(new Integer(2)   , new String("java.lang.Integer"));
            IfxToJavaTable.put(new Integer(2)   , new String("int"));
            IfxToJavaTable.put(new Integer(52)  , new String("java.lang.Long"));
            IfxToJavaTable.put(new Integer(52)  , new String("long"));
            IfxToJavaTable.put(new Integer(17)  , new String("java.lang.Long"));
            IfxToJavaTable.put(new Integer(17)  , new String("long"));
            IfxToJavaTable.put(new Integer(4)   , new String("java.lang.Float"));
            IfxToJavaTable.put(new Integer(4)   , new String("float"));
            IfxToJavaTable.put(new Integer(3)   , new String("java.lang.Double"));
            IfxToJavaTable.put(new Integer(3)   , new String("double"));
            // Code 7 maps to java.sql.Date, which is the only Java type checkSQLJavaTypeMap
            // accepts for it.
            IfxToJavaTable.put(new Integer(7)   , new String("java.sql.Date"));
            IfxToJavaTable.put(new Integer(10)  , new String("java.sql.Time"));
            IfxToJavaTable.put(new Integer(10)  , new String("java.sql.Timestamp"));
            IfxToJavaTable.put(new Integer(14)  , new String("java.lang.String"));
            // Code 102 maps to Blob and code 101 to Clob. processLO uses the same two classes to
            // choose between toBlob and toClob.
            IfxToJavaTable.put(new Integer(102) , new String("java.sql.Blob"));
            IfxToJavaTable.put(new Integer(101) , new String("java.sql.Clob"));
            // Codes 44, 46 and 47 map to the data-pointer class that convertInputParam builds for
            // these codes.
            IfxToJavaTable.put(new Integer(44)  , new String("com.informix.jdbc.IfxDataPointer"));
            IfxToJavaTable.put(new Integer(46)  , new String("com.informix.jdbc.IfxDataPointer"));
            IfxToJavaTable.put(new Integer(47)  , new String("com.informix.jdbc.IfxDataPointer"));

			JVP.traceable.tracePrint("JVP.JLM.JavaToClass",4,"map is set up");
		}
		catch (Exception e)
		{
			System.out.println ("cannot set up JavaToClass table " + e.toString()); 
		}
	}


	/**
	 * Looks the name up in JavaToClassTable first. On a miss it loads the class through
	 * JavaToClassLoad, and the result is not added to the table, so each later lookup of that name
	 * loads again. A null name returns null, which the no-signature path in the constructor can
	 * pass on when IfxToJava finds no mapping. ClassNotFoundException becomes SQLException -9443
	 * carrying the name and locale.
	 */
	public Class JavaToClass(String name)
			throws SQLException
	{
		JVP.traceable.tracePrint("JVP.JLM.PARAM", 4, "JavaToClass: " + name);

		if (name == null)
			return null;
		Class res = (Class) JavaToClassTable.get(name);
		if (res == null)
		{
			JVP.traceable.tracePrint("JVP.JLM.PARAM", 4, "no map for " + name);
			try
			{
				res = JavaToClassLoad (name);
			}
			catch (ClassNotFoundException cnfe)
			{
				if (! gotEnc) { setEnc(); }
				throw GenErr.sqle (-9443, name, dbLocale);
			}
		}
		return res;
	}

	/**
	 * Picks the class loader from moduleName. For "lib:pkg.Cls" the jar name "lib" is looked up in
	 * the manager's jarMap, and a name with no ':' gets a fresh JVPClassLoader. loadClass is
	 * called with true.
	 */
	private Class JavaToClassLoad(String name) 
			throws ClassNotFoundException
	{
        JVP.traceable.tracePrint("JVP.JLM.PARAM",4,"JavaToClassLoad: "+name);
        JVPClassLoader l=null;
        int pos = moduleName.indexOf(":");
        if(pos != -1)
        {
            String jar = moduleName.substring(0,pos);
            UDRDBAManagerImpl mgr = (UDRDBAManagerImpl)UDRDBAContextImpl.udrDBAManager; 
            l = (JVPClassLoader)mgr.jarMap.get(jar);
        }
        else
        {
            l=new JVPClassLoader();
        }
        Class res = l.loadClass( name, true);
        
        JVP.traceable.tracePrint("JVP.JLM.PARAM", 4, "JavaToClassLoad return: " + res);
 		return res;
	}

	/**
	 * Static table lookup that returns null when the code has no entry. Only the trace output
	 * differs between the two outcomes.
	 */
	static String IfxToJava(int ifxType) 
			throws SQLException
	{

		String res = (String) IfxToJavaTable.get(new Integer(ifxType));
		if (res == null)
			JVP.traceable.tracePrint("JVP.JLM.PARAM", 4, "no map for " + ifxType);
		else
			JVP.traceable.tracePrint("JVP.JLM.PARAM", 4, "type: " + ifxType +
					"was converted to " + res);

		return res;
	}

	/**
	 * SQLname is an out array whose element 0 receives the SQL type name, taken from the return
	 * type when i is -1 or from parameter i otherwise. The Java class comes from
	 * getUDTExternalName of that name and is loaded through the current thread's parameter
	 * manager.
	 */
	public static Object makeParamObject(UDREnv env, int i, String[] SQLname)
		throws SQLException
	{
		if (i == -1)
			SQLname[0] = env.getReturnTypeName();
		else
			SQLname[0] = env.getParamTypeName()[i];


        // Class loading depends on the thread's SQLJParamImpl and its moduleName, so any other
        // thread gets error -9491.
        if (Thread.currentThread() instanceof DBAThreadImpl)
        {
            DBAThreadImpl currThread = (DBAThreadImpl) Thread.currentThread();
            SQLJParamImpl paramMgr = currThread.getParamMgr();
			
			if (schipdebug) {System.out.println("makeParamObject for: "+SQLname[0]);}
			Class javaParamType;
			Object obj=null;
		
		try {
		JVP.traceable.tracePrint("JVP.JLM.PARAM",4, " getUDTExternalName on "
					+ SQLname[0]);
			javaParamType = paramMgr.JavaToClassLoad(
				JVPClassLoader.getUDTExternalName(SQLname[0], null, false));
			// newInstance needs an accessible no-argument constructor. Its failures, like loading
			// failures, are reported as -9451 with the SQL name prepended.
			obj = javaParamType.newInstance();
		}
		catch (ClassNotFoundException cnfe)
		{
			 throw GenErr.sqle (-9451, 
				SQLname[0]+":"+cnfe.toString());
		}
		catch (InstantiationException ine)
		{
			 throw GenErr.sqle (-9451, 
				SQLname[0]+":"+ine.toString());
		}
		catch (IllegalAccessException ille)
		{
			 throw GenErr.sqle (-9451, 
				SQLname[0]+":"+ille.toString());
		}
		JVP.traceable.tracePrint("JVP.JLM.PARAM",4, "makeParamObject() made " +
					javaParamType.getName());
			return obj;
		}					 
		else 
       	{
            throw GenErr.sqle(-9491);
        }
    }


	/**
	 * One SQL type code per parameter, filled from lminfo by the constructor. Every conversion
	 * switch dispatches on it.
	 */
	private int sqlParamTypes[] = null;
	/**
	 * Stays -1 until invoke first sees a non-null result. The return type is then read and checked
	 * against the result's class once, and later calls skip the check.
	 */
	private int sqlRetType = -1;
	/**
	 * Classes used to convert arguments. An interface type in the signature is replaced here by
	 * the class of the SQL type's external name, while the reflective lookup keeps the interface.
	 */
	private Class javaParamTypes[] = null;
	private Class javaRetType = null;
	private Class udrClass = null;
	/**
	 * Always a static method, checked in the constructor, so invoke passes null as the receiver.
	 */
	private Method udrMethod = null;
	/**
	 * Argument array reused on every invoke. Output slots hold one-element arrays created by the
	 * constructor, and input slots are overwritten on each call.
	 */
	private Object params[] = null;
	private Object result = null;
	/**
	 * Equal to totalParams minus numOutput. For example 3 total with 1 output gives 2 inputs.
	 */
	private int numInput;
	private int numOutput;
	private int totalParams;
	DBAMonitor dbaMonitor;
	/**
	 * SQL type names per parameter, fetched from the UDREnv on first need and kept afterwards.
	 */
	String paramTypeNames[] = null;
	/**
	 * Handed to the SQLData input and output stream constructors along with dbaMonitor.
	 */
	long udrConn;

	/**
	 * Set by checkSQLJavaTypeMap when a parameter's Java type does not match its SQL code but the
	 * parameter is a distinct type. Such parameters are converted through readSQL and writeSQL
	 * instead of the code switch.
	 */
	private boolean distinctParamWithMap[];
	private boolean distinctRetWithMap = false;

	/**
	 * Per-parameter byte buffers, created lazily and reused on later calls, so sizes chosen on the
	 * first call persist.
	 */
	private byte[][] inParamValues= null;
	/**
	 * One-element out array through which getStringInputParamValue returns a string's length.
	 */
	int[] strParamLen = new int[1];

	/**
	 * Null when numOutput is 0, so isOutParam may only be called after checking numOutput, as
	 * invoke does.
	 */
	boolean outputParams[] = null;



	/**
	 * Runs only on a DBAThreadImpl, and any other thread gets -9491. It loads the module's class,
	 * parses the signature into Java parameter classes, checks each against its SQL type, finds
	 * the static method, and prepares output slots. Each step's failure becomes a distinct SQL
	 * error code.
	 */
	public SQLJParamImpl(DBAMonitor mon, long lminfo)
			throws SQLException
	{
		Object o = null;

		gotEnc = false;
		JVP.traceable.tracePrint("JVP.JLM.PARAM", 4, "dbLocale is " + dbLocale);
		JVP.traceable.tracePrint("JVP.JLM.PARAM", 4, "dbEncoding is " + dbEncoding);

		dbaMonitor = mon;

		if (Thread.currentThread() instanceof DBAThreadImpl)
		{

			DBAThreadImpl currTh = (DBAThreadImpl) Thread.currentThread();
			moduleName = currTh.getModuleName();
			signature = UDRLMInfo.getSignature(lminfo);
			try
			{
				 // A module class that cannot be loaded is reported as -9442 with the module name
				 // in angle brackets.
				 udrClass = UDRDBAContextImpl.udrDBAManager.getLoadedClass(moduleName);
			}
			catch (ClassNotFoundException cnfe)
			{
				if (! gotEnc) { setEnc(); }
				 throw GenErr.sqle(-9442, "<" + moduleName +
						"> : " + cnfe.getMessage(), dbLocale);
			}

			totalParams = UDRLMInfo.getTotalParams(lminfo);
			numOutput = UDRLMInfo.getNumOutput(lminfo);
			numInput = totalParams - numOutput;
			JVP.traceable.tracePrint("JVP.JLM.PARAM", 4,
					moduleName + " : " + signature + " # input = " +
					new Integer (numInput).toString());

			sqlParamTypes = new int[totalParams];
			javaParamTypes = new Class[totalParams];
			// Keeps the classes exactly as declared in the signature, for getMethod.
			// javaParamTypes may diverge from it for interface parameters.
			Class[] javaMethodTypes = new Class[totalParams];

			JVP.traceable.tracePrint("JVP.JLM.PARAM", 3 , 
            	moduleName + " : " + signature);

			UDRLMInfo.getSQLParamTypes(lminfo, sqlParamTypes, totalParams);


			// With these delimiters "foo(int, java.lang.String)" yields the tokens "foo", "int"
			// and "java.lang.String". The first token becomes the method name.
			StringTokenizer tokens = new StringTokenizer(signature, "(, )" , false);

			String methodName  = null;
			int x;
			int nTypes=0;


			distinctParamWithMap = new boolean[totalParams];
			for (x=0; x < totalParams; x++)
				distinctParamWithMap[x] = false;


			while (tokens.hasMoreTokens())
			{
				String t = tokens.nextToken();

				if (methodName == null)
				{
					methodName = t;
					JVP.traceable.tracePrint("JVP.JLM.PARAM", 4, "METHOD NAME " + t);
				}
				else
				{
					int idx;
					// For "int[]" the text is cut at '[' to "int", and a one-element int array
					// supplies the int[] class.
					if ((idx = t.indexOf('[')) == -1)
						javaParamTypes[nTypes] = JavaToClass(t);
					else {
						t = t.substring(0, idx);
						Class c = JavaToClass(t);
						o = Array.newInstance(c, 1);
						javaParamTypes[nTypes] = o.getClass();
					}

					javaMethodTypes[nTypes] = javaParamTypes[nTypes];

					// Interfaces such as SQLData or Struct cannot be instantiated. The class named
					// by the SQL type's external name is loaded instead, and the interface is kept
					// if no external name exists.
					if (javaParamTypes[nTypes].isInterface())
					{
            if (paramTypeNames == null)
					  {
                UDREnv env = getUDREnv();
                paramTypeNames = env.getParamTypeName();
					  }
						// convert javaParamType according to map

						JVP.traceable.tracePrint("JVP.JLM.PARAM",4,
                  "SQLJParamImpl() replacing arg"+nTypes+": " + javaParamTypes[nTypes] + 
                  " with SQLTYPE: " + paramTypeNames [nTypes]);

						String extname = 	
                            JVPClassLoader.getUDTExternalName(paramTypeNames[nTypes], null, false);
						if (extname != null)
						{ 
							try {
								javaParamTypes[nTypes] = JavaToClassLoad(extname);
							} catch (ClassNotFoundException cnfe) {
									if (! gotEnc) { setEnc(); }
									throw GenErr.sqle(-9443, paramTypeNames[nTypes], dbLocale);
    							}
						}
					}

					// t holds the element name for array types, so an "int[]" output parameter is
					// checked as "int" against its SQL code. A failed check, after the
					// distinct-type exemption, raises -9447 naming both types.
					if (!checkSQLJavaTypeMap(sqlParamTypes[nTypes], t, lminfo, nTypes))
					{
						String sqlTypeName = IfxTypes.IfxTypeToName(sqlParamTypes[nTypes]);
						if (! gotEnc) { setEnc(); } 
						throw GenErr.sqle(-9447, 
							t + " to " + sqlTypeName, dbLocale);
					}
					if (schipdebug)
					{
						System.out.println("Parsed: "+t);
						System.out.println("Param "+nTypes+": SQLid="+sqlParamTypes[nTypes]+" jParam: "+
							javaParamTypes[nTypes]+" jMethod: "+javaMethodTypes[nTypes]);

					}

					JVP.traceable.tracePrint("JVP.JLM.PARAM", 4, "CLASS " + t +
							" = " + javaParamTypes[nTypes].toString());

					nTypes++;
				}
			}


			// no parameter types in the signature: derive them from the SQL types
			if (nTypes == 0)
			{
				// Without declared types each parameter's class is derived from its SQL code. For
				// example code 2 gives "int" and int.class, and code 11 gives byte[].
				for (nTypes=0; nTypes < totalParams; nTypes++)
				{
					javaMethodTypes[nTypes] = javaParamTypes[nTypes] =
							JavaToClass(IfxToJava(sqlParamTypes[nTypes]));

				}
			}
			else if (nTypes !=	totalParams)	// nTypes Error
			{

				// A signature listing some but not all parameters is rejected with -9448.
				throw GenErr.sqle(-9448, signature, dbLocale);
			}

			try
			{
				try {
					// getMethod finds only public methods whose parameter classes match
					// javaMethodTypes exactly.
					udrMethod = udrClass.getMethod(methodName, javaMethodTypes);
				} catch (NoSuchMethodException nsme) {

					// The retry loads the class named after ':' with Class.forName. If moduleName
					// has no ':', pos is -1 and the whole name is used. Any failure in the retry
					// rethrows the original NoSuchMethodException.
					int pos = moduleName.indexOf(":");
        	    	String clsName = moduleName.substring(pos+1);
					try {
						udrClass = Class.forName(clsName);
						udrMethod = udrClass.getMethod(methodName, javaMethodTypes);
					} catch (Exception e) {
						throw nsme;
					}
				}

				// An instance method is rejected by throwing a bare Exception, which the catch
				// below turns into -9449 like every other lookup failure.
				int mods = udrMethod.getModifiers();
				if (Modifier.isStatic(mods))
				{
					javaRetType = udrMethod.getReturnType();
					if (javaRetType != null)
						JVP.traceable.tracePrint("JVP.JLM.PARAM", 2, "METHOD FOUND " +
							udrMethod.toString() + " returns " + javaRetType.toString());
				}
				else
					throw new Exception();

			}
			catch (Exception ex)
			{
				JVP.log.log(ex.toString());
				 throw GenErr.sqle(-9449,
					"<" + methodName + ">" + ":" + ex.toString(), dbLocale);
			}

			// set up invocation parameters
			params = new Object[totalParams];

			// Each output parameter gets a one-element array of its component type for the method
			// to write into. For an int[] parameter this is new int[1], so output parameters must
			// be declared as arrays.
			if (numOutput > 0)
			{
				outputParams = new boolean[totalParams];
				JVP.traceable.tracePrint("JVP.JLM.PARAM",2,"numOutput = " + numOutput);
				for(int count = 0; count < totalParams; count++)
				{
					if(UDRLMInfo.isOutputParameter(lminfo,count))
					{
						outputParams[count] = true;
						o = Array.newInstance(javaParamTypes[count].getComponentType(), 1);
						JVP.traceable.tracePrint("JVP.JLM.PARAM", 2, "Setting Out Param" +
							" Index = " + count + " Type is " + javaParamTypes[count].getComponentType());
						params[count] = o;
					}
					else outputParams[count] = false;
				}
			}
		}
		else
		{

				throw GenErr.sqle(-9491);
		}

		// These classes are compared by reference in convertInputParam to decide between boxed and
		// primitive handling.
		objectClass = JavaToClass("java.lang.Object");
		stringClass = JavaToClass("java.lang.String");
		intClass = JavaToClass("int");
		integerClass = JavaToClass("java.lang.Integer");
		booleanClass = JavaToClass("boolean");

	}

	Class objectClass;
	Class stringClass;
	Class intClass;
	Class integerClass;
	Class booleanClass;


	/**
	 * Converts inputs, invokes the method, then writes the return value and the outputs back
	 * through lminfo. setEnc runs first on every call, so encoding and locale are read fresh from
	 * the thread.
	 */
	public void invoke(long lminfo)
			throws Throwable
	{

		setEnc();
		try
		{
		  // Timing events bracket three phases in turn: input mapping, user code, and output
		  // mapping.
		  if (TimeEventTrace.tracing == true)
            TimeEventTrace.StartEvent(EventTraceList.EventJavaToSQLMapping, ((DBAThreadImpl)Thread.currentThread()).threadUID);

			// Inputs are converted from the last parameter to the first. Output slots are skipped
			// so their arrays from the constructor survive.
			for (int i = totalParams - 1; i >= 0; i--)
			{
				if(numOutput> 0)
				{
					if (isOutParam(i)) {continue;}
				}
				JVP.traceable.tracePrint("JVP.JLM.PARAM", 2, "Setting Paramter type index "+ i);
				if (isDistinctTypeWithMap(i))
				{
					convertDistinctInputWithMap(lminfo, i);
				}
				else
					convertInputParam(lminfo, i); // sets params[i]
			}
			if (TimeEventTrace.tracing == true)
					TimeEventTrace.StopEvent(EventTraceList.EventJavaToSQLMapping,((DBAThreadImpl)Thread.currentThread()).threadUID);

			JVP.traceable.tracePrint(
				"JVP.JLM.PARAM", 2, "INVOKE METHOD " +  udrMethod.toString()
					+ " num param = " + params.length);
			if (TimeEventTrace.tracing == true)
					TimeEventTrace.StartEvent(EventTraceList.EventUserUDRCode,((DBAThreadImpl)Thread.currentThread()).threadUID);
			try
			{
				// At any JVP trace level above zero, the runtime class of each non-null argument
				// is traced before the call.
				if (JVP.traceable.traceLevel("JVP") > 0)
				{
					int j;
					Class cl;
					for (j=0; j<params.length; j++)
					{
						if (params[j] != null)
						{
							cl = params[j].getClass();
							if (cl != null)
								JVP.traceable.tracePrint( "JVP.JLM.PARAM", 2, " params[" +
								   j + "] is " +  cl.getName() );
						}
					}
				}
				result = udrMethod.invoke(null, params);
			}
			catch (IllegalAccessException ile)
			{
				// Access failures become -9450. Other exceptions are printed and rethrown, and an
				// InvocationTargetException reaches the outer catch.
				throw GenErr.sqle(-9450, ile.toString(), dbLocale);
			}
			catch (Exception e)
			{
			 	e.printStackTrace();
				throw e;  
			}

			if (TimeEventTrace.tracing == true)
        TimeEventTrace.StopEvent(EventTraceList.EventUserUDRCode,((DBAThreadImpl)Thread.currentThread()).threadUID);

			if (TimeEventTrace.tracing == true)
        TimeEventTrace.StartEvent(EventTraceList.EventJavaToSQLMapping,((DBAThreadImpl)Thread.currentThread()).threadUID);

			// A null result, which includes any void method, or a routine with no declared return
			// marks the return as NULL.
			if (result != null && UDRLMInfo.getNumReturn(lminfo) > 0)
			{
				// The check uses the runtime class of the result, which reflection boxes. An int
				// return therefore arrives as "java.lang.Integer", which case 2 accepts.
				if (sqlRetType == -1)
				{
					sqlRetType = UDRLMInfo.getSQLRetType(lminfo, 0);

					// verify the Java to ifxType match
					String javaRetTypeName = result.getClass().getName();

					if (schipdebug)
						System.out.println("checking map of: "+sqlRetType+" to "+javaRetTypeName);

					// Besides validating, this call may set distinctRetWithMap, which the next
					// branch reads.
					if (!checkSQLJavaTypeMap(sqlRetType, javaRetTypeName, lminfo, -1))
					{
						String sqlTypeName = IfxTypes.IfxTypeToName(sqlRetType);
						throw GenErr.sqle(-9447, 
							javaRetTypeName + " to " + sqlTypeName, dbLocale);
					}
				}
				if (isDistinctTypeWithMap(-1))
					convertDistinctOutputWithMap(result, lminfo, -1);
				else
					setRetAndOutputParams(result, sqlRetType, lminfo, -1);
			}
			else {
				UDRLMInfo.setReturnIsNull(lminfo);
			}
			// Walks the parameters from the last one and stops once numOutput output slots have
			// been handled. A null element 0 counts as handled but writes nothing.
			if ( numOutput > 0)
			{
				JVP.traceable.tracePrint("JVP.JLM.PARAM",2,"After Invoke numOutput = " + numOutput);
				int count_outputs = 0;
				int idx=params.length-1;
				for(; idx>=0 ; idx--)
				{
					if (!( count_outputs<numOutput ) ) { break; }
					if (!isOutParam(idx)) { continue; }
					{
						JVP.traceable.tracePrint("JVP.JLM.PARAM",2,"Getting OutParam index = " + idx);
						Object out = Array.get(params[idx],0);
						if(out != null)
						{
							String outParamName = out.getClass().getName();
							JVP.traceable.tracePrint("JVP.JLM.PARAM", 2, " outparamname is " + outParamName + " Value is " + out);
				
							if (isDistinctTypeWithMap(idx))
								convertDistinctOutputWithMap(out, lminfo, idx);
							else
								setRetAndOutputParams(out, sqlParamTypes[idx], lminfo, idx);
						}
						count_outputs++;
					}
				}
			}
			// Only Clob or Blob instances in input slots are closed, through the driver's blob
			// classes. Output slots hold arrays and are excluded.
			if (numInput > 0)
			{
				for(int i = 0; i < totalParams; i++)
				{
					// Large-object inputs are closed after the call; output slots hold arrays.
					if ( numOutput == 0 || !isOutParam (i) )
					{
						if((params[i] instanceof Clob))
						{
							JVP.traceable.tracePrint("JVP.JLM.INVOKE", 2,
									"Closing CLOB param. Method: " + udrMethod.toString());
							((IfxCblob)params[i]).close();
						}
						else if( params[i] instanceof Blob)
						{
							JVP.traceable.tracePrint("JVP.JLM.INVOKE", 2,
									"Closing BLOB param. Method: " + udrMethod.toString());
							((IfxBblob)params[i]).close();
						}
					}
				}
			}
            if (TimeEventTrace.tracing == true)
               TimeEventTrace.StopEvent(EventTraceList.EventJavaToSQLMapping,((DBAThreadImpl)Thread.currentThread()).threadUID);

			return;
		}
        catch (InvocationTargetException ex)
        {
            ex.printStackTrace();
            Throwable iex = ex.getCause();
            JVP.log.log("UDR invocation exception: " + iex.toString());
			throw iex;
        }

	}


	/**
	 * Requires outputParams to be non-null, which holds only when numOutput is greater than 0.
	 */
	boolean isOutParam(int index)
	{
		return outputParams[index];
	}

	/**
	 * Returns whether javaType may carry SQL code sqlType, where i is the parameter index or -1
	 * for the return value. "java.lang.Object" and any code without a case are always accepted.
	 * For example code 1 with "int" fails the switch, and if the parameter is distinct the check
	 * is overridden to true and its map flag is set.
	 */
	boolean checkSQLJavaTypeMap(int sqlType, String javaType, long lminfo, int i)
	{
		boolean res = true;

		if (javaType.equals("java.lang.Object"))
		    return res;

		switch (sqlType)
		{
		case 0:
				if (!javaType.equals("char") &&
					!javaType.equals("java.lang.Character") &&
					!javaType.equals("java.lang.String"))
					res = false;
				break;

		case 1:
				if (!javaType.equals("short") &&
					!javaType.equals("java.lang.Short"))
					res = false;
				break;

		// Code 2 also accepts long and Long. convertInputParam then widens the value to a Long,
		// and output narrows it back to an int.
		case 2:
				if (!javaType.equals("int")  &&
					!javaType.equals("java.lang.Integer")&&!javaType.equals("long") &&
					!javaType.equals("java.lang.Long"))
					res = false;
				break;

		case 3:
				if (!javaType.equals("double") &&
					!javaType.equals("java.lang.Double"))
					res = false;
				break;

		case 4:
				if (!javaType.equals("float") &&
					!javaType.equals("java.lang.Float"))
					res = false;
				break;

		case 5:
		case 8:
				if (!javaType.equals("java.math.BigDecimal"))
					res = false;
				break;

		case 7:
				if (!javaType.equals("java.sql.Date"))
					res = false;
				break;

		case 10:
				if (!javaType.equals("java.sql.Time") &&
					!javaType.equals("java.sql.Timestamp"))
					res = false;
				break;

		// These codes accept only String. Case 46 differs from code 46's IfxToJavaTable entry,
		// which is used only when the signature lists no types.
		case 13:
		case 14:
		case 15:
		case 16:
		case 43:
		case 46:
				if (!javaType.equals("java.lang.String"))
					res = false;
				break;

		case 17:
		case 52:
				if (!javaType.equals("long") &&
					!javaType.equals("java.lang.Long"))
					res = false;
				break;

		case 44:
		case 47:
				if (!javaType.equals("com.informix.jdbc.IfxDataPointer"))
					res = false;
				break;

		case 45:
				if (!javaType.equals("boolean") &&
					!javaType.equals("java.lang.Boolean"))
					res = false;
				break;

		case 101:
				if (!javaType.equals("java.sql.Clob") && 
				    !javaType.equals("com.informix.jdbc.IfxCblob"))
					res = false;
				break;

		case 102:
				if (!javaType.equals("java.sql.Blob") && 
				    !javaType.equals("com.informix.jdbc.IfxBblob"))
					res = false;
				break;

		default:
				break;
		}

		// distinct type check
		if (!res && UDRLMInfo.isTypeDistinct(lminfo, i))
		{
			res = true;
			if (i == -1)
				distinctRetWithMap = true;
			else
				distinctParamWithMap[i] = true;
		}

		return res;
	}


    /**
     * Index -1 selects the return-value flag, and any other index selects that parameter's flag.
     */
    private boolean isDistinctTypeWithMap(int i)
	{
		if (i == -1)
			return distinctRetWithMap;
		else
			return distinctParamWithMap[i];
	}
	
	/**
	 * javaParamTypes[i] must implement SQLData and have an accessible no-argument constructor. The
	 * new object reads its value from a SQLDistinctInput over parameter i with its base SQL code,
	 * under the parameter's SQL type name.
	 */
	void convertDistinctInputWithMap(long lminfo, int i)
			throws SQLException
	{
		SQLData udtObj = null;

		try
		{
			udtObj =(SQLData) javaParamTypes[i].newInstance();  
		}
		catch (InstantiationException ine)
		{
			 throw GenErr.sqle(-9451,
				javaParamTypes[i].getName() + ":" + ine.toString());
		}
		catch (IllegalAccessException ille)
		{
			 throw GenErr.sqle(-9451,
				javaParamTypes[i].getName() + ":" + ille.toString());
		}

		SQLInput sqlIn = new SQLDistinctInput(dbaMonitor, udrConn, lminfo, i, sqlParamTypes[i]);

		if (paramTypeNames == null)
		{
            paramTypeNames = getParamTypeNames();
		}

		String sqlName = paramTypeNames[i];
		udtObj.readSQL(sqlIn, sqlName);

		params[i] = udtObj;
	}


	/**
	 * Sets params[i] from SQL input i according to its SQL code. A SQL NULL becomes a null
	 * argument, except that a primitive Java type cannot hold null and raises -9452 naming the
	 * type. Codes without a case leave params[i] unchanged.
	 */
	void convertInputParam(long lminfo, int i)
			throws SQLException
	{
		int len = -1;


		if (inParamValues == null)
			inParamValues= new byte[totalParams][];

		if (! gotEnc) { setEnc(); }

		switch (sqlParamTypes[i])
		{
		case 7:
		case 10:
		case 14:
		case 17:
		case 101:
		case 102:
				// These codes read raw bytes into a per-parameter buffer sized by
				// getParamMaxLength. The buffer is allocated once and reused on every later call.
				if (inParamValues[i] == null)
				{
					int maxlen = UDRLMInfo.getParamMaxLength(lminfo, i);
					inParamValues[i] = new byte[maxlen];
				}
				break;
		default:
				break;
		}


		switch (sqlParamTypes[i])
        {

		// String and Object parameters receive the whole string, and other types get a Character
		// of its first char. An empty string makes charAt(0) throw
		// StringIndexOutOfBoundsException.
		case 0:
		{
			String s = convertStringInputParam(lminfo, i);
			if (s == null) 
		    { 
		        if (javaParamTypes[i] == JavaToClass("char")) 
		        {
		            throw GenErr.sqle(-9452, "char", dbLocale);
		        }
		        params[i] = null; 
				break;
		    }
		    
			if (javaParamTypes[i] == stringClass || javaParamTypes[i] == objectClass)
			{
				params[i] = s;
			}
			else
			{
				char c = s.charAt(0);
				params[i] = new Character(c);
			}
			break;
		}
		
		case 1:
		{
			short s = UDRLMInfo.getShortInputParamValue( lminfo, i);
			if(s == SMINTNULL)
			{ 
				if (javaParamTypes[i] == JavaToClass("short")) 
				{
					throw GenErr.sqle(-9452, "short", dbLocale);
				}
				params[i] = null; 
				break;
			}

			params[i] = new Short(s);
			break;
		}
		case 2:
		{
			int iVal = UDRLMInfo.getIntInputParamValue(lminfo, i);
			// For a long parameter the value is widened, so 5 becomes new Long(5). A NULL is
			// rejected for both int and long.
			if(iVal == INTNULL)
			{ 
				if (javaParamTypes[i] == intClass || javaParamTypes[i] == JavaToClass("long")) 
				{
					throw GenErr.sqle(-9452, "int/long", dbLocale);
				}
				params[i] = null; 
				break;
			}
			if (javaParamTypes[i] == intClass || javaParamTypes[i] == integerClass)
				params[i] = new Integer(iVal);
			else
				params[i] = new Long(iVal);
			break;
		}
		case 3:
		{
			// Doubles have no sentinel value, so NULL is reported through the one-element isNull
			// array.
			boolean[] isNull = new boolean[1];
			isNull[0] = false;

			double d = UDRLMInfo.getDoubleInputParamValue(lminfo, isNull, i);

			if(isNull[0] == true)
			{ 
				if (javaParamTypes[i] == JavaToClass("double")) 
				{
					throw GenErr.sqle(-9452, "double", dbLocale);
				}
				params[i] = null; 
				break;
			}

			params[i] = new Double(d);
			break;
		}		
		case 4:
		{

			boolean[] isNull = new boolean[1];
			isNull[0] = false;

			float f = UDRLMInfo.getFloatInputParamValue(lminfo, isNull, i);

			if(isNull[0] == true)
			{ 
				if (javaParamTypes[i] == JavaToClass("float")) 
				{
					throw GenErr.sqle(-9452, "float", dbLocale);
				}
				params[i] = null; 
				break;
			}

			params[i] = new Float(f);

			break;
		}
	   	case 5:
		case 8:
		{	
			// The value arrives as unscaled digits plus a scale. For example "12345" with scale 2
			// gives BigDecimal 123.45, and a leading '-' is accepted by BigInteger.
			int scale[] = new int[1];
			String decstr = UDRLMInfo.getParamValueAsString(lminfo, i,scale);
			if(decstr == null)
			{
				params[i] = null;
				break;
			}

			params[i] = new BigDecimal(new BigInteger(decstr ,10),scale[0]);
			break;
		}

		case 7:
		{
			UDRLMInfo.getParamValue(lminfo, i, inParamValues[i], null);
			params[i] = IfxToJavaType.IfxToJavaDate(inParamValues[i], (short)0);
			break;
		}

		case 10:
		{
			int encLen[] = new int[1];
			int j;

			// The reused buffer is zeroed so bytes from a longer earlier value are not decoded.
			// encLen receives the length passed to the decoder.
			for(j=0,len=inParamValues[i].length;j<len;j++)
				     inParamValues[i][j]=0;

			UDRLMInfo.getParamValue(lminfo, i, inParamValues[i],encLen);
		
			params[i] = IfxToJavaType.IfxToJavaDateTime(inParamValues[i], (short)encLen[0]);

			// The decoder yields a Timestamp, and a parameter declared as Time gets a Time with
			// the same millisecond value.
			if (javaParamTypes[i] == JavaToClass("java.sql.Time") && params[i] != null)
			{
				params[i] = new Time(((Timestamp)params[i]).getTime());
			}

			break;
		}

		case 13:
		case 15:
		case 16:
		case 43:
		{

			params[i] = convertStringInputParam(lminfo, i);
			break;
		}

		case 14:
		{
			int encLen[] = new int[1];
			int j;

			for(j=0,len=inParamValues[i].length;j<len;j++)
				inParamValues[i][j]=0;

			UDRLMInfo.getParamValue(lminfo, i, inParamValues[i],encLen);
		
			// The interval reaches the method as its trimmed string form, or null when decoding
			// returns null.
			Interval itrvl = IfxToJavaType.IfxToJavaInterval(inParamValues[i], (short)encLen[0]);
			if( itrvl != null )
			{
				params[i] = itrvl.toString();
			}
			else
				params[i] = null;

			if (params[i] != null)
				params[i] = ((String)params[i]).trim();
			break;
		}

		case 17:
		{
			UDRLMInfo.getParamValue(lminfo, i, inParamValues[i], null);
			// The first two bytes are decoded as a small int sign. A zero sign means NULL, and
			// otherwise the whole buffer is decoded as the long value.
			byte bSign[] = new byte[2];
			System.arraycopy(inParamValues[i], 0, bSign, 0, 2);
			short sign = IfxToJavaType.IfxToJavaSmallInt(bSign, (short)0);
			if (sign != 0)
			{
				params[i] = new Long(IfxToJavaType.IfxToJavaLongInt(inParamValues[i], (short)0));
			}
			else 
			{
				if (javaParamTypes[i] == JavaToClass("long")) 
				{
					throw GenErr.sqle(-9452, "long", dbLocale);
				}
            	params[i] = null;
			}
			break;
		}

		// set, multiset, list and row values
		case 19:
		case 20:
		case 21:
		case 22:
		{

			// Builds a driver object for the column from its raw bytes and converts it to a Java
			// value using the connection's type map. It needs result-set metadata on the direct
			// connection and builds it once from jdr if the connection lacks it.
			Connection jdbcConn = null;
			UDREnv env = getUDREnv();
			paramTypeNames = env.getParamTypeName();
			String sqlName = paramTypeNames[i];
			JVP.traceable.tracePrint("JVP.JLM.PARAM", 4, "  >> convertInputParam compt: "
				+	sqlName);
			jdbcConn = ((UDREnvImpl)env).getJdbcConn();

			int length = UDRLMInfo.getUDTLength(lminfo, i);

			IfxResultSetMetaData desc = null;
			SAPIRequestFreeList sapiFreeList = null;
			SAPIRequestImpl req = null;

			long jdr = UDRLMInfo.getJdr (lminfo);
			int jdr_len = UDRLMInfo.getColLen(jdr, i);

			JVP.traceable.tracePrint( "JVP.JLM.PARAM" , 4, "len " + length + 
			" jdr_len is " +  jdr_len);

            IfxDirectProtocol proto =  (IfxDirectProtocol)
				( (IfxDirectConnection)jdbcConn ).getProto();
            desc = proto.getMetaData();

			if (desc == null)
			{
				sapiFreeList = 	UDRDBAContextImpl.getSapiFreeList();
            	try 
					{   
                		req = sapiFreeList.getFromFreeList();
            		} 
					catch (Exception e) 
					{ 
						// Any exception from the free list is rethrown as a SQLException by cast.
						throw (SQLException) e;
            		}

				int numcols = req.getJdrNumCols (jdr);

				JVP.traceable.tracePrint( "JVP.JLM.PARAM", 4, "numcols " + numcols);

				desc = new IfxResultSetMetaData(numcols , (IfxConnection)jdbcConn);
    			
				req.initOutputResultSetMetaData (desc, jdr);

				( (IfxDirectConnection)jdbcConn ).setResultSetMetaData (desc);
			}

			byte[] arr = new byte[jdr_len];
			JVP.traceable.tracePrint( "JVP", 3 , "arr  size is " + (arr.length) );
			byte[] ba = null;

			ba = UDRLMInfo.fillColArray(jdr, i, arr, jdr_len);

			JVP.traceable.tracePrint( "JVP", 3 , "ba is" + 
				ba + " size is " + (ba == null ? 0 : ba.length)) ;
			IfxObject obj = null;

            try
            {
			   // Driver columns are numbered from 1, hence i+1.
			   obj = ((IfxDirectConnection)jdbcConn).makeInstance(i+1);
            }
			catch (Exception e) 
			{ 
				e.printStackTrace();
				// The borrowed request is returned to the free list on each exit: error, NULL
				// value, or after fromIfx through finally.
				if(req != null)
					sapiFreeList.returnToFreeList(req);
				throw GenErr.sqle(-9451, sqlName + ":" + e.toString(), dbLocale);
            }
			if (ba == null)
			{
				if(req != null)
					sapiFreeList.returnToFreeList(req);
				obj.nullify();
				break;
			}

			try {
				obj.fromIfx(ba);
			} catch ( SQLException sqle ) {

				System.out.println( sqle.toString() );
				sqle.printStackTrace();
				throw sqle;

			} finally {
				if(req != null)
					sapiFreeList.returnToFreeList(req);
				req = null;
			}

            if (obj.isNull() == true) { break; }

			{
				JVP.traceable.tracePrint("JVP.JLM.PARAM", 4, " got obj " +
					obj.toString());
				// The collection codes get fixed kind names. A row takes its extended name from
				// the metadata, and the name is the key looked up in the type map.
				String xtdtypeName = null;
				if (sqlParamTypes[i] == 19)
					xtdtypeName = "set";
				else if (sqlParamTypes[i] == 21)
					xtdtypeName = "list";
				else if (sqlParamTypes[i] == 20)
					xtdtypeName = "multiset";
				else 
					xtdtypeName = desc.getExtendedName(i + 1);
				JVP.traceable.tracePrint("JVP.JLM.PARAM", 4 , "  xtdtypename is " 
					+ xtdtypeName);

				Map map=null;
				boolean toArray[]= new boolean[2];
				map = checkTypeMap(jdbcConn, xtdtypeName, toArray);
				if (map != null)
				{
					if (JVP.traceable.traceLevel("JVP") >= 5)
					{
						JVP.traceable.tracePrint("JVP.JLM.PARAM", 5,
							" 0000 PI Setting Map into obj " + obj.toString());
						dumpMap(map);
					}
					obj.setTypeMap(map);
				}
				else {
					JVP.traceable.tracePrint("JVP.JLM.PARAM", 5,
							" checkTypeMap MAP is NULL");
				}
				Object tmp;
				// toArray[0] is set by checkTypeMap when the mapped class is the driver's array
				// class. The collection is then turned into a Java array instead of calling
				// toObject.
				if (toArray[0])
					tmp = ((IfxCollection)obj).toArray();
				else
					tmp = obj.toObject();

				try {
					if (tmp instanceof Struct)
                		params[i] = (Struct)tmp;
					else if (tmp instanceof java.sql.Array)
                       	params[i] = (java.sql.Array)tmp;
					else 
						params[i] = tmp;
				}
				catch (Exception e) {
					JVP.traceable.tracePrint("JVP.JLM.PARAM", 4,
							"  Failed to cast " + tmp.toString());
					e.printStackTrace();
				}
				if (params[i] != null) {
					Class cl=params[i].getClass();
					JVP.traceable.tracePrint("JVP.JLM.PARAM", 4,
						"  toObject params[" + i + "] is " + cl.getName());
				} else {
					JVP.traceable.tracePrint("JVP.JLM.PARAM", 4,
						"  toObject params[" + i + "] is NULL");
				}
			}


			break;
		}

		// user-defined types read through SQLData
		case 40:
		case 41:
		{
            // A zero data handle is treated as no value and leaves params[i] unchanged.
            long udtPtr = UDRLMInfo.getUDTArgDataHandle(lminfo, i);
            if (  udtPtr == 0 )
            {
				break;
            }
			int length = UDRLMInfo.getUDTLength(lminfo, i);

			SQLData udtObj = null;
			try {

					udtObj =(SQLData) javaParamTypes[i].newInstance();

 		        } catch (InstantiationException ine) {

        			throw GenErr.sqle(-9451,  
				javaParamTypes[i].getName() + ":" + ine.toString(), dbLocale);

		        } catch (IllegalAccessException ille) {

        			throw GenErr.sqle(-9451,
				javaParamTypes[i].getName() + ":" + ille.toString(), dbLocale);
				}


			// The new object reads length bytes from the handle through the stream, under the
			// parameter's SQL type name.
			SQLInput sqlIn = new IfmxSQLInStream( dbaMonitor, udrConn, udtPtr, length);

            if (paramTypeNames == null)
				paramTypeNames = getParamTypeNames();

			String sqlName = paramTypeNames[i];

			udtObj.readSQL(sqlIn, sqlName);

			params[i] = udtObj;
			break;
		}

		case 44:
		case 47: 
		{
			// No value is read here, and the pointer keeps lminfo and the index for the method to
			// use.
			params[i] = new IfxDataPointer(lminfo, i, null);
			break;
		}

		case 45:
		{
			// The getter returns -1 for NULL, 0 for false and any other value for true.
			int ival = UDRLMInfo.getBooleanInputParamValue( lminfo, i);

			if( ival != -1 )
			{
				boolean b;
				if (ival == 0)
					b = false;
				else
					b =true;
				params[i] = new Boolean(b);
			}
			else
			{
				if (javaParamTypes[i] == booleanClass) 
				{
					throw GenErr.sqle(-9452, "boolean", dbLocale);
				}
        params[i] = null;
			}

			break;
		}

		case 46:
		{
			// The string content, possibly null, is wrapped together with lminfo and the index.
			String in = convertStringInputParam(lminfo, i);
			params[i] = new IfxDataPointer(lminfo, i, in);
			break;
		}

		case 52:
		{
			long iVal = UDRLMInfo.getBigintInputParamValue(lminfo, i);
			if(iVal == BIGINTNULL)
			{ 
				if (javaParamTypes[i] == JavaToClass("long")) 
				{
					throw GenErr.sqle(-9452, "long", dbLocale);
				}
				params[i] = null; 
				break;
			}
			params[i] = new Long(iVal);
			break;
		}

		case 101:
		case 102:
		{
			UDRLMInfo.getParamValue(lminfo, i, inParamValues[i], null);
			// The buffer holds the raw locator bytes, which processLO turns into a Blob or Clob.
			processLO(lminfo, i, inParamValues[i]);
			break;
		}

		default:
			break;
		} //switch

	} // convertInputParam



	/**
	 * Returns the connection's type map when it has an entry for xtdtypeName, and null otherwise.
	 * With the type cache enabled an existing map is tried first. On a miss, or with caching off,
	 * cacheAllUdtExtNames rebuilds the map. Any failure there returns null, and toArray[0] reports
	 * whether the entry is the driver's array class.
	 */
	private Map checkTypeMap(Connection jdbcConn, String xtdtypeName, boolean[] toArray)
	{ 
		Map map = null;
		String udtExtName = null;
		boolean newmap = false;
		Class classFound = null;
		toArray[0] = false;

		JVP.traceable.tracePrint("JVP.JLM.PARAM", 2, " checkTypeMap entered: "
			+ "look for " + xtdtypeName);
		try {
			map = ((IfxDirectConnection)(jdbcConn)).getTypeMap();
		} catch (SQLException se) {
			JVP.traceable.tracePrint("JVP.JLM.PARAM", 4,
					" no map in jdbcConn");
		}
		if (map != null )
		{
			if (JVP.properties.getEnableTypeCache())
			{
				classFound = (Class)map.get(xtdtypeName);
				if (classFound != null )
				{
					JVP.traceable.tracePrint("JVP.JLM.PARAM", 4, 
						"map already has " + xtdtypeName);
					if (classFound.getName().equals("com.informix.jdbc.IfxArray"))
						toArray[0] = true;
 					return map;
				}
			}
		}

		try {
			map = JVPClassLoader.cacheAllUdtExtNames((IfxDirectConnection)jdbcConn);
			if (map == null) {
				JVP.traceable.tracePrint("JVP.JLM.PARAM", 4,
					" checkTypeMap map is null");
				return null;
			}
		} catch (Exception e) {
			JVP.traceable.tracePrint("JVP.JLM.PARAM", 4,
				" checkTypeMap exc 1: " + e.getMessage() + " " + e.toString());
			return null;
		}

		classFound = (Class)map.get(xtdtypeName);
		JVP.traceable.tracePrint("JVP.JLM.PARAM", 5, " classFound is "
				+ classFound);

		if (classFound != null)
		{
			if (classFound.getName().equals("com.informix.jdbc.IfxArray")) 
				toArray[0] = true;
			return map;
		}
		return null;
	}

    /**
     * Returns null on any thread other than a DBAThreadImpl, and callers use the result without a
     * null check.
     */
    private UDREnv getUDREnv()
    {

        if (Thread.currentThread() instanceof DBAThreadImpl) 
        {
            DBAThreadImpl currTh = (DBAThreadImpl) Thread.currentThread();

            return currTh.getUDREnv();
        }
        else
        {
            System.out.println ("ERROR : Must be a DBAThread");
            return null;
        }

    }


    private String[] getParamTypeNames()
    {
      UDREnv env = getUDREnv();
      return env.getParamTypeName();
    }


    /**
     * Returns the decoded string, or null for NULL. String parameters get no buffer from the first
     * switch, so the first call takes the second path, which sizes the buffer to that string.
     * Later calls try the fast copy into it first. A fast result of -1, or a missing buffer, falls
     * back to the pointer path, and other negative results return null.
     */
    String convertStringInputParam(long lminfo, int i)
			throws SQLException
    {
        
		int len = -1;
        String s = null;
        IfxToJavaType ifxtojava = new IfxToJavaType(); 

         if (! gotEnc) { setEnc(); }

		if (inParamValues[i] != null)
		len = UDRLMInfo.getStringInputParamValue_fast(lminfo, i, 
				inParamValues[i], inParamValues[i].length);
		
        if (len >= 0)
		{
			JVP.traceable.tracePrint("JVP.JLM.PARAM", 4, "convertStringInputParam enc is " +
                "dbEnc");
			if(dbEncoding == null)
                s = new String(inParamValues[i], 0, len);
			else
			{
				try
				{
					// Only the first len bytes are converted, because the reused buffer may hold
					// more than this value.
					byte[] str_ba = new byte[len];
					System.arraycopy(inParamValues[i], 0, str_ba, 0, len);

					if(JVP.traceable.traceLevel("JVP") > 5)
						printBytes(str_ba, "convertStringInputParam");

					s = ifxtojava.IfxToJavaChar(str_ba, (short)0, dbEncoding);
				}catch (IOException ioe) { throw GenErr.sqle(-79784, ioe.toString(), dbLocale); }
			}
		}
		else if (len == -1)
		{
			long l = UDRLMInfo.getStringInputParamValue(lminfo, i, strParamLen);

			// A zero pointer means NULL, and s stays null.
			if(l != 0) 
			{

				len = strParamLen[0];

				// The buffer grows only when shorter than the string and never shrinks.
				if (inParamValues[i] == null || inParamValues[i].length < len)
					inParamValues[i] = new byte[len];

				UDREnvImpl.copyCStringWithLen(l, inParamValues[i], len);

				if(dbEncoding == null)
				{

					s = new String(inParamValues[i], 0, len);
				}
				else
				{
					try
					{
						if(JVP.traceable.traceLevel("JVP") > 5)
							printBytes(inParamValues[i], "convertStringInputParam2");

						s = ifxtojava.IfxToJavaChar(inParamValues[i], (short)0, dbEncoding);
					}catch (IOException ioe) { throw GenErr.sqle(-79784, ioe.toString(), dbLocale); }
				}
			}
		} 
		return s;
	}

    /**
     * Wraps the raw locator bytes from the connection into a blob object and converts it to the
     * declared type. Parameters that are neither Blob nor Clob leave params[i] unchanged.
     */
    private void processLO(long lminfo, int i, byte[] ba)
            throws SQLException
    {
        JVP.traceable.tracePrint(
          "JVP.JLM.PARAM", 3,"BLOB ARG" + javaParamTypes[i].toString());

        if (! gotEnc) { setEnc(); }
        try
        {
            UDREnv env = getUDREnv();
            Connection jdbcConn = ((UDREnvImpl)env).getJdbcConn();

            IfxLoc locator = new IfxLoc(ba, jdbcConn);

            if(javaParamTypes[i] == Class.forName("java.sql.Blob"))
            {
                IfxSmBlob smb = new IfxSmBlob((IfxConnection)jdbcConn, locator);
                params[i] = smb.toBlob();
            }
            else
            if(javaParamTypes[i] == Class.forName("java.sql.Clob"))
            {
                IfxSmBlob smb = new IfxSmBlob((IfxConnection)jdbcConn, locator);
                params[i] = smb.toClob();
            }
        } 
        catch (ClassNotFoundException cnfe)
        {
            throw GenErr.sqle(-9443,
					javaParamTypes[i].getName(), dbLocale);
        }
        catch (SQLException se) {
            System.out.println("SQLException in processLO().");
            se.printStackTrace();
            throw se;
        }
    }


    /**
     * Writes a distinct-type result through SQLData.writeSQL into a SQLDistinctOutput for index i,
     * where -1 is the return value. For code 40 the written length is stored as the value's
     * length.
     */
    void convertDistinctOutputWithMap(Object result, long lminfo, int i)
			throws SQLException
	{
		int ifxtype;

		if (i == -1)
			ifxtype = sqlRetType;
		else
			ifxtype = sqlParamTypes[i];

		SQLDistinctOutput sqlOut = new SQLDistinctOutput( dbaMonitor, udrConn, lminfo, i, ifxtype);

		((SQLData)result).writeSQL(sqlOut);

		if (ifxtype == 40)
		{
			int len = sqlOut.length();
			UDRLMInfo.setUDTLength(lminfo, i, len);
		}
	}


    /**
     * Writes one Java value back for idx, where -1 means the return value and any other index an
     * output parameter, choosing the encoding by SQL code. Casts assume the Java types accepted by
     * checkSQLJavaTypeMap. A destination for which nullReturnPtr is true is left unwritten.
     */
    private void setRetAndOutputParams(Object result, int sqlType, long lminfo, int idx)
            throws SQLException
    {

		if (! gotEnc) { setEnc(); }

        if (UDRLMInfo.nullReturnPtr(lminfo, idx))
        { 
            return;
        }

        switch (sqlType)
        {
        case 0:
        case 13:
        case 15:
        case 16:
        case 43:
        case 46:
		{
			if(dbEncoding == null) {
                UDRLMInfo.putStringOutputParamValue(lminfo, result.toString(),  idx);
                break;
        	}
			byte[] ba = null;
			int len = 0;
			byte[] ba_data = null;
	        try {
				// At most getMaxSmallIntValue characters are kept before encoding.
				int MAXSMINT = UDRLMInfo.getMaxSmallIntValue();

				String resultText = result.toString();
				if (resultText.length() > MAXSMINT) {
				   resultText =  resultText.substring(0,MAXSMINT);
				}
               	JavaToIfxType javatoifx = new JavaToIfxType();
               	ba = javatoifx.JavaToIfxChar(resultText, dbEncoding);

				if(JVP.traceable.traceLevel("JVP") > 5)
                    printBytes(ba, "setRetAndOutputParams");

				// The encoded bytes begin with a two-byte small-int length followed by the data. A
				// 7-byte array therefore gives len from bytes 0 and 1 and a 5-byte ba_data.
				byte[] ba_len = new byte[2];
				System.arraycopy(ba, 0, ba_len, 0, 2);
				len = IfxToJavaType.IfxToJavaSmallInt(ba_len, (short)0);
				int datalen = ba.length-2;
				ba_data = new byte[datalen];
				System.arraycopy(ba, 2, ba_data, 0, datalen);
               	ba = null;
	        }catch (IOException ioe) { throw GenErr.sqle(-79784, ioe.toString(), dbLocale); }

     		UDRLMInfo.putStringOutputParamValue_enc(lminfo, ba_data, len, idx);
            break;
		}

        case 1:
        {
            UDRLMInfo.putShortOutputParamValue(lminfo, (Short) result, idx );
            break;
        }
		case 2:
		{
		    int intVal=0;

            // A Long is narrowed with intValue, so values outside the int range wrap. For example
            // 4294967297L is written as 1.
            if (result instanceof Integer)
                intVal = ((Integer) result).intValue();
            else
                intVal = ((Long) result).intValue();
            UDRLMInfo.putIntOutputParamValue(lminfo, intVal, idx);
            break;
		}

       	case 3:
		{
            UDRLMInfo.putDoubleOutputParamValue(lminfo, (Double) result , idx);
            break;
		}
        case 4:
		{
            UDRLMInfo.putFloatOutputParamValue(lminfo, (Float) result, idx);
            break;
		}

		case 5:
        case 8:
		{
            // This is the inverse of the input conversion: 123.45 is written as the digits "12345"
            // with scale 2.
            String str = ((BigDecimal) result).unscaledValue().toString();
            int scale = ((BigDecimal) result).scale();
            UDRLMInfo.putDecString(lminfo,str, idx, scale);

            break;
		}

		case 7:
		{
            byte[] ba = JavaToIfxType.JavaToIfxDate((Date) result);
            UDRLMInfo.putParamValue(lminfo, ba, idx);
            break;
		}

   		case 10:
		{
            byte[] ba;
            if(result instanceof Time )
            {
                Time t = (Time)result;
                ba = JavaToIfxType.JavaToIfxDateTime(t);
            }
            else
            {
                Timestamp ts = (Timestamp)result;
                ba = JavaToIfxType.JavaToIfxDateTime(ts);
            }
            UDRLMInfo.putParamValue(lminfo, ba, idx);
            break;
		}
   		case 14:
		{
            int qual = UDRLMInfo.getIntervalQual(lminfo, idx);
			// Bits 4 to 7 of the qualifier give the start field. For example 0x35 gives (0x35 >>
			// 4) & 0x0f = 3, so a day-fraction interval is built.
			int start = ((qual >> 4) & 0x0f); 
			byte[] ba;

			// year/month qualifiers
			if ( start <= 2 ) {
				IntervalYM iym = new IntervalYM((String)result, (short)qual);
                ba = JavaToIfxType.JavaToIfxInterval(iym);
			}
			else {
				IntervalDF idf = new IntervalDF((String)result, (short)qual);
                ba = JavaToIfxType.JavaToIfxInterval(idf);
 			}

            UDRLMInfo.putParamValue(lminfo, ba, idx);
            break;
		}

		case 17:
		{
            byte[] ba = JavaToIfxType.JavaToIfxLongInt((Long)result);
            UDRLMInfo.putParamValue(lminfo, ba, idx);
            break;
		}

		case 19:
		case 20:
		case 21:
		case 22:
		{

			// build an IfxObject from the result and pass its bytes out
            JVP.traceable.tracePrint("JVP.JLM.PARAM", 
			4,"  >>  setRetAndOutputParams: "+ idx + 
				" result is " + result );

			UDREnv env = getUDREnv();
			String returnTypeName = null;
			if (idx == -1)
				returnTypeName = env.getReturnTypeName();

			if (paramTypeNames == null)
            	 paramTypeNames = env.getParamTypeName();

			if (idx >= 0)
			{
				JVP.traceable.tracePrint("JVP.JLM.PARAM", 4, " setRetAndOut OUT type " +
					paramTypeNames[idx]);
			} else {
				JVP.traceable.tracePrint("JVP.JLM.PARAM", 4, " setRetAndOut RET type " +
					returnTypeName);
			}

            Connection jdbcConn = ((UDREnvImpl)env).getJdbcConn();
			IfxDirectConnection idc = (IfxDirectConnection)jdbcConn;

			// log it
			Class cl;
			if ( idx >= 0 )
			{
				cl = params[idx].getClass();
				JVP.traceable.tracePrint("JVP.JLM.PARAM", 4, "  params["
					+ idx + "] is " +  cl.getName() );
			}

			IfxObject obj = null;

			String sqlTypeString = null;
			if (idx >= 0)
				sqlTypeString = paramTypeNames[idx];
			else  // return type
				if (returnTypeName != null)
					sqlTypeString = returnTypeName;
			JVP.traceable.tracePrint("JVP.JLM.PARAM", 4, " +++++ sqlTypeString "
				+ sqlTypeString);

			IfxConnection iconn = (IfxConnection)jdbcConn;

			// Arrays and Collections become a collection object built for code 19, rows and other
			// objects become code 22, and driver objects pass through unchanged. The SQL type name
			// is used whenever it is known.
			if (result instanceof java.sql.Array || result instanceof Collection) 
			{
				JVP.traceable.tracePrint("JVP.JLM.PARAM", 4, "Array/Collection param");

				obj = idc.makeInstanceFromIfxType(jdbcConn, (short)19);

				IfxCollection coll = (IfxCollection) obj;
                // the type map is set only after the IfxObject is instantiated
                obj.setTypeMap(idc.getTypeMap());
          
				if (sqlTypeString != null)
					coll.fromObject(result, sqlTypeString);
				else 
					obj.fromObject(result);
			} 
			else if (result instanceof IfxObject) 
			{
				JVP.traceable.tracePrint( "JVP.JLM.PARAM", 4, " IfxObject param");
				obj = (IfxObject) result;
			}
			else 
			{

				JVP.traceable.tracePrint( "JVP.JLM.PARAM", 4, " ~~~~~~~~~~~ userType/Struct param");

				obj = 	idc.makeInstanceFromIfxType( jdbcConn, (short)22);

                IfxRow row = (IfxRow) obj;

                // the type map is set only after the IfxObject is instantiated
                obj.setTypeMap(idc.getTypeMap());
          
				if (sqlTypeString != null)
					row.fromObject(result, sqlTypeString, iconn);
				else 
					obj.fromObject(result);
			}

			byte[] ba = null;
			try
			{
				ba = obj.toIfx();

				JVP.traceable.tracePrint("JVP.JLM.PARAM", 4, " ba is " + ba
					+ " ba.len is " + (ba == null ? 0 : ba.length));
			}catch (SQLException e) { e.printStackTrace(); throw e; }


			// When conversion yields no bytes, or the put reports a nonzero failure, the object is
			// nullified.
			int putFailed=0;

			if (ba != null)
            	putFailed = UDRLMInfo.putByteArrayOutputParamValue(lminfo, ba,  ba.length, idx);

			if ( ba == null || putFailed != 0 )
			{

				if (obj == null)
					obj = idc.makeInstanceFromIfxType( jdbcConn, (short)19);
				obj.nullify();
			
			}

			break;
		}
		case 40:
		case 41:
		{
			long udtPtr; 

			// The return value and output parameters have separate data handles. The stream writes
			// into the chosen handle, and the written length is then recorded for that index.
			if(idx == -1)
          		udtPtr = UDRLMInfo.getUDTRetDataHandle(lminfo);
			else
          		udtPtr = UDRLMInfo.getUDTArgDataHandle(lminfo, idx);

			IfmxSQLOutStream sqlOut = new IfmxSQLOutStream(dbaMonitor, udrConn, udtPtr);
			((SQLData)result).writeSQL(sqlOut);

			int len = sqlOut.length();
		
			UDRLMInfo.setUDTLength(lminfo, idx, len);

			break;
		
		}
		case 44:
		case 47: 
		{
			// The length is taken from the pointer's own written count and stored against its own
			// lminfo at index -1, whatever idx is.
			IfxDataPointer ret = (IfxDataPointer)result;
     		UDRLMInfo.setUDTLength(ret.lminfo, -1, ret.written);
			break;
		}

        case 45:
		{
            UDRLMInfo.putBooleanOutputParamValue(lminfo, 
				(Boolean)result, idx);
            break;
		}
		case 52:
		{
            long bintVal = ((Long) result).longValue();
            UDRLMInfo.putBigintOutputParamValue(lminfo, bintVal, idx);
            break;
		}
		case 101:
		case 102:
		{
			IfxLocator loc; 
            // Any result that is not the driver's Bblob is cast as a Cblob. The raw locator bytes
            // are what get written out.
            if(result instanceof IfxBblob)
                loc = ((IfxBblob)result).getLocator();
            else
                loc = ((IfxCblob)result).getLocator();

			IfxLoc l = new IfxLoc(loc);
            byte[] ba = l.getRawLocator();

            UDRLMInfo.putByteArrayOutputParamValue (lminfo, ba, ba.length, idx);
			break;
		}
		default:
			break;
  		} // end switch
	} // end setRetAndOutputParams()



	@Override
	public String toString()
	{
		return signature;
	}

	/**
	 * Formats a byte as two lowercase hex digits. For (byte)0xA7, (b >> 4) & 0x0f is 10, giving
	 * 'a', and b & 0x0f is 7, so the result is "a7". The masks discard sign extension.
	 */
	public String byteToHex(byte b)
	{
		char[] hexDigit =
		{
			'0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
		};
		char[] array = { hexDigit[(b >> 4) & 0x0f], hexDigit[b & 0x0f] };
		return new String(array);
	}

	/**
	 * Prints one line per byte as name[k] = 0x.. for trace levels above 5.
	 */
	public void printBytes(byte[] array, String name)
	{
		for (int k = 0; k < array.length; k++)
		{
			System.out.println(name + "[" + k + "] = " + "0x" + byteToHex(array[k]));
		}
	}

	private void setEnc()
	{
		// The encoding and locale are set only on a DBAThreadImpl, and gotEnc stays false
		// otherwise.
		if (Thread.currentThread() instanceof DBAThreadImpl)
		{
			DBAThreadImpl thr = (DBAThreadImpl) Thread.currentThread();
			// Rereading these on every invoke lets a later call pick up the thread's current
			// encoding and locale.
			dbEncoding = thr.getEncoding();
			dbLocale = thr.getLocale();
			gotEnc = true;
		}
		else
		{
			System.out.println("ERROR : Must be a DBAThread");
		}
	}

	/**
	 * Traces each value of the map at level 4, in the map's iteration order.
	 */
	private void dumpMap(Map map)
	{
            Collection collobj = map.values();

            if(collobj != null)
		{
            Iterator it = collobj.iterator();
            while(it.hasNext())
            {
                Object obj = it.next();
				JVP.traceable.tracePrint("JVP.JLM.PARAM", 4,
						"IfxComplexInput.getTypeClass: obj "
						+ obj.toString());
				}
		}
	}

} // SQLJParamImpl
