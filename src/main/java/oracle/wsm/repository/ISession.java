package oracle.wsm.repository;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.List;

import oracle.wsm.policy.schema.repository.RepositoryInfo;
import oracle.wsm.search.SearchCriterion;
import oracle.wsm.search.SearchExpression;

import org.w3c.dom.Document;

/**
 * A unit of work on a repository: reads and writes documents, which are stored
 * by {@link #commit(boolean)} or dropped by {@link #abort()}.
 */
public interface ISession
{
    /** Drops the pending changes and closes the session. */
    void abort();

    /** Stores the pending changes and closes the session; unless silent it also updates the repository timestamp. */
    void commit(boolean silent) throws IOException;

    /** Creates a document under a name criterion. */
    IDocument createDocument(SearchCriterion criterion, Document document) throws IOException, URISyntaxException;

    /** The repository information (timestamps, seed version and label). */
    RepositoryInfo getRepositoryInfo();

    /** Whether the session is still open. */
    boolean isReady();

    /** Whether the repository holds repository information, i.e. has been seeded or written. */
    boolean isSeeded();

    /**
     * The documents matching the expression, in a mutable list: one per criterion of a
     * name list, found or not. Sparse documents are read only on demand.
     */
    List<IDocument> retrieveDocuments(SearchExpression expression, boolean sparse) throws IOException;

    /** Records the seed version and label, written on commit. */
    void setSeedVersion(String version, String label) throws IOException;

    /** Creates a document under an absolute document name. */
    void writeDocument(String name, Document doc) throws IOException, URISyntaxException, ParseException;
}
