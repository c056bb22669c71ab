// Stand-in for Oracle JPS runtime: runs privileged actions on behalf of the host server.
package oracle.security.jps.internal.api.runtime;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

public interface ActionExecutor
{
    /** Runs the action; a checked exception it throws arrives wrapped in a PrivilegedActionException. */
    <T> T execute(PrivilegedExceptionAction<T> action) throws PrivilegedActionException;
}
