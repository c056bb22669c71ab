// Stand-in for Oracle MDS (metadata services): a handle to a stored document.
package oracle.mds.persistence;

import oracle.mds.naming.DocumentName;

public class PDocument
{
    private final DocumentName name;

    public PDocument(DocumentName name)
    {
        this.name = name;
    }

    public DocumentName getName()
    {
        return name;
    }

    @Override
    public String toString()
    {
        return name.toString();
    }
}
