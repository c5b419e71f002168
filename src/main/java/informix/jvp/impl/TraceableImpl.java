/*
 * Implements zone-based tracing, where a static table maps dotted zone names to integer levels.
 * The table is filled by parsing a "zone=level,..." string in zoneTabInit or by traceSet.
 * tracePrint looks up a zone's level, falling back to ever-shorter dotted prefixes, and writes to
 * this instance's PrintWriter only when that level is nonzero and at least the requested level.
 * The int-flag overloads all resolve to one fixed zone through flagToZone. The zone table, verbose
 * flag and service are static, so every instance shares them.
 */
package informix.jvp.impl;

import informix.jvp.JVP;
import informix.jvp.JVPService;
import informix.jvp.Traceable;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class TraceableImpl implements Traceable
{
	/**
	 * Set by setService; while null, byte-array traces go only to the hex dump.
	 */
	private static JVPService traceService = null; 
	private static boolean    verbose = true;
	/**
	 * Stays null until zoneTabInit or traceSet runs, and while null traceLevel reports 0 for every
	 * zone.
	 */
	private static Hashtable  zoneTable = null;
	/**
	 * Marked transient, so Java serialization leaves the stream out.
	 */
	private transient PrintWriter traceStream;


    public TraceableImpl()
    {
		traceStream = JVP.log.outStream();
    }

    public TraceableImpl(PrintWriter traceStream)
    {
		this.traceStream = traceStream;
    }

	public void resetTraceStream (PrintWriter traceStream)
	{
		this.traceStream = traceStream;
	}

	/**
	 * Each call with a non-null string replaces the whole table. Both '=' and ',' are delimiters,
	 * so tokens are read in zone/level pairs; for example "JVP=2,JVP.X=q" stores JVP as 2 and logs
	 * the second pair as badly formatted.
	 */
	public static void zoneTabInit(String inStr)
	{
		if (inStr == null) {
			JVP.log.log("TraceableImpl: trace settings property is null");
			return;
		}

		zoneTable = new Hashtable(128);
		
		StringTokenizer tok = new StringTokenizer(inStr, "=,");

		while (tok.hasMoreTokens()) {
			String zone = tok.nextToken();

			try {
				// With an odd number of tokens the last zone has no level, so this throws
				// NoSuchElementException; that is logged and the loop ends because no tokens
				// remain.
				String levelStr = tok.nextToken().trim();
				Integer level;

				try {
					level = Integer.valueOf(levelStr);
				} catch (NumberFormatException nfe) {
					// A non-numeric level becomes -1 so the negative check below rejects it along
					// with real negative values.
					level = new Integer(-1);
				}

				if (level.intValue() < 0) {
					JVP.log.log("TraceableImpl: Poorly formatted trace " +
						       "zone settings:" +zone+" = "+levelStr);
					continue;
				}

				// Else valid zone, level so add into hash table
				zoneTable.put(zone, level);				
			}
			catch (NoSuchElementException nse) {
				JVP.log.log("TraceableImpl: Poorly formatted trace " +
					    "zone settings:" + inStr);
			}
		}
			
	}

	/**
	 * Integer.valueOf throws NumberFormatException on non-numeric text. Zero or less turns verbose
	 * off for all instances, for a TraceStreamImpl stream and for JVP.log.
	 */
	public void setVerbose(String inStr)
	{
		if (inStr == null)
			return;

		int setting = Integer.valueOf(inStr).intValue();

		if (setting <= 0)
			verbose = false;
		else
			verbose = true;

		if (traceStream instanceof TraceStreamImpl)
			((TraceStreamImpl)traceStream).setVerbose(verbose);
		JVP.log.setVerbose(verbose);
	}

	public void setTimeStampFormat(String inStr)
	{
		 JVP.log.setTimeStampFormat(inStr);
	}

	/**
	 * The flag is ignored, so every int-flag overload traces the zone "JVP.JavaAPI".
	 */
	public String flagToZone(int     flag)
	{
		return("JVP.JavaAPI");
	}

	/**
	 * Drops the last dotted component, e.g. "a.b.c" gives "a.b" and "a" gives null, which ends the
	 * prefix fallback in traceLevel.
	 */
	public String stripZone(String zone)
	{
		int    ind       = zone.lastIndexOf('.');
		String superZone = null;

		if (ind < 0)
			superZone = null;
		else
			superZone = zone.substring(0, ind);

		return(superZone);
	}

	public void tracePrint(int flag, int level, String outStr)
	{
		tracePrint( flagToZone(flag), level, outStr);
	}

	public void tracePrint(int flag, int level, byte[] outStr)
	{
		tracePrint( flagToZone(flag), level, outStr);
	}

	public int traceLevel(int flag)
	{
		return( traceLevel(flagToZone(flag)) );
	}

	/**
	 * Always reports success.
	 */
	public boolean traceSet(int flag, int level)
	{
		traceSet(flagToZone(flag), level);
		return(true);
	}

	public void traceFile(PrintWriter stream)
	{
		traceStream = stream;
	}

	public PrintWriter traceFile()
	{
		return(traceStream);
	}

	/**
	 * Returns 0 with no table, -1 when neither the zone nor any dotted prefix of it is stored,
	 * else the stored level. With {JVP=3}, "JVP.JavaAPI" misses, is stripped to "JVP" and yields
	 * 3.
	 */
	public int traceLevel(String zone)
	{
		Integer level;

		if (zoneTable == null) {
			return(0);
		}

		level = (Integer) zoneTable.get(zone);

		// If zone name not found, then if non-null strip off the subzone
		// to see if the superzone has been defined, etc.

		while ( (level == null) && (zone != null) ) {
			zone = stripZone(zone);

			if (zone == null)
				break;

			level = (Integer) zoneTable.get(zone);
		}

		// A no-match can return 0 b/c if zone doesn't exist or if
		// there is no tracing turned on so return -1 for not defined
		if (level == null)
			return(-1);
		else 
			return(level.intValue());
	}

	public void traceSet(String zone, int traceLev)
	{
		if (zoneTable == null)
			zoneTable = new Hashtable(128);
		
		
		Integer level = new Integer(traceLev);
		zoneTable.put(zone, level);
	}

	public void tracePrint(String zone, int level, String outStr)
	{
        int traceLev;
        try
        {
            traceLev = traceLevel(zone);

            // A level of 0 silences the zone, while an undefined zone (-1) prints only for
            // requested levels of -1 or lower. With a zone set to 2, level 1 prints and level 3
            // does not.
            if ((traceLev != 0) && (traceLev >= level))
            {
				if (verbose)
					this.traceStream.println( "Trace: " + zone + ": "
											  + outStr );
				else
					this.traceStream.println( outStr );
            }
        }
        catch(Throwable th)
        {
            // Any failure, including a null traceStream, is caught here so tracing never throws to
            // the caller.
            th.printStackTrace();
        }
	}

	//
	// Prints out the byte array passed in by calling another func.
	//
	public void tracePrint(String zone, int level, byte[] outByte)
	{
        int traceLev;

        // Unlike the String overload, this path has no catch of its own around the lookup.
        traceLev = traceLevel(zone);

        if ((traceLev != 0) && (traceLev >= level))
        {
			// 'H' selects the hex-only layout; only 'b' or 'B' would add an ASCII column.
			dumpByteArray(outByte, 'H');

			if (traceService != null)
				traceService.addToQueue( "Trace: " + zone + ": "
											  + Arrays.toString(outByte));

			return;			
        }
	}

	public void setService(JVPService service)
	{
		traceService = service;
	}

	public String toString()
	{
		if (zoneTable == null)
			return("zone table uninitialized");
		else
			return(zoneTable.toString());
	}


	
  ///////////////////////////////////////////////////////////////////////
  //    The following method dumps the byte array to the trace stream
  ///////////////////////////////////////////////////////////////////////
  private void dumpByteArray(byte[] byteData, char format)
  {
    // Hex-only rows hold 22 bytes, while ASCII mode uses 16 bytes so both columns fit.
    boolean hexOnly = true;
    int bytesDisplayed = 22;
    StringBuffer strAscii = null;
    StringBuffer strHex = null;

    if (format == 'b' || format == 'B')
    {
      hexOnly = false;
      bytesDisplayed = 16;
      strAscii = new StringBuffer(bytesDisplayed);
    }
    strHex = new StringBuffer(bytesDisplayed*4);

    try
    {
      if (hexOnly == true)
      {
        traceStream.println("=================================-========================================");
        traceStream.println("Index:   Hex:");
      }
      else
      {
        traceStream.println("========================================================      ================");
        traceStream.println("Index:   Hex:                                                 Ascii:");
      }

      if (byteData == null)
      {
        traceStream.println("   ***** NULL data *****  ");
        return;
      }

      int size = byteData.length;
      int j = 0;
      // j is the position within the current row; setting it to -1 at a row end lets the loop
      // increment restart it at 0.
      for (int i = 0; i < size; i++,j++)
      {
        Byte byteValue = new Byte(byteData[i]);
        int intValue = byteValue.intValue();

        if (j == 0)
        {
          // Each row starts with its byte offset padded to four hex digits, e.g. i=22 gives
          // "0x0016:  ".
          strHex.append("0x");
          if (i < 16)
            strHex.append("000");
          else if (i < 256)
            strHex.append("00");
          else if (i < 4096)
            strHex.append("0");

          strHex.append(Integer.toHexString(i));
          strHex.append(":  ");
        }

        // Masking maps a signed byte such as -1 to 255, so it prints as "ff" rather than a
        // sign-extended value.
        intValue = intValue & 0xFF;
        if (intValue < 16)
          strHex.append("0");

        strHex.append(Integer.toHexString(intValue));
        strHex.append(" ");

        if (hexOnly == false)
        {
          // The ascii
          intValue = intValue & 0xFF;
          // Only printable ASCII 32 to 126 is shown as itself, and every other byte appears as
          // '.'.
          if (intValue >= 32 &&
              intValue <= 126)
          {
            Character charValue = new Character((char)intValue);
            strAscii.append(charValue.toString());
          }
          else
            strAscii.append(".");
        }

        if (j == bytesDisplayed-1)
        {
          traceStream.print(strHex.toString());

          strHex = new StringBuffer(bytesDisplayed*4);

          if (hexOnly == false)
          {
            traceStream.print("     ");
            traceStream.print(strAscii.toString());

            strAscii = new StringBuffer(bytesDisplayed);
          }

          traceStream.println("");
          j = -1;
        }
      }

      // Prints whatever hex text is left for the final, partly filled row.
      if (j > -1)
      {
        traceStream.print(strHex.toString());

        if (hexOnly == false)
        {
          // a hex character takes 3 spaces. Hence print three extra spaces
          for ( ; j < bytesDisplayed; j++)
            traceStream.print("   ");

          traceStream.print("     ");
          traceStream.print(strAscii.toString());
        }
      }
      
      traceStream.println("");

      if (hexOnly == true)
        traceStream.println("==========================================================================");
      else
        traceStream.println("==============================================================================");

      traceStream.println("");
    }
    catch (Exception e)
    {
      // The notice goes to the trace stream, while printStackTrace writes the details to standard
      // error.
      traceStream.println("Exception in tracePrint(bytearray)");
      e.printStackTrace();
    }
  }

}
