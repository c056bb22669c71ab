// Stand-in for Oracle MDS (metadata services): a handle to a package (a folder of documents).
package oracle.mds.persistence;

import oracle.mds.naming.PackageName;

public class PPackage
{
    private final PackageName name;

    public PPackage(PackageName name)
    {
        this.name = name;
    }

    public PackageName getName()
    {
        return name;
    }

    @Override
    public String toString()
    {
        return name.toString();
    }
}
