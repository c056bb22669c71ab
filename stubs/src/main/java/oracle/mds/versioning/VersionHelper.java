// Stand-in for Oracle MDS (metadata services): reads the version history of a metadata object's part.
package oracle.mds.versioning;

import oracle.mds.mopart.MOPart;

public class VersionHelper
{
    /** The history of the part's document, or null for a document never committed. */
    public static VersionInfo getVersionInfo(MOPart part)
    {
        return part.getVersionInfo();
    }
}
