// Stand-in for Oracle WSM common logging: times calls into the metadata store and logs them at FINER.
package oracle.wsm.common.logging;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Call timer: {@link #start()} before a call, {@code finish} after it. Not thread-safe.
 */
public class CallLogger
{
    private final Logger logger;
    private long startNanos = System.nanoTime();

    public CallLogger(Logger logger)
    {
        this.logger = logger;
    }

    /** The logger for the calls made by a class: {@code <className>.calls}. */
    public static Logger getLogger(String className)
    {
        return Logger.getLogger(className + ".calls");
    }

    public void start()
    {
        startNanos = System.nanoTime();
    }

    /** Logs a call that returned nothing. */
    public void finish(Object target, String method, Object... args)
    {
        log(target, method, args, "");
    }

    /** Logs a call and its result. */
    public void finish(Object result, Object target, String method, Object... args)
    {
        log(target, method, args, " returned " + result);
    }

    private void log(Object target, String method, Object[] args, String outcome)
    {
        if (logger.isLoggable(Level.FINER))
        {
            long millis = (System.nanoTime() - startNanos) / 1000000L;
            logger.log(Level.FINER, target + "." + method + Arrays.deepToString(args) + outcome + " in " + millis + " ms");
        }
    }
}
