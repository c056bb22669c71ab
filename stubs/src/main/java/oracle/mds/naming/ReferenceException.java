// Stand-in for Oracle MDS (metadata services): base of the errors about document and package names.
package oracle.mds.naming;

import oracle.mds.exception.MDSException;

public class ReferenceException extends MDSException
{
    public ReferenceException(String key, String message)
    {
        super(key, message);
    }
}
