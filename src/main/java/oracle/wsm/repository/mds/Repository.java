package oracle.wsm.repository.mds;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import oracle.mds.core.MDSInstance;
import oracle.wsm.audit.Auditor;
import oracle.wsm.repository.IRepository;
import oracle.wsm.repository.ISession;

/**
 * The repository kept in an MDS store; sessions are {@link Session}s over MDS sessions.
 */
public class Repository implements IRepository
{
    private final MDSInstance instance;
    private final Auditor auditor;

    /**
     * Opens the store kept in the folder {@code mdsHome}, creating the folder if missing.
     *
     * @throws IllegalArgumentException if {@code mdsHome} exists but is not a folder
     * @throws IOException if the folder cannot be created or read
     */
    public Repository(File mdsHome, Auditor auditor) throws IOException
    {
        this(openStore(mdsHome), auditor);
    }

    /** Uses an open store; the auditor may be null (no auditing). */
    public Repository(MDSInstance instance, Auditor auditor)
    {
        this.instance = instance;
        this.auditor = auditor;
    }

    private static MDSInstance openStore(File mdsHome) throws IOException
    {
        if (mdsHome.exists() && !mdsHome.isDirectory())
        {
            throw new IllegalArgumentException("The MDS home is not a folder: " + mdsHome);
        }
        return MDSInstance.getInstance(mdsHome);
    }

    @Override
    public ISession createSession(String creator, Locale locale) throws IOException
    {
        return new Session(instance.createSession(creator), isVersioningSupported(), auditor, creator, locale);
    }

    @Override
    public boolean isTransactionalitySupported()
    {
        return true;
    }

    @Override
    public boolean isVersioningSupported()
    {
        return true;
    }
}
