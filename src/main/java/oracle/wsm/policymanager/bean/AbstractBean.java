/*
 * Provides shared repository plumbing for policy manager beans. It opens sessions on a lazily
 * created repository, retrieves documents while filtering out attachment and META-INF entries, and
 * writes or deletes managed documents according to a write mode. Writes and deletes feed usage
 * tracking, which keeps policy attachment documents in step with the policies a document
 * references. recordUsage routes either to removeUsage, which strips a resource pattern from
 * attachments, or to updateUsage, which creates or edits per-policy attachments with an enabled,
 * disabled or unknown status. getActionExecutor must run before getAuthenticatedUser on the same
 * thread, because it stores the current user in a static thread-local that getAuthenticatedUser
 * reads.
 */
package oracle.wsm.policymanager.bean;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.xml.bind.JAXBException;

import oracle.security.jps.internal.api.runtime.ActionExecutor;
import oracle.security.jps.util.SubjectUtil;
import oracle.wsm.audit.Auditor;
import oracle.wsm.policy.model.IPolicyAttachment;
import oracle.wsm.policy.model.IPolicyReference;
import oracle.wsm.policy.model.IPolicySubject;
import oracle.wsm.policy.model.impl.PolicyAttachment;
import oracle.wsm.policy.model.impl.PolicySubject;
import oracle.wsm.policy.parser.IPolicyReader;
import oracle.wsm.policy.parser.IPolicyWriter;
import oracle.wsm.policy.parser.PolicyParseFailedException;
import oracle.wsm.policy.parser.PolicySerializationFailedException;
import oracle.wsm.policy.schema.sca11.PolicySet;
import oracle.wsm.policy.schema.wsp15.PolicyReference;
import oracle.wsm.policy.util.PolicySerializerDeSerializerFactory;
import oracle.wsm.policy.util.ResourcePattern;
import oracle.wsm.policymanager.IRepositoryInfo;
import oracle.wsm.policymanager.PolicyManagerUtil;
import oracle.wsm.policymanager.bean.util.AssemblyDocument;
import oracle.wsm.policymanager.bean.util.DocumentManagerUtil;
import oracle.wsm.policymanager.bean.util.ManagedDocument;
import oracle.wsm.policymanager.bean.util.ManagedDocumentFactory;
import oracle.wsm.policymanager.bean.util.PolicyDocument;
import oracle.wsm.policymanager.bean.util.ResourceInstanceDocument;
import oracle.wsm.policymanager.logging.PMMessageLogger;
import oracle.wsm.policymanager.util.GatewayDocumentUtil;
import oracle.wsm.repository.IDocument;
import oracle.wsm.repository.IRepository;
import oracle.wsm.repository.ISession;
import oracle.wsm.repository.mds.MDSInstanceFactory;
import oracle.wsm.repository.mds.Repository;
import oracle.wsm.search.SearchCriterion;
import oracle.wsm.search.SearchExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Subclasses supply classname and logger for entry and exit tracing. They may override getCreator
 * and getLocale, which govern session creation, validation and message locale throughout this
 * class.
 */
public abstract class AbstractBean
  implements IRepositoryInfo
{
  /**
   * Name of the system property read by isTrackingEnabled; when it is unset, tracking follows the
   * repository's transactionality support instead.
   */
  public static final String WSM_USAGE_TRACKING =
    "wsm.usage.tracking"; //$NON-NLS-1$
  
  /**
   * Creator name that createSession passes for write sessions, unless a subclass overrides
   * getCreator.
   */
  private static final String DEFAULT_CREATOR = "default"; //$NON-NLS-1$

  /**
   * Constant representing the version number of the last two versions.
   */
  private static final long VERSIONS_TO_KEEP = 2;
  
  /**
   * beanType value for which checkAccessPermission skips the permission check.
   */
  public static final String BEAN_ACCESS_LOCAL = "local";

  /**
   * A Utility object, used for parsing Documents, from the repository.
   */
  private static final IPolicyReader READER =
    PolicySerializerDeSerializerFactory.getPolicyReader(1);

  /**
   * A Utility object, used for serializing Model objects, to Documents for the repository.
   */
  protected static final IPolicyWriter WRITER =
    PolicySerializerDeSerializerFactory.getPolicyWriter(2);

  /**
   * Current class name.
   */
  private final String classname;

  /**
   * A Utility object, used for the logging statements.
   */
  private final Logger logger;

  /**
   * The Auditor handed to the repository; only set by the two-argument constructor.
   */
  private final Auditor auditor;
  
  /**
   * The repository, created from the MDS instance on first use unless supplied.
   */
  private IRepository repository;

  /**
   * Set only by the three- and four-argument constructors. It stays null with the two-argument
   * one, so checkAccessPermission then always checks permissions.
   */
  private String beanType;

  /**
   * The only constructor that creates an Auditor; the repository is left null and is built with
   * this auditor on the first getRepository call.
   */
  protected AbstractBean(String classname, Logger logger)
  {
    this.classname = classname;
    this.logger = logger;

    auditor = Auditor.createAuditor(Auditor.ContextType.PM_EJB, null, false);
  }


  /**
   * Leaves the auditor null, so a repository built lazily by getRepository receives a null
   * auditor.
   */
  protected AbstractBean(String classname, Logger logger, String beanType )
  {
    this.classname = classname;
    this.logger = logger;
    this.beanType = beanType;

    auditor = null;
  }

  /**
   * Uses the supplied repository directly, so getRepository never builds one from the MDS instance
   * for this bean unless null is passed.
   */
  protected AbstractBean(String classname, Logger logger, IRepository repository, String beanType)
  {
    this.classname = classname;
    this.logger = logger;
    this.auditor = null;
    this.repository = repository;
    this.beanType = beanType;
  }
  
  /**
   * Besides returning the executor, this records the current user's name in the thread-local read
   * by getAuthenticatedUser. The stored name is null when no subject or user principal is
   * available, and it stays until the next call on the same thread. The executor returned is null
   * until setActionExecutor has been called.
   */
  protected ActionExecutor getActionExecutor()
  { 
    threadContext.set(getSubjectFromThreadContext());
    return actionExecutor;
  }
  
  protected void setActionExecutor(ActionExecutor actionExecutorForCSFKey)
  { 
    this.actionExecutor = actionExecutorForCSFKey;
  }
  
  /**
   * Returns null when there is no current subject, when its principal set is null or empty, or
   * when no user principal is found; otherwise the user principal's name.
   */
  private String getSubjectFromThreadContext() 
  {
    String name = null;
    Subject subject = SubjectUtil.getCurrentSubject();
    if (subject == null)
    {
       return null;
    }
    Set<Principal> principals = subject.getPrincipals();
    if (principals != null)
    {
      if (!principals.isEmpty())
      {
        Principal userPrincipal = SubjectUtil.getUserPrincipal(subject);
        if (userPrincipal==null)
        {
          return null;
        }
        name = userPrincipal.getName();
      }
    }
    return name;
  }
  
  /**
   * Returns only what the last getActionExecutor call on this thread stored. Because the
   * thread-local is static, that value may have been set by another bean instance on the same
   * thread, and it is null if no call has happened.
   */
  protected String getAuthenticatedUser()  
  {
    return threadContext.get();
  }
  
  /**
   * Static, so one value per thread is shared by every bean instance.
   */
  private static final transient ThreadLocal<String> threadContext = 
    new ThreadLocal<String>();
  
  /**
   * Injected through setActionExecutor; no constructor sets it.
   */
  private ActionExecutor actionExecutor;

  /**
   * Write sessions are opened with the creator name from getCreator and read sessions with a null
   * creator; both use getLocale.
   */
  protected ISession createSession(boolean write)
    throws IOException
  {
    return getRepository().createSession(write ? getCreator() : null, getLocale());
  }

  /**
   * Retrieves the matching documents sparsely with attachments skipped, checks and deletes them
   * one at a time, then refreshes the documents they reference and removes their usage records.
   * Because the deletable check runs inside the loop, documents earlier in the list are already
   * deleted when a later one throws. Returns true if at least one deleted document is not a silent
   * update, telling the caller to update the write timestamp.
   */
  protected boolean deleteDocuments(
    ISession session,
    SearchExpression expression)
    throws IOException, ParseException, URISyntaxException
  {
    List<IDocument> documentList = retrieveDocuments(session, expression, true, true);

    boolean updateTimestamp = false;
    for (IDocument document : documentList)
    {
      ManagedDocument managedDocument = null;
      
      try
      {
        // The stored content is marshalled and wrapped so that its type-specific rules decide
        // deletability and which referenced documents need updating.
        managedDocument = ManagedDocumentFactory.createManagedDocument(session,
                                                  ManagedDocument.marshall(document.getDocument()),
                                                  document.getCriterion());
        
        if(!managedDocument.isDeletable())
        {
          throw new IOException(PMMessageLogger.severeDocumentDeleteForReferencedDocumentError(document.getCriterion().getDocumentURI()));
        }
      }
      catch (JAXBException e)
      {
        throw new IOException(PMMessageLogger.severeDocumentDeleteMarshalError(e, document.getCriterion().getString()));
      }
      
      // One non-silent document is enough to report a timestamp change.
      if (!managedDocument.isSilentUpdate())
      {
        updateTimestamp = true;        
      }
      try
      {
        // Deletion runs before updateReferencedDocuments; a failure in either is logged and
        // rethrown, which stops the loop.
        document.delete();
        managedDocument.updateReferencedDocuments(getLocale());
      }
      catch (IOException e)
      {
        PMMessageLogger.severeDocumentDeleteIOError(e);
        throw e;        
      }
      catch (URISyntaxException e)
      {
        PMMessageLogger.severeInvalidCriterionForDocumentError(document.getCriterion(), e);
        throw e;
      }
      // With null documents, recordUsage takes the removal path and strips this document's
      // resource pattern from the policy attachments that match it.
      recordUsage(session, document.getCriterion(), null, null);
    }

    return updateTimestamp;
  }

  protected String getCreator()
  {
    return DEFAULT_CREATOR;
  }

  protected Locale getLocale()
  {
    return Locale.getDefault();
  }

  /**
   * A parse failure is swallowed and reported as null, so callers must check for null.
   */
  protected IPolicyAttachment getPolicyAttachment(Element element)
  {
    IPolicyAttachment policyAttachment = null;
    try
    {
      policyAttachment = READER.parsePolicyAttachment(element);
    }
    catch (PolicyParseFailedException e)
    {
      // An attachment that cannot be parsed yields null.
      return policyAttachment;
    }
    return policyAttachment;
  }

  /**
   * Built lazily on the first call and cached in the field afterwards. With the two-argument
   * constructor it receives that constructor's Auditor; otherwise it receives null.
   */
  protected IRepository getRepository()
    throws IOException
  {
    if (repository != null)
    {
      return repository;
    }

    repository = new Repository(MDSInstanceFactory.getMDSInstance(), auditor);

    return repository;
  }

  /**
   * Falls back to the current time on an I/O failure, so callers cannot tell an unknown timestamp
   * from a fresh one.
   */
  public Date getWriteTimestamp()
  {
    logger.entering(classname, "getWriteTimestamp");

    Date timestamp;
    try
    {
      // A new session is created on every call.
      timestamp = new Date(createSession(false).getRepositoryInfo().getTimestamp());
    }
    catch (IOException e)
    {
      // Timestamp is unknown.  Will assume "now".
      timestamp = new Date();
    }

    logger.exiting(classname, "getWriteTimestamp", timestamp);

    return timestamp;
  }

  /**
   * Reads the property inside doPrivileged so the lookup runs with this code's own permissions
   * rather than its callers'. If the property is unset, the result comes from
   * isTransactionalitySupported. Otherwise Boolean.parseBoolean decides, so "TRUE" enables
   * tracking and any other text, such as "yes", disables it.
   */
  protected boolean isTrackingEnabled() throws IOException
  {
      String usageTracking = AccessController.doPrivileged(
                                    new PrivilegedAction<String>() 
      {
        public String run() 
        {
          return java.lang.System.getProperty(WSM_USAGE_TRACKING);
        }
      });
    if (null == usageTracking)
    {
      return isTransactionalitySupported();
    }
    return Boolean.parseBoolean(usageTracking);
  }

  /**
   * Delegates to the repository, creating it first if this is the first use.
   */
  public boolean isTransactionalitySupported()
    throws IOException
  {
    logger.entering(classname, "isTransactionalitySupported");
    boolean isTransactionalitySupported = getRepository().isTransactionalitySupported();
    logger.exiting(classname, "isTransactionalitySupported",
      isTransactionalitySupported);

    return isTransactionalitySupported;
  }

  public boolean isVersioningSupported()
    throws IOException
  {
    logger.entering(classname, "isVersioningSupported");

    boolean isVersioningSupported = getRepository().isVersioningSupported();
    logger.exiting(classname, "isVersioningSupported", isVersioningSupported);

    return isVersioningSupported;
  }

  /**
   * Null or empty documents mean the resource uses no policy any more, so its pattern is removed
   * from the matching attachments. Otherwise the status is normalised case-insensitively before
   * the attachments are updated. For example, "ENABLED" becomes "enabled", while null or "off"
   * becomes "unknown". Returns whether any attachment document changed.
   */
  public boolean recordUsage(
    ISession session,
    ResourcePattern resource,
    List<String> polNameList,
    SearchExpression documents,
    String status)
    throws IOException, URISyntaxException
  {
    boolean changed = false;
        
    String pattern = resource.getResourcePattern();
    if ((null == documents) || documents.isEmpty())
    {
      changed = removeUsage(session, pattern);
    }
    else
    {
      if ("enabled".equalsIgnoreCase(status))
      {
        status = "enabled";
      }
      else if ("disabled".equalsIgnoreCase(status))
      {
        status = "disabled";
      }
      else
      {
        status = "unknown";
      }

      changed = updateUsage(session, pattern, polNameList, documents, status);
    }

    return changed;
  }
     

  /**
   * Describes the document as a resource pattern of three terms: subject type DOCUMENT, its type
   * and its URI. The URIs of all referenced documents become polNameList, so every reference in
   * documents is treated as belonging to this one call. Null documents yield an empty list and
   * lead to removal.
   */
  protected boolean recordUsage(
    ISession session,
    SearchCriterion document,
    SearchExpression documents,
    String status)
    throws IOException, ParseException, URISyntaxException
  {
    Map<String, String> terms = new HashMap<String, String>(3);
    terms.put(ResourcePattern.Term.SUBJECT_TYPE.toString(), ResourcePattern.SubjectType.DOCUMENT.toString());
    terms.put(ResourcePattern.Term.DOCUMENTTYPE.toString(), document.getDocumentType());
    terms.put(ResourcePattern.Term.DOCUMENTURI.toString(), document.getDocumentURI());

    List<String> polNameList = new ArrayList<String>();
    if (null != documents)
    {
      for (SearchCriterion criterion: documents.getCriteria())
      {
        polNameList.add(criterion.getDocumentURI());
      }
    }


    return recordUsage(session, new ResourcePattern(terms), polNameList, documents, status);
  }


  /**
   * Does nothing when tracking is disabled, and logs and returns when the policy set cannot be
   * parsed. Policy references are grouped by status into three expressions, while polNameList
   * collects every reference URI regardless of status. Each non-empty group is then recorded with
   * the same full polNameList, which lets updateUsage leave the other groups' attachments alone.
   * Entries other than policy references are ignored, and a set with no references records
   * nothing, not even a removal.
   */
  private void recordUsageForPolicySet(
    ISession session,
    Document document,
    SearchCriterion criterion)
    throws IOException, URISyntaxException
  {
    if (isTrackingEnabled())
    {
      PolicySet policySet = null;
      try
      {
        policySet = READER.parseScaPolicySet(document.getDocumentElement());
      }
      catch(Exception e)
      {
        PMMessageLogger.severeInvalidException(e);
        return;
      }
      Map<String, String> terms = new HashMap<String, String>(3);
      terms.put(ResourcePattern.Term.SUBJECT_TYPE.toString(), ResourcePattern.SubjectType.DOCUMENT.toString());
      terms.put(ResourcePattern.Term.DOCUMENTTYPE.toString(), criterion.getDocumentType());
      terms.put(ResourcePattern.Term.DOCUMENTURI.toString(), criterion.getDocumentURI());

      ResourcePattern resourcePattern = new ResourcePattern(terms);

      SearchExpression enabledRefExpr = new SearchExpression();
      SearchExpression disabledRefExpr = new SearchExpression();
      SearchExpression unknownRefExpr = new SearchExpression();

      List<String> polNameList = new ArrayList<String>();

      String status = null;
      String policyURI = null;

      // Example: P1 with status enabled, P2 with status disabled and P3 with no status put one
      // criterion into each of the three expressions and give polNameList [P1, P2, P3].
      for(Object obj : policySet.getPolicySetReferenceOrIntentMapOrPolicyReference())
      {
        if(obj instanceof PolicyReference)
        {
          PolicyReference policyReference = (PolicyReference)obj;
          status = policyReference.getStatus();
          policyURI = policyReference.getURI();
          polNameList.add(policyURI);
          if(IPolicyReference.STATUS.enabled.toString().equalsIgnoreCase(status))
          {
            enabledRefExpr.add(new SearchCriterion("policies", policyURI));
          }
          else if(IPolicyReference.STATUS.disabled.toString().equalsIgnoreCase(status))
          {
            disabledRefExpr.add(new SearchCriterion("policies", policyURI));
          }
          else
          {
            unknownRefExpr.add(new SearchCriterion("policies", policyURI));
          }
        }
      }


      try
      {
        if (!enabledRefExpr.isEmpty())
        {
          recordUsage(session, resourcePattern, polNameList, enabledRefExpr, "enabled");
        }
        if (!disabledRefExpr.isEmpty())
        {
          recordUsage(session, resourcePattern, polNameList, disabledRefExpr, "disabled");
        }
        if (!unknownRefExpr.isEmpty())
        {
          recordUsage(session, resourcePattern, polNameList, unknownRefExpr, "unknown");
        }
      }
      catch (IOException ioe)
      {
        // I/O failures are rethrown with a message naming the policy set; URI errors are logged
        // and rethrown unchanged.
        throw new IOException(PMMessageLogger.warningUsageUpdateIOError(criterion.getString(), ioe));
      }
      catch (URISyntaxException e)
      {
        PMMessageLogger.warningInvalidDocumentURIUsed(e);
        throw e;
      }
    }
  }


  /**
   * Searches attachment documents with a LIKE on the pattern followed by '%', then drops each
   * subject equal to the pattern or nested below it. Example: pattern "a/b" removes subjects "a/b"
   * and "a/b/c" but keeps "a/bc", which shares the plain prefix; appending "/" to both sides draws
   * that line. An attachment left with no subjects is deleted outright; otherwise it is rewritten
   * only if something was removed. Returns true if any document was deleted or rewritten.
   */
  private boolean removeUsage(
    ISession session,
    String pattern)
    throws IOException, URISyntaxException
  {
    boolean changed = false;

    SearchExpression attachmentsExpression =
      new SearchExpression(SearchExpression.Operator.AND).
        add(new SearchCriterion("policyAttachments", true, null, null)).
        add(new SearchCriterion(pattern + '%', SearchCriterion.Comparator.LIKE));


    List<IDocument> attachmentDocuments = session.retrieveDocuments(attachmentsExpression, false);
    for (IDocument attachmentDocument : attachmentDocuments)
    {
      if (logger.isLoggable(Level.FINER))
      {
        logger.log(Level.FINER, "Found resource in document " + attachmentDocument.getCriterion().getString());
      }

      IPolicyAttachment policyAttachment;
      try
      {
        // Entries the repository reports as not found are skipped before parsing.
        if (!attachmentDocument.isFound())
        {
          continue;
        }
        policyAttachment = READER.parsePolicyAttachment(attachmentDocument.getDocument().getDocumentElement());
      }
      catch (PolicyParseFailedException e)
      {
        // Skip attachments that cannot be parsed.
        continue;
      }

      boolean update = false;
      List<IPolicySubject> subjects = policyAttachment.getPolicySubjectsObj();
      Iterator<IPolicySubject> iterator = subjects.iterator();
      while (iterator.hasNext())
      {
        IPolicySubject subject = iterator.next();
        if ((subject.getResourcePattern() + "/").startsWith(pattern + "/"))
        {
          if (logger.isLoggable(Level.FINER))
          {
            logger.log(Level.FINER, "Removing resource " + pattern +
              " from attachment " + attachmentDocument.getCriterion().getString());
          }
          iterator.remove();
          update = true;
        }
      }

      // This also deletes attachments that already had no subjects before this call, not only
      // those emptied here.
      if (subjects.isEmpty())
      {
        if (logger.isLoggable(Level.FINER))
        {
          logger.log(Level.FINER, "Removing document " + attachmentDocument.getCriterion().getString() +
            " from the repository, because no resource are attached.");
        }
        attachmentDocument.delete();
        changed = true;
      }
      else
      {
        if (update)
        {
          policyAttachment.setPolicySubjectsObj(subjects);

          Document document;
          try
          {
            document = WRITER.parsePolicyAttachment(policyAttachment);
          }
          catch (PolicySerializationFailedException e)
          {
            // The attachment is left unchanged if it cannot be serialized.
            continue;
          }

          // After the rewrite, the negated VERSIONS_TO_KEEP (-2) is passed to delete, as
          // updateUsage also does.
          attachmentDocument.update(document);
          attachmentDocument.delete(-VERSIONS_TO_KEEP);
          changed = true;
        }
      }
    }

    return changed;
  }

  /**
   * Filters the session's result in place: attachment documents are dropped when skipAttachments
   * is true, and META-INF documents are always dropped. The list is trimmed through its iterator,
   * so it must support removal. Both failure types are logged and rethrown unchanged.
   */
  protected List<IDocument> retrieveDocuments(
    ISession session,
    SearchExpression expression,
    boolean sparse,
    boolean skipAttachments)
    throws IOException
  {
    try
    {
      List<IDocument> docs= session.retrieveDocuments(expression, sparse);
      Iterator<IDocument> ite = docs.iterator();
      while(ite.hasNext())
      {
        IDocument doc = ite.next();
        SearchCriterion searchCriterion = doc.getCriterion();
        if (searchCriterion.getDocumentType().equals("policyAttachments") && skipAttachments)
        {
          if (logger.isLoggable(Level.FINEST))
          {
            logger.log(Level.FINEST, "Removing the PolicyAttachment Document : " + doc);
          }            
          ite.remove();
          continue;
        }
        if(searchCriterion.getDocumentType().equals("META-INF"))
        {
          if (logger.isLoggable(Level.FINEST))
          {
            logger.log(Level.FINEST, "Removing the ADF Config document : " + doc);
          }            
          ite.remove();
        }
      }
      return docs;
    }
    catch (IOException ioe)
    {
      //this exception means unable to retrieve document from repository
      PMMessageLogger.severeInvalidDocumentNameForRepository(expression.getString(), ioe);
      throw ioe;

    }
    catch (IllegalStateException ise)
    {
      //this exception means repository session is having problem 
      PMMessageLogger.severeInvalidSessionStateError(ise);
      throw ise;
    }
  }

  
  /**
   * In one search, looks up the attachment named after each referenced document, plus any
   * attachment already matching the pattern. Missing attachments are created with a single
   * reference to their document and one subject for the pattern with the given status. Existing
   * ones are skipped, updated or stripped of the pattern, as described below. Returns true if any
   * attachment was created or rewritten.
   */
  private boolean updateUsage(
    ISession session,
    String pattern,
    List<String> polNameList,
    SearchExpression documents,
    String status)
    throws IOException, URISyntaxException
  {
    boolean changed = false;

    SearchExpression previousAttachmentExpression =
      new SearchExpression(SearchExpression.Operator.AND).
        add(new SearchCriterion("policyAttachments", true, null, null)).
        add(new SearchCriterion(pattern + '%', SearchCriterion.Comparator.LIKE));

    SearchExpression currentAttachmentsExpression = new SearchExpression();

    List<SearchCriterion> newCriterionList = new ArrayList<SearchCriterion>();

    for (SearchCriterion searchCriterion : documents)
    {
      SearchCriterion attachmentCriterion = new SearchCriterion
        ("policyAttachments", searchCriterion.getDocumentURI());
      currentAttachmentsExpression.add(attachmentCriterion);
      newCriterionList.add(attachmentCriterion);
    }

    // Nesting the previous-attachment search also returns attachments the resource no longer
    // references, so its subject can be removed from them.
    currentAttachmentsExpression.add(new SearchCriterion(previousAttachmentExpression));

    List<IDocument> attachmentDocuments = session.retrieveDocuments(currentAttachmentsExpression, false);

    for (IDocument attachmentDocument : attachmentDocuments)
    {
      IPolicyAttachment policyAttachment = null;
      // A missing attachment is created under the document URI, with one policy reference to that
      // same URI.
      if (!attachmentDocument.isFound())
      {
        policyAttachment = new PolicyAttachment();
        policyAttachment.setAttachmentName(
          attachmentDocument.getCriterion().getDocumentURI());
        IPolicyReference policyRef = 
          new oracle.wsm.policy.model.impl.PolicyReference(attachmentDocument.getCriterion().getDocumentURI());
        policyAttachment.addPolicyReference(policyRef);
        IPolicySubject subject = new PolicySubject(pattern);
        subject.setStatus(status);
        policyAttachment.addPolicySubjectObj(subject);
        Document document;
        try
        {
          document = WRITER.parsePolicyAttachment(policyAttachment);
        }
        catch (PolicySerializationFailedException e)
        {
          // The attachment is not created if it cannot be serialized.
          continue;
        }
        if (logger.isLoggable(Level.FINER))
        {
          logger.log(Level.FINER, "Creating new attachment " +
           attachmentDocument.getCriterion().getString() + "with resource " + pattern);
        }

        attachmentDocument.update(document);
        changed = true;
      }
      else
      {
        SearchCriterion criterion = attachmentDocument.getCriterion();
        // Skips attachments for a policy that is in polNameList but not in this call's documents.
        // recordUsageForPolicySet calls this once per status group with the full list; without the
        // skip, the enabled call would strip the pattern from the attachments of the disabled
        // group.
        if (!newCriterionList.contains(criterion) && polNameList.contains(criterion.getDocumentURI())) continue;
        try
        {
          policyAttachment = READER.parsePolicyAttachment(
             attachmentDocument.getDocument().getDocumentElement());
        }
        catch (PolicyParseFailedException e)
        {
          // Skip attachments that cannot be parsed.
          continue;
        }
        List<IPolicySubject> policySubjects = policyAttachment.getPolicySubjectsObj();
        Iterator<IPolicySubject> iterator = policySubjects.iterator();
        boolean update = false;
        // After the skip above, this branch is reached only for attachments among this call's
        // documents. The pattern is added if absent. An existing subject's status changes only
        // when the URI is also in polNameList and the stored status differs case-insensitively.
        if (newCriterionList.contains(criterion) || polNameList.contains(criterion.getDocumentURI()))
        {
          boolean isFound = false;
          while (iterator.hasNext())
          {
            IPolicySubject subject = iterator.next();
            // Matching here is exact but case-insensitive, unlike the prefix match in removeUsage.
            if (subject.getResourcePattern().equalsIgnoreCase(pattern))
            {
              isFound = true;
              if (polNameList.contains(criterion.getDocumentURI()))
              {
                if (logger.isLoggable(Level.FINER))
                {
                  logger.log(Level.FINER, "Updating status of resource " + pattern +
                    " from attachment " + attachmentDocument.getCriterion().getString());
                }
                String subjectStatus = subject.getStatus();
                if (!status.equalsIgnoreCase(subjectStatus))
                {
                  subject.setStatus(status);
                  update = true;
                }
              }
            }
          }

          if (!isFound)
          {
            if (logger.isLoggable(Level.FINER))
              {
                logger.log(Level.FINER, "Adding resource " + pattern +
                  " to attachment " + attachmentDocument.getCriterion().getString());
              }
              IPolicySubject subject = new PolicySubject(pattern);
              subject.setStatus(status);
              policySubjects.add(subject);
              update = true;
          }
        }
        else
        {
          // Attachments no longer referenced lose the pattern's subject but, unlike in
          // removeUsage, the document is kept even if no subjects remain.
          while (iterator.hasNext())
          {
            IPolicySubject subject = iterator.next();
            if (subject.getResourcePattern().equalsIgnoreCase(pattern))
            {
              if (logger.isLoggable(Level.FINER))
              {
                logger.log(Level.FINER, "Removing resource " + pattern +
                  " from attachment " + criterion.getString());
              }
              iterator.remove();
              update = true;
            }
          }
        }

        // An attachment is rewritten only when a subject changed, so repeating a call with the
        // same status writes nothing.
        if (update)
        {
          policyAttachment.setPolicySubjectsObj(policySubjects);
          Document document;
          try
          {
            document = WRITER.parsePolicyAttachment(policyAttachment);
          }
          catch (PolicySerializationFailedException e)
          {
            // The attachment is left unchanged if it cannot be serialized.
            continue;
          }
          attachmentDocument.update(document);
          attachmentDocument.delete(-VERSIONS_TO_KEEP);
          changed = true;
        }
      }
    }

    return changed;
  }

  /**
   * Checks the document name and validation, decides whether the stored copy is identical, writes
   * according to mode, then records usage. WRITE_ALWAYS writes unless the stored copy is
   * identical; WRITE_EXISTING requires the document to exist; WRITE_NEW requires that it does not.
   * Any other mode throws IllegalArgumentException, but only after validation has run. Returns
   * true when a non-silent document is written and false when an identical one is skipped.
   */
  protected boolean writeDocument(IDocument document, ManagedDocument managedDocument, String mode, ISession session,
                                  boolean isReposUpgrade)
  throws IOException, URISyntaxException
  {    
    boolean updateTimestamp = false;
    
    String documentType = managedDocument.getCriterion().getDocumentType();
    if (!managedDocument.isSilentUpdate())
    {
      updateTimestamp = true;      
    }

    if ( !DocumentManagerUtil.isValidNCNameOrPath(managedDocument.getCriterion().getString()) )
    {
      throw new IOException(PMMessageLogger.severeWriteFailureForInvalidDocumentNCName(getLocale(),
                                                                                       managedDocument.getCriterion().getString()));
    }
    
    // By operator precedence, the condition below reads: (not an assembly, not a gateway resource
    // instance and not a gateway application policy) or no errors. When it fails, the error list
    // goes into the thrown IOException.
    List<String> errorList = managedDocument.validate(true, getLocale());
    // Validation errors only block assembly, gateway resource instance and gateway application policy documents.
    if (!(managedDocument instanceof AssemblyDocument.ManagedAssemblyDocument) &&
        !(managedDocument instanceof ResourceInstanceDocument.ManagedResourceInstanceDocument &&
                  "Gateway".equals(GatewayDocumentUtil.getModel(managedDocument))) &&
        !(managedDocument instanceof PolicyDocument.ManagedPolicyDocument &&
                   ((PolicyDocument.ManagedPolicyDocument)managedDocument).isGatewayAppPolicy()) ||
         (errorList == null || errorList.isEmpty()) )
    {
      // Stays false for new documents, because both identity checks below require the document to
      // exist.
      boolean isDuplicate = false;
      
      // remove runtime attributes so that the identicality check below is not misled
      managedDocument.removeDerivedElements();
      
      boolean isFound = document.isFound();
      boolean isUpdated = managedDocument.isDocumentUpdated();
      
      // On a repository upgrade, the stored document may itself need updating;
      // in that case it is written even if unchanged by the caller.
      if (isReposUpgrade && !isUpdated && isFound)
      {
        ManagedDocument reposManagedDoc = null;
        try
        {
          reposManagedDoc = ManagedDocumentFactory.createManagedDocument(session,
                                                  ManagedDocument.marshall(document.getDocument()),
                                                  document.getCriterion());
        }
        catch (JAXBException e)
        {
          // don't proceed on to write if unmarshalling caught error
          throw new IOException(e);
        }
        reposManagedDoc.validate(true, getLocale());
        isUpdated |= reposManagedDoc.isDocumentUpdated();
      }
      
      // if doc is not new by now, nor updated, check doc identicality
      if (!isUpdated && isFound 
       )
      {
        // The stored content is validated in the same way as the incoming document; if validation
        // would still change it, it is not treated as identical even when the two are equal.
        ManagedDocument newManagedDocument = null;
        try
        {
          newManagedDocument = ManagedDocumentFactory.createManagedDocument(session, document.getDocument(),
                                                                            document.getCriterion());
          newManagedDocument.validate(true, getLocale());
          if (!newManagedDocument.isDocumentUpdated() && managedDocument.equals(newManagedDocument))
          {
            isDuplicate = true;
          }
        }
        catch (JAXBException e)
        {
          // treat as not identical, so the document is written
          isDuplicate = false;
        }

      }
      
      // Usage is recorded after whichever branch completes, even when an identical document was
      // skipped.
      if ("WRITE_ALWAYS".equals(mode))
      {
        // skip writing an identical doc
        if (!isDuplicate)
        {
          document.update(managedDocument.getDocument());
        }
        else
        {
          updateTimestamp = false;
        }
      }
      else if ("WRITE_EXISTING".equals(mode))
      {
        if (!isFound)
        {
          throw new IOException(PMMessageLogger.severeWriteExistingFailureForNonExistingDocument(getLocale(),
                                                                                                 managedDocument.getCriterion()));
        }
        else if (!isDuplicate)
        {
          document.update(managedDocument.getDocument());
        }
        else 
        {
          updateTimestamp = false;
        }
      }
      else if ("WRITE_NEW".equals(mode))
      {
        if (isFound)
        {
          throw new IOException(PMMessageLogger.severeWriteNewFailureForExistingDocument(getLocale(),
                                                                                         managedDocument.getCriterion()));
        }
        else
        {
          document.update(managedDocument.getDocument());
        }
      }
      else
      {
        throw new IllegalArgumentException(PMMessageLogger.severeInvalidWriteMode(mode));
      }
      // Policy sets have their references parsed here; other types record their own usage through
      // a callback into this bean.
      if ( "policysets".equals(documentType))
        recordUsageForPolicySet(session, managedDocument.getDocument(), managedDocument.getCriterion());
      else
        managedDocument.recordUsage(this);
    }
    else
    {
      throw new IOException(PMMessageLogger.severeWriteDocumentFailed(managedDocument.getCriterion().getDocumentURI(),
                                              errorList.toString()));
    }
    
    return updateTimestamp;
  }
  
  /**
   * Parses each string into a managed document keyed by its criterion, fetches them all in one
   * search with attachments skipped, and writes each document returned. Attachment documents
   * passed in are therefore never written. A later string with the same criterion replaces an
   * earlier one in the map. Returns true if any single write asks for a timestamp update.
   */
  protected boolean writeDocuments(String type, Collection<String> documents, String mode, ISession session,
                                boolean isReposUpgrade)
    throws IOException, URISyntaxException, JAXBException
  {
    boolean updateTimestamp = false;
    
    Map<SearchCriterion, ManagedDocument> documentMap = new HashMap<SearchCriterion, ManagedDocument>();
    SearchExpression searchExpression = new SearchExpression();
    SearchCriterion criterion = null;
    // Build a search expression for the given documents
    for (String document : documents)
    {
      ManagedDocument managedDocument = ManagedDocumentFactory.createManagedDocument(session, document);
      criterion = managedDocument.getCriterion();
      documentMap.put(criterion, managedDocument);
      searchExpression.add(criterion);
    }
    
    List<IDocument> documentList = retrieveDocuments(session, searchExpression, false, true);
    SearchCriterion docCriterion = null;
    for (IDocument document : documentList)
    {
      docCriterion = document.getCriterion();
      // The criterion returned by the repository is used to find the managed document, so it must
      // equal the key built from the input.
      if (writeDocument(document, documentMap.get(docCriterion), mode, session, isReposUpgrade))
      {
        if (!updateTimestamp)
        {
          updateTimestamp = true;
        }
      }
    }
    
    return updateTimestamp;
  }
  
  
  // The map keys are SearchCriterion strings, the values the document contents.
  protected boolean writeDocuments(Map<String, String> documents, String mode, ISession session)
    throws IOException, URISyntaxException, JAXBException, ParseException
  {
    // Follows the same flow as the collection overload, except that criteria come from the map
    // keys through SearchCriterion.fromString and the repository-upgrade check is never applied.
    boolean updateTimestamp = false;
    
    Map<SearchCriterion, ManagedDocument> documentMap = new HashMap<SearchCriterion, ManagedDocument>();
    SearchExpression searchExpression = new SearchExpression();
    SearchCriterion criterion = null;
    // Build a search expression for the given documents
    for (Map.Entry<String, String> documentEntry : documents.entrySet())
    {
      criterion = SearchCriterion.fromString(documentEntry.getKey());
      ManagedDocument managedDocument =
        ManagedDocumentFactory.createManagedDocument(session, documentEntry.getValue(), criterion);
      documentMap.put(criterion, managedDocument);
      searchExpression.add(criterion);
    }
    
    List<IDocument> documentList = retrieveDocuments(session, searchExpression, false, true);
    SearchCriterion docCriterion = null;
    for (IDocument document : documentList)
    {
      docCriterion = document.getCriterion();
      if (writeDocument(document, documentMap.get(docCriterion), mode, session, false))
      {
        if (!updateTimestamp)
        {
          updateTimestamp = true;
        }
      }
    }
    
    return updateTimestamp;
  }

  /**
   * Local beans skip the check. With the null beanType left by the two-argument constructor, the
   * check is always performed.
   */
  protected void checkAccessPermission(String beanName, String methodName)
  {
    // don't check for local bean invocation
    if (!BEAN_ACCESS_LOCAL.equals(beanType))
    {
      PolicyManagerUtil.checkPermission(beanName, methodName);
    }
  }
}
