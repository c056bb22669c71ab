// Stand-in for Oracle WSM policy model: the repository version of a document.
package oracle.wsm.policy.model.impl;

import oracle.wsm.policy.model.IVersionInfo;

public class VersionInfo implements IVersionInfo
{
    private final long version;
    private final long date;
    private final String creator;

    /** @param comment not kept: nothing reads it; @param creator null is recorded as "unknown" */
    public VersionInfo(long version, long date, String comment, String creator)
    {
        this.version = version;
        this.date = date;
        this.creator = creator == null ? "unknown" : creator;
    }

    public long getVersion()
    {
        return version;
    }

    public long getDate()
    {
        return date;
    }

    public String getCreator()
    {
        return creator;
    }
}
