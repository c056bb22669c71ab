// Stand-in for Oracle ADF: the per-thread ADF context that a call runs in.
package oracle.adf.share;

public class ADFContext
{
    private static final ThreadLocal<ADFContext> CURRENT = new ThreadLocal<ADFContext>();

    /**
     * Installs a fresh context for the current thread and returns the previous one, or null.
     * The arguments are not used by this stand-in.
     */
    public static ADFContext initADFContext(Object arg0, Object arg1, Object arg2, Object arg3)
    {
        ADFContext previous = CURRENT.get();
        CURRENT.set(new ADFContext());
        return previous;
    }

    /** Restores a context returned by {@link #initADFContext}; null clears the thread's context. */
    public static void resetADFContext(ADFContext context)
    {
        if (context == null)
        {
            CURRENT.remove();
        }
        else
        {
            CURRENT.set(context);
        }
    }
}
