// Stand-in for Oracle MDS (metadata services): one stored version of a document.
package oracle.mds.versioning;

public class Version
{
    private final long number;
    private final long time;
    private final String creator;

    public Version(long number, long time, String creator)
    {
        this.number = number;
        this.time = time;
        this.creator = creator;
    }

    public long getVersionNumber()
    {
        return number;
    }

    /** Creation time in ms since the epoch. */
    public long getCreationTime()
    {
        return time;
    }

    /** This store records no version comments. */
    public String getComment()
    {
        return null;
    }

    public String getCreator()
    {
        return creator;
    }

    @Override
    public String toString()
    {
        return "version " + number + " by " + creator + " at " + time;
    }
}
