package informix.jvp;

/**
 * Build-time debug switches. HAND_OFF off: init runs at maximum priority.
 */
public final class Debug
{
    public static final boolean HAND_OFF = false;
}
