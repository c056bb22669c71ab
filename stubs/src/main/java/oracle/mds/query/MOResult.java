// Stand-in for Oracle MDS (metadata services): one document found by a query.
package oracle.mds.query;

import oracle.mds.naming.DocumentName;

public class MOResult
{
    private final DocumentName name;

    MOResult(DocumentName name)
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
