package oracle.wsm.policymanager.bean;

import java.io.IOException;
import java.net.URISyntaxException;
import java.rmi.RemoteException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBException;

import oracle.security.jps.internal.api.runtime.ActionExecutor;
import oracle.wsm.policy.model.IPolicyAttachment;
import oracle.wsm.policy.model.IVersionInfo;
import oracle.wsm.policy.model.PolicyModelException;
import oracle.wsm.policy.parser.IPolicyReader;
import oracle.wsm.policy.parser.PolicyParseFailedException;
import oracle.wsm.policy.schema.repository.QueriesToCriteriaMapping;
import oracle.wsm.policy.schema.repository.RepositoryInfo;
import oracle.wsm.policy.util.PolicySerializerDeSerializerFactory;
import oracle.wsm.policy.util.PolicyUtil;
import oracle.wsm.policymanager.IDocumentManager;
import oracle.wsm.policymanager.bean.util.ManagedDocument;
import oracle.wsm.policymanager.bean.util.ManagedDocumentFactory;
import oracle.wsm.policymanager.logging.PMMessageLogger;
import oracle.wsm.repository.IDocument;
import oracle.wsm.repository.IRepository;
import oracle.wsm.repository.ISession;
import oracle.wsm.search.SearchConstants;
import oracle.wsm.search.SearchCriterion;
import oracle.wsm.search.SearchExpression;
import oracle.wsm.search.SearchFactory;
import oracle.wsm.xml.XMLUtils;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An implementation of the {@code IDocumentManager} interface.
 */
public class DocumentManagerBean extends AbstractBean implements IDocumentManager {
    /**
     * The name of this {@code class}.
     */
    private static final String DMB_CLASSNAME = DocumentManagerBean.class.getName();

    /**
     * The {@code Logger} instance for this {@code class}.
     */
    private static final Logger LOGGER = Logger.getLogger(DMB_CLASSNAME);

    /**
     * The name that identifies the DocumentManager bean.
     */
    private static final String BEAN_NAME = "DocumentManager";

    /**
     * Name of the gateway seed contributions document. writeDocuments(Map, String) writes this
     * entry on its own, before the other documents and without the overwrite mode.
     */
    private static final String GW_SEED_CONTRIBUTIONS_DOC = "/contributions/msas/gw-seed-policies";

    /**
     * The constructor of this {@code class}.
     */
    public DocumentManagerBean() {
        super(DMB_CLASSNAME, LOGGER);
    }

    /**
     * Constructor that accepts the execution context.
     * @param beanType uses this to decide if the access policy is local or remote. The valid values are
     * {@code remote} or {@code local}
     */
    public DocumentManagerBean(String beanType) {
        super(DMB_CLASSNAME, LOGGER, beanType);
    }

    /**
     * Constructor that uses the given repository with a local execution context.
     * @param repository the repository to be used.
     */
    public DocumentManagerBean(IRepository repository) {
        // Always uses local access, with the given repository.
        super(DMB_CLASSNAME, LOGGER, repository, BEAN_ACCESS_LOCAL);
    }

    /**
     * Delete all documents that match the searchExpression. This can be used to build a filter that can be used to
     * select the set of policy documents that need to be deleted.
     * @param expression the search expression that identifies policy documents.
     * @throws IOException if there is an error when creating a repository instance.
     * @throws ParseException if the search expression could not be parsed.
     * @throws URISyntaxException if an OWSM URI cannot be converted to a repository URI.
     * @see oracle.wsm.policymanager.IDocumentManager#deleteDocuments(java.lang.String)
     */
    public void deleteDocuments(final String expression) throws IOException, ParseException, URISyntaxException {
        // The permission check comes first, so a rejected caller never opens a repository session.
        checkAccessPermission(BEAN_NAME, "deleteDocuments");
        LOGGER.entering(DMB_CLASSNAME, "deleteDocuments", expression);

        final ActionExecutor actionExecutor = getActionExecutor();
        // Without an action executor, the work runs directly in the caller's context.
        if (null != actionExecutor) {
            try {
                actionExecutor.execute(new PrivilegedExceptionAction<Object>() {
                    public Object run() throws IOException, ParseException, URISyntaxException {
                        deleteDocuments_Internal(expression);
                        return null;
                    }
                });
            } catch (PrivilegedActionException e) {
                // Only the checked exceptions this method declares are unwrapped and rethrown as
                // themselves; any other cause is reported as IllegalStateException.
                Throwable actualException = e.getCause();
                if (actualException instanceof IOException) {
                    throw (IOException) actualException;
                } else if (actualException instanceof ParseException) {
                    throw (ParseException) actualException;
                } else if (actualException instanceof URISyntaxException) {
                    throw (URISyntaxException) actualException;
                } else {
                    throw new IllegalStateException(PMMessageLogger.severeInvalidException(actualException));
                }
            } finally {
                // On this path exit is logged in finally. On the direct path below it is logged
                // only when the call returns normally.
                LOGGER.exiting(DMB_CLASSNAME, "deleteDocuments");
            }
        } else {
            deleteDocuments_Internal(expression);
            LOGGER.exiting(DMB_CLASSNAME, "deleteDocuments");
        }
    }

    private void deleteDocuments_Internal(final String expression) throws ParseException,
                                                                                 IOException,
                                                                                 URISyntaxException {
        SearchExpression searchExpression = SearchExpression.fromString(expression);
        // Set only after all the work has returned, so any exception leaves it false and the
        // finally block aborts instead of committing.
        boolean commit = false;

        ISession session = createSession(true);
        boolean updateTimestamp = false;
        try {
            updateTimestamp = deleteDocuments(session, searchExpression);

            commit = true;
        } finally {
            if (!commit) {
                session.abort();
            } else {
                // Commit receives the negation of the flag: true when no policy or policy set was
                // affected, false otherwise.
                session.commit(!updateTimestamp);
            }
        }

    }

    /**
     * Delete the given version of the document that matches the search expression.
     * @param expression the search expression that identifies a document
     * @param version the version of the document that needs to be deleted.
     * @throws IOException if there is an error when creating a repository instance.
     * @throws ParseException if the search expression could not be parsed.
     * @throws IllegalStateException if the repository does not support versioning or if the specified version does not
     * exist.
     * @throws IllegalArgumentException if the search expression does not identify a unique policy document (that is,
     * the {@code expression} cannot be translated into a document name).
     * @throws URISyntaxException if an WSM URI cannot be converted to a repository URI.
     * @see oracle.wsm.policymanager.IDocumentManager#deleteDocumentVersion(java.lang.String, long)
     */
    public void deleteDocumentVersion(final String expression,
                                      final long version) throws IOException, ParseException, IllegalStateException,
                                                                 IllegalArgumentException, URISyntaxException {
        checkAccessPermission(BEAN_NAME, "deleteDocumentVersion");
        LOGGER.entering(DMB_CLASSNAME, "deleteDocumentVersion", new Object[] { expression, version });

        final ActionExecutor actionExecutor = getActionExecutor();
        if (null != actionExecutor) {
            try {
                actionExecutor.execute(new PrivilegedExceptionAction<Object>() {
                    public Object run() throws IOException, ParseException, IllegalStateException,
                                               IllegalArgumentException, URISyntaxException {
                        deleteDocumentVersion_Internal(expression, version);
                        return null;
                    }
                });
            } catch (PrivilegedActionException e) {
                Throwable actualException = e.getCause();
                // Keeps IllegalArgumentException as its own type if the executor delivers it
                // wrapped, instead of turning it into IllegalStateException.
                if (actualException instanceof IllegalArgumentException ){
                    throw (IllegalArgumentException) actualException;
                } else if (actualException instanceof IOException ){
                    throw (IOException) actualException;
                } else if (actualException instanceof ParseException) {
                    throw (ParseException) actualException;
                } else if (actualException instanceof URISyntaxException) {
                    throw (URISyntaxException) actualException;
                } else {
                    throw new IllegalStateException(PMMessageLogger.severeInvalidException(actualException));
                }
            } finally {
                LOGGER.exiting(DMB_CLASSNAME, "deleteDocumentVersion");
            }
        } else {
            deleteDocumentVersion_Internal(expression, version);
            LOGGER.exiting(DMB_CLASSNAME, "deleteDocumentVersion");
        }
    }

    private void deleteDocumentVersion_Internal(String expression, long version) throws IOException,
                                                                                              ParseException,
                                                                                              URISyntaxException {
        // Versioning is checked before parsing, so on a repository without it an
        // IllegalStateException comes ahead of any ParseException.
        if (!isVersioningSupported()) {
            throw new IllegalStateException(PMMessageLogger.severeVersioningNotSupportedError(getLocale()));
        }

        SearchExpression searchExpression = SearchExpression.fromString(expression);
        // Deleting a version needs exactly one document name. A list of several names, or any
        // expression that is not a plain name list, is rejected before a session is opened.
        if (!searchExpression.isNameList() || 1 != searchExpression.size()) {
            throw new IllegalArgumentException(PMMessageLogger.severeSearchExpDoNotIdentifyUniqueDocument(getLocale(),
                                                                                                          expression));
        }

        boolean updateTimestamp = false;
        boolean commit = false;

        ISession session = createSession(true);
        try {
            List<IDocument> documentList = retrieveDocuments(session, searchExpression, true, true);
            String documentType = null;
            for (IDocument document : documentList) {
                documentType = document.getCriterion().getDocumentType();
                // Once any document is a policy or a policy set, the flag stays true for the rest
                // of the loop, and commit then receives false.
                if (updateTimestamp || (documentType.equals("policies") ||
                                        documentType.equals("policysets"))) {
                    updateTimestamp = true;
                }
                try {
                    // A missing version surfaces as IllegalStateException. That and the other
                    // failures leave commit false, so the session is aborted along with any
                    // versions deleted earlier in this loop.
                    document.delete(version);
                } catch (IOException ioe) {
                    PMMessageLogger.severeDocumentDeleteIOError(ioe);
                    throw ioe;
                } catch (URISyntaxException urie) {
                    PMMessageLogger.severeInvalidCriterionForDocumentError(document.getCriterion(), urie);
                    throw urie;
                } catch (IllegalStateException ise) {
                    PMMessageLogger.severeDocumentDeleteForUnavailableVersionError(document.getCriterion(),
                                                                                   version, ise);
                    throw ise;
                }
            }
            commit = true;
        } finally {
            if (!commit) {
                session.abort();
            } else {
                session.commit(!updateTimestamp);
            }
        }
    }

    /**
     * Set the specified version of the document as the latest version. This is useful for "roll back" kind of scenarios
     * - that is, where the newer versions of policy documents have errors, you may want to rollback to an older version
     * .
     * @param expression the search expression that identifies the document.
     * @param version the version of the document that needs to become as an active document.
     * @throws IOException if there is an error when creating a repository instance.
     * @throws ParseException if the search expression could not be parsed.
     * @throws IllegalStateException if the repository does not support versioning or if the specified version does not
     * exist.
     * @throws IllegalArgumentException if the search expression does not identify a unique policy document (that is,
     * the {@code expression} cannot be translated into a document name).
     * @throws URISyntaxException if an OWSM URI cannot be converted to a repository URI.
     * @see oracle.wsm.policymanager.IDocumentManager#promoteDocumentToTip(java.lang.String, long)
     */
    public void promoteDocumentToTip(final String expression,
                                     final long version) throws IOException, ParseException, IllegalStateException,
                                                                IllegalArgumentException, URISyntaxException {
        checkAccessPermission(BEAN_NAME, "promoteDocumentToTip");
        LOGGER.entering(DMB_CLASSNAME, "promoteDocumentToTip", new Object[] { expression, version });

        final ActionExecutor actionExecutor = getActionExecutor();
        if (null != actionExecutor) {
            try {
                actionExecutor.execute(new PrivilegedExceptionAction<Object>() {
                    public Object run() throws IOException, ParseException, IllegalStateException,
                                               IllegalArgumentException, URISyntaxException {
                        promoteDocumentToTip_internal(expression, version);
                        return null;
                    }
                });
            } catch (PrivilegedActionException e) {
                Throwable actualException = e.getCause();
                if (actualException instanceof IllegalArgumentException) {
                    throw (IllegalArgumentException) actualException;
                } else if (actualException instanceof IOException) {
                    throw (IOException) actualException;
                } else if (actualException instanceof ParseException) {
                    throw (ParseException) actualException;
                } else if (actualException instanceof URISyntaxException) {
                    throw (URISyntaxException) actualException;
                } else {
                    throw new IllegalStateException(PMMessageLogger.severeInvalidException(actualException));
                }
            } finally {
                LOGGER.exiting(DMB_CLASSNAME, "promoteDocumentToTip");
            }
        } else {
            promoteDocumentToTip_internal(expression, version);
            LOGGER.exiting(DMB_CLASSNAME, "promoteDocumentToTip");
        }
    }

    /**
     * Preconditions are the same as for deleting a version: versioning support, and an expression
     * that names exactly one document.
     */
    private void promoteDocumentToTip_internal(final String expression,
                                               final long version) throws IOException,
                                                                                  ParseException, URISyntaxException {
        if (!isVersioningSupported()) {
            throw new IllegalStateException(PMMessageLogger.severeVersioningNotSupportedError(getLocale()));
        }

        SearchExpression searchExpression = SearchExpression.fromString(expression);
        if (!searchExpression.isNameList() || 1 != searchExpression.size()) {
            throw new IllegalArgumentException(PMMessageLogger.severeSearchExpDoNotIdentifyUniqueDocument(getLocale(),
                                                                                                          expression));
        }

        boolean updateTimestamp = false;
        boolean commit = false;

        ISession session = createSession(true);

        try {
            List<IDocument> documentList = retrieveDocuments(session, searchExpression, false, true);
            String documentType = null;
            Document documentObject = null;
            for (IDocument document : documentList) {
                documentType = document.getCriterion().getDocumentType();
                if (updateTimestamp || (documentType.equals("policies") ||
                                        documentType.equals("policysets"))) {
                    updateTimestamp = true;
                }
                try {
                    // Reads the content of the requested version and writes it back through
                    // update, so that older content becomes the current document.
                    documentObject = document.getDocument(version);
                    document.update(documentObject);
                } catch (IOException ioe) {
                    PMMessageLogger.severeDocumentPromotionIOFailure(ioe);
                    throw ioe;
                } catch (URISyntaxException urie) {
                    PMMessageLogger.severeInvalidCriterionForDocumentError(document.getCriterion(), urie);
                    throw urie;
                }
            }
            commit = true;
        } finally {
            if (!commit) {
                session.abort();
            } else {
                session.commit(!updateTimestamp);
            }
        }
    }

    /**
     * Retrieve the names of documents that match the search expression.
     * @param expression the search expression to use for finding documents.
     * @return the names (normalized URIs) of the matching documents.
     * @throws IOException if there was an error in creating a repository instance.
     * @throws ParseException if the search expression could not be parsed.
     * @throws IllegalStateException if the caller does not have a permission to retrieve this information.
     * @see oracle.wsm.policymanager.IDocumentManager#retrieveDocumentNames(java.lang.String)
     */
    public Set<String> retrieveDocumentNames(final String expression) throws IOException,
                                                                             ParseException,
                                                                             IllegalStateException {

        checkAccessPermission(BEAN_NAME, "retrieveDocumentNames");
        LOGGER.entering(DMB_CLASSNAME, "retrieveDocumentNames", expression);

        // The whole body sits in try/finally, so exit is logged on both execution paths and on
        // failure.
        try {
            final ActionExecutor actionExecutor = getActionExecutor();
            if (null != actionExecutor) {
                try {
                    Set<String> documents =
                            actionExecutor.execute(new PrivilegedExceptionAction<Set<String>>() {
                                public Set<String> run() throws IOException, ParseException, IllegalStateException {
                                    return retrieveDocumentNames_Internal(expression);
                                }
                            });
                    return documents;
                } catch (PrivilegedActionException e) {
                    Throwable actualException = e.getCause();
                    if (actualException instanceof IOException) {
                        throw (IOException) actualException;
                    } else if (actualException instanceof ParseException) {
                        throw (ParseException) actualException;
                    } else {
                        // we should not get any other kind of exceptions
                        throw new IllegalStateException(PMMessageLogger.severeInvalidException(actualException));
                    }
                }
            } else {
                return retrieveDocumentNames_Internal(expression);
            }
        } finally {
            LOGGER.exiting(DMB_CLASSNAME, "retrieveDocumentNames");
        }
    }

    /**
     * Collects the criterion strings of the documents found by the expression. An expression that
     * matches nothing returns an empty set.
     */
    private Set<String> retrieveDocumentNames_Internal(String expression) throws ParseException, IOException {
        Set<String> documents = new HashSet<String>();
        SearchExpression searchExpression = SearchExpression.fromString(expression);

        // Passes false, as the other read paths do; the methods that change documents pass true.
        ISession session = createSession(false);
        List<IDocument> documentList = retrieveDocuments(session, searchExpression, true, true);
        for (IDocument document : documentList) {
            // Only found documents are named and unmatched names are dropped, unlike
            // retrieveDocuments, which maps them to null.
            if (document.isFound()) {
                documents.add(document.getCriterion().getString());
            }
        }

        return documents;
    }

    /**
     * Retrieve the specified documents. For the policy documents, this can be retrieved for a specific version or
     * optionally it also supports some other filters.
     * @param expression the search expression that identifies zero or more documents.
     * @param flags additional optional flags. If this value is {@code null}, this method returns the latest versions of
     * all documents that matched the search expression. The following names can be used as the type {@code flags}:
     * <ul><li>{@code version}: A number that specifies the version to retrieve. If the repository does not support
     * versioning, then you cannot specify anything other than 1 for the version number.
     * <li>{@code since} : a long value that is the time after which documents need to be retrieved.
     * <li>{@code subject-count}: A boolean value that identifies if the subject count need to be included.
     * <li>{@code version-info} : A boolean value that identifies if the required additional information about the
     * document need to be included in the response.
     * <li>{@code expand-attachTo} : A boolean value that identified if the complete list of valid {@code attachTo}
     * values need to be calculated and included in the response.
     * <li>{@code light-weight} : A boolean value that indicates if the child elements of the document root need to be
     * removed from the response.
     * <li>{@code expand-references} : If this value is {@code true}, then the referenced documents that are not
     * already in the result are retrieved as well.
     * <li>{@code include-derived-attributes} : A boolean value, {@code true} by default, that indicates if derived
     * elements need to be populated.</ul>
     * @return a map of document names on the left side to the XML text that
     * represents them on the right.
     * @throws IOException if there is an error when creating a repository instance.
     * @throws ParseException if the search expression could not be parsed.
     * @throws NumberFormatException if the value for the version or the time could not be parsed.
     * @throws URISyntaxException if any of the document name is not well-formed URI.
     * @see oracle.wsm.policymanager.IDocumentManager#retrieveDocuments(java.lang.String, java.util.Map)
     */
    public Map<String, String> retrieveDocuments(final String expression,
                                                 final Map<String, String> flags) throws IOException, ParseException,
                                                                                         NumberFormatException,
                                                                                         URISyntaxException {
        checkAccessPermission(BEAN_NAME, "retrieveDocuments");
        LOGGER.entering(DMB_CLASSNAME, "retrieveDocuments", new Object[] { expression, flags });

        try {
            final ActionExecutor actionExecutor = getActionExecutor();
            if (null != actionExecutor) {
                try {
                    Map<String, String> documentMap =
                            actionExecutor.execute(new PrivilegedExceptionAction<Map<String, String>>() {
                                public Map<String, String> run() throws IOException, ParseException,
                                                                        NumberFormatException, URISyntaxException {
                                    return retrieveDocuments_Internal(expression, flags);
                                }
                            });
                    return documentMap;
                } catch (PrivilegedActionException e) {
                    Throwable actualException = e.getCause();
                    if (actualException instanceof NumberFormatException) {
                        throw (NumberFormatException) actualException;
                    } else if (actualException instanceof IOException) {
                        throw (IOException) actualException;
                    } else if (actualException instanceof ParseException) {
                        throw (ParseException) actualException;
                    } else if (actualException instanceof URISyntaxException) {
                        throw (URISyntaxException) actualException;
                    } else {
                        throw new IllegalStateException(PMMessageLogger.severeInvalidException(actualException));
                    }
                }
            } else {
                return retrieveDocuments_Internal(expression, flags);
            }
        } finally {
            LOGGER.exiting(DMB_CLASSNAME, "retrieveDocuments");
        }
    }

    /**
     * flags may be null. All flags then take their defaults, and the latest version of each match
     * is returned.
     */
    private Map<String, String> retrieveDocuments_Internal(String expression,
                                                           Map<String, String> flags) throws ParseException,
                                                                                             IOException,
                                                                                             URISyntaxException {
        Map<String, String> documentMap = new HashMap<String, String>();
        boolean expandAttachToFlag = false;
        boolean lightWeightFlag = false;
        String timeFlag = null;
        boolean subjectCountFlag = false;
        String versionFlag = null;
        boolean versionInfoFlag = false;
        boolean expandReferences = false;
        // This flag defaults to true and changes only when its key is present. Every other boolean
        // flag defaults to false, because Boolean.parseBoolean returns false for a missing value.
        boolean includeDerivedAttributes = true;

        try {
            SearchExpression searchExpression = SearchExpression.fromString(expression);

            if (null != flags) {
                // Boolean.parseBoolean accepts only "true", in any letter case; any other text,
                // such as "yes" or "1", counts as false.
                expandAttachToFlag = Boolean.parseBoolean(flags.get("expand-attachTo"));
                lightWeightFlag = Boolean.parseBoolean(flags.get("light-weight"));
                timeFlag = flags.get("since");
                subjectCountFlag = Boolean.parseBoolean(flags.get("subject-count"));
                versionFlag = flags.get("version");
                versionInfoFlag = Boolean.parseBoolean(flags.get("version-info"));
                expandReferences = Boolean.parseBoolean(flags.get("expand-references"));
                String includeDerivedAttributesFlag = flags.get("include-derived-attributes");
                if (includeDerivedAttributesFlag != null) {
                    includeDerivedAttributes = Boolean.parseBoolean(includeDerivedAttributesFlag);
                }
            }

            // translate the timeFlag into long value
            long timeFlagValue = 0;
            // Long.parseLong throws NumberFormatException for a malformed since value. The catch
            // at the end logs and rethrows it, before any session has been opened.
            if (null != timeFlag) {
                timeFlagValue = Long.parseLong(timeFlag);
            }

            // translate the versionFlag into long value
            long versionFlagValue = 0;
            if (null != versionFlag) {
                versionFlagValue = Long.parseLong(versionFlag);
            }

            List<IDocument> documentList = null;
            ISession session = createSession(false);

            documentList = new ArrayList<IDocument>();
            // An OR expression that includes the repository-info criterion searches each remaining
            // criterion on its own, so the documents each one matched can be recorded against it
            // in the repository info.
            if ((SearchExpression.Operator.OR).equals(searchExpression.getOperator()) && searchExpression.contains(SearchConstants.REPOSITORY_INFO_CRITERION)) {
                RepositoryInfo repositoryInfo = session.getRepositoryInfo();

                // create a temporary list to hold the results of the search expression operands
                documentList = new ArrayList<IDocument>();

                List<IDocument> searchResult = null;

                for (SearchCriterion sc : searchExpression) {
                    // skip the repositoryInfo criterion.
                    if (SearchConstants.REPOSITORY_INFO_CRITERION.equals(sc)) {
                        continue;
                    }
                    searchResult = retrieveDocuments(session, new SearchExpression().add(sc), false, true);
                    // Add the search result to the temporary documentList
                    documentList.addAll(searchResult);
                    // Update the repository metadata mapping
                    if (null != repositoryInfo) {
                        List<QueriesToCriteriaMapping> queryToSCIndex = repositoryInfo.getQueryMappings();
                        QueriesToCriteriaMapping searchMapping = new QueriesToCriteriaMapping();
                        searchMapping.setSearchQuery(sc.getString());
                        // Every returned document is recorded, found or not. A criterion that
                        // returned two documents yields one mapping holding its query string and
                        // the two criterion strings.
                        for (IDocument result : searchResult) {
                            searchMapping.getCriterion().add(result.getCriterion().getString());
                        }
                        queryToSCIndex.add(searchMapping);
                    }
                }

                // Put the updated RepositoryInfo in the documentMap
                if (null == repositoryInfo) {
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.log(Level.FINE, "Repository metadata not found");
                    }
                    documentMap.put(SearchConstants.REPOSITORY_INFO_CRITERION.getString(), null);
                } else {
                    try {
                        documentMap.put(SearchConstants.REPOSITORY_INFO_CRITERION.getString(),
                                        WRITER.write(repositoryInfo));
                    } catch (JAXBException e) {
                        if (LOGGER.isLoggable(Level.FINE)) {
                            LOGGER.log(Level.FINE, "Fail to unmarshal repository info object");
                        }
                        documentMap.put(SearchConstants.REPOSITORY_INFO_CRITERION.getString(), null);
                    }
                }
            } else {
                documentList = retrieveDocuments(session, searchExpression, false, true);
            }

            /*
             * When expand-references is set, also retrieve the referenced documents
             * that are not already part of the search expression.
             */
            if (expandReferences) {
                try {
                    // Only referenced documents that the search expression does not already name
                    // are fetched, so this step retrieves nothing twice.
                    SearchExpression newPols = SearchFactory.complement(searchExpression,
                                                                        SearchFactory.getRefrencedDocuments(documentList),
                                                                        SearchExpression.Operator.OR);
                    if (!newPols.isEmpty()) {
                        List<IDocument> expandedPolicies = session.retrieveDocuments(newPols, false);
                        documentList.addAll(expandedPolicies);
                    }
                } catch (IOException ioe) {
                    PMMessageLogger.warningDocRetrievalIOError(ioe);
                }
            }

            Document documentObject = null;
            String documentString = null;
            for (IDocument document : documentList) {
                documentObject = null;

                // Contributions documents get no entry at all, not even a null one, so they are
                // absent from the result even when the expression matched them.
                if (document.getCriterion().getDocumentType().equals("contributions")) {
                    continue;
                }

                if (!document.isFound()) {
                    // A name that matched nothing maps to null, so the caller can see which
                    // requested documents are missing.
                    documentMap.put(document.getCriterion().getString(), null);
                    continue;
                } else {
                    if (null != timeFlag) {
                        Long documentTime = document.getTimestamp();
                        // The since filter only drops documents named by the search expression;
                        // documents added by expand-references are returned whatever their
                        // timestamp. The test is inclusive: with since=1000, a document stamped
                        // 1000 is omitted and one stamped 1001 is returned.
                        if (timeFlagValue >= documentTime && searchExpression.contains(document.getCriterion())) {
                            // Omit requested documents that have not changed since the given time.
                            if (LOGGER.isLoggable(Level.FINER)) {
                                LOGGER.log(Level.FINER, "Omitting document " + document.getCriterion() +
                                           " last changed at " + documentTime);
                            }
                            continue;
                        }
                    }
                    if (null != versionFlag) {
                        // Without versioning only version 1 can be read. Any other requested
                        // version gives a null entry for that document rather than an exception;
                        // for example, version=3 on such a repository maps every matched name to
                        // null.
                        if (isVersioningSupported() || 1 == versionFlagValue) {
                            documentObject = document.getDocument(versionFlagValue);
                        } else {
                            documentMap.put(document.getCriterion().getString(), null);
                            continue;
                        }
                    } else {
                        documentObject = document.getDocument();
                    }

                    // Order matters here. Light-weight stripping removes the root's children
                    // before any attribute is added, so subjectCount and the version attributes
                    // survive it. Derived elements are populated last, after stripping, so nothing
                    // they add is removed.
                    if (expandAttachToFlag) {
                        updateDocumentObjectAfterAttachToFlag(documentObject);
                    }
                    if (lightWeightFlag) {
                        updateDocumentObjectAfterLightWeightFlag(documentObject);
                    }
                    if (subjectCountFlag) {
                        // Passing -1 makes the subject count be computed afresh for each document.
                        updateDocumentObjectAfterSubjectCountFlag(documentObject, document, session, -1);
                    }
                    if (versionInfoFlag) {
                        updateDocumentObjectAfterVersionInfoFlag(documentObject, document.getVersionInfo());
                    }
                    if (includeDerivedAttributes) {
                        documentObject = populateDerivedElements(documentObject, document.getCriterion());
                    }
                    documentString = ManagedDocument.marshall(documentObject);
                    documentMap.put(document.getCriterion().getString(), documentString);
                }
            }
            return documentMap;
        } catch (NumberFormatException nfe) {
            PMMessageLogger.severeDocumentRetrievalFlagsParsingFailure(nfe);
            throw nfe;
        } catch (URISyntaxException urie) {
            PMMessageLogger.severeInvalidCriterionForDocumentRetrievalError(urie);
            throw urie;
        }
    }

    /**
     * Retrieve all versions of the specified documents. This can be thought of as "retrieve history", where for each
     * document matching a search expression, all versions of the documents are returned.
     * @param expression the search expression that identifies the documents.
     * @param flags additional optional flags that have the same usage as method
     * {@link IDocumentManager#retrieveDocuments retrieveDocuments}. Only {@code expand-attachTo}, {@code light-weight},
     * {@code since} and {@code subject-count} are used; version information is always included.
     * @return a map of the document names on the left side to the XML text that represents
     * them on the right.
     * @throws IOException if there is an error when creating a repository instance.
     * @throws ParseException if the search expression could not be parsed.
     * @throws IllegalStateException if the repository does not support versioning
     * @see oracle.wsm.policymanager.IDocumentManager#retrieveDocumentVersions(java.lang.String, java.util.Map)
     */
    public Map<String, Set<String>> retrieveDocumentVersions(final String expression,
                                                             final Map<String, String> flags) throws IOException,
                                                                                                     ParseException,
                                                                                                     NumberFormatException,
                                                                                                     URISyntaxException {

        /*-------------------
         *  check permission
         *-------------------*/
        checkAccessPermission(BEAN_NAME, "retrieveDocumentVersions");
        LOGGER.entering(DMB_CLASSNAME, "retrieveDocumentVersions", new Object[] { expression, flags });

        try {
            final ActionExecutor actionExecutor = getActionExecutor();
            if (null != actionExecutor) {
                try {
                    Map<String, Set<String>> documentVersionsMap =
                            actionExecutor.execute(new PrivilegedExceptionAction<Map<String, Set<String>>>() {
                                public Map<String, Set<String>> run() throws IOException, ParseException,
                                                                             NumberFormatException, URISyntaxException {
                                    return retrieveDocumentVersions_Internal(expression, flags);
                                }
                            });
                    return documentVersionsMap;
                } catch (PrivilegedActionException e) {
                    Throwable actualException = e.getCause();
                    if (actualException instanceof IOException) {
                        throw (IOException) actualException;
                    } else if (actualException instanceof ParseException) {
                        throw (ParseException) actualException;
                    } else if (actualException instanceof NumberFormatException) {
                        throw (NumberFormatException) actualException;
                    } else if (actualException instanceof URISyntaxException) {
                        throw (URISyntaxException) actualException;
                    } else {
                        throw new IllegalStateException(PMMessageLogger.severeInvalidException(actualException));
                    }
                }
            } else {
                return retrieveDocumentVersions_Internal(expression, flags);
            }
        } finally {
            LOGGER.exiting(DMB_CLASSNAME, "retrieveDocumentVersions");
        }
    }

    /**
     * Builds, for each matched document, the set of all its versions as XML text. Only
     * expand-attachTo, light-weight, since and subject-count are read from the flags; version
     * information is always added.
     */
    private Map<String, Set<String>> retrieveDocumentVersions_Internal(String expression,
                                                                       Map<String, String> flags) throws IOException,
                                                                                                         ParseException,
                                                                                                         URISyntaxException {

        Map<String, Set<String>> documentVersions = new HashMap<String, Set<String>>();
        boolean expandAttachToFlag = false;
        boolean lightWeightFlag = false;
        String timeFlag = null;
        boolean subjectCountFlag = false;
        boolean versionInfoFlag = true;

        try {
            // Versioning is checked before the expression is parsed, so a repository without
            // versioning throws IllegalStateException even for a malformed expression.
            if (!isVersioningSupported()) {
                throw new IllegalStateException(PMMessageLogger.severeVersioningNotSupportedError(getLocale()));
            }

            SearchExpression searchExpression = SearchExpression.fromString(expression);

            // collect the relevant flag values
            if (null != flags) {
                expandAttachToFlag = Boolean.parseBoolean(flags.get("expand-attachTo"));
                lightWeightFlag = Boolean.parseBoolean(flags.get("light-weight"));
                timeFlag = flags.get("since");
                subjectCountFlag = Boolean.parseBoolean(flags.get("subject-count"));
            }

            // translate the timeFlag into long value
            long timeFlagValue = 0;
            if (null != timeFlag) {
                timeFlagValue = Long.parseLong(timeFlag);
            }

            ISession session = createSession(false);
            List<IDocument> documentList = retrieveDocuments(session, searchExpression, false, true);

            Document documentObject = null;
            String documentString = null;
            Map<IVersionInfo, Document> documentVersionMap = null;
            Set<IVersionInfo> versionKeySet = null;
            Set<String> versionDocumentSet = null;
            int subjectCountValue = -1;

            for (IDocument document : documentList) {
                // A new set is made for each document. A document whose versions are all filtered
                // out by since maps to an empty set, while a document that was not found maps to
                // null.
                versionDocumentSet = new HashSet<String>();
                subjectCountValue = -1;
                if (!document.isFound()) {
                    documentVersions.put(document.getCriterion().getString(), null);
                    continue;
                } else {
                    // get the document version map
                    documentVersionMap = document.getDocumentVersions();
                    versionKeySet = documentVersionMap.keySet();
                    for (IVersionInfo documentVersionInfo : versionKeySet) {
                        if (null != timeFlag) {
                            Long documentTime = documentVersionInfo.getDate();
                            // Here the since filter applies to each version, using that version's
                            // date. The test is inclusive, as in retrieveDocuments.
                            if (timeFlagValue >= documentTime && searchExpression.contains(document.getCriterion())) {
                                // Omit requested versions that are not newer than the given time.
                                if (LOGGER.isLoggable(Level.FINER)) {
                                    LOGGER.log(Level.FINER, "Omitting document " + document.getCriterion() +
                                               " last changed at " + documentTime);
                                }
                                continue;
                            }
                        }
                        documentObject = documentVersionMap.get(documentVersionInfo);
                        if (expandAttachToFlag) {
                            updateDocumentObjectAfterAttachToFlag(documentObject);
                        }
                        if (lightWeightFlag) {
                            updateDocumentObjectAfterLightWeightFlag(documentObject);
                        }
                        if (subjectCountFlag) {
                            // The subject count depends on the current attachments, not on the
                            // version. It is computed for the first version and passed back in for
                            // the rest, and it is reset to -1 for each document at the top of the
                            // loop. A policy with five versions therefore costs one attachment
                            // search.
                            subjectCountValue =
                                    updateDocumentObjectAfterSubjectCountFlag(documentObject, document, session,
                                                                              subjectCountValue);
                        }
                        // Always add the versionInfo flag
                        updateDocumentObjectAfterVersionInfoFlag(documentObject, documentVersionInfo);

                        // Add the updated document version to the set
                        documentString = ManagedDocument.marshall(documentObject);
                        // Versions are returned as an unordered set of strings. Each string
                        // carries its own version number attribute, so distinct versions never
                        // collapse into one entry.
                        versionDocumentSet.add(documentString);
                    }
                }
                documentVersions.put(document.getCriterion().getString(), versionDocumentSet);
            }

            return documentVersions;
        } catch (NumberFormatException nfe) {
            PMMessageLogger.severeDocumentRetrievalFlagsParsingFailure(nfe);
            throw nfe;
        } catch (URISyntaxException urie) {
            PMMessageLogger.severeInvalidCriterionForDocumentRetrievalError(urie);
            throw urie;
        }
    }

    /**
     * Replaces the {@code attachTo} attribute of the root element with the comma separated list of all its
     * combinations.
     * @param argDocumentObject the document to update
     */
    private void updateDocumentObjectAfterAttachToFlag(Document argDocumentObject) {
        Element rootElement = argDocumentObject.getDocumentElement();
        Set<String> attachtoStrs = null;
        if (rootElement.hasAttributeNS("http://schemas.oracle.com/ws/2006/01/policy",
                                       "attachTo")) {
            Attr attachToAttribute =
                rootElement.getAttributeNodeNS("http://schemas.oracle.com/ws/2006/01/policy",
                                               "attachTo");
            String attachToAttributeValue = attachToAttribute.getValue();

            try {
                attachtoStrs = PolicyUtil.getAttachToCombinations(attachToAttributeValue);
                // A null or empty combination set leaves the attribute as it was. So does a
                // PolicyModelException, which is only logged.
                if (null != attachtoStrs && !attachtoStrs.isEmpty()) {
                    StringBuffer expandedAttachTo = new StringBuffer();
                    Iterator<String> iterator = attachtoStrs.iterator();

                    boolean flag = iterator.hasNext();

                    // Joins the combinations with ", " and no trailing separator, so {"a", "b"}
                    // becomes "a, b". The order follows the iteration order of the returned set.
                    while (flag) {
                        expandedAttachTo.append(iterator.next());
                        flag = iterator.hasNext();
                        if (flag) {
                            expandedAttachTo.append(", ");
                        }
                    }
                    attachToAttribute.setValue(expandedAttachTo.toString());
                    rootElement.setAttributeNodeNS(attachToAttribute);

                }
            } catch (PolicyModelException pme) {
                PMMessageLogger.apiSevereGetAttachToCombinationsFailed(attachToAttributeValue, pme);
            }
        }
    }

    /**
     * Removes every child node of the root, including text and comments, but keeps the root's
     * attributes.
     */
    private void updateDocumentObjectAfterLightWeightFlag(Document argDocumentObject) {
        // Remove all children of the root element
        Element rootElement = argDocumentObject.getDocumentElement();
        Node child = null;
        while (rootElement.hasChildNodes()) {
            child = rootElement.getFirstChild();
            rootElement.removeChild(child);
        }
    }

    /**
     * Modifies the policy document by adding the subject count attribute while returning the updated subject count.
     * @param argSubjectCount the previously computed subject count, or -1 if it still needs to be computed
     * @return the updated subject count
     * @throws IOException
     * @throws URISyntaxException
     */
    private int updateDocumentObjectAfterSubjectCountFlag(Document argDocumentObject, IDocument document,
                                                          ISession session, int argSubjectCount) throws IOException,
                                                                                                        IllegalStateException,
                                                                                                        URISyntaxException {
        // Documents that are not policies get no attribute and a count of 0.
        int subjectCount = 0;
        // Find the subject count and add it on
        if ("policies".equals(document.getCriterion().getDocumentType())) {

            // -1 means the count has not been computed yet. Any other value, including 0, is
            // reused as it is.
            if (-1 == argSubjectCount) { // have not found a value yet so compute it

                SearchExpression policyAttachmentSearchExpression = new SearchExpression();
                SearchCriterion policyAttachmentSearchCriterion =
                    new SearchCriterion("policyAttachments",
                                        document.getCriterion().getDocumentURI());
                policyAttachmentSearchExpression.add(policyAttachmentSearchCriterion);

                List<IDocument> attachmentDocuments = null;

                try {
                    // Both failures are logged and rethrown, so a failed attachment search fails
                    // the whole retrieval.
                    attachmentDocuments = session.retrieveDocuments(policyAttachmentSearchExpression, false);
                } catch (IOException ioe) {
                    PMMessageLogger.severeInvalidDocumentNameForRepository(policyAttachmentSearchExpression.getString(),
                                                                           ioe);
                    throw ioe;
                } catch (IllegalStateException ise) {
                    PMMessageLogger.severeInvalidSessionStateError(ise);
                    throw ise;
                }

                IPolicyAttachment policyAttachment = null;
                IPolicyReader policyAttachmentParser =
                    PolicySerializerDeSerializerFactory.getPolicyReader(1);
                for (IDocument attachmentDocument : attachmentDocuments) {
                    // Attachments that were not found are skipped. One that fails to parse is
                    // logged and adds nothing, and the count is still written. Three attachments
                    // with 2, 0 and 4 subjects give a subjectCount of 6.
                    if (attachmentDocument.isFound()) {
                        Document doc = attachmentDocument.getDocument();
                        try {
                            policyAttachment = policyAttachmentParser.parsePolicyAttachment(doc.getDocumentElement());
                            // add the number of subjects
                            subjectCount += policyAttachment.getPolicySubjectsObj().size();
                        } catch (PolicyParseFailedException ppfe) {
                            PMMessageLogger.apiSevereParsePolicyAttachmentFailed(ppfe);
                        }
                    }
                }

            } else {
                subjectCount = argSubjectCount;
            }

            Element rootElement = argDocumentObject.getDocumentElement();
            Attr subjectCountAttr =
                argDocumentObject.createAttributeNS("http://schemas.oracle.com/ws/2006/01/policy",
                                                    "subjectCount");
            subjectCountAttr.setValue(String.valueOf(subjectCount));
            subjectCountAttr.setPrefix("orawsp");
            rootElement.setAttributeNodeNS(subjectCountAttr);
        }

        return subjectCount;
    }

    /**
     * Adds the version creator, number and time attributes to the root element.
     * @param argDocumentVersionInfo the version information to add
     */
    private void updateDocumentObjectAfterVersionInfoFlag(Document argDocumentObject,
                                                          IVersionInfo argDocumentVersionInfo) {

        Element rootElement = argDocumentObject.getDocumentElement();
        String versionCreator = "";
        String versionNumber = "";
        String versionTime = "";
        // create a versionCreator attribute to hold the value of versionInfo
        versionCreator = argDocumentVersionInfo.getCreator();
        versionNumber = String.valueOf(argDocumentVersionInfo.getVersion());
        versionTime = String.valueOf(argDocumentVersionInfo.getDate());
        Attr versionCreatorAttr =
            argDocumentObject.createAttributeNS("http://schemas.oracle.com/ws/2006/01/policy",
                                                "versionCreator");
        versionCreatorAttr.setValue(versionCreator);
        versionCreatorAttr.setPrefix("orawsp");

        // create a versionNumber attribute to hold the value of versionInfo
        Attr versionNumberAttr =
            argDocumentObject.createAttributeNS("http://schemas.oracle.com/ws/2006/01/policy",
                                                "versionNumber");
        versionNumberAttr.setValue(versionNumber);
        versionNumberAttr.setPrefix("orawsp");

        // create a versionTime attribute to hold the value of versionInfo
        Attr versionTimeAttr =
            argDocumentObject.createAttributeNS("http://schemas.oracle.com/ws/2006/01/policy",
                                                "versionTime");
        versionTimeAttr.setValue(versionTime);
        versionTimeAttr.setPrefix("orawsp");

        // setAttributeNodeNS replaces any attribute with the same namespace and local name, so
        // applying version info twice still leaves one set of three attributes.
        rootElement.setAttributeNodeNS(versionCreatorAttr);
        rootElement.setAttributeNodeNS(versionNumberAttr);
        rootElement.setAttributeNodeNS(versionTimeAttr);
    }

    ///////////////////////////////////////////////////////////////////////////
    //////////////////////////// WRITE TEMPLATE METHODS ///////////////////////
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Create a new document for each entry in the {@code documents} parameter. Based on the value of the {@code mode}
     * parameter, the behavior may be as follows:
     * <p><li>"time-to-live" : An existing document may be overwritten, if the document being added is newer than the
     * existing document.
     * <li>"overwrite" : An existing document may be overwritten, regardless of whether the incoming document is
     * newer or not. "no-overwrite" : An existing document may not be overwritten, regardless of whether the
     * incoming document is newer or not.
     * @param type the type of all documents.
     * @param documents the list of XML documents (could be policies, assertions, policy sets or domains).
     * @param mode the mode for overwriting existing documents.
     * @throws IOException if anything goes wrong with creating a repository instance.
     * @throws JAXBException if there is an error in reading a {@code policy attachments} document.
     * @throws URISyntaxException if an WSM URI cannot be converted to a repository URI.
     * @see oracle.wsm.policymanager.IDocumentManager#writeDocuments(java.lang.String, java.util.List,
     * java.lang.String)
     */
    public void writeDocuments(final String type, final List<String> documents,
                               final String mode) throws IOException, JAXBException, URISyntaxException {
        checkAccessPermission(BEAN_NAME, "writeDocuments");
        LOGGER.entering(DMB_CLASSNAME, "writeDocuments", new Object[] { type, documents, mode });

        final ActionExecutor actionExecutor = getActionExecutor();
        if (null != actionExecutor) {
            try {
                actionExecutor.execute(new PrivilegedExceptionAction<Object>() {
                    public Object run() throws IOException, JAXBException, URISyntaxException {
                        writeDocuments_Internal(type, documents, mode);
                        return null;
                    }
                });
            } catch (PrivilegedActionException e) {
                Throwable actualException = e.getCause();
                if (actualException instanceof IOException) {
                    throw (IOException) actualException;
                } else if (actualException instanceof JAXBException) {
                    throw (JAXBException) actualException;
                } else if (actualException instanceof URISyntaxException) {
                    throw (URISyntaxException) actualException;
                } else {
                    throw new IllegalStateException(PMMessageLogger.severeInvalidException(actualException));
                }
            } finally {
                LOGGER.exiting(DMB_CLASSNAME, "writeDocuments");
            }
        } else {
            writeDocuments_Internal(type, documents, mode);
            LOGGER.exiting(DMB_CLASSNAME, "writeDocuments");
        }
    }

    /**
     * Writes all documents of one type in a single session. The flag returned by the shared writer
     * decides the commit argument.
     */
    private void writeDocuments_Internal(String type, List<String> documents,
                                         String mode) throws IOException, JAXBException, URISyntaxException {

        ISession session = createSession(true);
        boolean commit = false;
        boolean updateTimestamp = false;
        try {
            updateTimestamp = writeDocuments(type, documents, mode, session, false);
            commit = true;
        } catch (URISyntaxException urie) {
            PMMessageLogger.severeWriteFailureForInvalidDocumentURIError(urie);
            throw urie;
        } finally {
            if (!commit) {
                session.abort();
            } else {
                session.commit(!updateTimestamp);
            }
        }
    }

    /**
     * Populates the derived elements of the document, if any.
     * @param documentObject {@code Document} object that represents the XML document
     * @param criterion reference to the document and version
     * @return the updated document, or the given document if nothing was populated or an error occurred
     */
    private Document populateDerivedElements(Document documentObject, SearchCriterion criterion) {
        // Returns the input document unchanged when nothing was populated or when any of the three
        // exceptions occurred. Those failures are logged only at FINE and never fail the
        // retrieval.
        Document document = documentObject;
        try {
            ManagedDocument managedDocument = ManagedDocumentFactory.createManagedDocument(null, document, criterion);
            if (managedDocument.populateDerivedElements()) {
                document = managedDocument.getDocument();
            }
        } catch (JAXBException e) {
            LOGGER.log(Level.FINE, "Exception while populating derived attributes for " + criterion, e);
        } catch (IOException e) {
            LOGGER.log(Level.FINE, "Exception while populating derived attributes for " + criterion, e);
        } catch (URISyntaxException e) {
            LOGGER.log(Level.FINE, "Exception while populating derived attributes for " + criterion, e);
        }

        return document;
    }

    /**
     * Write the given documents, keyed by document name, using the given overwrite {@code mode}. The gateway seed
     * contributions document, if present, is written directly.
     * @see oracle.wsm.policymanager.IDocumentManager#writeDocuments(java.util.Map, java.lang.String)
     */
    public void writeDocuments(final Map<String, String> documents,
                               final String mode) throws IOException,
                                                         JAXBException, URISyntaxException, RemoteException,
                                                         ParseException {
        checkAccessPermission(BEAN_NAME, "writeDocuments");
        LOGGER.entering(DMB_CLASSNAME, "writeDocuments", new Object[] { documents, mode });

        final ActionExecutor actionExecutor = getActionExecutor();
        if (null != actionExecutor) {
            try {
                actionExecutor.execute(new PrivilegedExceptionAction<Object>() {
                    public Object run() throws IOException, JAXBException, URISyntaxException, ParseException {
                        writeDocuments_Internal(documents, mode);
                        return null;
                    }
                });
            } catch (PrivilegedActionException e) {
                Throwable actualException = e.getCause();
                if (actualException instanceof IOException) {
                    throw (IOException) actualException;
                } else if (actualException instanceof JAXBException) {
                    throw (JAXBException) actualException;
                } else if (actualException instanceof URISyntaxException) {
                    throw (URISyntaxException) actualException;
                } else if (actualException instanceof ParseException) {
                    throw (ParseException) actualException;
                } else {
                    throw new IllegalStateException(PMMessageLogger.severeInvalidException(actualException));
                }
            } finally {
                LOGGER.exiting(DMB_CLASSNAME, "writeDocuments");
            }
        } else {
            writeDocuments_Internal(documents, mode);
            LOGGER.exiting(DMB_CLASSNAME, "writeDocuments");
        }
    }

    /**
     * Writes a map of document name to XML text in one session. The session is committed only when
     * at least one document was written and every write returned normally.
     */
    private void writeDocuments_Internal(Map<String, String> documents,
                                        final String mode) throws IOException,
                                                                  JAXBException, URISyntaxException, RemoteException,
                                                                  ParseException {
        ISession session = createSession(true);
        boolean commit = false;
        boolean updateTimestamp = false;

        try {
            // Check if the GW seed contributions document is in the list of MSA docs
            if (documents.containsKey(GW_SEED_CONTRIBUTIONS_DOC)) {
                // The seed contributions document is written straight through the session, and the
                // overwrite mode is not applied to it. It shares the session with the remaining
                // documents, so if the later write fails, the finally block aborts the session
                // with this write still in it.
                session.writeDocument(GW_SEED_CONTRIBUTIONS_DOC,
                                      XMLUtils.strToDocument(documents.get(GW_SEED_CONTRIBUTIONS_DOC)));
                // Copies the map before removing the seed entry, so the caller's map is never
                // changed and may even be unmodifiable. From here on the local variable refers to
                // the copy.
                documents = new HashMap<String, String>(documents);
                documents.remove(GW_SEED_CONTRIBUTIONS_DOC);
                // If the writing was only for the GW seed contributions
                if (documents.isEmpty()) {
                    commit = true;
                }
            }

            if (null != documents && !documents.isEmpty()) {
                updateTimestamp = writeDocuments(documents, mode, session);
                commit = true;
            }

        } catch (URISyntaxException urie) {
            PMMessageLogger.severeWriteFailureForInvalidDocumentURIError(urie);
            throw urie;
        } finally {
            if (!commit) {
                session.abort();
            } else {
                session.commit(!updateTimestamp);
            }
        }
    }

}
