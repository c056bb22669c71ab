// Stand-in for Oracle MDS (metadata services): a pending document that cannot be stored (it has no root element).
package oracle.mds.core;

import oracle.mds.exception.MDSException;
import oracle.mds.exception.MDSExceptionKey;
import oracle.mds.naming.DocumentName;

public class ValidationException extends MDSException
{
    private final DocumentName name;

    public ValidationException(String name)
    {
        super(MDSExceptionKey.INVALID_DOCUMENT, "Metadata object " + name + " has no root element");
        this.name = new DocumentName(name);
    }

    public DocumentName getMOName()
    {
        return name;
    }
}
