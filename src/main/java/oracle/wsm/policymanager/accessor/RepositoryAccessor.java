/*
 * Gives read access to documents through one ISession held for the object's lifetime. Both public
 * lookups build one SearchCriterion and pass it to read, which wraps it in a SearchExpression,
 * calls only retrieveDocuments on the session, keeps the documents that report isFound, and turns
 * URISyntaxException into IOException. getDocument narrows the result to one document or null.
 */
package oracle.wsm.policymanager.accessor;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import oracle.wsm.repository.IDocument;
import oracle.wsm.repository.ISession;
import oracle.wsm.search.SearchCriterion;
import oracle.wsm.search.SearchExpression;

import org.w3c.dom.Document;

/**
 * Reads documents through a (read-only) repository session; never writes.
 */
public class RepositoryAccessor implements IRepositoryAccessor
{
    private final ISession session;

    public RepositoryAccessor(ISession session)
    {
        this.session = session;
    }

    @Override
    public Document getDocument(String documentType, String documentURI) throws IOException
    {
        List<Document> found = read(new SearchCriterion(documentType, documentURI));
        // No match gives null; with several matches only the first in retrieval order is returned.
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    public List<Document> getDocuments(String documentType) throws IOException
    {
        // Uses the four-argument criterion with true and two nulls, and returns every found
        // document of the type.
        return read(new SearchCriterion(documentType, true, null, null));
    }

    private List<Document> read(SearchCriterion criterion) throws IOException
    {
        List<Document> found = new ArrayList<Document>();
        try
        {
            for (IDocument document : session.retrieveDocuments(new SearchExpression().add(criterion), false))
            {
                // Results that report not found are skipped, so a missing URI yields an empty list
                // instead of a null entry.
                if (document.isFound())
                {
                    found.add(document.getDocument());
                }
            }
        }
        catch (URISyntaxException e)
        {
            // Wrapped so callers only deal with IOException, as both public signatures declare.
            throw new IOException(e);
        }
        return found;
    }
}
