// Stand-in for Oracle MDS (metadata services): a name that is not valid or names no document.
package oracle.mds.naming;

import oracle.mds.exception.MDSExceptionKey;

public class InvalidReferenceException extends ReferenceException
{
    public InvalidReferenceException(String message)
    {
        super(MDSExceptionKey.INVALID_NAME, message);
    }
}
