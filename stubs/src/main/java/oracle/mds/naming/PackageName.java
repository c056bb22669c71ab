// Stand-in for Oracle MDS (metadata services): the absolute name of a package, the folder of documents.
package oracle.mds.naming;

public class PackageName
{
    private final String name;

    private PackageName(String name)
    {
        this.name = name;
    }

    /** "/" (the root) or an absolute name that would be a valid document name. */
    public static PackageName createPackageName(String absoluteName) throws InvalidReferenceException
    {
        if (!"/".equals(absoluteName) && !DocumentName.isValidAbsoluteDocName(absoluteName))
        {
            throw new InvalidReferenceException("Invalid package name: " + absoluteName);
        }
        return new PackageName(absoluteName);
    }

    public String getAbsoluteName()
    {
        return name;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
