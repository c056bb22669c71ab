// Stand-in for Oracle MDS (metadata services): a document of that name already exists.
package oracle.mds.core;

import oracle.mds.exception.MDSException;
import oracle.mds.exception.MDSExceptionKey;

public class MetadataExistsException extends MDSException
{
    public MetadataExistsException(String name)
    {
        super(MDSExceptionKey.DOCUMENT_EXISTS, "Metadata object " + name + " already exists");
    }
}
