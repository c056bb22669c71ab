// Stand-in for Oracle MDS (metadata services): a disk failure while reading or writing a document.
package oracle.mds.persistence;

import oracle.mds.exception.MDSException;
import oracle.mds.exception.MDSExceptionKey;
import oracle.mds.naming.DocumentName;

public class MDSIOException extends MDSException
{
    private final DocumentName resource;

    public MDSIOException(DocumentName resource, Throwable cause)
    {
        super(MDSExceptionKey.IO_ERROR, "Store I/O failure on " + resource.getAbsoluteName() + ": " + cause, cause);
        this.resource = resource;
    }

    public DocumentName getResourceName()
    {
        return resource;
    }
}
