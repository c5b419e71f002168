package informix.jvp;

/**
 * A named semaphore: P waits, V signals, statelessV signals without piling up.
 */
public interface Semaphore
{
    void P();

    void V();

    void statelessV();

    String getName();
}
