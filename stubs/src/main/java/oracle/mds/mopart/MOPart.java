// Stand-in for Oracle MDS (metadata services): the (single) part of a metadata object, the key for version overrides.
package oracle.mds.mopart;

import java.util.function.Supplier;

import oracle.mds.versioning.VersionInfo;

public class MOPart
{
    private final Supplier<VersionInfo> versions;

    /** @param versions gives the version history of the owning object's document */
    public MOPart(Supplier<VersionInfo> versions)
    {
        this.versions = versions;
    }

    /** The version history, or null when the document has never been committed. */
    public VersionInfo getVersionInfo()
    {
        return versions.get();
    }
}
