package oracle.wsm.policymanager.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.wsm.constraint.Constraint;
import oracle.wsm.constraint.ConstraintExpression;
import oracle.wsm.mds.MDSAccessException;
import oracle.wsm.mds.MDSAccessor;
import oracle.wsm.mds.MDSConfig;
import oracle.wsm.policy.model.IPolicy;
import oracle.wsm.policy.model.IPolicyReference;
import oracle.wsm.policy.model.IPolicySet;
import oracle.wsm.policy.model.IPolicySubject;
import oracle.wsm.policy.model.impl.PolicySet;
import oracle.wsm.policy.util.ResourcePattern;
import oracle.wsm.policymanager.IPolicyAccessService;
import oracle.wsm.policymanager.IQueryService;
import oracle.wsm.policymanager.IUpdateService;
import oracle.wsm.policymanager.PolicyManagerException;
import oracle.wsm.policymanager.internal.IStringPolicyAccessService;
import oracle.wsm.policymanager.logging.PMMessageLogger;
import oracle.wsm.policymanager.util.PolicyMgrUtil;

/**
 * Implementation of IPolicyAccessService interface. QueryService and UpdateSerivice classes give
 * the implementations of IQueryService and IUpdateSerivce respectively.
 */
public class PolicyAccessService implements IPolicyAccessService, IStringPolicyAccessService {

  private static final String CLASSNAME = PolicyAccessService.class.getName();

  private static final Logger LOGGER = Logger.getLogger(CLASSNAME);

  private MDSConfig mdsConfig = null;

  private MDSAccessor m_mdsAccessor = null;

  /**
   * Creates an instance of the PolicyAccessService.
   */
  public PolicyAccessService() {
    init();
  }

  /**
   * Creates an instance of the PolicyAccessService and initializes it with the specified
   * {@link MDSConfig}.
   * 
   * @param config
   *          Configuration data for connecting to MDS
   */
  public PolicyAccessService(MDSConfig config) {
    // Set before init() so the accessor is built with this configuration rather than null.
    mdsConfig = config;
    init();
  }

  /*
   * Compares if the URIs of a reference of policies match. Duplicates and order are not an issue
   * (href2, href1, href3) will match (href1, href2, href3)
   */
  private boolean compareURIs(List<IPolicyReference> polRefs1, List<IPolicyReference> polRefs2) {
    boolean equals = false;
    Set<String> uris1 = new HashSet<String>();
    Set<String> uris2 = new HashSet<String>();
    if (LOGGER.isLoggable(Level.FINEST)) {
      LOGGER.finest("polRefs1 : " + polRefs1 + ",****" + "polRefs2" + polRefs2);
      LOGGER.finest("polRefs1.size() : " + (polRefs1 != null ? polRefs1.size() : null) + ",****"
          + "polRefs2.size()" + (polRefs2 != null ? polRefs2.size() : null));
    }
    if (polRefs1 == null && polRefs2 == null) {
      equals = true;
    } else if (null != polRefs1 && null != polRefs2 && polRefs1.size() == polRefs2.size()) {
      for (IPolicyReference polRef : polRefs1) {
        uris1.add(polRef.getPolicyURI());
      }
      for (IPolicyReference polRef : polRefs2) {
        uris2.add(polRef.getPolicyURI());
      }
      if (LOGGER.isLoggable(Level.FINEST)) {
        LOGGER.finest("uris1 : " + uris1);
        LOGGER.finest("uris2 : " + uris2);
      }
      equals = uris1.equals(uris2);
    }

    if (LOGGER.isLoggable(Level.FINEST)) {
      LOGGER.finest("compareURIS : " + equals);
    }
    return equals;
  }

  /**
   * Deletes the attachment entries for the resource patterns of the given policy subjects.
   * 
   * @param policySubject
   *          <class>List</class> of policy subjects
   */
  public void deleteAttachmentEntries(List<IPolicySubject> policySubject) throws PolicyManagerException {
    UpdateService updService = this.getUpdateService();
    List<String> resPattrern = new ArrayList<String>(policySubject.size());
    for (IPolicySubject polSubject : policySubject) {
      if (polSubject.getResourcePattern() != null) {
        resPattrern.add(polSubject.getResourcePattern());
      }
    }
    updService.deleteAttachmentEntries(resPattrern);
  }

  /**
   * Returns creator for this instance.
   */
  protected String getCreator() {
    return null;
  }

  public MDSAccessor getMdsAccessor() {
    return m_mdsAccessor;
  }

  /**
   * Returns the policies for the given policy references along with the configuration data. The
   * method will also synchronize the attachment entries with the policy references.
   * 
   * @param polSubjectPolRefMap
   *          Map of an resource or application pattern to policy references
   * @param synchronizeAttachmentEntries
   *          true to synchronize the attachment entries with the policy references,false otherwise
   * @return Collection of policies
   */
  public IPolicySet getPolicies(Map<IPolicySubject, List<IPolicyReference>> polSubjectPolRefMap,
      boolean synchronizeAttachmentEntries, boolean includeConfigs) throws PolicyManagerException {


    LOGGER.entering(CLASSNAME, "getPolicies");

    if (LOGGER.isLoggable(Level.FINEST)) {
      LOGGER.finest("Entering getPolicies api of PolicyAccessService with syn attch*******"
          + synchronizeAttachmentEntries);
    }

    IUpdateService updateService = getUpdateService();
    IQueryService queryService = getQueryService();

    /*
     * Check support for transaction syncs. If no support, do not perform attachment entry
     * updates - force to false
     */
    if (LOGGER.isLoggable(Level.FINEST)) {
      LOGGER.finest("updateService.areTransactionsSupported value : "
          + updateService.areTransactionsSupported());
    }

    // Attachment entries are only rewritten when the update service supports transactions.
    // Otherwise the flag is ignored and only the read below runs.
    if (synchronizeAttachmentEntries && updateService.areTransactionsSupported()) {

      if (LOGGER.isLoggable(Level.FINEST)) {
        LOGGER.finest(" Inside the if condition ******");
      }

      for (Map.Entry<IPolicySubject, List<IPolicyReference>> entry : polSubjectPolRefMap.entrySet()) {

        IPolicySubject polSubject = entry.getKey();
        List<IPolicyReference> polRefs = entry.getValue();

        // A null subject or pattern skips synchronization only. That subject's references are
        // still collected below.
        if (null != polSubject && null != polSubject.getResourcePattern()) {

          String resourcePattern = polSubject.getResourcePattern();

          if (LOGGER.isLoggable(Level.FINEST)) {
            LOGGER.finest("Resource Pattern : " + resourcePattern);
          }

          List<IPolicyReference> backTracingPolRefs =
              queryService.getPolicyReferencesForResource(resourcePattern);

          if (LOGGER.isLoggable(Level.FINEST)) {
            LOGGER.finest("backTracingPolRefs : " + backTracingPolRefs);
          }
          // Update the attachment entries only when the stored URIs differ from the given ones
          if (!compareURIs(backTracingPolRefs, polRefs)) {
            if (LOGGER.isLoggable(Level.FINEST)) {
              LOGGER.finest("Updating backtracing entries!");
            }
            // The false is passed on unchanged; its meaning belongs to IUpdateService.
            updateService.updateAttachmentEntries(polSubject, polRefs, false);
          } else {
            LOGGER.log(Level.FINEST,
                "Skipping update of backtracing entries - as no entries have changed!");
          }
        } else {
          continue;
        }
      }
    }

    // A set drops references repeated across subjects, as judged by IPolicyReference equality, so
    // each policy is fetched once. The resulting list has no defined order.
    Set<IPolicyReference> allPolRefs = new HashSet<IPolicyReference>();
    for (Map.Entry<IPolicySubject, List<IPolicyReference>> entry : polSubjectPolRefMap.entrySet()) {
      allPolRefs.addAll(entry.getValue());
    }

    if (LOGGER.isLoggable(Level.FINEST)) {
      LOGGER.finest("AllPolRefs: " + allPolRefs);
    }

    final List<IPolicyReference> polRefs = new ArrayList<IPolicyReference>();
    polRefs.addAll(allPolRefs);
    LOGGER.exiting(CLASSNAME, "getPolicies");

    return this.getPoliciesByPolicyReferencesMap(polRefs, includeConfigs);
  }


  /**
   * Returns the policies for the given policy references serialized as strings, along with the
   * configuration data. The method will also synchronize the attachment entries with the policy
   * references.
   * 
   * The result string represents the policies for the given policy reference strings.
   * 
   * @param polSubjectPolRefMap
   *          Map of an resource or application pattern string to a list of policy reference strings
   * @param synchronizeAttachmentEntries
   *          true to synchronize the attachment entries with the policy references,false otherwise
   * @return String representation of the policy set
   */
  public String getPoliciesAsStrings(Map<String, List<String>> polSubjectPolRefMap,
      boolean synchronizeAttachmentEntries, boolean includeConfigs)
      throws PolicyManagerException {

    LOGGER.entering(CLASSNAME, "getPoliciesAsStrings");

    try {
      // Convert strings to objects
      Map<IPolicySubject, List<IPolicyReference>> subjectToRefmap =
          new HashMap<IPolicySubject, List<IPolicyReference>>();
      // Each subject string and its reference strings are converted before delegating, so the
      // string and object forms share one synchronization path.
      for (Map.Entry<String, List<String>> entry : polSubjectPolRefMap.entrySet()) {
        IPolicySubject polSubject = PolicyMgrUtil.convertStrToPolicySubject(entry.getKey());
        List<IPolicyReference> polRefs = PolicyMgrUtil.convertStrsToPolRefs(entry.getValue());
        subjectToRefmap.put(polSubject, polRefs);
      }
      // Delegate work to object version
      IPolicySet resultPolSet =
          this.getPolicies(subjectToRefmap, synchronizeAttachmentEntries, includeConfigs);

      // return as string
      return PolicyMgrUtil.convertPolicySetToStr(resultPolSet);
    } catch (RuntimeException re) {
      // Runtime failures are logged and rethrown unchanged. PolicyManagerException passes through
      // without this log. The finally block logs the exit on every outcome.
      PMMessageLogger.warningException(re);
      throw re;
    } finally {
      LOGGER.exiting(CLASSNAME, "getPoliciesAsStrings");
    }
  }

  /**
   * Returns the policies for the given policy references serialized as strings along with the
   * configuration data.
   * 
   * The result string represents the policies for the given policy reference strings.
   * 
   * @param polRefStrs
   *          List of PolicyReference Strings
   * @param includeConfigs
   *          true to get referenced configuration data, false otherwise
   * @return String representation of the policy set for the requested policy references
   */
  public String getPoliciesAsStringsByPolicyReferencesMap(List<String> polRefStrs,
      boolean includeConfigs) throws PolicyManagerException {

    LOGGER.entering(CLASSNAME, "getPoliciesAsStringsByPolicyReferencesMap");
    String returnPolSetStr = null;
    try {
      // A null or empty list returns null, not the string form of an empty policy set.
      if (null != polRefStrs && 0 < polRefStrs.size()) {

        List<IPolicyReference> polRefs = new ArrayList<IPolicyReference>(polRefStrs.size());
        for (String polRefStr : polRefStrs) {
          polRefs.add(PolicyMgrUtil.convertStrToPolRef(polRefStr));
        }
        IPolicySet returnPolSet = this.getPoliciesByPolicyReferencesMap(polRefs, includeConfigs);
        returnPolSetStr = PolicyMgrUtil.convertPolicySetToStr(returnPolSet);
      }
      return returnPolSetStr;
    } catch (RuntimeException re) {
      PMMessageLogger.warningException(re);
      throw re;
    } finally {
      LOGGER.exiting(CLASSNAME, "getPoliciesAsStringsByPolicyReferencesMap");
    }
  }


  /**
   * Returns the policies for the given policy references along with the configuration data.
   * 
   * @param polRefs
   *          List of IPolicyReferences
   * @param includeConfigs
   *          true to get referenced configuration data, false otherwise
   * @return PolicySet of the requested policy references
   */
  public IPolicySet getPoliciesByPolicyReferencesMap(List<IPolicyReference> polRefs,
      boolean includeConfigs) throws PolicyManagerException {
    try {
      LOGGER.entering(CLASSNAME, "getPoliciesByPolicyReferencesMap", new Object[] { polRefs,
          includeConfigs });
      // The timestamp is read before the policies are fetched. A store change made in between
      // leaves the set stamped with the earlier time.
      Date timestamp = this.getQueryService().getStoreTimestamp();

      if (LOGGER.isLoggable(Level.FINEST)) {
        LOGGER.finest("PolicyReferences before query service: " + includeConfigs);
      }

      // getQueryService() builds a fresh QueryService on each call, so this method uses two
      // separate instances.
      Map<IPolicyReference, IPolicy> polRefPolicyMap =
          this.getQueryService().getPoliciesByPolicyReferencesMap(polRefs, includeConfigs);

      if (LOGGER.isLoggable(Level.FINEST)) {
        LOGGER.finest("Policies in PolicyAccess Service: ");
      }

      PolicySet policySet =
          new PolicySet(new ResourcePattern(ResourcePattern.SubjectType.APPLICATION), null,
              timestamp);

      // Every policy is added under MATCH_ALL, so no constraint narrows where a returned policy
      // applies.
      Constraint dfConstraint = ConstraintExpression.MATCH_ALL;


      for (Map.Entry<IPolicyReference, IPolicy> entry : polRefPolicyMap.entrySet()) {
        policySet.add(dfConstraint, entry.getKey(), entry.getValue());
      }

      if (LOGGER.isLoggable(Level.FINEST)) {
        LOGGER.finest("Before returing policyset" + policySet);
      }
      return policySet;
    } finally {
      LOGGER.exiting(CLASSNAME, "getPoliciesByPolicyReferencesMap");
    }

  }

  /**
   * Constructs and returns a QueryService instance, using the MDS configuration when one is set.
   * 
   * @return the QueryService instance
   */
  private IQueryService getQueryService() {
    // Nothing is cached: each call creates a new QueryService. It is built with the MDS
    // configuration only when one was given.
    IQueryService qService = null;
    if (null == mdsConfig) {
      qService = new QueryService();
    } else {
      qService = new QueryService(mdsConfig);
    }
    return qService;
  }

  /**
   * Returns the Date when the store was last modified. Try using the mdsAccessor's
   * getStoreLastUpdatedDate method first. If the returned Date object is null then method
   * delegates to the QueryService's getStoreTimestamp method to do the work.
   */
  public Date getStoreTimestamp() {
    Date lastUpdated = null;

    /*
     * Try to use the mdsAccessor's getStoreLastUpdatedDate method first.
     */
    lastUpdated = this.getMdsAccessor().getStoreLastUpdatedDate();

    if (null == lastUpdated) {
      /*
       * If the returned Date object is null then delegate to the QueryService's getStoreTimestamp
       * method to do the work.
       */
      lastUpdated = this.getQueryService().getStoreTimestamp();
    }

    return lastUpdated;
  }

  /**
   * Returns the Date when the store was last modified, as given by getStoreTimestamp.
   */
  public Date getStoreTimestampAsDate() {
    // Delegate to getStoreTimestamp
    return this.getStoreTimestamp();
  }

  /**
   * Constructs and returns a UpdateService instance, using the MDS configuration when one is set.
   * 
   * @return the UpdateService instance
   */
  private UpdateService getUpdateService() {
    // A new instance on every call, the same as getQueryService().
    UpdateService updateService = null;
    if (null == mdsConfig) {
      updateService = new UpdateService();
    } else {
      updateService = new UpdateService(mdsConfig);
    }
    return updateService;
  }

  /**
   * Both constructors call this, so a failure here makes construction fail. The no-arg constructor
   * reaches it with a null mdsConfig.
   */
  protected void init() {
    // Initialize the MdsAccessor
    try {
      this.setMdsAccessor(new MDSAccessor(false, mdsConfig));
    } catch (MDSAccessException e) {
      // Wrapped unchecked so the constructors need not declare MDSAccessException.
      throw new RuntimeException(e);
    }
  }


  private void setMdsAccessor(MDSAccessor mdsAccessor) {
    m_mdsAccessor = mdsAccessor;
  }

}
