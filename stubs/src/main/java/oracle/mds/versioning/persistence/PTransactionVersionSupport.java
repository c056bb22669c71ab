// Stand-in for Oracle MDS (metadata services): records version deletions in a session's transaction.
package oracle.mds.versioning.persistence;

import java.util.function.BiConsumer;

import oracle.mds.exception.ReadOnlyStoreException;
import oracle.mds.exception.UnsupportedUpdateException;
import oracle.mds.naming.DocumentName;
import oracle.mds.persistence.MDSIOException;
import oracle.mds.persistence.PDocument;
import oracle.mds.persistence.ResourceLockedException;
import oracle.mds.versioning.VersioningNotSupportedException;

public class PTransactionVersionSupport
{
    private final BiConsumer<String, long[]> deleter;

    /** @param deleter records (document name, {from, to}) as a pending deletion of the session */
    public PTransactionVersionSupport(BiConsumer<String, long[]> deleter)
    {
        this.deleter = deleter;
    }

    /** Nothing to do: the store takes its lock when the session flushes. */
    public void acquireWriteLock(DocumentName name) throws VersioningNotSupportedException, ResourceLockedException
    {
    }

    /**
     * Deletes, at flush, the stored versions from..to (both inclusive); missing numbers in a range are ignored, a
     * single version ({@code from == to}) that is not stored throws IllegalStateException.
     */
    public void deleteVersions(PDocument document, Long from, Long to)
        throws ReadOnlyStoreException, UnsupportedUpdateException, MDSIOException
    {
        deleter.accept(document.getName().getAbsoluteName(), new long[] {from, to});
    }
}
