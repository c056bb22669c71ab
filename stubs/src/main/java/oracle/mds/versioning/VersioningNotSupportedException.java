// Stand-in for Oracle MDS (metadata services): versioning is unavailable (never raised by this store, which versions every document).
package oracle.mds.versioning;

import oracle.mds.exception.MDSException;

public class VersioningNotSupportedException extends MDSException
{
    public VersioningNotSupportedException(String key, String message)
    {
        super(key, message);
    }
}
