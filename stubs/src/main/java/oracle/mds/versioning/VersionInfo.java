// Stand-in for Oracle MDS (metadata services): the version history of a document as seen from one metadata object.
package oracle.mds.versioning;

import java.util.List;

public class VersionInfo
{
    private final Version shown;
    private final List<Version> versions;

    public VersionInfo(Version shown, List<Version> versions)
    {
        this.shown = shown;
        this.versions = List.copyOf(versions);
    }

    /** The version the metadata object shows. */
    public Version getVersion()
    {
        return shown;
    }

    /** Every stored version, ascending by number. */
    public List<Version> listVersions()
    {
        return versions;
    }
}
