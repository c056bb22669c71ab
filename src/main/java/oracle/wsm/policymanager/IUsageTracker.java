/*
 * Declares usage recording and lookup between subjects and documents.
 */
package oracle.wsm.policymanager;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Records which documents policy subjects and documents use, and answers usage queries.
 */
public interface IUsageTracker extends IRepositoryInfo
{
    /**
     * Three overloads record a subject with a map of expressions and intents, a document with one
     * expression, or a subject with one expression and intents.
     */
    void recordUsage(String policySubject, Map<String, String> expressionMap, Set<QName> intents)
        throws IOException, ParseException, URISyntaxException;

    void recordUsage(String document, String expression) throws IOException, ParseException, URISyntaxException;

    void recordUsage(String policySubject, String expression, Set<QName> intents)
        throws IOException, ParseException, URISyntaxException;

    /**
     * Both documents-used lookups take a subject as a map and declare only IOException; one
     * returns a string, the other a map.
     */
    String retrieveDocumentsUsed(Map<String, String> policySubject) throws IOException;

    Map<String, String> retrieveDocumentsUsedMap(Map<String, String> policySubject) throws IOException;

    /**
     * Returns each using subject as a map; the Map form below pairs each subject map with a
     * string.
     */
    Set<Map<String, String>> retrieveDocumentUsage(String document)
        throws IOException, ParseException, URISyntaxException;

    Map<Map<String, String>, String> retrieveDocumentUsageMap(String document)
        throws IOException, ParseException, URISyntaxException;
}
