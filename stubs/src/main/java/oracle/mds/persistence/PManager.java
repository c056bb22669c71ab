// Stand-in for Oracle MDS (metadata services): hands out handles to stored documents and packages.
package oracle.mds.persistence;

import java.io.FileNotFoundException;
import java.util.function.Predicate;

import oracle.mds.naming.DocumentName;
import oracle.mds.naming.PackageName;

public class PManager
{
    private final Predicate<String> isStored;

    /** @param isStored tells whether a document of that absolute name is committed */
    public PManager(Predicate<String> isStored)
    {
        this.isStored = isStored;
    }

    public PDocument getDocument(PContext context, DocumentName name) throws MDSIOException
    {
        if (!isStored.test(name.getAbsoluteName()))
        {
            throw new MDSIOException(name, new FileNotFoundException(name.getAbsoluteName()));
        }
        return new PDocument(name);
    }

    /** A handle, whether the package exists or not. */
    public PPackage getPackage(PContext context, PackageName name)
    {
        return new PPackage(name);
    }
}
