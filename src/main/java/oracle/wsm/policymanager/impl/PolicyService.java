/*
 * Answers two questions for a WSDL: whether a set of referenced policies is compatible with a
 * policy subject, and which client-side policies match the policies on a port's binding. Results
 * come back grouped by policy category, or as strings. Each public entry point checks for an
 * injected ActionExecutor and, when one is present, runs the real work inside a
 * PrivilegedExceptionAction. The matching itself goes through a QueryService for digest-based
 * lookups, or through an IAlgorithmProcessor when the WSDL arrives as a string. Both helpers are
 * built once by init() from the optional MDSConfig.
 */
package oracle.wsm.policymanager.impl;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.xml.namespace.QName;

import oracle.security.jps.internal.api.runtime.ActionExecutor;
import oracle.wsm.audit.Auditor;
import oracle.wsm.mds.MDSConfig;
import oracle.wsm.policy.constants.PolicyConstants;
import oracle.wsm.policy.model.IAssertion;
import oracle.wsm.policy.model.IPolicy;
import oracle.wsm.policy.model.IPolicyReference;
import oracle.wsm.policy.model.IPolicySubject;
import oracle.wsm.policy.model.impl.Policy;
import oracle.wsm.policy.model.impl.XorCompositeAssertion;
import oracle.wsm.policy.wsdl.util.WSDLPolicyUtil;
import oracle.wsm.policyimport.compatibility.CompatibilityCheckException;
import oracle.wsm.policyimport.compatibility.IPolicyCompatibilityResult;
import oracle.wsm.policyimport.compatibility.IPolicyCompatibilityResultInternal;
import oracle.wsm.policyimport.compatibility.PolicyCompatibilityChecker;
import oracle.wsm.policyimport.compatibility.PolicyCompatibilityResult;
import oracle.wsm.policymanager.IAlgorithmProcessor;
import oracle.wsm.policymanager.IPolicyService;
import oracle.wsm.policymanager.PolicyManagerException;
import oracle.wsm.policymanager.bean.AlgorithmProcessorBean;
import oracle.wsm.policymanager.bean.util.SmartDigestFactory;
import oracle.wsm.policymanager.internal.IStringPolicyService;
import oracle.wsm.policymanager.logging.PMMessageLogger;
import oracle.wsm.policymanager.util.PolicyMgrUtil;
import oracle.wsm.repository.IRepository;
import oracle.wsm.repository.mds.Repository;

public class PolicyService implements IPolicyService, IStringPolicyService
{
  private static final String CLASSNAME = QueryService.class.getName(); // QueryService class name
  private static final Logger LOGGER = Logger.getLogger(CLASSNAME); // QueryService logger
  /**
   * Optional repository configuration; init() reads it to decide whether the query service and
   * algorithm processor are bound to an MDS repository or use their default constructors.
   */
  private MDSConfig m_mdsConfig = null;
  /**
   * Backs every digest-based policy lookup; it is only assigned through setPolicyQuery during
   * init().
   */
  private QueryService m_queryService = null;
  /**
   * Serves the string-WSDL client-policy lookup in getCompatibleClientPolicies_Internal and may
   * raise RemoteException.
   */
  private IAlgorithmProcessor algorithmProcessor = null;
  /**
   * Set to BEAN_ACCESS_LOCAL only by the MDSConfig constructor; the no-argument constructor leaves
   * it null.
   */
  private String beanType;
  public static final String BEAN_ACCESS_LOCAL = "local";
  
  /**
   * When non-null, public lookups are run through it as privileged actions; when null, they run
   * directly on the caller's thread.
   */
  private ActionExecutor m_actionExecutor;

  
  public ActionExecutor getActionExecutor()
  {
    return m_actionExecutor;
  }

  /**
   * Only the first non-null executor is kept and later calls are ignored, so the executor cannot
   * be swapped once set. Passing null leaves the field unset, so a later call can still set it.
   */
  public void setActionExecutor(ActionExecutor actionExecutorForCSFKey)
  {
    if(null == m_actionExecutor)
    {
      m_actionExecutor = actionExecutorForCSFKey;
    }
  }

  /**
   * The Constructor
   */
  public PolicyService()
  {
    init();
  }

  /**
   * Stores the config before calling init(), because init() chooses the repository-backed helpers
   * only when m_mdsConfig is non-null.
   */
  public PolicyService(MDSConfig config)
  {
    m_mdsConfig = config;
    beanType = BEAN_ACCESS_LOCAL;
    init();
  }

  @Override
  public IPolicyCompatibilityResult checkCompatibility(final String wsdlDefinition, final IPolicySubject polSubject, final List<IPolicyReference> polRefs)
    throws PolicyManagerException
  {
    // check if its a secure run
    ActionExecutor actionExecutor = getActionExecutor();
    // On both paths the work is done by checkCompatability_Internal; the executor only changes the
    // context it runs in.
    if (null != actionExecutor)
    {
      IPolicyCompatibilityResult policyCompatibilityResult = null;
      // use actionExecutor
      try
      {
        // The anonymous action captures the final parameters, so it sees the same arguments the
        // caller passed.
        policyCompatibilityResult = actionExecutor.execute(new PrivilegedExceptionAction<IPolicyCompatibilityResult>()
          { 
            @Override
            public IPolicyCompatibilityResult run() throws PolicyManagerException
            {
              return checkCompatability_Internal(wsdlDefinition, polSubject, polRefs); 
            }
          }
        );
      }
      catch(PrivilegedActionException e)
      {
        // run() declares only PolicyManagerException as a checked exception, so the cause is
        // unwrapped and rethrown and callers see the same exception type as on the direct path.
        Throwable actualException = e.getCause();
        throw (PolicyManagerException)actualException;
      }
      return policyCompatibilityResult;
    }
    else
    {
    return checkCompatability_Internal(wsdlDefinition, polSubject, polRefs);
    }
  }

  /**
   * Parses the WSDL string, resolves the references into policies through the query service, and
   * lets PolicyCompatibilityChecker fill a fresh result object. A parse failure or a checker
   * failure is logged and rethrown as a PolicyManagerException with its own code.
   */
  private IPolicyCompatibilityResult checkCompatability_Internal(String wsdlDefinition, IPolicySubject polSubject, List<IPolicyReference> polRefs) 
    throws PolicyManagerException 
  {
    LOGGER.entering(CLASSNAME, "checkCompatability_Internal");
    Definition def = null;
    try
    {
      def = WSDLPolicyUtil.getWSDL(wsdlDefinition);
    }
    catch (WSDLException ex)
    {
      PMMessageLogger.apiSevereErrorReadingWSDL(ex);
      throw new PolicyManagerException("WSM-02128", ex);
    }
    PolicyCompatibilityChecker checker = new PolicyCompatibilityChecker();
    // References are resolved before the checker runs, so the same policy list is available for
    // the failure log in the catch below.
    List<IPolicy> policies = getPolicyQuery().getPoliciesByPolicyReferenceList(polRefs);
    try
    {
      // The checker reports into this result object rather than returning one; it is handed back
      // to the caller through the public interface type.
      IPolicyCompatibilityResultInternal result = new PolicyCompatibilityResult();
      checker.checkCompatibility(def, polSubject, policies, null, result);
      LOGGER.finest("checkCompatibility returned:" + result.isCompatible());
      LOGGER.exiting(CLASSNAME, "checkCompatability_Internal");
      return (IPolicyCompatibilityResult)result;
    }
    catch (CompatibilityCheckException cce)
    {
      PMMessageLogger.apiSeverePoliciesCompatibilityCheckFailed(policies, cce);
      throw new PolicyManagerException("WSM-02125", cce);
    }
  }

  /**
   * Converts the string forms of the subject and references, then goes through checkCompatibility
   * so the privileged-execution path applies here too.
   */
  @Override
  public IPolicyCompatibilityResult checkCompatibilityString(String wsdlDefinition, String polSubjectStr, List<String> polRefStrs)
    throws PolicyManagerException
  {
    List<IPolicyReference> polRefs = PolicyMgrUtil.convertStrsToPolRefs(polRefStrs);
    IPolicySubject polSubject = PolicyMgrUtil.convertStrToPolicySubject(polSubjectStr);
    return this.checkCompatibility(wsdlDefinition, polSubject, polRefs);
  }

  @Override
  public Map<String, List<IPolicy>> getCompatibleClientPolicies(Definition def, QName serviceName, String portName)
    throws PolicyManagerException
  {
    // A null category is passed on; the result is the full map keyed by category.
    Map<String, List<IPolicy>> clientCompatiblePolicies = getCompatibleClientPoliciesMap(def, serviceName, portName, null);
    return clientCompatiblePolicies;
  }

  /**
   * This string-WSDL variant is served by the algorithm processor, not by the query-service digest
   * lookups that the Definition-based variant uses.
   */
  public Map<String, List<IPolicy>> getCompatibleClientPolicies(final String wsdlDefinition, final QName serviceName, final String portName)
    throws PolicyManagerException
  {
    // check if its a secure run
    ActionExecutor actionExecutor = getActionExecutor();
    if (null != actionExecutor)
    {
      Map<String, List<IPolicy>> clientPoliciesMap = null; 
      // use actionExecutor
      try
      {
        clientPoliciesMap = actionExecutor.execute(new PrivilegedExceptionAction<Map<String, List<IPolicy>>>()
        { 
          @Override
          public Map<String, List<IPolicy>> run() throws PolicyManagerException
          {
            return getCompatibleClientPolicies_Internal(wsdlDefinition, serviceName, portName); 
          }
        }
      );
      }
      catch(PrivilegedActionException e)
      {
        Throwable actualException = e.getCause();
        throw (PolicyManagerException)actualException;
      }
      return clientPoliciesMap;
    }
    else
    {
   return getCompatibleClientPolicies_Internal(wsdlDefinition, serviceName, portName);
    } 
  }

  /**
   * Asks the algorithm processor for compatible client policies as strings, converts them to
   * policy objects, and buckets them by each policy's own category. For example, two security
   * policies and one addressing policy give a map with two keys, holding lists of sizes 2 and 1.
   * An empty reply yields an empty map, not null.
   */
  private Map<String, List<IPolicy>> getCompatibleClientPolicies_Internal(String wsdlDefinition, QName serviceName, String portName)
  throws PolicyManagerException
{
  Map<String, List<IPolicy>> clientCompatiblePoliciesMapByCategory = new HashMap<String, List<IPolicy>>();
  List<String>  clientCompatiblePolicies;
  try
  {
    // The service QName is sent in its toString() form, since the processor takes plain strings.
    clientCompatiblePolicies = algorithmProcessor.retrieveCompatibleClientPolicies(wsdlDefinition, serviceName.toString(), portName);
    List<IPolicy> clientPolicies = PolicyMgrUtil.convertStrsToPolicies(clientCompatiblePolicies, true); 
    // group the returned policies by category
    for(IPolicy policy: clientPolicies)
    {
      // A category list is created the first time that category is seen. Later policies with the
      // same category append to it, so the order within a list follows the processor's order.
      String polCategory = policy.getCategory();
      List<IPolicy> policies = clientCompatiblePoliciesMapByCategory.get(polCategory);
      if (null == policies)
      {
        policies = new ArrayList<IPolicy>();
        clientCompatiblePoliciesMapByCategory.put(polCategory, policies);
      }
      policies.add(policy);
    }
  }
  catch (RemoteException e)
  {
    throw new PolicyManagerException(e);
 
  }  
  catch (IllegalArgumentException e)
  {
    // The processor reports some failures as IllegalArgumentException with a message code. The
    // first of the three known codes found in the message becomes the error code of the rethrown
    // exception; if none matches, the code stays null.
    String errorCode = null;
    if(e.getMessage().contains("WSM-02132"))
    {
      errorCode = "WSM-02132";
    }
    else if(e.getMessage().contains("WSM-02133"))
    {
      errorCode = "WSM-02133";
    }
    else if(e.getMessage().contains("WSM-02128"))
    {
      errorCode = "WSM-02128";
    }
    throw new PolicyManagerException(errorCode, e);
  }
  catch (IOException e)
  {
    throw new PolicyManagerException(e);
  }
    return clientCompatiblePoliciesMapByCategory;
}

  /**
   * Builds the full category map for the WSDL and returns only the requested category's list. That
   * list is null when no compatible policy falls in that category.
   */
  @Override
  public List<IPolicy> getCompatibleClientPolicies(String wsdlDefinition, QName serviceName, String portName, String category)
    throws PolicyManagerException
  {

      Map<String, List<IPolicy>> clientCompatiblePolicies = getCompatibleClientPoliciesMap(wsdlDefinition, serviceName, portName, category);
      List<IPolicy> policies = clientCompatiblePolicies.get(category);
      return policies;
  }
  
  /**
   * Each category's policies are turned into strings under the same key. A null map from the
   * lookup is passed back as null rather than as an empty map.
   */
  @Override
  public Map<String, List<String>> getCompatibleClientPoliciesAsString(Definition def, QName serviceName, String portName)
    throws PolicyManagerException
  {
    LOGGER.entering(CLASSNAME, "getCompatibleClientPoliciesAsString(Definition,QName, String");
    try
    {
      try
      {
        Map<String, List<IPolicy>> clientCompatiblePolicies = getCompatibleClientPolicies(def, serviceName, portName);
        Map<String, List<String>> clientCompatiblePoliciesStr = null;
        if (null != clientCompatiblePolicies)
        {
          clientCompatiblePoliciesStr = new HashMap<String, List<String>>();
          for (Map.Entry<String, List<IPolicy>> entry : clientCompatiblePolicies.entrySet())
          {
            List<String> polsStr = PolicyMgrUtil.convertPoliciesToStrs(entry.getValue());
            clientCompatiblePoliciesStr.put(entry.getKey(), polsStr);
          }
        }
        return clientCompatiblePoliciesStr;
      }
      catch (RuntimeException re)
      {
        // Runtime failures are logged as warnings and rethrown unchanged; the finally block still
        // records the method exit.
        PMMessageLogger.warningException(re);
        throw re;
      }
    }
    finally
    {
      LOGGER.exiting(CLASSNAME, "getCompatibleClientPoliciesAsString(Definition,QName, String");
    }
  }

  /**
   * Mirrors the Definition-based overload, but the lookup goes through the algorithm-processor
   * path that takes a WSDL string.
   */
  @Override
  public Map<String, List<String>> getCompatibleClientPoliciesAsString(String wsdlDefinition, QName serviceName, String portName)
    throws PolicyManagerException
  {
    LOGGER.entering(CLASSNAME, "getCompatibleClientPoliciesAsString(String, QName, String");
    try
    {
      try
      {
        Map<String, List<IPolicy>> clientCompatiblePolicies = getCompatibleClientPolicies(wsdlDefinition, serviceName, portName);
        Map<String, List<String>> clientCompatiblePoliciesStr = null;
        if (null != clientCompatiblePolicies)
        {
          clientCompatiblePoliciesStr = new HashMap<String, List<String>>();
          for (Map.Entry<String, List<IPolicy>> entry : clientCompatiblePolicies.entrySet())
          {
            List<String> polsStr = PolicyMgrUtil.convertPoliciesToStrs(entry.getValue());
            clientCompatiblePoliciesStr.put(entry.getKey(), polsStr);
          }
        }
        return clientCompatiblePoliciesStr;
      }
      catch (RuntimeException re)
      {
        PMMessageLogger.warningException(re);
        throw re;
      }
    }
    finally
    {
      LOGGER.exiting(CLASSNAME, "getCompatibleClientPoliciesAsString(String, QName, String");
    }
  }

  /**
   * Returns one category's policies as strings; the lookup parses the WSDL and uses the
   * digest-based path.
   */
  @Override
  public List<String> getCompatibleClientPoliciesAsString(String wsdlDefinition, QName serviceName, String portName, String category)
    throws PolicyManagerException
  {
    LOGGER.entering(CLASSNAME, "getCompatibleClientPoliciesAsString");
    try
    {
      Map<String, List<IPolicy>> clientCompatiblePolicies = getCompatibleClientPoliciesMap(wsdlDefinition, serviceName, portName, category);
      List<IPolicy> policies = clientCompatiblePolicies.get(category);
      List<String> polStrs = PolicyMgrUtil.convertPoliciesToStrs(policies);
      return polStrs;
    }
    catch (RuntimeException re)
    {
      PMMessageLogger.warningException(re);
      throw re;
    }
    finally
    {
      LOGGER.exiting(CLASSNAME, "getCompatibleClientPoliciesAsString");
    }
  }

  /**
   * Handles WSDLs recognised by WSDLPolicyUtil.isOraWSDL. For each service policy on the binding,
   * it finds client counterparts by smart digest and attachment point. It then groups them under
   * the service policy's category, not the client policy's.
   */
  private Map<String, List<IPolicy>> getCompatibleClientPoliciesForOraWSDL(Definition def, Service service, Port port,
    List<IPolicy> policiesAttachedToWSDLBinding)
    throws PolicyManagerException
  {
    LOGGER.entering(CLASSNAME, "getCompatibleClientPoliciesForOraWSDL");
    // Get Client Side Policy Set for each policy attached on the binding
    Map<String, Map<String, IPolicy>> clientPoliciesMap = new HashMap<String, Map<String, IPolicy>>();
    List<ArrayList<IPolicy>> clientMappingPolicies = new ArrayList<ArrayList<IPolicy>>();
    for (IPolicy pol : policiesAttachedToWSDLBinding)
    {
      LOGGER.fine("Finding Client Compatible Policies for Service Policy:" + pol.getPolicyId());
      String polCategory = pol.getCategory();
      // Client policies are keyed by name, so a name matched by several service policies in one
      // category appears once after putAll below.
      Map<String, IPolicy> compatiblePols = getCompatibleClientPoliciesForOraWSDL(pol);
      LOGGER.fine("Found " + compatiblePols.size() + " Client Compatible Policies For Service Policy:" + pol.getPolicyId());
      if (LOGGER.isLoggable(Level.FINEST))
      {
        LOGGER.finest("Client Compatible Policies For Service Policy:" + pol.getPolicyId() + ":\n" + compatiblePols.keySet());
      }
      // A service policy with no client match adds nothing, so a category appears in the result
      // only when at least one match was found for it.
      if (compatiblePols.size() > 0)
      {
        ArrayList<IPolicy> compatiblePolsList = new ArrayList<IPolicy>();
        compatiblePolsList.addAll(compatiblePols.values());
        clientMappingPolicies.add(compatiblePolsList);

        Map<String, IPolicy> pols = new HashMap<String, IPolicy>();
        if (clientPoliciesMap.containsKey(polCategory))
        {
          pols = clientPoliciesMap.get(polCategory);
        }
        else
        {
          pols = new HashMap<String, IPolicy>();
          clientPoliciesMap.put(polCategory, pols);
        }
        pols.putAll(compatiblePols);
      }
    }
    Map<String, List<IPolicy>> clientPolMapByCategory = new HashMap<String, List<IPolicy>>();
    // Change the return type from Map<String, IPolicy> to Map<String, List<IPolicy>>
    for (Map.Entry<String, Map<String, IPolicy>> entry : clientPoliciesMap.entrySet())
    {
      // Flattens each name-keyed map into a list; the list order follows HashMap iteration and is
      // not stable.
      List<IPolicy> pols = new ArrayList<IPolicy>();
      pols.addAll(entry.getValue().values());
      clientPolMapByCategory.put(entry.getKey(), pols);
    }

    if (LOGGER.isLoggable(Level.FINEST))
    {
      LOGGER.finest("Client Compatible Policies by Category:\n" + clientPolMapByCategory);
    }
    LOGGER.exiting(CLASSNAME, "getCompatibleClientPoliciesForOraWSDL");
    return clientPolMapByCategory;
  }

  /**
   * Finds client policies that share this policy's digest-derived key and the client-side form of
   * its attachment point; the result is keyed by policy name.
   */
  private Map<String, IPolicy> getCompatibleClientPoliciesForOraWSDL(IPolicy pol)
    throws PolicyManagerException
  {
    Map<String, IPolicy> compatibleClientSidePolicies = new HashMap<String, IPolicy>();
    // A null attachTo is passed to the query unchanged, with no server-to-client substitution.
    String attachTo = pol.getAttachTo();

    // look up the client side counterpart of a server side attachment point
    if (null != attachTo && attachTo.contains("binding.server"))
    {
      // Every occurrence is replaced. For example, "binding.server" becomes "binding.client",
      // which is where the matching client policies are stored.
      attachTo = attachTo.replace("binding.server", "binding.client");
    }
    String digest = pol.getDigest();
    // The smart digest is the decimal String.valueOf of the digest's hashCode; a hashCode of -42
    // gives "-42". The digest must be non-null for hashCode to be called.
    String smartDigest = String.valueOf(digest.hashCode());
    List<IPolicy> policies = getPolicyQuery().getPoliciesBySmartDigestAndAttachTo(null, IPolicy.oracleSmartDigestAttrQName, smartDigest, attachTo);
    for (IPolicy compatiblePol : policies)
    {
      compatibleClientSidePolicies.put(compatiblePol.getPolicyName(), compatiblePol);
    }

    return compatibleClientSidePolicies;
  }

  /**
   * Matches client policies for one category against a standard WSDL's merged binding policy. The
   * category selects which assertion namespaces feed the digest. Each policy alternative is
   * digested and looked up separately, and the hits are merged by policy name.
   */
  private Map<String, IPolicy> getCompatibleClientPoliciesForStandardWSDL(Definition def, Service service, Port port, IPolicy mergedPolicy, String category)
    throws PolicyManagerException
  {
    Map<String, IPolicy> compatibleClientSidePolicies = new HashMap<String, IPolicy>();
    List<String> namespaces = null;
    namespaces = new ArrayList<String>();
    // Only four categories get namespace lists; any other category digests with an empty list.
    if (PolicyConstants.CATEGORIES_ENUM.security.toString().equals(category))
    {
      namespaces.add("http://schemas.xmlsoap.org/ws/2005/07/securitypolicy");
      namespaces.add("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702");
      namespaces.add("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200802");
    }
    else if (PolicyConstants.CATEGORIES_ENUM.wsrm.toString().equals(category))
    {
      namespaces.add("http://schemas.xmlsoap.org/ws/2005/02/rm/policy");
      namespaces.add("http://docs.oasis-open.org/ws-rx/wsrmp/200702");
    }
    else if (PolicyConstants.CATEGORIES_ENUM.mtom.toString().equals(category))
    {
      namespaces.add("http://schemas.xmlsoap.org/ws/2004/09/policy/optimizedmimeserialization");
    }
    else if (PolicyConstants.CATEGORIES_ENUM.addressing.toString().equals(category))
    {
      namespaces.add("http://www.w3.org/2006/05/addressing/wsdl");
    }

    // Normalizing puts the merged policy into a form where alternatives, if any, sit under a
    // single XOR assertion.
    IPolicy normalizedMergedPolicy = (IPolicy)mergedPolicy.normalize();
    List<IPolicy> branches = new ArrayList<IPolicy>();
    if (normalizedMergedPolicy.hasPolicyAlternatives())
    {
      // With alternatives, the first top-level assertion is cast to the XOR composite, and each
      // non-null alternative is wrapped as a single-assertion policy. For example, a merged policy
      // with two alternatives yields two branches, each searched on its own.
      XorCompositeAssertion xorAssertion = (XorCompositeAssertion)normalizedMergedPolicy.getAssertions().get(0);
      List<IAssertion> assertions = xorAssertion.getAssertions();
      for (IAssertion ia : assertions)
      {
        if (null != ia)
        {
          // Each branch policy takes the merged policy's namespace URI, so its digest is computed
          // in the same namespace context.
          IPolicy pol = new Policy(mergedPolicy.getQName().getNamespaceURI());
          pol.addAssertion(ia);
          branches.add(pol);
        }
      }
    }
    else
    {
      branches.add(normalizedMergedPolicy);
    }
    for (IPolicy branch : branches)
    {
      // The branch digest is limited to the category namespaces chosen above, then reduced to a
      // hashCode string in the same way as in the Ora-WSDL path.
      String digest = branch.getDigest(namespaces, null, true);
      String smartDigest = String.valueOf(digest.hashCode());

      // A second search key built from the branch and its smart digest; the query matches client
      // policies on either digest attribute, restricted to the client binding attachment point.
      String smartDigestString = SmartDigestFactory.createSmartDigestSearchString(branch, smartDigest, category);

      List<IPolicy> policies = getPolicyQuery().getPoliciesBySmartDigestAndAttachTo(null, IPolicy.smartDigestAttrQName, smartDigest, IPolicy.smartDigestsAttrQName,
        smartDigestString, "binding.client");
      for (IPolicy compatiblePol : policies)
      {
        // Hits from different branches are merged by name, so a policy matching several
        // alternatives is kept once.
        compatibleClientSidePolicies.put(compatiblePol.getPolicyName(), compatiblePol);
      }
    }
    return compatibleClientSidePolicies;
  }

  /**
   * Merges every policy on the binding into one, then runs the per-category matcher for each
   * category in PolicyConstants.CATEGORIES. Only categories with at least one match are kept in
   * the result.
   */
  private Map<String, List<IPolicy>> getCompatibleClientPoliciesForStandardWSDL(Definition def, Service service, Port port, List<IPolicy> policiesAttachedToWSDLBinding)
    throws PolicyManagerException
  {
    LOGGER.entering(CLASSNAME, "getCompatibleClientPoliciesForStandardWSDL");
    LOGGER.fine("Total Policies attach to WSDL Binding: " + policiesAttachedToWSDLBinding.size());

    // Index 0 needs a non-empty list; getCompatibleClientPoliciesMap_Internal rejects null or
    // empty lists before this path is reached.
    IPolicy mergedPolicy = policiesAttachedToWSDLBinding.get(0);
    for (int i = 1; i < policiesAttachedToWSDLBinding.size(); i++)
    {
      // Merging runs left to right, so with three binding policies A, B, C the result is (A merge
      // B) merge C.
      mergedPolicy = (IPolicy)mergedPolicy.merge((IAssertion)policiesAttachedToWSDLBinding.get(i));
    }
    if (LOGGER.isLoggable(Level.FINEST))
    {
      LOGGER.finest("Merged Service Side Policy at WSDL Binding Level:\n" + mergedPolicy);
    }

    Map<String, List<IPolicy>> clientPolMapByCategory = new HashMap<String, List<IPolicy>>();

    for (String element : PolicyConstants.CATEGORIES)
    {
      Map<String, IPolicy> policiesMap = getCompatibleClientPoliciesForStandardWSDL(def, service, port, mergedPolicy, element);
      List<IPolicy> policies = new ArrayList<IPolicy>();
      policies.addAll(policiesMap.values());
      if (policiesMap.size() > 0)
      {
        clientPolMapByCategory.put(element, policies);
      }
    }
    if (LOGGER.isLoggable(Level.FINEST))
    {
      LOGGER.finest("Client Compatible Policies by Category:\n" + clientPolMapByCategory);
    }
    LOGGER.exiting(CLASSNAME, "getCompatibleClientPoliciesForStandardWSDL");
    return clientPolMapByCategory;
  }
  
  /**
   * Runs the Definition-based lookup, either directly or through the ActionExecutor as a
   * privileged action, and unwraps its PolicyManagerException in the same way as
   * checkCompatibility.
   */
  private Map<String,List<IPolicy>> getCompatibleClientPoliciesMap(final Definition def,
      final QName serviceName, final  String portName, final String category)
  throws PolicyManagerException
  {
    // check if its a secure run
    ActionExecutor actionExecutor = getActionExecutor();
    if (null != actionExecutor)
    {
      Map<String, List<IPolicy>> clientPoliciesMap = null; 
      // use actionExecutor
      try
      {
        clientPoliciesMap = actionExecutor.execute(new PrivilegedExceptionAction<Map<String, List<IPolicy>>>()
        { 
          @Override
          public Map<String, List<IPolicy>> run() throws PolicyManagerException
          {
            return getCompatibleClientPoliciesMap_Internal(def, serviceName,portName); 
          }
        }
      );
      }
      catch(PrivilegedActionException e)
      {
        Throwable actualException = e.getCause();
        throw (PolicyManagerException)actualException;
      }
      return clientPoliciesMap;
    }
    else
    {
      return getCompatibleClientPoliciesMap_Internal(def, serviceName, portName);
    }
  }

  /**
   * Locates the service and port, collects the policies attached to the port's binding, and sends
   * ORA-style WSDLs and standard WSDLs to their own matchers.
   */
  private Map<String, List<IPolicy>> getCompatibleClientPoliciesMap_Internal(Definition def, QName serviceName, String portName)
    throws PolicyManagerException
  {
    LOGGER.entering(CLASSNAME, "getCompatibleClientPoliciesMap(Definition, QName, String, String");

    // An unknown service name is reported with the QName as a message argument.
    Service service = def.getService(serviceName);
    if (null == service)
    {
      throw new PolicyManagerException("WSM-02132", new Object[] { serviceName }, null);

    }

    // The port lookup result goes straight to WSDLPolicyUtil; it is not checked here.
    Port wsdlPort = service.getPort(portName);
    List<IPolicy> policiesAttachedToWSDLBinding = WSDLPolicyUtil.getPoliciesAttachedToWSDLBinding(def, wsdlPort);
    // A binding with no attached policies ends the lookup with an exception, so both matchers can
    // assume at least one policy.
    if (null == policiesAttachedToWSDLBinding || 0 == policiesAttachedToWSDLBinding.size())
    {
      throw new PolicyManagerException("WSM-02133");
    }

    // The exit log is written before dispatch, so time spent in the matchers falls outside these
    // entering and exiting records.
    LOGGER.exiting(CLASSNAME, "getCompatibleClientPoliciesMap(Definition, QName, String, String");
    if (WSDLPolicyUtil.isOraWSDL(def))
    {
      return getCompatibleClientPoliciesForOraWSDL(def, service, wsdlPort, policiesAttachedToWSDLBinding);
    }
    else
    {
      return getCompatibleClientPoliciesForStandardWSDL(def, service, wsdlPort, policiesAttachedToWSDLBinding);
    }
  }

  /**
   * Parses the WSDL string into a Definition; a parse failure is logged and rethrown with the same
   * code as in checkCompatability_Internal. The parsed WSDL is then handed to the Definition
   * overload, which applies the privileged-execution check.
   */
  private Map<String, List<IPolicy>> getCompatibleClientPoliciesMap(String wsdlDefinition, QName serviceName, String portName, String category)
    throws PolicyManagerException
  {
    LOGGER.entering(CLASSNAME, "getCompatibleClientPoliciesMap(String, QName, String, String");
    Definition def = null;
    try
    {
      def = WSDLPolicyUtil.getWSDL(wsdlDefinition);
    }
    catch (WSDLException ex)
    {
      PMMessageLogger.apiSevereErrorReadingWSDL(ex);
      throw new PolicyManagerException("WSM-02128", ex);
    }

    LOGGER.exiting(CLASSNAME, "getCompatibleClientPoliciesMap(String, QName, String, String");

    return getCompatibleClientPoliciesMap(def, serviceName, portName, category);
  }

  /**
   * Returns null here; it is protected, so a subclass can supply a creator.
   */
  protected String getCreator()
  {
    return null;
  }

  private QueryService getPolicyQuery()
  {
    return m_queryService;
  }

  /**
   * Builds both helpers, either with default constructors or bound to the configured repository.
   */
  private void init()
  {

    // The no-argument constructor always takes this branch, because m_mdsConfig is still null when
    // it calls init().
    if (m_mdsConfig == null)
    {
      setPolicyQuery(new QueryService());
      algorithmProcessor = new AlgorithmProcessorBean();
    }
    else
    {
      setPolicyQuery(new QueryService(m_mdsConfig));
      try
      {
        algorithmProcessor = new AlgorithmProcessorBean(getRepository(m_mdsConfig));
      }
      catch (PolicyManagerException pme)
      {
        // Constructors cannot throw PolicyManagerException, so a repository setup failure is
        // wrapped in an unchecked exception and aborts construction.
        throw new RuntimeException(pme);
      }
    }
  }


  /**
   * Opens the repository rooted at the config's MDS home directory with a policy-manager auditor.
   * Each expected failure is logged and rethrown as a PolicyManagerException with its own code.
   */
  private static IRepository getRepository(MDSConfig mdsConfig)
  throws PolicyManagerException
  {
    Auditor auditor = null;
    Repository repository = null;
    try
    {
      // A null MDS home makes the File constructor throw NullPointerException, which the first
      // catch maps to its code.
      File repositoryFile = new File(mdsConfig.getMdsHome());
      auditor = Auditor.createAuditor(Auditor.ContextType.PM_LIB, null);
      repository = new Repository(repositoryFile, auditor);
    }
    catch (NullPointerException npe)
    {
      throw new PolicyManagerException("WSM-04606", npe).log();
    }
    catch (IOException ioe)
    {
      throw new PolicyManagerException("WSM-04611", ioe).log();
    }
    catch (IllegalArgumentException iae)
    {
      throw new PolicyManagerException("WSM-04509", iae).log();
    }
    return repository;
  }
  
  /**
   * The only writer of m_queryService; init() calls it once per instance.
   */
  private void setPolicyQuery(QueryService query)
  {
    m_queryService = query;
  }
}
