// Stand-in for Oracle MDS (metadata services): another session committed a change to a document this session changes.
package oracle.mds.core;

import oracle.mds.exception.MDSException;
import oracle.mds.exception.MDSExceptionKey;
import oracle.mds.naming.DocumentName;

public class ConcurrentMOChangeException extends MDSException
{
    private final MOChange change;

    public ConcurrentMOChangeException(String name)
    {
        super(MDSExceptionKey.CONCURRENT_CHANGE, "Metadata object " + name + " was changed by another session");
        change = new MOChange(new MOReference(new DocumentName(name)));
    }

    public MOChange getConflictingChange()
    {
        return change;
    }
}
