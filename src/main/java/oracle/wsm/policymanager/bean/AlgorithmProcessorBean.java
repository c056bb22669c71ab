/*
 * Answers policy-manager queries by building policy sets and running repository searches:
 * effective policies for a subject, conversions between resource patterns, term maps and attach-to
 * expressions, client policies matched to or generated from a WSDL port, document and usage
 * validation, and policy configuration overrides. Each public method checks access with BEAN_NAME
 * and logs entry and exit at FINER. Methods that touch the repository or WSDL call a private
 * _Internal counterpart, either directly or through the ActionExecutor from getActionExecutor when
 * one is present. A PrivilegedActionException from the executor is unwrapped into the method's
 * declared checked exceptions, or else into an IllegalStateException. The static secureQNames set
 * and READER are filled once when the class loads and are only read afterwards.
 */
package oracle.wsm.policymanager.bean;

import java.io.IOException;
import java.net.URISyntaxException;
import java.rmi.RemoteException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.xml.bind.JAXBException;
import javax.xml.namespace.QName;

import oracle.security.jps.internal.api.runtime.ActionExecutor;
import oracle.wsm.constraint.RuntimeContext;
import oracle.wsm.policy.constants.PolicyConstants;
import oracle.wsm.policy.metadata.ISubjectMetadata;
import oracle.wsm.policy.metadata.SimpleSubjectMetadata;
import oracle.wsm.policy.model.IAssertion;
import oracle.wsm.policy.model.IOverrideProperty;
import oracle.wsm.policy.model.IPolicy;
import oracle.wsm.policy.model.IPolicyReference;
import oracle.wsm.policy.model.IPolicySet;
import oracle.wsm.policy.model.ISimpleAssertion;
import oracle.wsm.policy.model.PolicyModelException;
import oracle.wsm.policy.model.impl.OverrideProperty;
import oracle.wsm.policy.model.impl.Policy;
import oracle.wsm.policy.model.impl.PolicyReference;
import oracle.wsm.policy.model.impl.XorCompositeAssertion;
import oracle.wsm.policy.parser.IPolicyReader;
import oracle.wsm.policy.parser.PolicyParseFailedException;
import oracle.wsm.policy.parser.PolicySerializationFailedException;
import oracle.wsm.policy.util.PolicyConfigRegistry;
import oracle.wsm.policy.util.PolicySerializerDeSerializerFactory;
import oracle.wsm.policy.util.PolicyUtil;
import oracle.wsm.policy.util.ResourcePattern;
import oracle.wsm.policy.validation.IValidationError;
import oracle.wsm.policy.validation.ObjectValidator;
import oracle.wsm.policy.wsdl.util.WSDLPolicyUtil;
import oracle.wsm.policyimport.mirror.ServerPolicyMirror;
import oracle.wsm.policymanager.IAlgorithmProcessor;
import oracle.wsm.policymanager.accessor.IRepositoryAccessor;
import oracle.wsm.policymanager.accessor.RepositoryAccessor;
import oracle.wsm.policymanager.bean.util.ManagedDocument;
import oracle.wsm.policymanager.bean.util.ManagedDocumentFactory;
import oracle.wsm.policymanager.bean.util.PolicySetBuilder;
import oracle.wsm.policymanager.bean.util.SmartDigestFactory;
import oracle.wsm.policymanager.logging.PMMessageLogger;
import oracle.wsm.repository.IDocument;
import oracle.wsm.repository.IRepository;
import oracle.wsm.repository.ISession;
import oracle.wsm.search.SearchCriterion;
import oracle.wsm.search.SearchExpression;
import oracle.wsm.search.SearchFactory;

/**
 * An implementation of IAlgorithmProcessor.
 * 
 */
public class AlgorithmProcessorBean extends AbstractBean implements IAlgorithmProcessor {
  /**
   * CLASSNAME and LOGGER go to every AbstractBean constructor, and CLASSNAME is the source class
   * in every entering and exiting log record.
   */
  private static final String CLASSNAME = AlgorithmProcessorBean.class.getName();
  private static final Logger LOGGER = Logger.getLogger(CLASSNAME);

  /**
   * Policy parser shared by all instances and used in validatePolicyUsages_Internal.
   * retrievePolicyConfigOverrides_Internal asks the factory again with the same argument rather
   * than using this field.
   */
  private static final IPolicyReader READER = PolicySerializerDeSerializerFactory.getPolicyReader(1);
  /**
   * Bean name passed to checkAccessPermission by every public method, paired with the method's own
   * name.
   */
  private static final String BEAN_NAME = "AlgorithmProcessor";

  /**
   * Intent QNames that mark a computed policy set as secure: if any intent provided by the
   * PolicySetBuilder is in this set, "#isSecure" is "true". It is filled in the static block below
   * and never changed afterwards.
   */
  private static Set<QName> secureQNames;

  static {
    // Seventeen intent constants are added: the server, client, mutual and plain authentication
    // intents, the confidentiality and integrity intents with their transport and message forms,
    // the two authorization intents, and the message-protection intent.
    secureQNames = new HashSet<QName>();
    secureQNames.add(PolicyConstants.IntentQNames.SCA_SERVER_AUTHENTICATION);
    secureQNames.add(PolicyConstants.IntentQNames.SCA_SERVER_AUTHENTICATION_TRANSPORT);
    secureQNames.add(PolicyConstants.IntentQNames.SCA_SERVER_AUTHENTICATION_MESSAGE);
    secureQNames.add(PolicyConstants.IntentQNames.SCA_CLIENT_AUTHENTICATION);
    secureQNames.add(PolicyConstants.IntentQNames.SCA_CLIENT_AUTHENTICATION_TRANSPORT);
    secureQNames.add(PolicyConstants.IntentQNames.SCA_CLIENT_AUTHENTICATION_MESSAGE);
    secureQNames.add(PolicyConstants.IntentQNames.SCA_AUTHENTICATION);
    secureQNames.add(PolicyConstants.IntentQNames.SCA_MUTUAL_AUTHENTICATION);
    secureQNames.add(PolicyConstants.IntentQNames.SCA_CONFIDENTIALITY);
    secureQNames.add(PolicyConstants.IntentQNames.SCA_CONFIDENTIALITY_TRANSPORT);
    secureQNames.add(PolicyConstants.IntentQNames.SCA_CONFIDENTIALITY_MESSAGE);
    secureQNames.add(PolicyConstants.IntentQNames.SCA_INTEGRITY);
    secureQNames.add(PolicyConstants.IntentQNames.SCA_INTEGRITY_TRANSPORT);
    secureQNames.add(PolicyConstants.IntentQNames.SCA_INTEGRITY_MESSAGE);
    secureQNames.add(PolicyConstants.IntentQNames.SCA_AUTHORIZATION);
    secureQNames.add(PolicyConstants.IntentQNames.SCA_AUTHORIZATION_FINE_GRAIN);
    secureQNames.add(PolicyConstants.IntentQNames.ORAWSP_MESSAGE_PROTECTION);
  }

  public AlgorithmProcessorBean() {
    super(CLASSNAME, LOGGER);
  }

  public AlgorithmProcessorBean(String beanType) {
    super(CLASSNAME, LOGGER, beanType);
  }

  /**
   * Binds the bean to the given repository with local bean access. The other two constructors pass
   * no repository to AbstractBean.
   */
  public AlgorithmProcessorBean(IRepository repository) {
    super(CLASSNAME, LOGGER, repository, BEAN_ACCESS_LOCAL);
  }

  /**
   * Calculates the effective policies for a policy subject given as resource pattern terms.
   * 
   * @see IAlgorithmProcessor#calculateEffectivePolicies(java.util.Map, java.util.List)
   */
  @Override
  public Map<String, String> calculateEffectivePolicies(final Map<String, String> policySubject, final List<String> directAttachments) throws IOException, URISyntaxException {
    // The permission check runs before anything else, so a caller it rejects gets neither logging
    // nor a conversion.
    checkAccessPermission(BEAN_NAME, "calculateEffectivePolicies");

    if (LOGGER.isLoggable(Level.FINER)) {
      LOGGER.entering(CLASSNAME, "calculateEffectivePolicies", new Object[] { policySubject, directAttachments });
    }

    Map<String, String> effectivePolicies = null;

    try {
      // Turns the term map into its resource-pattern string and delegates to the String overload.
      // That overload checks permission a second time and applies the ActionExecutor, so this
      // method needs no executor handling of its own.
      effectivePolicies = calculateEffectivePolicies(new ResourcePattern(policySubject).getResourcePattern(), directAttachments);
    }

    finally {
      if (LOGGER.isLoggable(Level.FINER)) {
        // Logging the exit in finally means it is also recorded, with a null result, when
        // ResourcePattern rejects the terms or the delegate throws.
        LOGGER.exiting(CLASSNAME, "calculateEffectivePolicies", effectivePolicies);
      }
    }

    return effectivePolicies;
  }

  /**
   * Calculates the effective policies for a policy subject given as resource pattern.
   * 
   * @see IAlgorithmProcessor#calculateEffectivePolicies(java.lang.String, java.util.List)
   */
  @Override
  public Map<String, String> calculateEffectivePolicies(final String policySubject, final List<String> directAttachments) throws IOException, URISyntaxException {
    checkAccessPermission(BEAN_NAME, "calculateEffectivePolicies");

    if (LOGGER.isLoggable(Level.FINER)) {
      LOGGER.entering(CLASSNAME, "calculateEffectivePolicies", new Object[] { policySubject, directAttachments });
    }

    try {
      // With no executor the internal method runs on the caller's own thread of control. Otherwise
      // the same call is wrapped in a PrivilegedExceptionAction and run by the executor.
      ActionExecutor actionExecutor = getActionExecutor();

      if (null == actionExecutor) {
        return calculateEffectivePolicies_Internal(policySubject, directAttachments);
      }

      else {
        try {
          return actionExecutor.execute(new PrivilegedExceptionAction<Map<String, String>>() {
            @Override
            public Map<String, String> run() throws IOException, URISyntaxException {
              return calculateEffectivePolicies_Internal(policySubject, directAttachments);
            }
          });
        }

        catch (PrivilegedActionException e) {
          // The executor reports checked exceptions from run() wrapped in
          // PrivilegedActionException. The cause is rethrown as the declared IOException or
          // URISyntaxException so callers see the same exceptions as on the direct path. Any other
          // cause becomes an IllegalStateException.
          Throwable actualException = e.getCause();

          if (actualException instanceof IOException) {
            throw (IOException) actualException;
          } else if (actualException instanceof URISyntaxException) {
            throw (URISyntaxException) actualException;
          } else {
            throw new IllegalStateException(PMMessageLogger.severeInvalidException(actualException));
          }
        }
      }
    }

    finally {
      if (LOGGER.isLoggable(Level.FINER)) {
        LOGGER.exiting(CLASSNAME, "calculateEffectivePolicies");
      }
    }
  }

  /**
   * Builds a fully expanded policy set from the direct references and the subject pattern. It
   * returns the builder's policy-reference source map with three extra entries: "#isComplete",
   * "#isSecure" and "#isValid", each set to the string "true" or "false".
   */
  private Map<String, String> calculateEffectivePolicies_Internal(final String policySubject, final List<String> directAttachments) throws IOException {
    Map<String, String> effectivePolicies = null;

    IRepositoryAccessor accessor = new RepositoryAccessor(createSession(false));
    // directAttachments must not be null. Each URI becomes a PolicyReference without override
    // properties, in list order.
    List<IPolicyReference> directReferences = new ArrayList<IPolicyReference>(directAttachments.size());

    for (String directAttachment : directAttachments) {
      directReferences.add(new PolicyReference(directAttachment));
    }

    ResourcePattern resourcePattern = null;

    try {
      // If the subject string is not a valid pattern, the IllegalArgumentException is caught and
      // ignored. resourcePattern stays null, and the metadata is built from the direct references
      // with a null pattern.
      resourcePattern = new ResourcePattern(policySubject);
    }

    catch (IllegalArgumentException e) {
    }

    ISubjectMetadata metadata = new SimpleSubjectMetadata(directReferences, resourcePattern, "*");

    // build the entire policyset, fully expanded
    PolicySetBuilder policySetBuilder = new PolicySetBuilder(metadata, accessor, false, false);
    IPolicySet policySet = policySetBuilder.getPolicySet();

    //return a special map that includes the source of each policy + #isComplete
    effectivePolicies = policySetBuilder.getPolicyReferenceSources();
    effectivePolicies.put("#isComplete", Boolean.toString(policySetBuilder.isComplete()));

    // set security flag
    boolean isSecure = false;

    // Stops at the first provided intent found in secureQNames. For example, if the intents
    // include SCA_CONFIDENTIALITY, "#isSecure" becomes "true"; an empty intent collection leaves
    // it "false".
    for (QName qName : policySetBuilder.getProvidedIntents()) {
      if (secureQNames.contains(qName)) {
        isSecure = true;
        break;
      }
    }

    effectivePolicies.put("#isSecure", Boolean.toString(isSecure));

    // set policy is valid flag
    boolean isValid = true;

    // Errors are collected with a null RuntimeContext. One or more errors set "#isValid" to
    // "false"; zero errors leave it "true".
    if (0 != policySet.getErrors((RuntimeContext) null).size()) {
      isValid = false;
    }

    effectivePolicies.put("#isValid", Boolean.toString(isValid));
    return effectivePolicies;
  }

  /**
   * @see oracle.wsm.policymanager.IAlgorithmProcessor#calculateEffectivePolicies(java.lang.String, java.util.Map)
   */
  @Override
  public Map<String, String> calculateEffectivePolicies(final String policySubject, final Map<String, Map<String, String>> directAttachments) throws IOException, URISyntaxException,
      RemoteException {
    checkAccessPermission(BEAN_NAME, "calculateEffectivePolicies");

    if (LOGGER.isLoggable(Level.FINER)) {
      LOGGER.entering(CLASSNAME, "calculateEffectivePolicies", new Object[] { policySubject, directAttachments });
    }

    try {
      ActionExecutor actionExecutor = getActionExecutor();

      if (null == actionExecutor) {
        return calculateEffectivePolicies_Internal(policySubject, directAttachments);
      } else {
        try {
          return actionExecutor.execute(new PrivilegedExceptionAction<Map<String, String>>() {
            @Override
            public Map<String, String> run() throws IOException, URISyntaxException, RemoteException {
              return calculateEffectivePolicies_Internal(policySubject, directAttachments);
            }
          });
        } catch (PrivilegedActionException e) {
          Throwable actualException = e.getCause();

          if (actualException instanceof IOException) {
            throw (IOException) actualException;
          } else if (actualException instanceof RemoteException) {
            throw (RemoteException) actualException;
          } else if (actualException instanceof URISyntaxException) {
            throw (URISyntaxException) actualException;
          } else {
            throw new IllegalStateException(PMMessageLogger.severeInvalidException(actualException));
          }
        }
      }
    } finally {
      if (LOGGER.isLoggable(Level.FINER)) {
        LOGGER.exiting(CLASSNAME, "calculateEffectivePolicies");
      }
    }
  }

  /**
   * Same computation as the List overload, but each map key is a policy URI and its value holds
   * override name/value pairs for that attachment. For example, {"p": {"k": "v"}} gives one
   * reference to "p" with a single override k=v.
   */
  private Map<String, String> calculateEffectivePolicies_Internal(final String policySubject, final Map<String, Map<String, String>> directAttachments) throws IOException {
    Map<String, String> effectivePolicies = null;

    IRepositoryAccessor accessor = new RepositoryAccessor(createSession(false));
    List<IPolicyReference> directReferences = new ArrayList<IPolicyReference>(directAttachments.size());

    // References are added in the iteration order of the map passed in, so their order depends on
    // the caller's map implementation.
    for (Map.Entry<String, Map<String, String>> attachmentEntry : directAttachments.entrySet()) {
      IPolicyReference policyRef = new PolicyReference(attachmentEntry.getKey());

      Set<IOverrideProperty> overrideProps = new HashSet<IOverrideProperty>();
      // Each value map must not be null. An empty value map gives a reference with an empty
      // override set.
      for (Map.Entry<String, String> overrideEntry : attachmentEntry.getValue().entrySet()) {
        overrideProps.add(new OverrideProperty(overrideEntry.getKey(), overrideEntry.getValue()));
      }
      // The override set is attached before the reference joins directReferences, so the metadata
      // sees every reference complete with its overrides.
      policyRef.setOverrideProperties(overrideProps);
      directReferences.add(policyRef);
    }

    ResourcePattern resourcePattern = null;

    try {
      resourcePattern = new ResourcePattern(policySubject);
    } catch (IllegalArgumentException e) {
    }

    ISubjectMetadata metadata = new SimpleSubjectMetadata(directReferences, resourcePattern, "*");

    // build the entire policyset, fully expanded
    PolicySetBuilder policySetBuilder = new PolicySetBuilder(metadata, accessor, false, false);
    IPolicySet policySet = policySetBuilder.getPolicySet();

    //return a special map that includes the source of each policy + #isComplete
    effectivePolicies = policySetBuilder.getPolicyReferenceSources();
    effectivePolicies.put("#isComplete", Boolean.toString(policySetBuilder.isComplete()));

    // set security flag
    boolean isSecure = false;

    for (QName qName : policySetBuilder.getProvidedIntents()) {
      if (secureQNames.contains(qName)) {
        isSecure = true;
        break;
      }
    }

    effectivePolicies.put("#isSecure", Boolean.toString(isSecure));

    // set policy is valid flag
    boolean isValid = true;

    if (policySet.getErrors((RuntimeContext) null).size() != 0) {
      isValid = false;
    }

    effectivePolicies.put("#isValid", Boolean.toString(isValid));
    return effectivePolicies;
  }

  /**
   * @see IAlgorithmProcessor#convertExpression(java.util.Map)
   */
  @Override
  public String convertExpression(final Map<String, String> functions) {
    checkAccessPermission(BEAN_NAME, "convertExpression");

    if (LOGGER.isLoggable(Level.FINER)) {
      LOGGER.entering(CLASSNAME, "convertExpression", functions);
    }

    // A pure conversion that needs no repository access, so it runs without the ActionExecutor.
    String expression = ResourcePattern.assembleAttachToExpression(functions);

    if (LOGGER.isLoggable(Level.FINER)) {
      LOGGER.exiting(CLASSNAME, "convertExpression", expression);
    }

    return expression;
  }

  /**
   * @see IAlgorithmProcessor#convertExpression(java.lang.String)
   */
  @Override
  public Map<String, String> convertExpression(final String expression) {
    checkAccessPermission(BEAN_NAME, "convertExpression");

    if (LOGGER.isLoggable(Level.FINER)) {
      LOGGER.entering(CLASSNAME, "convertExpression", expression);
    }

    // Inverse of the map-to-expression conversion above. The second argument is passed as null.
    Map<String, String> functions = ResourcePattern.disassembleAttachToExpression(expression, null);

    if (LOGGER.isLoggable(Level.FINER)) {
      LOGGER.exiting(CLASSNAME, "convertExpression", functions);
    }

    return functions;
  }

  /**
   * @see IAlgorithmProcessor#convertResourcePattern(java.util.Map)
   */
  @Override
  public String convertResourcePattern(final Map<String, String> terms) {
    checkAccessPermission(BEAN_NAME, "convertResourcePattern");

    if (LOGGER.isLoggable(Level.FINER)) {
      LOGGER.entering(CLASSNAME, "convertResourcePattern", terms);
    }

    String resourcePattern = null;

    try {
      // ResourcePattern parses the terms. If it throws, the exception reaches the caller after the
      // finally block logs a null result.
      resourcePattern = new ResourcePattern(terms).getResourcePattern();
    }

    finally {
      if (LOGGER.isLoggable(Level.FINER)) {
        LOGGER.exiting(CLASSNAME, "convertResourcePattern", resourcePattern);
      }
    }

    return resourcePattern;
  }

  /**
   * @see IAlgorithmProcessor#convertResourcePattern(java.lang.String)
   */
  @Override
  public Map<String, String> convertResourcePattern(final String resourcePattern) {
    checkAccessPermission(BEAN_NAME, "convertResourcePattern");

    if (LOGGER.isLoggable(Level.FINER)) {
      LOGGER.entering(CLASSNAME, "convertResourcePattern", resourcePattern);
    }

    Map<String, String> terms = null;

    try {
      // Inverse of convertResourcePattern(Map): parses the pattern string and returns its terms.
      // An unparseable pattern throws from the constructor.
      terms = new ResourcePattern(resourcePattern).getTerms();
    }

    finally {
      if (LOGGER.isLoggable(Level.FINER)) {
        LOGGER.exiting(CLASSNAME, "convertResourcePattern", terms);
      }
    }

    return terms;
  }

  /**
   * @see IAlgorithmProcessor#retrieveCompatibleClientPolicies(java.lang.String, java.lang.String, java.lang.String)
   */
  @Override
  public List<String> retrieveCompatibleClientPolicies(final String wsdlDefinition, final String serviceQNameAsString, final String portName) throws IOException {
    checkAccessPermission(BEAN_NAME, "retrieveCompatibleClientPolicies");

    if (LOGGER.isLoggable(Level.FINER)) {
      LOGGER.entering(CLASSNAME, "retrieveCompatibleClientPolicies", new Object[] { wsdlDefinition, serviceQNameAsString, portName });
    }

    try {
      ActionExecutor actionExecutor = getActionExecutor();

      if (null == actionExecutor) {
        return retrieveCompatibleClientPolicies_Internal(wsdlDefinition, serviceQNameAsString, portName);
      } else {
        try {
          return actionExecutor.execute(new PrivilegedExceptionAction<List<String>>() {
            @Override
            public List<String> run() throws IOException {
              return retrieveCompatibleClientPolicies_Internal(wsdlDefinition, serviceQNameAsString, portName);
            }
          });
        } catch (PrivilegedActionException e) {
          Throwable actualException = e.getCause();

          if (actualException instanceof IOException) {
            throw (IOException) actualException;
          } else {
            throw new IllegalStateException(PMMessageLogger.severeInvalidException(actualException));
          }
        }
      }
    } finally {
      if (LOGGER.isLoggable(Level.FINER)) {
        LOGGER.exiting(CLASSNAME, "retrieveCompatibleClientPolicies");
      }
    }
  }

  /**
   * Parses the WSDL, finds the named service and port, and collects the policies attached at the
   * port's binding. It then builds the repository search with the isOraWSDL variant or the
   * standard variant, depending on the WSDL.
   */
  private List<String> retrieveCompatibleClientPolicies_Internal(final String wsdlDefinition, final String serviceQNameAsString, final String portName) throws IOException {
    Definition def = null;
    Service service;
    Port wsdlPort;
    List<IPolicy> policiesAttachedToWSDLBinding = null;
    List<String> compatibleClientPolicies = null;

    try {
      def = WSDLPolicyUtil.getWSDL(wsdlDefinition);
    } catch (WSDLException wex) {
      // A WSDL that fails to parse is reported as an IllegalArgumentException, an input error,
      // rather than as the declared IOException.
      throw new IllegalArgumentException(PMMessageLogger.severeErrorReadingWSDL(wex, wsdlDefinition));
    }

    // QName.valueOf accepts either the "{namespace}local" form or a bare local part with no
    // namespace.
    service = def.getService(QName.valueOf(serviceQNameAsString));

    if (null == service) {
      throw new IllegalArgumentException(PMMessageLogger.severeErrorReadingWSDLService(serviceQNameAsString));
    }

    wsdlPort = service.getPort(portName);
    policiesAttachedToWSDLBinding = WSDLPolicyUtil.getPoliciesAttachedToWSDLBinding(def, wsdlPort);

    // Rejects a binding with no policies. This is why the standard-WSDL path may call get(0)
    // without a size check.
    if (null == policiesAttachedToWSDLBinding || (0 == policiesAttachedToWSDLBinding.size())) {
      throw new IllegalArgumentException(PMMessageLogger.severeErrorNoPoliciesInWSDL());
    }

    if (WSDLPolicyUtil.isOraWSDL(def)) {
      compatibleClientPolicies = retrieveCompatibleClientPoliciesForOraWSDL(policiesAttachedToWSDLBinding);
    } else {
      compatibleClientPolicies = retrieveCompatibleClientPoliciesForStandardWSDL(policiesAttachedToWSDLBinding);
    }

    return compatibleClientPolicies;
  }

  /**
   * Builds one AND sub-expression per service policy and nests each one in baseSearchExpression,
   * then runs a single repository search and returns the matched documents as strings.
   */
  private List<String> retrieveCompatibleClientPoliciesForOraWSDL(List<IPolicy> policiesAttachedToWSDLBinding) throws IOException {
    // For each service policy, search for policies with the same smart digest;
    // service-side policies restrict the search to client-side policies
    SearchExpression baseSearchExpression = new SearchExpression();

    for (IPolicy policy : policiesAttachedToWSDLBinding) {
      LOGGER.log(Level.FINE, "Finding Client Compatible Policies for Service Policy:" + policy.getPolicyId());

      // Every sub-expression starts with the "policies" criterion, so each search is limited to
      // policy documents.
      SearchExpression searchExpression = new SearchExpression(SearchExpression.Operator.AND).add(new SearchCriterion("policies", true, null, null));

      String attachTo = policy.getAttachTo();

      // Uses contains, not equals, so an attachTo value naming several attach points still adds
      // the client-binding restriction. A null attachTo adds no attachTo criterion.
      if (attachTo != null && attachTo.contains(PolicyConstants.ATTACHTO_ENUM.BINDING_SERVER.value())) {
        searchExpression.add(new SearchCriterion(ISimpleAssertion.attachToAttrQName, SearchCriterion.Comparator.EQUALS, PolicyConstants.ATTACHTO_ENUM.BINDING_CLIENT.value()));
      }

      String digest = policy.getDigest();
      // The smart digest is the decimal String.hashCode of the policy digest. For example, a
      // digest whose hashCode is -42 is matched as "-42". getDigest must return non-null here.
      String smartDigest = String.valueOf(digest.hashCode());
      searchExpression.add(new SearchCriterion(IPolicy.oracleSmartDigestAttrQName, SearchCriterion.Comparator.EQUALS, smartDigest));

      baseSearchExpression.add(new SearchCriterion(searchExpression));
    }

    return retrieveDocuments(baseSearchExpression);
  }

  /**
   * Merges all binding policies into one, normalizes it and splits it into one branch per
   * alternative. For each category it then builds a search matching client policies whose smart
   * digests match any branch's digest for that category.
   */
  private List<String> retrieveCompatibleClientPoliciesForStandardWSDL(List<IPolicy> policiesAttachedToWSDLBinding) throws IOException {
    IPolicy mergedPolicy = policiesAttachedToWSDLBinding.get(0);

    for (int i = 1; i < policiesAttachedToWSDLBinding.size(); i++) {
      // Folds from the left: for [p0, p1, p2] the result is (p0 merged with p1) merged with p2. A
      // single policy is used as it is.
      mergedPolicy = (IPolicy) mergedPolicy.merge(policiesAttachedToWSDLBinding.get(i));
    }

    LOGGER.log(Level.FINE, "Merged Service Side Policy at WSDL Binding Level:\n" + mergedPolicy);
    SearchExpression baseSearchExpression = new SearchExpression();

    List<IPolicy> branches = new ArrayList<IPolicy>();
    IPolicy normalizedMergedPolicy = (IPolicy) mergedPolicy.normalize();

    // A normalized policy with alternatives is read as a single XorCompositeAssertion in first
    // position. Each non-null alternative becomes its own Policy in the merged policy's namespace.
    // Without alternatives, the normalized policy is the only branch.
    if (normalizedMergedPolicy.hasPolicyAlternatives()) {
      XorCompositeAssertion xorAssertion = (XorCompositeAssertion) normalizedMergedPolicy.getAssertions().get(0);
      List<IAssertion> assertions = xorAssertion.getAssertions();

      for (IAssertion ia : assertions) {
        if (null != ia) {
          IPolicy pol = new Policy(mergedPolicy.getQName().getNamespaceURI());
          pol.addAssertion(ia);

          branches.add(pol);
        }
      }
    } else {
      branches.add(normalizedMergedPolicy);
    }

    // One AND sub-expression is built for each entry of PolicyConstants.CATEGORIES, each starting
    // with the "policies" criterion.
    for (String category : PolicyConstants.CATEGORIES) {
      List<String> namespaces = new ArrayList<String>();
      SearchExpression searchExpression = new SearchExpression(SearchExpression.Operator.AND).add(new SearchCriterion("policies", true, null, null));

      // The category picks the namespace list used for the digest. Security uses four
      // security-policy namespaces and also requires the client-binding attachTo. WSRM uses two
      // namespaces, and MTOM and addressing use one each. Any other category keeps an empty list
      // and adds no attachTo criterion.
      if (PolicyConstants.CATEGORIES_ENUM.security.toString().equals(category)) {
        namespaces.add("http://schemas.oracle.com/ws/2012/01/wssecuritypolicy");
        namespaces.add("http://schemas.xmlsoap.org/ws/2005/07/securitypolicy");
        namespaces.add("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702");
        namespaces.add("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200802");

        searchExpression.add(new SearchCriterion(ISimpleAssertion.attachToAttrQName, SearchCriterion.Comparator.EQUALS, PolicyConstants.ATTACHTO_ENUM.BINDING_CLIENT.value()));
      } else if (PolicyConstants.CATEGORIES_ENUM.wsrm.toString().equals(category)) {
        namespaces.add("http://schemas.xmlsoap.org/ws/2005/02/rm/policy");
        namespaces.add("http://docs.oasis-open.org/ws-rx/wsrmp/200702");
      } else if (PolicyConstants.CATEGORIES_ENUM.mtom.toString().equals(category)) {
        namespaces.add("http://schemas.xmlsoap.org/ws/2004/09/policy/optimizedmimeserialization");
      } else if (PolicyConstants.CATEGORIES_ENUM.addressing.toString().equals(category)) {
        namespaces.add("http://www.w3.org/2006/05/addressing/wsdl");
      }
      
      SearchExpression smartDigestExpressions = new SearchExpression();
      
      for (IPolicy branch : branches) {
        // The digest is computed with this category's namespace list, so one branch can yield a
        // different digest, and a different smart digest, in each category.
        String digest = branch.getDigest(namespaces, null, true);
        String smartDigest = String.valueOf(digest.hashCode());
        // SmartDigestFactory builds the pattern for the LIKE match on the multi-valued
        // smart-digests attribute from the branch, its smart digest and the category.
        String smartDigestString = SmartDigestFactory.createSmartDigestSearchString(branch, smartDigest, category);
        SearchExpression smartDigestExpression = new SearchExpression();
        // Each branch contributes a pair of criteria: the smart digest attribute compared with the
        // single-element array, and the smart-digests attribute matched with LIKE against the
        // pattern string.
        smartDigestExpression.add(new SearchCriterion(IPolicy.smartDigestAttrQName, new String[] { smartDigest })).add(
            new SearchCriterion(IPolicy.smartDigestsAttrQName, SearchCriterion.Comparator.LIKE, smartDigestString));
        smartDigestExpressions.add(new SearchCriterion(smartDigestExpression));
      }
      
      // If no branch criterion was added, as when every alternative was null, the category
      // expression keeps only its other criteria instead of getting an empty nested expression.
      if (!smartDigestExpressions.isEmpty()) {
        searchExpression.add(new SearchCriterion(smartDigestExpressions));
      }

      baseSearchExpression.add(new SearchCriterion(searchExpression));
    }

    return retrieveDocuments(baseSearchExpression);
  }

  /**
   * Runs the search in a new session through the inherited retrieveDocuments. It returns each
   * found document marshalled to a string, in the order the repository returned them.
   */
  private List<String> retrieveDocuments(SearchExpression baseSearchExpression) throws IOException {
    List<String> policies = new ArrayList<String>();

    ISession session = createSession(false);
    List<IDocument> documentList = retrieveDocuments(session, baseSearchExpression, false, true);

    for (IDocument policyDocument : documentList) {
      if (LOGGER.isLoggable(Level.FINER)) {
        LOGGER.log(Level.FINER, "Found resource in document " + policyDocument.getCriterion().getString());
      }

      // Entries whose isFound is false are skipped, so the result can be shorter than documentList
      // or empty.
      if (policyDocument.isFound()) {
        try {
          policies.add(ManagedDocument.marshall(policyDocument.getDocument()));
        } catch (URISyntaxException e) {
          // A URISyntaxException from marshalling becomes an IOException, so callers only handle
          // the declared exception.
          throw new IOException(e);
        }
      }
    }

    return policies;
  }

  /**
   * @see IAlgorithmProcessor#retrieveResourcePatternTermDescriptions()
   */
  @Override
  public Map<String, String> retrieveResourcePatternTermDescriptions() {
    if (LOGGER.isLoggable(Level.FINER)) {
      LOGGER.entering(CLASSNAME, "retrieveResourcePatternTermDescriptions");
    }

    // Unlike most methods here, entry is logged before the permission check. A rejected call
    // therefore leaves an entering record with no exiting record, because the exit log is not in a
    // finally block.
    checkAccessPermission(BEAN_NAME, "retrieveResourcePatternTermDescriptions");

    // LinkedHashMap keeps Term.values() declaration order. Each term's name maps to its
    // description in the bean's locale.
    Map<String, String> map = new LinkedHashMap<String, String>(ResourcePattern.Term.values().length);

    for (ResourcePattern.Term term : ResourcePattern.Term.values()) {
      map.put(term.toString(), term.getDescription(getLocale()));
    }

    if (LOGGER.isLoggable(Level.FINER)) {
      LOGGER.exiting(CLASSNAME, "retrieveResourcePatternTermDescriptions", map);
    }

    return map;
  }

  /**
   * @see IAlgorithmProcessor#retrieveResourceTypeAppliesToExpressions()
   */
  @Override
  public Map<String, String> retrieveResourceTypeAppliesToExpressions() {
    if (LOGGER.isLoggable(Level.FINER)) {
      LOGGER.entering(CLASSNAME, "retrieveResourceTypeAppliesToExpressions");
    }

    checkAccessPermission(BEAN_NAME, "retrieveResourceTypeAppliesToExpressions");

    // Only the external subject types are listed, each mapped to its applies-to string.
    ResourcePattern.SubjectType[] types = ResourcePattern.SubjectType.externalValues();
    Map<String, String> map = new LinkedHashMap<String, String>(types.length);

    for (ResourcePattern.SubjectType type : types) {
      map.put(type.toString(), type.getAppliesTo());
    }

    if (LOGGER.isLoggable(Level.FINER)) {
      LOGGER.exiting(CLASSNAME, "retrieveResourceTypeAppliesToExpressions", map);
    }

    return map;
  }

  /**
   * @see IAlgorithmProcessor#retrieveResourceTypeDescriptions(boolean)
   */
  @Override
  public Map<String, String> retrieveResourceTypeDescriptions(final boolean externalOnly) {
    checkAccessPermission(BEAN_NAME, "retrieveResourceTypeDescriptions");

    if (LOGGER.isLoggable(Level.FINER)) {
      LOGGER.entering(CLASSNAME, "retrieveResourceTypeDescriptions", externalOnly);
    }

    // externalOnly chooses between the external subset and every subject type. Descriptions use
    // the bean's locale.
    ResourcePattern.SubjectType[] types = externalOnly ? ResourcePattern.SubjectType.externalValues() : ResourcePattern.SubjectType.values();
    Map<String, String> map = new LinkedHashMap<String, String>(types.length);

    for (ResourcePattern.SubjectType type : types) {
      map.put(type.toString(), type.getDescription(getLocale()));
    }

    if (LOGGER.isLoggable(Level.FINER)) {
      LOGGER.exiting(CLASSNAME, "retrieveResourceTypeDescriptions", map);
    }

    return map;
  }

  /**
   * @see IAlgorithmProcessor#retrieveResourceTypePolicyExpressions()
   */
  @Override
  public Map<String, String> retrieveResourceTypePolicyExpressions() {
    checkAccessPermission(BEAN_NAME, "retrieveResourceTypePolicyExpressions");

    if (LOGGER.isLoggable(Level.FINER)) {
      LOGGER.entering(CLASSNAME, "retrieveResourceTypePolicyExpressions");
    }

    ResourcePattern.SubjectType[] types = ResourcePattern.SubjectType.externalValues();
    Map<String, String> map = new LinkedHashMap<String, String>(types.length);

    for (ResourcePattern.SubjectType type : types) {
      // Each external subject type maps to the string form of its policy search expression.
      map.put(type.toString(), type.getPolicyExpression().getString());
    }

    if (LOGGER.isLoggable(Level.FINER)) {
      LOGGER.exiting(CLASSNAME, "retrieveResourceTypePolicyExpressions", map);
    }

    return map;
  }

  /**
   * @see IAlgorithmProcessor#retrieveResourceTypeTerms(boolean)
   */
  @Override
  public Map<String, String> retrieveResourceTypeTerms(final boolean externalOnly) {
    checkAccessPermission(BEAN_NAME, "retrieveResourceTypeTerms");

    if (LOGGER.isLoggable(Level.FINER)) {
      LOGGER.entering(CLASSNAME, "retrieveResourceTypeTerms", externalOnly);
    }

    ResourcePattern.SubjectType[] values = externalOnly ? ResourcePattern.SubjectType.externalValues() : ResourcePattern.SubjectType.values();

    Map<String, String> map = new LinkedHashMap<String, String>(values.length);

    for (ResourcePattern.SubjectType value : values) {
      ResourcePattern.Term[] terms = value.getTerms();
      StringBuilder termList = new StringBuilder();

      for (ResourcePattern.Term term : terms) {
        // A term is listed when all types are requested, or when its scope is non-zero. For
        // example, with externalOnly true, terms A (scope 0), B (scope 1) and C (scope 2) give
        // "B,C"; with false they give "A,B,C". A type with no listed terms maps to "".
        if (false == externalOnly || 0 != term.getScope()) {
          // A comma is added only after text already exists, so the list never starts or ends with
          // one.
          if (0 != termList.length()) {
            termList.append(",");
          }

          termList.append(term.toString());
        }
      }

      map.put(value.toString(), termList.toString());
    }

    if (LOGGER.isLoggable(Level.FINER)) {
      LOGGER.exiting(CLASSNAME, "retrieveResourceTypeTerms", map);
    }

    return map;
  }

  /**
   * @see IAlgorithmProcessor#retrieveSupportedCategories(java.lang.String)
   */
  @Override
  public Set<String> retrieveSupportedCategories(final String resourcePattern) {
    checkAccessPermission(BEAN_NAME, "retrieveSupportedCategories");

    if (LOGGER.isLoggable(Level.FINER)) {
      LOGGER.entering(CLASSNAME, "retrieveSupportedCategories", resourcePattern);
    }

    Set<String> categories = new HashSet<String>(PolicyConstants.CATEGORIES.length);

    try {
      // Parsing the pattern comes first. An invalid pattern throws here, and the exit log then
      // records an empty set.
      ResourcePattern.SubjectType subjectType = new ResourcePattern(resourcePattern).getSubjectType();
      // Management and security are added for every parseable pattern. Addressing, MTOM and WSRM
      // are added only when the subject type supports external attachment.
      categories.add(PolicyConstants.CATEGORIES_ENUM.management.toString());
      categories.add(PolicyConstants.CATEGORIES_ENUM.security.toString());

      if (subjectType.isExternalAttachmentSupported()) {
        categories.add(PolicyConstants.CATEGORIES_ENUM.addressing.toString());
        categories.add(PolicyConstants.CATEGORIES_ENUM.mtom.toString());
        categories.add(PolicyConstants.CATEGORIES_ENUM.wsrm.toString());
      }
    }

    finally {
      if (LOGGER.isLoggable(Level.FINER)) {
        LOGGER.exiting(CLASSNAME, "retrieveSupportedCategories", categories);
      }
    }

    return categories;
  }

  /**
   * @see IAlgorithmProcessor#validateDocument(String)
   */
  @Override
  public List<String> validateDocument(final String document) throws IOException {
    checkAccessPermission(BEAN_NAME, "validateDocument");

    if (LOGGER.isLoggable(Level.FINER)) {
      LOGGER.entering(CLASSNAME, "validateDocument", document);
    }

    try {
      ActionExecutor actionExecutor = getActionExecutor();

      if (null == actionExecutor) {
        return validateDocument_Internal(document);
      } else {
        try {
          return actionExecutor.execute(new PrivilegedExceptionAction<List<String>>() {
            @Override
            public List<String> run() throws IOException {
              return validateDocument_Internal(document);
            }
          });
        } catch (PrivilegedActionException e) {
          Throwable actualException = e.getCause();

          if (actualException instanceof IOException) {
            throw (IOException) actualException;
          } else {
            throw new IllegalStateException(PMMessageLogger.severeInvalidException(actualException));
          }
        }
      }
    } finally {
      if (LOGGER.isLoggable(Level.FINER)) {
        LOGGER.exiting(CLASSNAME, "validateDocument");
      }
    }
  }

  /**
   * Wraps the document string in a managed document bound to a new session and returns its
   * validation messages in the bean's locale. JAXB and URI errors are both turned into
   * IOException.
   */
  private List<String> validateDocument_Internal(final String document) throws IOException {
    List<String> errors = null;

    try {
      ISession session = createSession(false);
      errors = ManagedDocumentFactory.createManagedDocument(session, document).validate(false, getLocale());

    }

    catch (JAXBException e) {
      throw new IOException(e);
    } catch (URISyntaxException e) {
      throw new IOException(e);
    }

    return errors;
  }
  
  
  // Validates the policies attached to each resource pattern against each other
  // and returns the validation errors per resource pattern
  /**
   * @see IAlgorithmProcessor#validatePolicyUsages
   */
  @Override
  public Map<String, List<String>> validatePolicyUsages(final Map<String, List<String>> polSubjectsToValidate) throws IOException {
    checkAccessPermission(BEAN_NAME, "validatePolicyUsages");
    if (LOGGER.isLoggable(Level.FINER)) {
      LOGGER.entering(CLASSNAME, "validatePolicyUsages", polSubjectsToValidate);
    }

    try {
      ActionExecutor actionExecutor = getActionExecutor();

      if (null == actionExecutor) {
        return validatePolicyUsages_Internal(polSubjectsToValidate);
      } else {
        try {
          return actionExecutor.execute(new PrivilegedExceptionAction<Map<String, List<String>>>() {
            @Override
            public Map<String, List<String>> run() throws IOException {
              return validatePolicyUsages_Internal(polSubjectsToValidate);
            }
          });
        } catch (PrivilegedActionException e) {
          Throwable actualException = e.getCause();

          if (actualException instanceof IOException) {
            throw (IOException) actualException;
          } else {
            throw new IllegalStateException(PMMessageLogger.severeInvalidException(actualException));
          }
        }
      }
    } finally {
      if (LOGGER.isLoggable(Level.FINER)) {
        LOGGER.exiting(CLASSNAME, "validatePolicyUsages");
      }
    }
  }

  /**
   * For each resource pattern, loads the listed policies from the repository and validates them
   * together with their references. A pattern appears in the result only when it has at least one
   * localized error message.
   */
  private Map<String, List<String>> validatePolicyUsages_Internal(final Map<String, List<String>> polSubjectsToValidate) throws IOException {
    Map<String, List<String>> polSubjectValErrors = new HashMap<String, List<String>>();

    try {
      ISession session = createSession(false);
      for (Map.Entry<String, List<String>> entry : polSubjectsToValidate.entrySet()) {
        // An invalid pattern key throws IllegalArgumentException out of the loop, and earlier
        // results are discarded. Only URISyntaxException is converted below.
        ResourcePattern resourcePattern = new ResourcePattern(entry.getKey());

        if (LOGGER.isLoggable(Level.FINER)) {
          LOGGER.log(Level.FINER, "resource pattern found is " + resourcePattern.getResourcePattern());
        }

        SearchExpression searchExpression = new SearchExpression();
        List<IPolicyReference> policyRefs = new ArrayList<IPolicyReference>();

        for (String policyRef:entry.getValue()) {
          IPolicyReference polRef = new PolicyReference(policyRef);
          policyRefs.add(polRef);
          // Each URI adds a "policies" criterion to one expression, so each subject needs a single
          // repository call.
          searchExpression.add(new SearchCriterion("policies", policyRef));
        }

        List<IDocument> documentList = retrieveDocuments(session, searchExpression, false, true);
        List<IPolicy> policies = new ArrayList<IPolicy>();
        
        for (IDocument document:documentList) {
          if (document.isFound()) {
            
            if (LOGGER.isLoggable(Level.FINER)) {
              LOGGER.log(Level.FINER, "Found resource document " + document.getCriterion().getString());
            }

            try {
              // A document that fails to parse is left out of policies, while its reference stays
              // in policyRefs for the validator.
              policies.add(READER.parsePolicy(document.getDocument().getDocumentElement()));
            } catch (PolicyParseFailedException e) {
              
            }
            
          }
        }
        
        // The validator receives the parsed pattern, every requested reference and the policies
        // that parsed.
        List<IValidationError> polSubjectErrors = ObjectValidator.validateRuntimePolicySet(resourcePattern, policyRefs, policies);
        List<String> validationErrorMessages = new ArrayList<String>();
        
        for (IValidationError err:polSubjectErrors) {
          validationErrorMessages.add(err.getErrorMessage(getLocale()));
        }
        
        if (!validationErrorMessages.isEmpty()) {
          // Keyed by the pattern's string form, not the raw input key. Two keys that produce the
          // same pattern string share one entry, and the later one replaces the earlier.
          polSubjectValErrors.put(resourcePattern.getResourcePattern(), validationErrorMessages);
        }
      }
    } catch (URISyntaxException e) {
      throw new IOException(e);
    }

    return polSubjectValErrors;
  }

  /**
   * @see oracle.wsm.policymanager.IAlgorithmProcessor#retrievePolicyConfigOverrides(java.lang.String, java.lang.String)
   */
  @Override
  public Map<String, String> retrievePolicyConfigOverrides(final String context, final String policyURI) throws IOException {
    checkAccessPermission(BEAN_NAME, "retrievePolicyConfigOverrides");

    if (LOGGER.isLoggable(Level.FINER)) {
      LOGGER.entering(CLASSNAME, "retrievePolicyConfigOverrides", new Object[] { context, policyURI });
    }

    try {
      ActionExecutor actionExecutor = getActionExecutor();

      if (null == actionExecutor) {
        return retrievePolicyConfigOverrides_Internal(context, policyURI);
      } else {
        try {
          return actionExecutor.execute(new PrivilegedExceptionAction<Map<String, String>>() {
            @Override
            public Map<String, String> run() throws IOException {
              return retrievePolicyConfigOverrides_Internal(context, policyURI);
            }
          });
        } catch (PrivilegedActionException e) {
          Throwable actualException = e.getCause();

          if (actualException instanceof IOException) {
            throw (IOException) actualException;
          } else {
            throw new IllegalStateException(PMMessageLogger.severeInvalidException(actualException));
          }
        }
      }
    } finally {
      if (LOGGER.isLoggable(Level.FINER)) {
        LOGGER.exiting(CLASSNAME, "retrievePolicyConfigOverrides");
      }
    }
  }

  /**
   * A null applicableOverrides means no filtering. If the context is absent, or the registry map
   * is null, every override of the policy is returned. If the context maps to a set, only keys in
   * that set are kept. If it maps to null, the empty set filters out everything.
   */
  private Map<String, String> retrievePolicyConfigOverrides_Internal(final String context, final String policyURI) throws IOException, RemoteException {
    Map<String, String> retVal = new HashMap<String, String>();
    /*
     * Get the list of policy overrides configurable for this context from policy-config.xml.
     */
    Map<String, Set<String>> policyOverrideEntries = PolicyConfigRegistry.getPolicyOverrideEntries();
    Set<String> applicableOverrides = null;

    if (null != policyOverrideEntries && (policyOverrideEntries.containsKey(context))) {
      /*
       * If there are we will return only these config overrides for this policy if they are present.
       */
      if (null != policyOverrideEntries.get(context)) {
        applicableOverrides = policyOverrideEntries.get(context);
        LOGGER.finer("Context defined in policy-config.xml and applicable overrides configured.\nOnly these config overrides (if present in policy) will be retrieved "
            + applicableOverrides.toString());
      } else {
        applicableOverrides = new HashSet<String>();
        LOGGER.finer("Context defined in policy-config.xml and applicable overrides not configured.\nNone of the config overrides will be retrieved.");
      }
    } else {
      /*
       * If there aren't, return list of all config overrides (keys) that are provided by that policy.
       */
      LOGGER.finer("Context is not defined in policy-config.xml.All config overrides for policy will be retrieved.");
    }

    SearchExpression expression = new SearchExpression();
    expression.add(SearchFactory.getPolicy(policyURI));

    // The policy is looked up by URI. If nothing is found, the empty retVal is returned; if
    // several documents come back, only the first is parsed.
    List<String> policies = retrieveDocuments(expression);

    if (null != policies && !policies.isEmpty()) {
      IPolicyReader reader = PolicySerializerDeSerializerFactory.getPolicyReader(1);
      IPolicy policy = null;

      try {
        // Parse failures and policy model failures are both reported as IOException, with the
        // marshal-error message and the original cause.
        policy = reader.parsePolicy(policies.get(0));
      } catch (PolicyParseFailedException e) {
        String message = PMMessageLogger.severeDocumentMarshalError(e);
        throw new IOException(message, e);
      }

      try {
        Map<String, String> overrides = PolicyUtil.getConfigFromPolicies(policy);

        if (null != applicableOverrides) {
          // Example of filtering: overrides {a=1, b=2} with applicable keys {b, c} give {b=2}.
          // Keys missing from the policy are not added.
          for (String key : overrides.keySet()) {
            if (applicableOverrides.contains(key)) {
              retVal.put(key, overrides.get(key));
            }
          }

          return retVal;
        } else {
          // With no filter, the map from PolicyUtil is returned as it is, not retVal.
          return overrides;
        }
      } catch (PolicyModelException e) {
        String message = PMMessageLogger.severeDocumentMarshalError(e);
        throw new IOException(message, e);
      }
    }

    return retVal;
  }

  /**
   * @see oracle.wsm.policymanager.IAlgorithmProcessor#generateClientPolicies(java.lang.String, java.lang.String, String)
   */
  @Override
  public List<String> generateClientPolicies(final String wsdlDefinition, final String serviceQNameAsString, final String portName) throws IOException {
    checkAccessPermission(BEAN_NAME, "generateClientPolicies");

    if (LOGGER.isLoggable(Level.FINER)) {
      LOGGER.entering(CLASSNAME, "generateClientPolicies", new Object[] { wsdlDefinition, serviceQNameAsString, portName });
    }

    // A null WSDL is rejected before the executor runs. The service and port names are checked
    // later, in getWSDLPort.
    if (wsdlDefinition == null) {
      throw new IllegalArgumentException(PMMessageLogger.severeNullWSDL());
    }

    try {
      ActionExecutor actionExecutor = getActionExecutor();
      if (null == actionExecutor) {
        return generateClientPolicies_Internal(wsdlDefinition, serviceQNameAsString, portName);
      } else {
        try {
          return actionExecutor.execute(new PrivilegedExceptionAction<List<String>>() {
            @Override
            public List<String> run() throws IOException {
              return generateClientPolicies_Internal(wsdlDefinition, serviceQNameAsString, portName);
            }
          });
        } catch (PrivilegedActionException e) {
          Throwable actualException = e.getCause();

          if (actualException instanceof IOException) {
            throw (IOException) actualException;
          } else {
            throw new IllegalStateException(PMMessageLogger.severeInvalidException(actualException));
          }
        }
      }
    } finally {
      if (LOGGER.isLoggable(Level.FINER)) {
        LOGGER.exiting(CLASSNAME, "generateClientPolicies");
      }
    }
  }

  /**
   * Parses the WSDL, resolves the port, lets ServerPolicyMirror derive policy objects from it and
   * serializes them to strings. A serialization failure is rethrown unchecked as RuntimeException,
   * outside the declared IOException.
   */
  private List<String> generateClientPolicies_Internal(final String wsdlDefinition, final String serviceQNameAsString, final String portName) throws IOException {
    Definition def = null;
    try {
      def = WSDLPolicyUtil.getWSDL(wsdlDefinition);
    } catch (WSDLException wex) {
      throw new IllegalArgumentException(PMMessageLogger.severeErrorReadingWSDL(wex, wsdlDefinition));
    }

    QName serviceQName = QName.valueOf(serviceQNameAsString);
    Port wsdlPort = getWSDLPort(serviceQName, portName, def);
    List<IPolicy> genPolicyObjs = ServerPolicyMirror.generatePoliciesFromWSDL(def, wsdlPort);
    try {
      List<String> genPolicies = PolicyUtil.convertPoliciesToStrs(genPolicyObjs);
      return genPolicies;
    } catch (PolicySerializationFailedException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Resolves the service and port by name and throws IllegalArgumentException if either is
   * missing, so callers always get a non-null Port.
   */
  private Port getWSDLPort(QName serviceQName, final String portName, Definition def) {
    Service service = def.getService(serviceQName);
    if (null == service) {
      throw new IllegalArgumentException(PMMessageLogger.severeErrorReadingWSDLService(serviceQName.toString()));
    }
    Port wsdlPort = service.getPort(portName);
    if (null == wsdlPort) {
      throw new IllegalArgumentException(PMMessageLogger.severeErrorReadingWSDLServicePort(portName));
    }
    return wsdlPort;
  }

}
