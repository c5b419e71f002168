package informix.jvp;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The current time as text, put in front of lines written to a trace file.
 */
public class TimeStamp
{
    public static String now()
    {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(new Date());
    }
}
