// Stand-in for Oracle MDS (metadata services): a handle naming one document.
package oracle.mds.core;

import oracle.mds.naming.DocumentName;

public class MOReference
{
    private final DocumentName name;

    MOReference(DocumentName name)
    {
        this.name = name;
    }

    public DocumentName getMOName()
    {
        return name;
    }

    @Override
    public String toString()
    {
        return name.toString();
    }
}
