// Stand-in for the OWSM MDS accessor (oracle.wsm.mds): a named document with the version it was read at.
package oracle.wsm.mds;

import oracle.wsm.policy.model.IVersionInfo;

import org.w3c.dom.Document;

public class MDSArtifact
{
    private final String name;
    private final Document document;
    private final IVersionInfo versionInfo;

    public MDSArtifact(String qualifiedName, Document document, IVersionInfo versionInfo)
    {
        this.name = qualifiedName;
        this.document = document;
        this.versionInfo = versionInfo;
    }

    public String getName()
    {
        return name;
    }

    public Document getDocument()
    {
        return document;
    }

    /** Null for an artifact not read from the store. */
    public IVersionInfo getVersionInfo()
    {
        return versionInfo;
    }

    @Override
    public String toString()
    {
        return name + (null == versionInfo ? "" : " v" + versionInfo.getVersion());
    }
}
