/*
 * Prints the given message to standard output and returns 1, or -1 if printing throws.
 */
package informix.jvp.impl;

public class JVPStartUpImpl
{
    public static int hello(String msg)
    {
      try{
        System.out.println("Java VM embedded okay:"+msg);
	return 1;
      }
    catch (Exception ex){
	return -1;
       }  // end catch
    }
}
