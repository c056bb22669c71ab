/*
 * Records and looks up links between policy subjects (resource patterns) and the policy documents
 * they use, keeping those links in a repository through sessions. Every public method checks
 * access permission under one bean name, traces entry, then runs a private _Internal worker either
 * directly or, when the superclass supplies an ActionExecutor, inside a PrivilegedExceptionAction
 * whose wrapped cause is rethrown as the original checked exception. The write workers open a
 * session with createSession(true) and commit it only when a session-taking recordUsage helper
 * reports a change, aborting otherwise. The read workers open createSession(false) and search for
 * policy attachment documents. When isTrackingEnabled() is false, the workers touch no session:
 * the writers return without doing anything and the readers return empty collections.
 */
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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

import oracle.security.jps.internal.api.runtime.ActionExecutor;
import oracle.wsm.policy.model.IPolicyAttachment;
import oracle.wsm.policy.model.IPolicySubject;
import oracle.wsm.policy.util.ResourcePattern;
import oracle.wsm.policymanager.IUsageTracker;
import oracle.wsm.policymanager.logging.PMMessageLogger;
import oracle.wsm.repository.IDocument;
import oracle.wsm.repository.IRepository;
import oracle.wsm.repository.ISession;
import oracle.wsm.search.SearchCriterion;
import oracle.wsm.search.SearchExpression;

/**
 * Public usage-tracking entry points. They all follow the same shape of permission check, entry
 * trace, optional privileged execution and exit trace, and hand the repository work to a private
 * worker.
 */
public class UsageTrackerBean
  extends AbstractBean
  implements IUsageTracker
{

  /** Tracing: class name. **/
  private static final String CLASSNAME = UsageTrackerBean.class.getName();

  /** Tracing: logger. **/
  private static final Logger LOGGER = Logger.getLogger(CLASSNAME);

  /**
   * Resource name passed with the operation name to every checkAccessPermission call, so this
   * bean's permissions are checked per operation under this single name.
   */
  private static final String BEAN_NAME = "UsageTracker";

  /**
   * Default constructor.
   */
  public UsageTrackerBean()
  {
    // Neither a repository nor an access mode is given here, so the superclass decides where
    // sessions come from.
    super(CLASSNAME, LOGGER);
  }

  /**
   * Initializes a bean level privilege.
   * @param beanType - Bean Type;
   */
  public UsageTrackerBean(String beanType)
  {
    // beanType goes to the superclass, which uses it for the bean level privilege.
    super(CLASSNAME, LOGGER, beanType);
  }

  /**
   * Constructor that is called by other beans within the Policy Manager.
   *
   * @param repository
   *          a repository to perform this operation on.
   */
  public UsageTrackerBean(IRepository repository)
  {
    // Used when another bean already holds the repository; BEAN_ACCESS_LOCAL tells the superclass
    // the call is local.
    super(CLASSNAME, LOGGER, repository, BEAN_ACCESS_LOCAL);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void recordUsage(final String policySubject, final Map<String, String> expressionMap, final Set<QName> intents)
    throws IOException, ParseException, URISyntaxException
  {
    // The permission check comes before the trace and the worker, so neither of them runs unless
    // the check returns normally.
    checkAccessPermission(BEAN_NAME, "recordUsage");
    LOGGER.entering(CLASSNAME, "recordUsage", new Object[] { policySubject, expressionMap, intents });

    // With an executor the worker runs under runtime privilege. With no executor it runs directly
    // on the caller's own permissions in the else branch.
    final ActionExecutor actionExecutor = getActionExecutor();
    if (null != actionExecutor)
    {
      try
      {
        // invoke in runtime privilege
        actionExecutor.execute(new PrivilegedExceptionAction<Object>()
        {
          @Override
          public Object run() throws IOException, ParseException, URISyntaxException
          {
            // Only the subject and the status-to-expression map reach the worker.
            recordUsage_Internal(policySubject, expressionMap);
            return null;
          }
        });
      }
      catch (PrivilegedActionException e)
      {
        // rethrow what was thrown in the privileged code
        Throwable actualException = e.getCause();
        // The checked exception thrown in the worker arrives as the cause of
        // PrivilegedActionException and is rethrown as the same object, so callers see the same
        // exception types on both branches. RemoteException is tested first even though it is
        // itself an IOException. Any cause not listed here becomes an IllegalStateException.
        if (actualException instanceof RemoteException)
        {
          throw (RemoteException)actualException;
        }
        else if (actualException instanceof IOException)
        {
          throw (IOException)actualException;
        }
        else if (actualException instanceof ParseException)
        {
          throw (ParseException)actualException;
        }
        else if (actualException instanceof URISyntaxException)
        {
          throw (URISyntaxException)actualException;
        }
        else
        {
          // Should not happen, programmer error.
          throw new IllegalStateException(PMMessageLogger.severeInvalidException(actualException));
        }
      }
      finally
      {
        // On this branch the exit trace sits in finally, so it is logged even when an exception is
        // rethrown.
        LOGGER.exiting(CLASSNAME, "recordUsage");
      }
    }
    else
    {
      // Direct path with the same worker. The exit trace after it is reached only when the worker
      // returns normally.
      recordUsage_Internal(policySubject, expressionMap);
      LOGGER.exiting(CLASSNAME, "recordUsage");
    }
  }

  /**
   * Records usage at the document level.
   * 
   * @param document
   *          document URI;
   * @param expression
   *          serialized search expression;
   * @throws IOException
   * @throws URISyntaxException
   * @throws IllegalArgumentException
   */
  @Override
  public void recordUsage(final String document, final String expression) throws IOException, ParseException,
    URISyntaxException
  {
    // Same check, trace and privilege wrapping as the map-based overload, but the worker records
    // one named document against one search expression with a fixed status.
    checkAccessPermission(BEAN_NAME, "recordUsage");
    LOGGER.entering(CLASSNAME, "recordUsage", new Object[] { document, expression });

    final ActionExecutor actionExecutor = getActionExecutor();
    if (null != actionExecutor)
    {
      try
      {
        actionExecutor.execute(new PrivilegedExceptionAction<Object>()
        {
          @Override
          public Object run() throws IOException, ParseException, URISyntaxException
          {
            // The document criterion and the expression are both parsed inside the worker, so a
            // ParseException surfaces through the unwrapping below.
            recordDocumentUsage_Internal(document, expression);
            return null;
          }
        });
      }
      catch (PrivilegedActionException e)
      {
        // rethrow what was thrown in the privileged code
        Throwable actualException = e.getCause();
        // The unwrapping works as in the first overload: known checked causes are rethrown and
        // anything else becomes an IllegalStateException.
        if (actualException instanceof RemoteException)
        {
          throw (RemoteException)actualException;
        }
        else if (actualException instanceof IOException)
        {
          throw (IOException)actualException;
        }
        else if (actualException instanceof ParseException)
        {
          throw (ParseException)actualException;
        }
        else if (actualException instanceof URISyntaxException)
        {
          throw (URISyntaxException)actualException;
        }
        else
        {
          // Should not happen, programmer error.
          throw new IllegalStateException(PMMessageLogger.severeInvalidException(actualException));
        }
      }
      finally
      {
        LOGGER.exiting(CLASSNAME, "recordUsage");
      }
    }
    else
    {
      // Direct path when no executor is available. The exit is traced only on normal return.
      recordDocumentUsage_Internal(document, expression);
      LOGGER.exiting(CLASSNAME, "recordUsage");
    }
  }

  /**
   * Records usage at the policy subject level.
   *
   * @param policySubject
   *          resource pattern key;
   * @param expression
   *          serialized search expression;
   * @throws IOException
   * @throws URISyntaxException
   * @throws IllegalArgumentException
   */
  @Override
  public void recordUsage(final String policySubject, final String expression, final Set<QName> intents)
    throws IOException, ParseException, URISyntaxException
  {
    // Same pattern again. This overload records a policy subject against a single serialized
    // expression.
    checkAccessPermission(BEAN_NAME, "recordUsage");
    LOGGER.entering(CLASSNAME, "recordUsage", new Object[] { policySubject, expression, intents });

    final ActionExecutor actionExecutor = getActionExecutor();
    if (null != actionExecutor)
    {
      try
      {
        actionExecutor.execute(new PrivilegedExceptionAction<Object>()
        {
          @Override
          public Object run() throws IOException, ParseException, URISyntaxException
          {
            // Only the subject and the expression reach the worker.
            recordPolicySubjectUsage_Internal(policySubject, expression);
            return null;
          }
        });
      }
      catch (PrivilegedActionException e)
      {
        // rethrow what was thrown in the privileged code
        Throwable actualException = e.getCause();
        // The unwrapping works as in the other recordUsage overloads.
        if (actualException instanceof RemoteException)
        {
          throw (RemoteException)actualException;
        }
        else if (actualException instanceof IOException)
        {
          throw (IOException)actualException;
        }
        else if (actualException instanceof ParseException)
        {
          throw (ParseException)actualException;
        }
        else if (actualException instanceof URISyntaxException)
        {
          throw (URISyntaxException)actualException;
        }
        else
        {
          // Should not happen, programmer error.
          throw new IllegalStateException(PMMessageLogger.severeInvalidException(actualException));
        }
      }
      finally
      {
        LOGGER.exiting(CLASSNAME, "recordUsage");
      }
    }
    else
    {
      // Direct path when no executor is available.
      recordPolicySubjectUsage_Internal(policySubject, expression);
      LOGGER.exiting(CLASSNAME, "recordUsage");
    }
  }

  /**
   * Retrieve all the documents used for the specified resource pattern(s) in the given IPolicyAttachment.
   *
   * @param policySubject
   *          shredded representation of the resource pattern;
   * @return search expression corresponding to the documents that contain the policy;
   * @throws IOException
   */
  @Override
  public String retrieveDocumentsUsed(final Map<String, String> policySubject) throws IOException
  {
    // Permission is checked for this operation here, and retrieveDocumentsUsedMap checks its own
    // operation again when the worker calls it.
    checkAccessPermission(BEAN_NAME, "retrieveDocumentsUsed");
    LOGGER.entering(CLASSNAME, "retrieveDocumentsUsed", new Object[] { policySubject });

    String expression = null;
    final ActionExecutor actionExecutor = getActionExecutor();
    if (null != actionExecutor)
    {
      try
      {
        // The worker calls the public retrieveDocumentsUsedMap, which repeats the permission check
        // and runs its own privileged wrapping for the repository lookup.
        expression = actionExecutor.execute(new PrivilegedExceptionAction<String>()
        {
          @Override
          public String run() throws IOException
          {
            return retrieveDocumentUsed_Internal(policySubject);
          }
        });
      }
      catch (PrivilegedActionException e)
      {
        // rethrow what was thrown in the privileged code
        Throwable actualException = e.getCause();
        // The action declares only IOException. A RemoteException also passes this test because it
        // extends IOException, and any other cause becomes an IllegalStateException.
        if (actualException instanceof IOException)
        {
          throw (IOException)actualException;
        }
        else
        {
          // Should not happen, programmer error.
          throw new IllegalStateException(PMMessageLogger.severeInvalidException(actualException));
        }
      }
    }
    else
    {
      expression = retrieveDocumentUsed_Internal(policySubject);
    }

    // The joined expression string is traced on exit for both branches.
    LOGGER.exiting(CLASSNAME, "retrieveDocumentsUsed", new Object[] { expression });
    return expression;
  }

  /**
   * Turns the document map into one search expression. Each key is parsed back into a
   * SearchCriterion and added, and the status values are dropped. For example, two matched
   * attachment documents give two "policies" criteria in one expression.
   */
  private String retrieveDocumentUsed_Internal(final Map<String, String> policySubject) throws IOException,
    RemoteException
  {
    // This goes through the public method, so it is subject to that method's permission check.
    Map<String, String> criterionMap = retrieveDocumentsUsedMap(policySubject);
    SearchExpression searchExpression = new SearchExpression();
    SearchCriterion criterion = null;
    for (Map.Entry<String, String> entry : criterionMap.entrySet())
    {
      try
      {
        // The keys were produced with SearchCriterion.getString() in
        // retrieveDocumentUsedMap_Internal, so fromString reads them back into criteria.
        criterion = SearchCriterion.fromString(entry.getKey());
      }
      catch (ParseException e)
      {
        PMMessageLogger.severeSearchCriterionUnparsible(entry.getKey());
      }
      searchExpression.add(criterion);
    }
    // The serialized form of the whole expression is what callers receive.
    String expression = searchExpression.getString();
    return expression;
  }

  /**
   * Retrieve all the documents used for the specified resource pattern(s) in the given IPolicyAttachment.
   * 
   * @param policySubject
   *          shredded representation of the resource pattern;
   * @return shredded representation of the documents that contain the policy. Key is the serialized search criterion
   *         of the document and value is the status of the policy subject in the corresponding document;
   * @throws IOException
   */
  @Override
  public Map<String, String> retrieveDocumentsUsedMap(final Map<String, String> policySubject) throws IOException,
    RemoteException
  {
    // The permission check and entry trace sit outside the try, so the finally below traces the
    // exit only once they have passed.
    checkAccessPermission(BEAN_NAME, "retrieveDocumentsUsedMap");
    LOGGER.entering(CLASSNAME, "retrieveDocumentsUsedMap", new Object[] { policySubject });

    try
    {
      final ActionExecutor actionExecutor = getActionExecutor();
      // Without an executor the worker's result is returned straight away, and the finally still
      // logs the exit.
      if (null == actionExecutor)
      {
        return retrieveDocumentUsedMap_Internal(policySubject);
      }
      else
      {
        Map<String, String> documentsUsedMap = null;
        try
        {
          // The map built under privilege is handed back through the action's return value.
          documentsUsedMap = actionExecutor
            .execute(new PrivilegedExceptionAction<Map<String, String>>()
            {
              @Override
              public Map<String, String> run() throws IOException, RemoteException
              {
                return retrieveDocumentUsedMap_Internal(policySubject);
              }
            });
        }
        catch (PrivilegedActionException e)
        {
          // rethrow what was thrown in the privileged code
          Throwable actualException = e.getCause();
          // RemoteException and IOException are rethrown as the same object, and any other cause
          // becomes an IllegalStateException.
          if (actualException instanceof RemoteException)
          {
            throw (RemoteException)actualException;
          }
          else if (actualException instanceof IOException)
          {
            throw (IOException)actualException;
          }
          else
          {
            // Should not happen, programmer error.
            throw new IllegalStateException(PMMessageLogger.severeInvalidException(actualException));
          }
        }
        // The map is returned as the worker produced it.
        return documentsUsedMap;
      }
    }
    finally
    {
      LOGGER.exiting(CLASSNAME, "retrieveDocumentsUsedMap");
    }
  }

  /**
   * Finds the attachment documents that contain the given resource pattern. It returns a map from
   * a serialized "policies" criterion naming each such document to the status of the matching
   * subject in it.
   */
  private Map<String, String> retrieveDocumentUsedMap_Internal(Map<String, String> policySubject) throws IOException
  {
    Map<String, String> criterionMap = new HashMap<String, String>();
    // With tracking off, an empty map is returned and no session is opened.
    if (isTrackingEnabled())
    {
      // The pattern string from the shredded map is used both in the repository query and in the
      // per-subject comparison below.
      ResourcePattern resourcePattern = new ResourcePattern(policySubject);
      // The argument false opens the session that serves this read-only lookup.
      ISession session = createSession(false);
      // AND means a document must carry the policyAttachments criterion and also have the resource
      // pattern equal to this one.
      SearchExpression resourcePatternExpression = new SearchExpression(SearchExpression.Operator.AND);
      resourcePatternExpression.add(new SearchCriterion("policyAttachments", true,
        null, null));
      resourcePatternExpression.add(new SearchCriterion(resourcePattern.getResourcePattern(),
        SearchCriterion.Comparator.EQUALS));

      // Each result is checked with isFound before its content is used.
      List<IDocument> attachmentDocuments = session.retrieveDocuments(resourcePatternExpression, false);

      for (IDocument attachmentDocument : attachmentDocuments)
      {
        // Results that were not found are skipped.
        if (attachmentDocument.isFound())
        {
          // A URISyntaxException while reading one attachment skips only that document. An
          // IOException still propagates to the caller.
          try
          {
            // The attachment is rebuilt from the root element of the stored XML document.
            IPolicyAttachment polAttachment =
              getPolicyAttachment(attachmentDocument.getDocument().getDocumentElement());
            List<IPolicySubject> polSubjectList = polAttachment.getPolicySubjectsObj();
            for (IPolicySubject polSub : polSubjectList)
            {
              // The comparison ignores case, so a subject whose pattern differs only in letter
              // case still counts here.
              if (resourcePattern.getResourcePattern().equalsIgnoreCase(polSub.getResourcePattern()))
              {
                // The key names the attachment document itself, by its URI, under a "policies"
                // criterion.
                SearchCriterion policyCriterion =
                  new SearchCriterion("policies",
                    attachmentDocument.getCriterion().getDocumentURI());
                if (LOGGER.isLoggable(Level.FINE))
                {
                  LOGGER.log(Level.FINE, "Adding entry with criterion " + policyCriterion.getString() + " and status "
                    + polSub.getStatus());
                }
  
                // Matching subjects in the same attachment share one key, so with HashMap.put the
                // last status seen wins.
                criterionMap.put(policyCriterion.getString(), polSub.getStatus());
              }
            }
          }
          catch (URISyntaxException e)
          {
            // ignore malformed documents
          }
        }
      }
    }
    // The map is empty when tracking is off or when no attachment matched.
    return criterionMap;
  }

  /**
   * Determines usage for a document.
   *
   * @param document
   *          document URI;
   * @return shredded policy subjects that are in the given document;
   * @throws IOException
   * @throws URISyntaxException
   * @throws ParseException
   * @throws IllegalArgumentException
   */
  @Override
  public Set<Map<String, String>> retrieveDocumentUsage(final String document) throws IOException, ParseException,
    URISyntaxException
  {
    // The permission check runs before tracing, and the exit trace in the finally covers both
    // branches.
    checkAccessPermission(BEAN_NAME, "retrieveDocumentUsage");
    LOGGER.entering(CLASSNAME, "retrieveDocumentUsage", new Object[] { document });
    // This variable is assigned only on the privileged branch, because the direct branch returns
    // from inside the try.
    Set<Map<String, String>> resources;
    try
    {
      final ActionExecutor actionExecutor = getActionExecutor();

      if (null == actionExecutor)
      {
        // Direct path when no executor is available; the finally still logs the exit.
        return retrieveDocumentUsage_Internal(document);
      }
      else
      {
        try
        {
          // The set built under privilege is handed back through the action's return value.
          resources = actionExecutor
            .execute(new PrivilegedExceptionAction<Set<Map<String, String>>>()
          {
            @Override
            public Set<Map<String, String>> run() throws IOException, ParseException, URISyntaxException
            {
              return retrieveDocumentUsage_Internal(document);
            }
          });
        }
        catch (PrivilegedActionException e)
        {
          // rethrow what was thrown in the privileged code
          Throwable actualException = e.getCause();
          // The unwrapping follows the same order as in the recordUsage methods.
          if (actualException instanceof RemoteException)
          {
            throw (RemoteException)actualException;
          }
          else if (actualException instanceof IOException)
          {
            throw (IOException)actualException;
          }
          else if (actualException instanceof ParseException)
          {
            throw (ParseException)actualException;
          }
          else if (actualException instanceof URISyntaxException)
          {
            throw (URISyntaxException)actualException;
          }
          else
          {
            // Should not happen, programmer error.
            throw new IllegalStateException(PMMessageLogger.severeInvalidException(actualException));
          }
        }
      }
    }
    finally
    {
      // The exit trace runs on every branch, including when an exception is rethrown.
      LOGGER.exiting(CLASSNAME, "retrieveDocumentUsage");
    }
    // This line is reached only on the privileged branch.
    return resources;
  }

  /**
   * Reuses the public retrieveDocumentUsageMap, with its own permission check, and keeps only the
   * keys, which are the shredded subjects, while dropping their statuses.
   */
  private Set<Map<String, String>> retrieveDocumentUsage_Internal(String document) throws IOException, ParseException,
    URISyntaxException
  {
    Set<Map<String, String>> resources = new HashSet<Map<String, String>>();

    // Each key is the shredded term map of one subject, and the value is its status.
    Map<Map<String, String>, String> resourceMap = retrieveDocumentUsageMap(document);
    for (Map.Entry<Map<String, String>, String> entry : resourceMap.entrySet())
    {
      // Map keys are already distinct, so the set ends up with the same number of entries as the
      // map.
      resources.add(entry.getKey());
    }
    return resources;
  }

  /**
   * Determines usage for a document.
   * 
   * @param document
   *          document URI;
   * @return shredded policy subjects that are in the given document and status for each policy subject;
   * @throws IOException
   * @throws URISyntaxException
   * @throws ParseException
   * @throws IllegalArgumentException
   */
  @Override
  public Map<Map<String, String>, String> retrieveDocumentUsageMap(final String document) throws IOException,
    ParseException, URISyntaxException
  {
    // Permission is checked for this operation alone, and the finally below traces the exit on
    // every path.
    checkAccessPermission(BEAN_NAME, "retrieveDocumentUsageMap");
    LOGGER.entering(CLASSNAME, "retrieveDocumentUsageMap", new Object[] { document });
    try
    {
      final ActionExecutor actionExecutor = getActionExecutor();

      if (null == actionExecutor)
      {
        // Direct path; the finally still logs the exit.
        return retrieveDocumentUsageMap_Internal(document);
      }
      else
      {
        Map<Map<String, String>, String> documentsUsageMap = null;
        try
        {
          // The map built under privilege is handed back through the action's return value.
          documentsUsageMap = actionExecutor
            .execute(new PrivilegedExceptionAction<Map<Map<String, String>, String>>()
            {
              @Override
              public Map<Map<String, String>, String> run() throws IOException, ParseException, URISyntaxException
              {
                return retrieveDocumentUsageMap_Internal(document);
              }
            });
        }
        catch (PrivilegedActionException e)
        {
          // rethrow what was thrown in the privileged code
          Throwable actualException = e.getCause();
          // Known checked causes are rethrown unchanged, and any other cause becomes an
          // IllegalStateException.
          if (actualException instanceof RemoteException)
          {
            throw (RemoteException)actualException;
          }
          else if (actualException instanceof IOException)
          {
            throw (IOException)actualException;
          }
          else if (actualException instanceof ParseException)
          {
            throw (ParseException)actualException;
          }
          else if (actualException instanceof URISyntaxException)
          {
            throw (URISyntaxException)actualException;
          }
          else
          {
            // Should not happen, programmer error.
            throw new IllegalStateException(PMMessageLogger.severeInvalidException(actualException));
          }
        }
        // The map is returned as the worker produced it.
        return documentsUsageMap;
      }
    }
    finally
    {
      LOGGER.exiting(CLASSNAME, "retrieveDocumentUsageMap");
    }
  }

  /**
   * Lists every policy subject found in the attachment documents that refer to the given document,
   * keyed by the subject's shredded terms with its status as the value.
   */
  private Map<Map<String, String>, String> retrieveDocumentUsageMap_Internal(String document) throws IOException,
    ParseException, URISyntaxException
  {
    Map<Map<String, String>, String> resources = new HashMap<Map<String, String>, String>();
    // With tracking off, an empty map is returned without parsing the document argument.
    if (isTrackingEnabled())
    {
      // Malformed text raises a ParseException here. Text that parses to any type other than NAME
      // raises an IllegalArgumentException, whose message shows the criterion wrapped in a
      // SearchExpression.
      SearchCriterion documentCriterion = SearchCriterion.fromString(document);

      if (!SearchCriterion.Type.NAME.equals(documentCriterion.getType()))
      {
        throw new IllegalArgumentException(PMMessageLogger.severeSearchExpressionInvalid(getLocale(),
          new SearchExpression().add(documentCriterion)));
      }

      SearchExpression documentExpression = new SearchExpression();
      // Matches the attachment documents whose policyAttachments criterion carries this document's
      // URI.
      documentExpression.add(new SearchCriterion("policyAttachments", documentCriterion
        .getDocumentURI()));

      // The argument false opens the session that serves this lookup.
      ISession session = createSession(false);

      List<IDocument> attachmentDocuments = session.retrieveDocuments(documentExpression, false);

      // This variable is reused for each found attachment in turn.
      IPolicyAttachment policyAttachment = null;
      for (IDocument attachmentDocument : attachmentDocuments)
      {
        // Results that were not found are skipped.
        if (attachmentDocument.isFound())
        {
          policyAttachment = getPolicyAttachment(attachmentDocument.getDocument().getDocumentElement());
          List<IPolicySubject> policySubjects = policyAttachment.getPolicySubjectsObj();
          for (IPolicySubject policySubject : policySubjects)
          {
            // Each stored pattern string is shredded into terms, the same map form that
            // retrieveDocumentsUsedMap takes as input.
            ResourcePattern retrievedResourcePattern = new ResourcePattern(policySubject.getResourcePattern());
            // The same terms appearing in several attachments collapse to one key, and the last
            // status put wins.
            resources.put(retrievedResourcePattern.getTerms(), policySubject.getStatus());
          }
        }
      }
    }
    // The map is empty when tracking is off or when no attachment refers to the document.
    return resources;
  }

  /**
   * Helper method to add usage data.
   * 
   * @param policySubject
   *          resource pattern associated;
   * @param expressionMap
   *          map of status and serialized search expression;
   * @throws IOException
   * @throws IllegalArgumentException
   */
  private void recordUsage_Internal(String policySubject, Map<String, String> expressionMap) throws IOException,
    URISyntaxException, ParseException
  {
    // Each key in expressionMap is a status and each value is a serialized expression naming
    // policy documents. Nothing happens when tracking is off.
    if (isTrackingEnabled())
    {
      ResourcePattern resourcePattern = new ResourcePattern(policySubject);
      // The argument true opens the session that receives the writes. The finally below decides
      // whether to commit it or abort it.
      ISession session = createSession(true);
      boolean commit = false;
      try
      {
        // A null map and an empty map take the same else branch.
        if (null != expressionMap && !expressionMap.isEmpty())
        {
          // The first pass gathers document URIs from every status, so each per-status call below
          // sees the full list. For example, statuses s1 and s2 naming d1 and d2 give [d1, d2],
          // and the helper is called twice, once per status, each time with both names.
          List<String> polNameList = new ArrayList<String>();
          for (String value : expressionMap.values())
          {
            // Null values add no names in this pass.
            if (null != value)
            {
              for (SearchCriterion criterion : SearchExpression.fromString(value).getCriteria())
              {
                polNameList.add(criterion.getDocumentURI());
              }
            }
          }
          String expression = null;
          String status = null;
          for (Map.Entry<String, String> entry : expressionMap.entrySet())
          {
            status = entry.getKey();
            expression = entry.getValue();
            // Each status's own expression is parsed again so that it is passed with only that
            // status.
            SearchExpression searchExpression = SearchExpression.fromString(expression);
            // Once one call reports a change, commit stays true for the rest of the loop.
            boolean changed = recordUsage(session, resourcePattern, polNameList, searchExpression, status);
            if (changed)
            {
              commit = true;
            }
          }
        }
        else
        {
          // With no expressions, the helper gets nulls for the names, the expression and the
          // status, and its return value alone decides the commit.
          commit = recordUsage(session, resourcePattern, null, null, null);
        }
      }
      finally
      {
        // The session is committed only when some helper call reported a change. Otherwise it is
        // aborted, which also covers an exception thrown before any change was reported.
        if (commit)
        {
          session.commit(true);
        }
        else
        {
          session.abort();
        }
      }
    }
  }

  /**
   * Helper method to add document usage data.
   * 
   * @param document
   *          document URI;
   * @param expression
   *          serialized search expression;
   * @throws IOException
   * @throws URISyntaxException
   * @throws IllegalArgumentException
   */
  private void recordDocumentUsage_Internal(String document, String expression) throws IOException, ParseException,
    URISyntaxException
  {
    // Nothing is recorded and no session is opened when tracking is off.
    if (isTrackingEnabled())
    {
      // The argument true opens the session that receives the writes. The finally below commits or
      // aborts it.
      ISession session = createSession(true);
      boolean commit = false;
      try
      {
        // The expression is parsed before the null check on the document, so malformed expression
        // text fails with a ParseException even when document is null.
        SearchExpression searchExpression = SearchExpression.fromString(expression);
        // A null document is rejected with an IllegalArgumentException, and since commit is still
        // false the session is aborted.
        if (null == document)
        {
          throw new IllegalArgumentException(PMMessageLogger.severeSearchDocumentUriRequired());
        }

        // The document string is read as a serialized SearchCriterion, and a ParseException is
        // thrown if it is malformed.
        SearchCriterion criterion = SearchCriterion.fromString(document);
        // The status is always "unknown" on this path.
        commit =
          recordUsage(session, criterion, searchExpression, "unknown");
      }
      finally
      {
        // The session is committed only when the helper reported a change. Otherwise, and on any
        // exception, it is aborted.
        if (commit)
        {
          session.commit(true);
        }
        else
        {
          session.abort();
        }
      }
    }
  }

  /**
   * Helper method to add policy subject usage data.
   * 
   * @param policySubject
   *          resource pattern key;
   * @param expression
   *          serialized search expression;
   * @throws IOException
   * @throws URISyntaxException
   * @throws IllegalArgumentException
   */
  private void recordPolicySubjectUsage_Internal(final String policySubject, final String expression)
    throws IOException, ParseException, URISyntaxException
  {
    // Nothing is recorded and no session is opened when tracking is off.
    if (isTrackingEnabled())
    {
      ResourcePattern resourcePattern = new ResourcePattern(policySubject);
      // The argument true opens the session that receives the writes. The finally below commits or
      // aborts it.
      ISession session = createSession(true);
      boolean commit = false;
      try
      {
        // A ParseException here leaves commit false, so the session is aborted.
        SearchExpression searchExpression = SearchExpression.fromString(expression);
        // The names come from this single expression only, unlike the map-based worker, which
        // gathers them from every status.
        List<String> polNameList = new ArrayList<String>();
        for (SearchCriterion criterion : searchExpression.getCriteria())
        {
          polNameList.add(criterion.getDocumentURI());
        }
        // The status is always "unknown" on this path, and the helper's result alone decides the
        // commit.
        commit =
          recordUsage(session, resourcePattern, polNameList, searchExpression,
            "unknown");
      }
      finally
      {
        // The session is committed only when the helper reported a change, and it is aborted
        // otherwise or on any exception.
        if (commit)
        {
          session.commit(true);
        }
        else
        {
          session.abort();
        }
      }
    }

  }

}
