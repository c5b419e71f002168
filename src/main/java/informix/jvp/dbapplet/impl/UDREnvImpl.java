/*
 * Gives a Java UDR access to its native call context, identified by lminfo. The routine name,
 * parameter and return type names and locales are copied once from native C strings into byte
 * buffers and cached as Strings, while set-iteration state goes through to UDRLMInfo on each call.
 * It also holds a state object for the UDR, returns the global trace, log and property objects,
 * and lazily opens one JDBC connection per instance.
 */
package informix.jvp.dbapplet.impl;

import com.informix.udr.UDREnv;
import com.informix.udr.UDRLog;
import com.informix.udr.UDRTraceable;

import informix.jvp.JVP;
import informix.jvp.JVPProperties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class  UDREnvImpl implements UDREnv
{
    /**
     * Buffers are IDENTSIZE+1 bytes, so 256 with this value. copyCString returns how many of them
     * hold the string.
     */
    public static int IDENTSIZE = 255;


    private Object    udrState;
    public long      lminfo;
    private String    name;
    private String    paramTypeName [];
    private String    returnTypeName;
    private Connection jdbcConn = null;
	private String client_locale = null;
	private String db_locale = null;





    public UDREnvImpl(long lm)
    {
         lminfo = lm;
    }

	public static native int copyCString(long address, byte[] buf);
	public static native void copyCStringWithLen(long address, byte[] buf, int len);

    @Override
    public synchronized String getName()
    {
		if (this.name==null)
		{
			byte[] buf=new byte[IDENTSIZE+1];
			int len=copyCString(UDRLMInfo.getSQLName(lminfo), buf);
			// Decodes with the platform default charset, using only the len bytes that copyCString
			// reported.
			this.name= new String(buf,0,len);
		}
		return this.name;
	}

	/* Client and database locales are read once from the native context and cached. */
    @Override
    public String getClientLocale() {
    	if (this.client_locale==null)
    	{
    	    byte[] buf=new byte[IDENTSIZE+1];
    	    int len = copyCString(UDRLMInfo.getClientLocale(lminfo),buf);
    	    client_locale = new String(buf,0,len);
        }
        return client_locale;
    }

    @Override
    public String getDBLocale() {
    	if (this.db_locale==null)
    	{
    	    byte[] buf=new byte[IDENTSIZE+1];
    	    int len = copyCString(UDRLMInfo.getDBLocale(lminfo),buf);
    	    db_locale = new String(buf,0,len);
        }
        return db_locale;
    }

    @Override
    public synchronized String[] getParamTypeName()
    {
		if (this.paramTypeName==null)
		{
			// One buffer is reused for every parameter, which works because each new String copies
			// its bytes. A count of 0 gives an empty array that is still cached.
			int num=UDRLMInfo.getTotalParams(lminfo);
			byte[] buf=new byte[IDENTSIZE+1];
			this.paramTypeName= new String[num];
			for(int i=0; i< num; i++)
			{
				int len=copyCString(UDRLMInfo.getParamTypeName(lminfo, i), buf);
				this.paramTypeName[i] = new String(buf,0,len);
        	}    
		}
		return this.paramTypeName;
    }

    @Override
    public synchronized String getReturnTypeName()
    {
		if (this.returnTypeName==null)
		{
			byte[] buf=new byte[IDENTSIZE+1];
			int len=copyCString(UDRLMInfo.getReturnTypeName(lminfo), buf);
			this.returnTypeName = new String(buf,0,len);
		}
		return this.returnTypeName;
    }


    @Override
    public synchronized void setUDRState(Object state)
    {
        udrState = state;
    }

    @Override
    public synchronized Object getUDRState()
    {
        return udrState;
    }

   @Override
   public synchronized int getSetIterationState()
    {
        return UDRLMInfo.getSetIterationState(lminfo);
    }

   @Override
   public synchronized void setSetIterationIsDone(boolean done)
   {
		// The native side takes the flag as an int: true becomes 1 and false becomes 0.
		if (done)
       		UDRLMInfo.setSetIterationIsDone(lminfo, 1);
      	else 
       		UDRLMInfo.setSetIterationIsDone(lminfo, 0);
    }





    @Override
    public UDRTraceable getTraceable()
    {
        return(JVP.traceable);
    }



    @Override
    public UDRLog getLog()
    {
        return(JVP.log);
    }

	@Override
	public JVPProperties getProperties()
	{
	    return JVP.properties;
	}

	public Connection getJdbcConn() throws SQLException
	{
		if (jdbcConn == null)
			{
				// Trace options are appended only when the JVP trace level is above 0. Type
				// caching is appended when enabled in the properties.
				String url="jdbc:informix-direct::";
				if (JVP.traceable.traceLevel("JVP")>0)
					url+="tracefile=/tmp/jdbc.out;trace=200;";
				if (JVP.properties.getEnableTypeCache())
					url+="enable_type_cache=true";
			// After the first successful call, the same Connection object is returned every time.
			jdbcConn = DriverManager.getConnection(url);
			}
		return jdbcConn;
	}
}
