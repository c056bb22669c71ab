package oracle.wsm.repository;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import oracle.wsm.policy.model.IVersionInfo;
import oracle.wsm.search.SearchCriterion;

import org.w3c.dom.Document;

/**
 * A document of a repository session, identified by its criterion.
 */
public interface IDocument
{
    /** Deletes the document with all its versions. */
    void delete() throws IOException, URISyntaxException;

    /**
     * Deletes version {@code number} when positive; when negative, every version but
     * the newest {@code -number}; nothing when zero.
     */
    void delete(long number) throws IOException, URISyntaxException;

    SearchCriterion getCriterion();

    /** A copy of the current content. */
    Document getDocument() throws IOException, URISyntaxException;

    /** A copy of the content of one version, or null if there is no such version. */
    Document getDocument(long number) throws IOException, URISyntaxException;

    Map<IVersionInfo, Document> getDocumentVersions() throws IOException, URISyntaxException;

    /** Time of the last change, in milliseconds. */
    long getTimestamp() throws IOException, URISyntaxException;

    IVersionInfo getVersionInfo() throws IOException, URISyntaxException;

    IVersionInfo getVersionInfo(long number) throws IOException, URISyntaxException;

    List<Long> getVersionList() throws IOException, URISyntaxException;

    boolean isFound();

    /** Whether the document exists or its criterion is a valid document name. */
    boolean isValid();

    /** Replaces the content, creating the document if missing; true if it existed. */
    boolean update(Document document) throws IOException, URISyntaxException;
}
