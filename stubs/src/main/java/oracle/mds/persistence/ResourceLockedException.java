// Stand-in for Oracle MDS (metadata services): a document locked by another writer (never raised: the store serializes writes).
package oracle.mds.persistence;

import oracle.mds.naming.DocumentName;

public class ResourceLockedException extends MDSIOException
{
    public ResourceLockedException(DocumentName resource, Throwable cause)
    {
        super(resource, cause);
    }
}
