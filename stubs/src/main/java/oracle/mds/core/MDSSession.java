// Stand-in for Oracle MDS (metadata services): a unit of work whose changes stay pending until flushChanges().
package oracle.mds.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.mds.exception.MDSRuntimeException;
import oracle.mds.exception.ReadOnlyStoreException;
import oracle.mds.exception.UnsupportedUpdateException;
import oracle.mds.naming.DocumentName;
import oracle.mds.naming.InvalidReferenceException;
import oracle.mds.naming.ReferenceException;
import oracle.mds.persistence.MDSIOException;
import oracle.mds.persistence.PContext;
import oracle.mds.persistence.PManager;
import oracle.mds.persistence.PTransaction;
import oracle.mds.versioning.VersionSupport;
import oracle.mds.versioning.persistence.PTransactionVersionSupport;

import org.w3c.dom.Document;

/**
 * The session sees the committed tips plus its own pending creates and edits, minus its pending deletes.
 * Not thread-safe.
 */
public class MDSSession
{
    private final MDSInstance instance;
    private final String creator;
    private final Map<String, MetadataObject> writes = new LinkedHashMap<>();
    private final Map<String, Long> deletes = new LinkedHashMap<>();
    private final List<MDSStore.Range> ranges = new ArrayList<>();
    private final List<String> packages = new ArrayList<>();

    MDSSession(MDSInstance instance, String creator)
    {
        this.instance = instance;
        this.creator = creator;
    }

    /** A pending new document holding a copy of {@code doc}. */
    public MetadataObject createMetadataObject(String absName, Document doc)
        throws ReadOnlyStoreException, MetadataExistsException, ReferenceException, UnsupportedUpdateException
    {
        DocumentName.create(absName);
        checkWritable();
        if (exists(absName))
        {
            throw new MetadataExistsException(absName);
        }
        final MetadataObject mo = new MetadataObject(instance.store, absName, (Document) doc.cloneNode(true), 0,
            System.currentTimeMillis(), true);
        writes.put(absName, mo);
        return mo;
    }

    /** The session's pending object of that name if any, else a new immutable object showing the tip. */
    public MetadataObject getMetadataObject(String absName) throws MetadataNotFoundException, ReferenceException
    {
        DocumentName.create(absName);
        final MetadataObject pending = writes.get(absName);
        if (null != pending)
        {
            return pending;
        }
        final MetadataObject tip = deletes.containsKey(absName) ? null : instance.store.load(absName, 0);
        if (null == tip)
        {
            throw new MetadataNotFoundException(absName);
        }
        return tip;
    }

    public MOReference getMOReference(String absName) throws ReferenceException
    {
        return new MOReference(DocumentName.create(absName));
    }

    /** Deletes, at flush, the document with all its versions. */
    public void deleteMetadataObject(MOReference ref)
        throws ReadOnlyStoreException, UnsupportedUpdateException, ReferenceException
    {
        final String name = ref.getMOName().getAbsoluteName();
        checkWritable();
        if (!exists(name))
        {
            throw new InvalidReferenceException("Metadata object " + name + " does not exist");
        }
        final MetadataObject pending = writes.remove(name);
        if (null == pending)
        {
            deletes.put(name, instance.store.tip(name));
        }
        else
        {
            pending.mutable = false;
            if (0 != pending.version)
            {
                deletes.put(name, pending.version);
            }
        }
    }

    /** The session's one editable copy of the document; each flush stores it as a new version. */
    public MetadataObject getMutableMO(MOReference ref) throws MetadataNotFoundException, UnsupportedUpdateException
    {
        final String name = ref.getMOName().getAbsoluteName();
        MetadataObject mo = writes.get(name);
        if (null == mo)
        {
            mo = deletes.containsKey(name) ? null : instance.store.load(name, 0);
            if (null == mo)
            {
                throw new MetadataNotFoundException(name);
            }
            mo.mutable = true;
            writes.put(name, mo);
        }
        return mo;
    }

    /**
     * Commits every pending change at once. The written objects then show their new versions and are no
     * longer mutable; the session stays usable. On failure nothing is stored and the changes stay pending.
     */
    public void flushChanges() throws ValidationException, MDSIOException, ConcurrentMOChangeException
    {
        instance.store.commit(creator, deletes, writes.values(), ranges, packages);
        cancelChanges();
    }

    /** Drops every pending change. */
    public void cancelChanges()
    {
        writes.values().forEach(mo -> mo.mutable = false);
        writes.clear();
        deletes.clear();
        ranges.clear();
        packages.clear();
    }

    public PManager getPersistenceManager()
    {
        return new PManager(name -> 0 != instance.store.tip(name));
    }

    public PTransaction getPTransaction()
    {
        return new PTransaction(packages::add,
            new PTransactionVersionSupport((name, range) ->
            {
                if (range[0] == range[1]
                    && instance.store.versions(name).stream().noneMatch(v -> v.getVersionNumber() == range[0]))
                {
                    throw new IllegalStateException("Version " + range[0] + " of " + name + " does not exist");
                }
                ranges.add(new MDSStore.Range(name, range[0], range[1]));
            }));
    }

    public PContext getPContext()
    {
        return new PContext();
    }

    public MDSInstance getMDSInstance()
    {
        return instance;
    }

    public VersionSupport getVersionSupport()
    {
        return new VersionSupport((mo, version) ->
        {
            final MetadataObject old = instance.store.load(mo.getName(), version.getVersionNumber());
            if (null == old)
            {
                throw new MDSRuntimeException(version + " of " + mo.getName() + " is gone",
                    new MetadataNotFoundException(mo.getName()));
            }
            return old;
        });
    }

    private boolean exists(String name)
    {
        return writes.containsKey(name) || !deletes.containsKey(name) && 0 != instance.store.tip(name);
    }

    private void checkWritable() throws ReadOnlyStoreException
    {
        if (!instance.store.home.canWrite())
        {
            throw new ReadOnlyStoreException("The metadata store folder " + instance.store.home + " is read-only");
        }
    }
}
