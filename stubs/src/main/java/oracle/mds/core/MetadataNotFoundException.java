// Stand-in for Oracle MDS (metadata services): no document (or version) of that name exists.
package oracle.mds.core;

import oracle.mds.exception.MDSException;
import oracle.mds.exception.MDSExceptionKey;

public class MetadataNotFoundException extends MDSException
{
    public MetadataNotFoundException(String name)
    {
        super(MDSExceptionKey.DOCUMENT_NOT_EXIST, "Metadata object " + name + " does not exist");
    }
}
