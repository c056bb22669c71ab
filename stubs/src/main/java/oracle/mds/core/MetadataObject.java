// Stand-in for Oracle MDS (metadata services): one document as seen by a session, at one version or pending.
package oracle.mds.core;

import java.util.List;

import oracle.mds.mopart.MOPart;
import oracle.mds.naming.DocumentName;
import oracle.mds.versioning.Version;
import oracle.mds.versioning.VersionInfo;

import org.w3c.dom.Document;

/**
 * Immutable objects show a committed version; mutable ones are a session's pending creates (version 0) and
 * edits (the version they were taken from), whose live DOM is what the session's flush stores.
 */
public class MetadataObject
{
    private final MDSStore store;
    final String name;
    final Document doc;
    long version;
    long time;
    boolean mutable;
    private final List<MOPart> parts = List.of(new MOPart(this::versionInfo));

    MetadataObject(MDSStore store, String name, Document doc, long version, long time, boolean mutable)
    {
        this.store = store;
        this.name = name;
        this.doc = doc;
        this.version = version;
        this.time = time;
        this.mutable = mutable;
    }

    /** The object's own DOM; for a mutable object the live one whose changes are stored at flush. */
    public Document getDocument()
    {
        return doc;
    }

    public String getName()
    {
        return name;
    }

    /** Creation time (ms) of the version shown, or of the pending object. */
    public long lastModified()
    {
        return time;
    }

    public long lastModified(boolean includeParts, boolean includeChildren)
    {
        return time;
    }

    public List<MOPart> getParts()
    {
        return parts;
    }

    /** True when the committed tip is no longer the version shown. */
    public boolean isStale()
    {
        return !mutable && store.tip(name) != version;
    }

    public boolean isMutable()
    {
        return mutable;
    }

    public MOReference getReference()
    {
        return new MOReference(new DocumentName(name));
    }

    @Override
    public String toString()
    {
        return name + (0 == version ? " (new)" : " v" + version) + (mutable ? " (mutable)" : "");
    }

    private VersionInfo versionInfo()
    {
        final List<Version> versions = store.versions(name);
        for (Version shown : versions)
        {
            if (shown.getVersionNumber() == version)
            {
                return new VersionInfo(shown, versions);
            }
        }
        return null;
    }
}
