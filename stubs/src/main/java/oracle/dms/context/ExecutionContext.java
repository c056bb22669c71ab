// Stand-in for Oracle DMS: an execution context, identified by its ECID.
package oracle.dms.context;

public abstract class ExecutionContext
{
    /** The execution context ID. */
    public abstract String getIDasString();
}
