package informix.jvp.dbapplet.impl;

/*
 * Native interface to the language manager (LM) context information
 * of a UDR.
 */

public class UDRLMInfo
{
  
   /* Native methods for managing the descriptors in the LM */
   public static native long getJavaLangStruct(long tcb);

   /**
    * Every method here is static native, so the class keeps no state of its own. A call throws
    * UnsatisfiedLinkError unless the native library is loaded in this VM. Handles are plain longs
    * that the Java side passes on without any check. A tcb and a UDR context pointer share the
    * type long, so pass the kind each parameter names.
    */
   public static native String getModuleName(long tcb);

   public static native String getProcOwner(long tcb);

   public static native String getSignature(long tcb);

   public static native int getTotalParams(long tcb);
    /* 
    *   Interface to UDRDBAContext to get number of
    * total parameters 
    */

   public static native int getNumOutput(long tcb);
    /* 
    *   Interface to UDRDBAContext to get number of
    * output parameters 
    */

   public static native boolean isOutputParameter(long tcb, int i);
    /* 
    * returns true if ith parameter is an outparameter
    */

   public static native boolean getClientSwapFlag(long tcb);
    /* 
    * returns true if shared memory across client is in 
    * different endian then the server
    */

   public static native boolean isSolano(long tcb);
   /* 
    *  returns true if this is a Solano engine 
    */

   public static native void getParamValue(long tcb,
					   int param,
					   byte[] barray,
					   int encLen[]);
   /* 
    * Gets ith parameter value
    */

   public static native void putParamValue(long tcb,
					   byte[] barray,
					   int ppos);
   /* 
    * Puts the value barray in the ppos parameter position
    */
   
   public static native boolean nullReturnPtr(long tcb, int ppos);
   /* 
    * true if ppos parameter is nullReturnPtr 
    */

   public static native int getMaxSmallIntValue();

   /**
    * Takes no handle, so it can be called when no UDR context is at hand.
    */
   public static native void mtLogPrint(String str);
    /* 
    *   Prints the message to the MT log
    */
   
   public static native void getSQLParamTypes(long tcb, int[] typeids, int i);
    /* 
    * This method will set up the array containing
    * SQL types of the UDR parameters.
    */

   public static native int getSQLRetType(long tcb, int i);
    /* 
    * Returns the SQL return type of the UDR
    */

   public static native int getSQLArgType(long tcb, int i);
    /* 
    * Returns the SQL type of the ith UDR argument
    */

   public static native long getTCB(long UDRCtxptr);

   /* 
    *    sets the pointer to the LM context data in the UDR context 
    */
   public static native Object udrContextOpenSetLMINfo(long methods,
						       DBAThreadImpl currentThread,
						       DBAMonitorImpl MTMonitor,
						       int threadUID);

   public static native DBAThreadImpl getDBAThread(long udrContextptr);

   public static native long getCurrentDatabase(long UDRContextptr);
   
   public static native long getClientLocale(long UDRContextptr);
   
   public static native long getDBLocale(long UDRContextptr);
   
   public static native long getCurrentUser(long UDRContextptr);
   
   public static native long getConnection(long UDRContextptr);
   
   public static native void close(long UDRContextptr);
   /* 
     Closes the context*/

   public static native long getDBAppletArgsAsHandle(long UDRContextptr);
    
   public static native long getSignatureAsHandle(long UDRContextptr);

   public static native long getParamTypeName(long UDRContextptr,
					      int i);

   public static native int getParamMaxLength(long UDRContextptr,
					      int i);
   /* 
    * Gets the maximum length of parameter i
    */

   public static native int getNumReturn(long UDRContextptr);

   /**
    * These names come back as long handles, not Strings, unlike getModuleName and getSignature,
    * which take a tcb and return a String.
    */
   public static native long getReturnTypeName(long UDRContextptr);

   public static native long getSQLName(long UDRContextptr);

   public static native int getSetIterationState(long UDRContextptr);

   public static native void setSetIterationIsDone(long UDRContextptr,
					  int paramVal);
   /**
    * This will set the state of the set iteration
    */

   public static native int addJarToList(String JarPath,
					  long UDRContextptr);
   
   public static native int renameJarInList(String oldName,
					    String newName,
					    long UDRContextptr);

   public static native int addJarReferenceToList(String JarPath,
						  long UDRContextptr,
						  int installTimeStamp);

   /**
    * Argument order is jar path, context, timestamp; getJarRemoveFlag takes the same three in a
    * different order.
    */
   public static native int setJarRemoveFlag(String JarPath,
						  long UDRContextptr,
						  int installTimeStamp);

   public static native int setNewPathFlag(String JarPath,
					   long UDRContextptr);

 
   /**
    * Takes an install timestamp, which setNewPathFlag does not.
    */
   public static native boolean getNewPathFlag(String JarPath,
					       long UDRContextptr,
					       int installTimeStamp);

   /**
    * Argument order here is context, timestamp, jar name, not the path-first order of
    * setJarRemoveFlag.
    */
   public static native boolean getJarRemoveFlag(long UDRContextptr,
						 int installTimeStamp,
						 String jarName);
						 
   public static native int setUDTCacheCleanFlag(long UDRContext_ptr);

   public static native boolean getUDTCacheCleanFlag(long UDRContext_ptr);

   
   public static native int getIntervalQual(long UDTData_ptr, 
					    int ith_arg);
   /**
    * Get the interval qualifier of the ith argument
    */
   public static native int getUDTLength(long UDTData_ptr, int i);

   
   public static native void setUDTLength(long UDTData_ptr, int i, int len);

   public static native boolean isTypeDistinct(long UDTData_ptr,
					       int entry);

   public static native long getTypeByName(String str);
   
   public static native int  getNumRows(long udrContextptr);
   
   /**
    * optionCount is an array so that native code can hand back a count alongside the returned
    * long.
    */
   public static native long ggetEnv(long udrContextptr,
				     String vm_args,
				     int[] optionCount);
   
   public static native Object setUDRContext(long udrContextptr,
					     PerJavaUDRContext perContext);
   /**
    * Sets the PerJavaUDRContext passed in back to the UDRDBAContext in the LM 
    * @param  udrContextptr current LM context pointer 
    * @param  perContext a PerJavaUDRContext
    */
   
   public static native PerJavaUDRContext getUDRContext(long udrContextptr);
   /**
    * returns a PerUDRContext associated with the UDRDBAContext marked by the passed 
    * in pointer  
    * @param  udrContextptr current LM context pointer 
    *
    */
   
   public static native boolean noShareJThread(long udrContextptr);
   
   public static native long getJdr(long udrContextptr);
   
   public static native boolean alreadyInTransaction(long udrContextptr);
   
   /**
    * dst is a long array so native code can write the pointer read into it; the int return is a
    * separate result.
    */
   public static native int readPointer(long Context_ptr, 
					long[] dst,
					int ith_arg);
   

   
   public static native int writePointer(long Context_ptr,
					 long data,
					 int i_element);
   

   public static native String getParamValueAsString(long UDRData_ptr,
						     int i,
						     int[] scale);
   /**
    * Get the ith parameter value as a string
    * @return parameter value as a string
    * @param  UDRData_ptr udr lm context pointer
    * @param  i parameter number
    * @param  scale int array that receives the scale of the returned digits
    */
   public static native void putDecString(long UDRData_ptr,
					  String value,
					  int i,
					  int scale);
   

public static native long getUDTArgDataHandle(long UDRData_ptr,
					      int entry);       

   
public static native long getUDTRetDataHandle(long obj_ptr);       

public static native int[] getColTypeids(long context);

public static native int convertColData(byte[][] col_data,
					long context);

public static native int convertPrepData(byte[][] col_data,
					 long context);

public static native int getSingleColTypeid(long context,
					    int i);

public static native int convertSingleColData(byte[][] col_data,
					      long context,
					      int i);

public static native int convertSinglePrepData(byte[] col_data,
					       long context,
					       int i);

/**
 * lengthArray lets native code hand back a length with the returned long.
 * getStringInputParamValue_fast instead takes a byte array and its length and returns an int.
 */
public static native long getStringInputParamValue(long Context_ptr,
						   int i_element,
						   int[] lengthArray); 

public static native int getStringInputParamValue_fast(long Context_ptr,
						   int i_element,
						   byte[] buf,
						   int bufLen);
 
private static native byte[] getStringInputParamValue0(long context,
				       int i);

/**
 * The int, short, bigint and boolean getters take no isNull array; only the double and float
 * getters do.
 */
public static native int getIntInputParamValue(long Context_ptr, 
					       int i_element);

public static native short getShortInputParamValue(long Context_ptr, 
						   int i_element);

public static native long getBigintInputParamValue(long Context_ptr, 
						   int i_element);

/**
 * isNull is an array so native code can mark a NULL apart from the returned double.
 */
public static native double getDoubleInputParamValue(long Context_ptr, 
						     boolean[] isNull,
						     int i_element);
public static native float getFloatInputParamValue(long Context_ptr, 
						   boolean[] isNull,
						   int i_element);

/**
 * Returns int although putBooleanOutputParamValue takes a boolean; the Java side does no mapping
 * between the two.
 */
public static native int getBooleanInputParamValue(long Context_ptr, 
						   int i_element);

/**
 * Puts the string into the context as the i_element parameter
 *
 * @param  Context_ptr Services context pointer
 * @param  outputVal string that is to be put as a parameter in the context 
 * @param  i_element ith element
 */
public static native void putStringOutputParamValue(long Context_ptr,
						    String outputVal, 
						    int i_element);
/**
 * Similar to the putStringOutputParamValue except that the string passed 
 * in is already encoded in a byte array
 *
 * @param  Context_ptr Services context pointer
 * @param  barray a byte array containing the encoded string
 * @param  outputValLen length of the encoded string
 * @param  i_element ith element
 */
public static native void putStringOutputParamValue_enc(long Context_ptr,
							byte[] barray,
							int outputValLen, 
							int i_element);		

/**
 * Of the put...OutputParamValue methods, only this one returns a value; the others return void.
 */
public static native int putByteArrayOutputParamValue(long Context_ptr,
						      byte[] outputVal,
						      int noBytes,
						      int i_element);

public static native void putIntOutputParamValue(long Context_ptr,
						 int outputVal, 
						 int i_element);

public static native void putShortOutputParamValue(long Context_ptr,
						   short outputVal, 
						   int i_element);

public static native void putBigintOutputParamValue(long Context_ptr,
						    long outputVal, 
						    int i_element);

public static native void putDoubleOutputParamValue(long Context_ptr,
						    double outputVal, 
						    int i_element);

public static native void putFloatOutputParamValue(long Context_ptr,
						   float outputVal, 
						   int i_element);

public static native void putBooleanOutputParamValue(long Context_ptr,
						     boolean outputVal, 
						     int i_element);

/**
 * Each value type below has a Swap and a plain form with the same signature. The Java side never
 * chooses between them; the caller does, and getClientSwapFlag is the byte-order flag this class
 * offers. Read methods take an array so native code can write the value into it.
 */
public static native int readIntSwap(long context,  
					     int[] dst,
					     int offset);

public static native int writeIntSwap(long context,
					      int data,
					      int offset);
    
public static native int readInt(long context,
					 int[] dst,
					 int offset);

 public static native int writeInt(long context,
					  int data,
					  int offset);

/**
 * The ...ToByteArray forms take a Java byte array in place of a native handle, even where that
 * array is named context, so they write into Java memory.
 */
public static native int writeIntToByteArray(byte[] dst,
					    int  data,
					    int offset);

public static native int readShortSwap(long context,  
					     short[] dst,
					     int offset);

public static native int writeShortSwap(long context,
					      short data,
					      int offset);

public static native int readShort(long context,
					 short[] dst,
					 int offset);

public static native int writeShort(long context,
					  short data,
					  int offset);
public static native int writeShortToByteArray(byte[] dst,
					       short  data,
					       int offset);

public static native int readFloatSwap(long context,  
				       float[] dst,
				       int offset);

public static native int writeFloatSwap(long context,
					      float data,
					      int offset);

public static native int readFloat(long context,  
				       float[] dst,
				       int offset);

public static native int writeFloat(long context,
					      float data,
					      int offset);
public static native int writeFloatToByteArray(byte[] context,
					      float data,
					      int offset);

public static native int readDoubleSwap(long context,  
				       double[] dst,
				       int offset);

public static native int writeDoubleSwap(long context,
					      double data,
					      int offset);

public static native int readDouble(long context,  
				       double[] dst,
				       int offset);

public static native int writeDouble(long context,
					      double data,
					      int offset);
public static native int writeDoubleToByteArray(byte[] context,
					      double data,
					      int offset);

/**
 * Takes a byte array where writeString takes a String, so a caller wanting text must build the
 * String from those bytes.
 */
public static native int readString(long context,
						    byte[] src,
						    int offset,
						    int len);

public static native int writeString(long context,
						    String src,
						    int offset,
						    int len);


public static native int readBoolean(long context,
				     boolean[] src,
				     int offset);

public static native int writeBoolean(long context,
				      boolean src,
				      int offset);

public static native int readBigintSwap(long context,  
				       long[] dst,
				       int offset);

public static native int writeBigintSwap(long context,
					      long data,
					      int offset);

public static native int readBigint(long context,  
				       long[] dst,
				       int offset);

public static native int writeBigint(long context,
					      long data,
					      int offset);
public static native int writeBigintToByteArray(byte[] context,
					      long data,
                                              int offset);

/**
 * Methods to read/write long values to byte[].
 */
public static native int readLongSwap(long context,
				      byte[] dst,
				      int offset);

public static native int writeLongSwap(long context,
				       byte[] src,
				       int offset);
/**
 * Unlike readBigint with its long array, the Long, BigDecimal and Date forms move raw bytes
 * through a byte array.
 */
public static native int readLong(long context,
				      byte[] dst,
				      int offset);

public static native int writeLong(long context,
				       byte[] src,
				       int offset);
public static native int  writeLongToByteArray(byte[] context,
				       byte[] src,
					       int offset);
/*
 * Methods to read/write BigDecimal values to byte[].
 */
public static native int readBigDecimalSwap(long context,
				        byte[] dst,
				        int offset);
public static native int writeBigDecimalSwap(long context,
				         byte[] src,
					 int offset);
public static native int readBigDecimal(long context,
				        byte[] dst,
				        int offset);
public static native int writeBigDecimal(long context,
				         byte[] src,
					 int offset);
public static native int writeBigDecimalToByteArray(byte[] context,
				         byte[] src,
                                         int offset);
public static native int readDateSwap(long context,
				              byte[] dst,
				              int offset);
public static native int writeDateSwap(long context,
				               byte[] src,
					       int offset);
public static native int readDate(long context,
				       byte[] dst,
				       int offset);
public static native int writeDate(long context,
				        byte[] src,
					int offset);

public static native int writeDateToByteArray(byte[] dst,
				        byte[] src,
                                        int offset); 
public static native int readBlob(long context,
				  byte[] dst,
				  int offset);

public static native int writeBlob(long context,
				   byte[] src,
				   int offset);

public static native int readBytes(long context,
				   byte[] dst,
				   int offset,
				   int len);

public static native int writeBytes(long context,
				    byte[] src,
				    int offset,
				    int len);
/**
 * Returns void, unlike the other ...ToByteArray writers, so no status comes back.
 */
public static native void writeTimestampToByteArray(byte[] context,
				    byte[] src,
				    int offset,
				    int len);
public static native int  writeTimestamptoBytesSwap(long context,
				    byte[] src,
				    int offset,
				    int len);

public static native int  writeTimestamptoBytes(long context,
				    byte[] src,
				    int offset,
				    int len);

public static native int readIntervalSwap(long context,
				      byte[] src,
				      int offset);

public static native int readInterval(long context,
				      byte[] src,
				      int offset);

/**
 * The single-column getters below return primitives with no null flag; this is the call in this
 * class that reports a NULL column.
 */
public static native boolean isColDataNull(long context,
					   int  i);

public static native int convertSingleIntColData(long context,
						 int  i);

public static native int convertSingleBooleanColData(long context,
						   int  i);

public static native short convertSingleShortColData(long context,
						      int  i);

/**
 * length is an array so native code can hand back a length with the returned long.
 */
public static native long convertSingleStringColData(long context,
						      int  i,
						      int[] length);

public static native void convertSingleVarCharColData(long context,
					       int  i,
					       byte[] barray);	

public static native void convertSingleDateColData(long context,
					       int  col_index,
					       byte[] bytearr); 
public static native double convertSingleDoubleColData(long context,
							int  col_index);	

public static native float convertSingleFloatColData(long context,
                                                           int  col_index);

public static native void convertSingleInt8ColData(long context,
                                                           int  col_index,
                                                           byte[] bytearr);

public static native long convertSingleBigintColData(long context,
						       int  col_index);

public static native void convertSingleDecimalColData(long context,
					 int  col_index,
					 byte[] bytearr);

public static native int convertSingleDatetimeColData(long context,
					 int  col_index,
					 byte[] bytearr);

public static native long getUDTColDataHandle(long obj_ptr,
			    int i);


   public static native byte[] fillColArray(long context,
                                         int i,
                                         byte[] retObjArr,
                                         int len);

public static native int getColLen(long context,
			           int ith_arg);

public static native void setbaLen(long context,
			      int ith_arg,
			      int len);

public static native int convertSingleFixedUDTColData(long ctx,
			    int i,
			    byte[] data);
   
public static native int setJdrColVal(long ctx,
			 int this_col,
			 byte[] nullOb,
			 int len,
			 String method);

public static native void doubleToByteArray(long ctx,
		       int this_col,
		       byte[] barr,
		       double value,
		       String method);

public static native void floatToByteArray(long ctx,
		       int this_col,
		       byte[] barr,
		       float value,
		       String method);

/**
 * releaseArrayRef takes the same array together with a long of the kind this returns, so keep both
 * to hand the reference back.
 */
public static native long getArrayRef(byte[] nullOb);
		       
public static native void releaseArrayRef(byte[] nullOb,
					long blob_ref);

public static native void setReturnIsNull(long context);    


}
