package informix.jvp.dbapplet;

/**
 * A thread that runs routines; its id prefixes log lines as "T#<id>".
 */
public interface DBAThread
{
    int getThreadUID();
}
