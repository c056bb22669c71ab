/*
 * Declares document operations that select documents by a string search expression or take them as
 * XML texts. Deletion, promotion and retrieval declare ParseException for the expression.
 */
package oracle.wsm.policymanager;

import java.io.IOException;
import java.net.URISyntaxException;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBException;

/**
 * Document-type agnostic management of the repository contents. Documents are selected by search
 * expressions; write modes are WRITE_ALWAYS, WRITE_EXISTING and WRITE_NEW.
 */
public interface IDocumentManager extends IRepositoryInfo
{
    void deleteDocuments(String expression) throws IOException, ParseException, URISyntaxException;

    /**
     * Versioned operations take a single long version and additionally declare
     * IllegalStateException and IllegalArgumentException.
     */
    void deleteDocumentVersion(String expression, long version)
        throws IOException, ParseException, IllegalStateException, IllegalArgumentException, URISyntaxException;

    void promoteDocumentToTip(String expression, long version)
        throws IOException, ParseException, IllegalStateException, IllegalArgumentException, URISyntaxException;

    Set<String> retrieveDocumentNames(String expression) throws IOException, ParseException, IllegalStateException;

    /**
     * The flags map tunes retrieval; NumberFormatException is declared here and for versions.
     */
    Map<String, String> retrieveDocuments(String expression, Map<String, String> flags)
        throws IOException, ParseException, NumberFormatException, URISyntaxException;

    Map<String, Set<String>> retrieveDocumentVersions(String expression, Map<String, String> flags)
        throws IOException, ParseException, NumberFormatException, URISyntaxException;

    /**
     * Takes a type with a list of texts; the example passes a null type.
     */
    void writeDocuments(String type, List<String> documents, String mode)
        throws IOException, JAXBException, URISyntaxException;

    /**
     * Keyed form without a type argument; only it declares RemoteException and ParseException
     * among the writes.
     */
    void writeDocuments(Map<String, String> documents, String mode)
        throws IOException, JAXBException, URISyntaxException, RemoteException, ParseException;
}
