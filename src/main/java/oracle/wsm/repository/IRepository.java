package oracle.wsm.repository;

import java.io.IOException;
import java.util.Locale;

/**
 * A policy repository: opens sessions on a document store.
 */
public interface IRepository
{
    /**
     * Opens a session; a null or blank creator gives a read-only session.
     * The locale (optional) is used for messages.
     */
    ISession createSession(String creator, Locale locale) throws IOException;

    /** Whether changes made in a session stay pending until it is committed. */
    boolean isTransactionalitySupported() throws IOException;

    /** Whether each write to a document keeps the earlier versions. */
    boolean isVersioningSupported() throws IOException;
}
