// Stand-in for the OWSM MDS accessor (oracle.wsm.mds): reads, queries and writes documents of a store, one session per call.
package oracle.wsm.mds;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.transform.dom.DOMResult;

import oracle.mds.core.ConcurrentMOChangeException;
import oracle.mds.core.MDSInstance;
import oracle.mds.core.MDSSession;
import oracle.mds.core.MetadataExistsException;
import oracle.mds.core.MetadataNotFoundException;
import oracle.mds.core.MetadataObject;
import oracle.mds.exception.MDSException;
import oracle.mds.mopart.MOPart;
import oracle.mds.naming.DocumentName;
import oracle.mds.query.Condition;
import oracle.mds.query.ConditionFactory;
import oracle.mds.query.MOResult;
import oracle.mds.query.QueryFactory;
import oracle.mds.versioning.Version;
import oracle.mds.versioning.VersionHelper;
import oracle.mds.versioning.VersionInfo;
import oracle.wsm.policy.schema.repository.RepositoryInfo;
import oracle.wsm.policymanager.impl.BuildInfo;

import org.w3c.dom.Document;

/**
 * Every call runs in its own session of the folder's shared store; writes are flushed before the call returns.
 * With {@code updateTimestamp}, a write also stamps {@code /last_update} as a non-silent repository commit does.
 */
public class MDSAccessor
{
    private static final Logger LOGGER = Logger.getLogger(MDSAccessor.class.getName());
    private static final String NOT_FOUND = "WSM-04515";
    private static final String EXISTS = "WSM-04517";
    private static final String STORE_ERROR = "WSM-04510";
    private static final String LAST_UPDATE = "/last_update";
    private static JAXBContext jaxbContext;

    /** A piece of work on a session. */
    private interface Work<T>
    {
        T run(MDSSession session) throws MDSException, MDSAccessException;
    }

    private final MDSInstance instance;
    private final boolean readOnly;
    private String creator;

    /** Opens the store of {@code config.getMdsHome()}, or the default store when either is null. */
    public MDSAccessor(boolean readOnly, MDSConfig config) throws MDSAccessException
    {
        final String home = null == config ? null : config.getMdsHome();
        try
        {
            instance = null == home ? MDSInstance.getDefaultInstance() : MDSInstance.getInstance(new File(home));
        }
        catch (IOException e)
        {
            throw new MDSAccessException(STORE_ERROR, "Cannot open the metadata store: " + e.getMessage(), e);
        }
        this.readOnly = readOnly;
    }

    /** The creator recorded on the versions written from now on; null means "unknown". */
    public void setCreator(String creator)
    {
        this.creator = creator;
    }

    public boolean areTransactionsSupported()
    {
        return true;
    }

    /** The committed tip documents matching the condition, by name. */
    public List<MDSArtifact> searchDocuments(Condition condition) throws MDSAccessException
    {
        return read(session ->
        {
            final List<MDSArtifact> artifacts = new ArrayList<>();
            for (Iterator<MOResult> results = QueryFactory.createMOQuery(session, condition).execute(); results.hasNext();)
            {
                try
                {
                    artifacts.add(artifact(session.getMetadataObject(results.next().getMOName().getAbsoluteName())));
                }
                catch (MetadataNotFoundException e)
                {
                    LOGGER.log(Level.FINE, "Skipping a document deleted since the query", e);
                }
            }
            return artifacts;
        });
    }

    /** The tip; WSM-04515 when the document does not exist. */
    public MDSArtifact getDocument(String qualifiedName) throws MDSAccessException
    {
        return read(session -> artifact(session.getMetadataObject(qualifiedName)));
    }

    public MDSArtifact getDocumentVersion(String qualifiedName, long version) throws MDSAccessException
    {
        return read(session ->
        {
            final MetadataObject tip = session.getMetadataObject(qualifiedName);
            for (Version stored : versions(tip).listVersions())
            {
                if (version == stored.getVersionNumber())
                {
                    return artifact(tip, stored, session);
                }
            }
            throw new MDSAccessException(NOT_FOUND, "Version " + version + " of " + qualifiedName + " does not exist");
        });
    }

    /** Every version, ascending. */
    public List<MDSArtifact> getDocumentVersions(String qualifiedName) throws MDSAccessException
    {
        return read(session ->
        {
            final MetadataObject tip = session.getMetadataObject(qualifiedName);
            final List<MDSArtifact> artifacts = new ArrayList<>();
            for (Version stored : versions(tip).listVersions())
            {
                artifacts.add(artifact(tip, stored, session));
            }
            return artifacts;
        });
    }

    /** From the repository information in /last_update; null without one. */
    public Date getRepositoryCreationTimestamp()
    {
        final RepositoryInfo info = repositoryInfo();
        return null == info ? null : new Date(info.getRepositoryCreationTimestamp());
    }

    /** The build label of the repository information in /last_update; null without one. */
    public String getRepositorySeedLabel()
    {
        final RepositoryInfo info = repositoryInfo();
        return null == info ? null : info.getBuildInfo();
    }

    /** The time of /last_update's tip; null without one. */
    public Date getStoreLastUpdatedDate()
    {
        final MetadataObject lastUpdate = lastUpdate();
        return null == lastUpdate ? null : new Date(lastUpdate.lastModified());
    }

    /**
     * Stores the artifact's document as a new document ({@code isUpdate} false; WSM-04517 if it exists) or as a
     * new version of an existing one (WSM-04515 if missing), and returns what was stored.
     */
    public MDSArtifact updateDocument(MDSArtifact artifact, boolean isUpdate, boolean updateTimestamp)
        throws MDSAccessException
    {
        return updateDocuments(List.of(artifact), isUpdate, updateTimestamp).get(0);
    }

    /** As {@link #updateDocument} for each artifact, all or nothing; the results are in the input order. */
    public List<MDSArtifact> updateDocuments(List<MDSArtifact> artifacts, boolean isUpdate, boolean updateTimestamp)
        throws MDSAccessException
    {
        final List<MetadataObject> stored = write(updateTimestamp, session ->
        {
            final List<MetadataObject> objects = new ArrayList<>();
            for (MDSArtifact artifact : artifacts)
            {
                if (isUpdate)
                {
                    final MetadataObject mo = session.getMutableMO(session.getMOReference(artifact.getName()));
                    replaceRoot(mo.getDocument(), artifact.getDocument());
                    objects.add(mo);
                }
                else
                {
                    objects.add(session.createMetadataObject(artifact.getName(), artifact.getDocument()));
                }
            }
            return objects;
        });
        final List<MDSArtifact> result = new ArrayList<>();
        for (MetadataObject mo : stored)
        {
            result.add(artifact(mo));
        }
        return result;
    }

    /** Deletes the document with all its versions; WSM-04515 if it does not exist. */
    public void deleteResource(String qualifiedName, boolean updateTimestamp) throws MDSAccessException
    {
        deleteResourcesList(List.of(qualifiedName), updateTimestamp, false);
    }

    /** Deletes every document named {@code prefix/...}; finding none is no error. */
    public void deleteResources(String prefix, boolean updateTimestamp) throws MDSAccessException
    {
        final List<String> names = new ArrayList<>();
        QueryFactory.createMOQuery(instance.createSession(creator),
            ConditionFactory.createPathCondition(MDSQueryUtil.escape(prefix) + "/%")).execute()
            .forEachRemaining(result -> names.add(result.getMOName().getAbsoluteName()));
        deleteResourcesList(names, updateTimestamp, true);
    }

    /**
     * Deletes the documents that exist, in one change. Unless {@code ignoreNotExistError}, missing ones are then
     * reported with WSM-04515; when none exists, nothing is written.
     */
    public void deleteResourcesList(List<String> names, boolean updateTimestamp, boolean ignoreNotExistError)
        throws MDSAccessException
    {
        final List<String> missing = new ArrayList<>();
        write(updateTimestamp, session ->
        {
            for (String name : names)
            {
                if (exists(session, name))
                {
                    session.deleteMetadataObject(session.getMOReference(name));
                }
                else
                {
                    missing.add(name);
                }
            }
            if (!ignoreNotExistError && !missing.isEmpty() && missing.size() == names.size())
            {
                throw new MDSAccessException(NOT_FOUND, "Documents " + missing + " do not exist");
            }
            return null;
        });
        if (!ignoreNotExistError && !missing.isEmpty())
        {
            throw new MDSAccessException(NOT_FOUND, "Documents " + missing + " do not exist");
        }
    }

    /**
     * Deletes version {@code version}, or the versions fromVersion..version when fromVersion is not -1; a single
     * version that is not stored is reported as not found.
     */
    public void deleteVersions(String qualifiedName, long version, long fromVersion, boolean updateTimestamp)
        throws MDSAccessException
    {
        write(updateTimestamp, session ->
        {
            session.getMetadataObject(qualifiedName);
            try
            {
                session.getPTransaction().getVersionSupport().deleteVersions(session.getPersistenceManager()
                    .getDocument(session.getPContext(), DocumentName.create(qualifiedName)),
                    -1 == fromVersion ? version : fromVersion, version);
            }
            catch (IllegalStateException e)
            {
                throw new MDSAccessException(NOT_FOUND, e.getMessage(), e);
            }
            return null;
        });
    }

    private <T> T read(Work<T> work) throws MDSAccessException
    {
        try
        {
            return work.run(instance.createSession(creator));
        }
        catch (MDSException e)
        {
            throw failure(e);
        }
    }

    private <T> T write(boolean updateTimestamp, Work<T> work) throws MDSAccessException
    {
        if (readOnly)
        {
            throw new MDSAccessException(STORE_ERROR, "This metadata store accessor is read-only");
        }
        final MDSSession session = instance.createSession(creator);
        try
        {
            final T result = work.run(session);
            if (updateTimestamp)
            {
                stampLastUpdate(session);
            }
            session.flushChanges();
            return result;
        }
        catch (MDSException e)
        {
            throw failure(e);
        }
        finally
        {
            session.cancelChanges();
        }
    }

    private static MDSAccessException failure(MDSException e)
    {
        final String code = e instanceof MetadataNotFoundException ? NOT_FOUND
            : e instanceof MetadataExistsException || e instanceof ConcurrentMOChangeException ? EXISTS : STORE_ERROR;
        return new MDSAccessException(code, e.getMessage(), e);
    }

    /** Sets the time of /last_update, creating it (with creation time and build label) when absent. */
    private static void stampLastUpdate(MDSSession session) throws MDSException, MDSAccessException
    {
        final long now = System.currentTimeMillis();
        try
        {
            final MetadataObject existing = exists(session, LAST_UPDATE)
                ? session.getMutableMO(session.getMOReference(LAST_UPDATE)) : null;
            final RepositoryInfo info;
            if (null == existing)
            {
                info = new RepositoryInfo();
                info.setRepositoryCreationTimestamp(now);
                info.setBuildInfo(BuildInfo.VIEW_LABEL);
            }
            else
            {
                info = unmarshal(existing.getDocument());
            }
            info.setTimestamp(now);
            final DOMResult marshalled = new DOMResult();
            jaxb().createMarshaller().marshal(info, marshalled);
            if (null == existing)
            {
                session.createMetadataObject(LAST_UPDATE, (Document) marshalled.getNode());
            }
            else
            {
                replaceRoot(existing.getDocument(), (Document) marshalled.getNode());
            }
        }
        catch (JAXBException e)
        {
            throw new MDSAccessException(STORE_ERROR, "Cannot write the repository information: " + e, e);
        }
    }

    private MetadataObject lastUpdate()
    {
        try
        {
            return instance.createSession(creator).getMetadataObject(LAST_UPDATE);
        }
        catch (MDSException e)
        {
            return null;
        }
    }

    private RepositoryInfo repositoryInfo()
    {
        final MetadataObject lastUpdate = lastUpdate();
        try
        {
            return null == lastUpdate ? null : unmarshal(lastUpdate.getDocument());
        }
        catch (JAXBException e)
        {
            LOGGER.log(Level.WARNING, "Unreadable repository information in " + LAST_UPDATE, e);
            return null;
        }
    }

    private static RepositoryInfo unmarshal(Document document) throws JAXBException
    {
        return jaxb().createUnmarshaller().unmarshal(document, RepositoryInfo.class).getValue();
    }

    private static synchronized JAXBContext jaxb() throws JAXBException
    {
        if (null == jaxbContext)
        {
            jaxbContext = JAXBContext.newInstance(RepositoryInfo.class);
        }
        return jaxbContext;
    }

    private static boolean exists(MDSSession session, String name) throws MDSException
    {
        try
        {
            session.getMetadataObject(name);
            return true;
        }
        catch (MetadataNotFoundException e)
        {
            return false;
        }
    }

    private static void replaceRoot(Document target, Document source)
    {
        target.replaceChild(target.importNode(source.getDocumentElement(), true), target.getDocumentElement());
    }

    private static VersionInfo versions(MetadataObject mo)
    {
        return VersionHelper.getVersionInfo(mo.getParts().get(0));
    }

    private static MDSArtifact artifact(MetadataObject mo, Version version, MDSSession session)
    {
        final MOPart part = mo.getParts().get(0);
        return artifact(session.getVersionSupport().getMetadataObject(mo, Map.of(part, version)));
    }

    /** The object's name, DOM and version shown. */
    private static MDSArtifact artifact(MetadataObject mo)
    {
        final Version version = versions(mo).getVersion();
        return new MDSArtifact(mo.getName(), mo.getDocument(), new oracle.wsm.policy.model.impl.VersionInfo(
            version.getVersionNumber(), version.getCreationTime(), version.getComment(), version.getCreator()));
    }
}
