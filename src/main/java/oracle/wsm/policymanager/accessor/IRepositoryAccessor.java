package oracle.wsm.policymanager.accessor;

import java.io.IOException;
import java.util.List;

import org.w3c.dom.Document;

/**
 * Read access to the documents of a repository session.
 */
public interface IRepositoryAccessor
{
    /**
     * Returns the document stored at {@code /<documentType>/<documentURI>}, or null when there is none.
     */
    Document getDocument(String documentType, String documentURI) throws IOException;

    /**
     * Returns every stored document of the given type.
     */
    List<Document> getDocuments(String documentType) throws IOException;
}
