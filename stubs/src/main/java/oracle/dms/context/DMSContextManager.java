// Stand-in for Oracle DMS: no monitoring runtime runs here, so there is never an active execution context.
package oracle.dms.context;

public class DMSContextManager
{
    /** The active execution context: always null, as this process runs no DMS. */
    public static ExecutionContext getActiveContext()
    {
        return null;
    }
}
