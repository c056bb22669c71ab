package oracle.wsm.policymanager.impl;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

import oracle.mds.query.Condition;
import oracle.security.jps.internal.api.runtime.ActionExecutor;
import oracle.wsm.mds.MDSAccessException;
import oracle.wsm.mds.MDSAccessor;
import oracle.wsm.mds.MDSArtifact;
import oracle.wsm.mds.MDSConfig;
import oracle.wsm.mds.MDSQueryUtil;
import oracle.wsm.policy.model.IAssertion;
import oracle.wsm.policy.model.IAssertionBindings;
import oracle.wsm.policy.model.IAssertionTemplate;
import oracle.wsm.policy.model.IConfig;
import oracle.wsm.policy.model.IConfigReference;
import oracle.wsm.policy.model.IPolicy;
import oracle.wsm.policy.model.IPolicyAttachment;
import oracle.wsm.policy.model.IPolicyReference;
import oracle.wsm.policy.model.IPolicySubject;
import oracle.wsm.policy.model.ISimpleOracleAssertion;
import oracle.wsm.policy.model.PolicyModelException;
import oracle.wsm.policy.parser.IPolicyReader;
import oracle.wsm.policy.parser.PolicyParseFailedException;
import oracle.wsm.policy.util.PolicySerializerDeSerializerFactory;
import oracle.wsm.policy.util.PolicyUtil;
import oracle.wsm.policy.util.ResourcePattern;
import oracle.wsm.policy.validation.IValidationContext;
import oracle.wsm.policy.validation.IValidationError;
import oracle.wsm.policy.validation.ObjectValidator;
import oracle.wsm.policy.validation.impl.ValidationContext;
import oracle.wsm.policy.validation.impl.ValidationError;
import oracle.wsm.policymanager.IQueryService;
import oracle.wsm.policymanager.PolicyManagerException;
import oracle.wsm.policymanager.PolicyManagerUtil;
import oracle.wsm.policymanager.SearchCriteria;
import oracle.wsm.policymanager.internal.IStringQueryService;
import oracle.wsm.policymanager.logging.PMMessageLogger;
import oracle.wsm.policymanager.util.PolicyMgrUtil;

/**
 * Read-only access to policies, assertion templates, attachments and configs kept in MDS. Every
 * document read goes through getDocument, getDocumentVersion(s) or searchDocuments, which run
 * under the action executor when one is set. Most object methods have a string twin that serves
 * IStringQueryService.
 */
public class QueryService implements IQueryService, IStringQueryService
{

  private static final String CLASSNAME = QueryService.class.getName();
  private static final Logger LOGGER = Logger.getLogger(CLASSNAME);
  /**
   * This is set only by initMDSAccessor, which both constructors call, and is never replaced
   * afterwards.
   */
  private MDSAccessor m_mdsAccessor = null;
  private MDSConfig mdsConfig = null;
  private ActionExecutor m_actionExecutor;
  private String         beanType;

  public static final String BEAN_ACCESS_LOCAL = "local";

  private ActionExecutor getActionExecutor()
  {
    return m_actionExecutor;
  }
  
  /**
   Sets the action executor used for the MDS calls. Only the first
   executor set is kept; later calls are ignored.
   */
  protected void setActionExecutor(
    ActionExecutor actionExecutorForCSFKey)
  {
    // A null argument leaves the field unset, so a later call can still install an executor. Once
    // set, every MDS call in this class runs through it.
    if (null == m_actionExecutor)
      m_actionExecutor = actionExecutorForCSFKey;
  }

  /**
   This is the default constructor. It creates a new Mds accessor
   using the default config.
   If the Mds accessor cannot be created, a RuntimeException is thrown.
   */
  public QueryService()
  {
    initMDSAccessor();
  }

  /**
   This is the constructor which takes the Mds config. It creates a new
   Mds accessor using the passed config.
   If the Mds accessor cannot be created, a RuntimeException is thrown.

   @param config The Mds config.
   */
  public QueryService(MDSConfig config)
  {
    mdsConfig = config;
    beanType  = BEAN_ACCESS_LOCAL;
    initMDSAccessor();
  }

  /**
   Replaces the config references in the bindings of every assertion of
   the passed policy with the config objects fetched from Mds.

   @param pol The policy
   @throws PolicyManagerException if a config cannot be fetched or parsed
   */
  @SuppressWarnings("unchecked")
  private void addConfigToPolicy(IPolicy pol)
    throws PolicyManagerException
  {
    LOGGER.entering(CLASSNAME, "addConfigToPolicy");

    List<IAssertion> assertions = pol.getAssertions();
    ISimpleOracleAssertion simpleAssertion = null;
    IAssertionBindings assertBindings = null;
    for (IAssertion assertion : assertions)
    {
      // Every assertion of the policy must be an ISimpleOracleAssertion; any other kind fails this
      // cast.
      simpleAssertion = (ISimpleOracleAssertion) assertion;

      // get bindings
      assertBindings = simpleAssertion.getBindings();
      // Assertions without bindings are left unchanged.
      if (null != assertBindings)
      {
        List<IConfigReference> configReferences =
          assertBindings.getConfigReferences();
        // All references are fetched and added before any are removed. A failing fetch therefore
        // throws with the references still in place and some configs possibly already added.
        for (IConfigReference configReference : configReferences)
        {
          IConfig config = getConfig(configReference);
          assertBindings.addConfig(config);
        }

        // remove config references
        assertBindings.removeAllConfigReferences();
      }
      else if (LOGGER.isLoggable(Level.FINE))
        LOGGER.fine("empty.bindings");
    }

    LOGGER.exiting(CLASSNAME, "addConfigToPolicy");

  }

  /**
   This API checks if transactions are supported by the policy store.

   @return Returns true if Transaction is supported otherwise false.
   */
  public boolean areTransactionsSupported()
    throws PolicyManagerException
  {
    return areTransactionsSupportedAsBooleanValue();
  }

   
  /**
   * The MDS check runs under the action executor when one is set, so it gets that executor's
   * context; otherwise it runs directly.
   */
  public boolean areTransactionsSupportedAsBooleanValue()
    throws PolicyManagerException
  {    
    ActionExecutor actionExecutor = getActionExecutor();
    if(null != actionExecutor)
    {     
      Boolean transSupported = false;
      try
      {
        transSupported=
        (Boolean)actionExecutor.execute(new PrivilegedExceptionAction<Object>()
             {
               public Boolean run()
               {
                 return getMdsAccessor().areTransactionsSupported();
               }
             });
       return transSupported;
       
      } catch (PrivilegedActionException e)
      {
        Throwable actualException = e.getCause();
      
        // The cause is rethrown so that callers see the underlying error rather than the
        // executor's wrapper.
        throw (PolicyManagerException)actualException;        
      }      
    }  
     
     return getMdsAccessor().areTransactionsSupported();
  }

  /**
   This utility API builds the Mds search Condition from the
   search criterias in the passed Map of attribute and value pair.
   If the passed map is null or empty, then the function returns null.
   Entries with an unknown attribute or an empty value are skipped.

   @param attrValMap The Map of attribute and value pair.
   @param isOR Flag indicating whether all criterias in the passed map
   are to be combined by OR or AND
   @param expandAttachto Flag indicating whether an attachTo value is
   expanded to all its combinations
   @return The combined condition, or null if no condition was built
   @throws PolicyManagerException with "WSM-02105" if the attachTo
   combinations cannot be computed
   */
  @SuppressWarnings("unchecked")
  private Condition buildCombinedCondition(Map<Attributes, String> attrValMap,
                                           boolean isOR,
                                           boolean expandAttachto)
    throws PolicyManagerException
  {
    if (null == attrValMap || 0 >= attrValMap.size())
      return null;

    Condition attrCond = null;

    Condition returnCondition = null;
    String attrName = null;
    String value = null;

    for (Map.Entry<Attributes, String> attrEntry :
         attrValMap.entrySet())
    {
      attrName = getAttrName(attrEntry.getKey());

      // Attributes that getAttrName does not map give null and are skipped silently, as are blank
      // values. If every entry is skipped, the method returns null.
      if (null == attrName || 0 >= attrName.trim().length())
        continue;

      attrName = attrName.trim();

      value = attrEntry.getValue();
      if (null == value || 0 >= value.trim().length())
        continue;

      value = value.trim();

      // With expansion, an attachTo value matches any of its combinations instead of only the
      // literal value.
      if (expandAttachto && attrName.equals("attachTo"))
        attrCond = getattachtoCombinedCondition(value);
      else
        attrCond =  MDSQueryUtil.buildAttrCondition(attrName, value);

      // The first condition built becomes the base, and later ones are joined by OR or AND. A null
      // condition from an attachTo value with no combinations is skipped. For {POLICY_CATEGORY:
      // security, POLICY_STATUS: enabled} with isOR false, the result is category = security AND
      // status = enabled.
      if (null == returnCondition)
        returnCondition = attrCond;
      else if (null != attrCond)
      {
        if (isOR)
        {
          returnCondition = returnCondition.or(attrCond);
        }
        else
        {
          returnCondition = returnCondition.and(attrCond);
        }
      }
    }
    return returnCondition;
  }

  /**
   This utility function builds the combined Condition for a Query on an attribute
   where the passed list of values have to be matched. Values with a wildcard
   get their own condition, all exact matches are combined in one condition,
   and all of these are combined by OR.

   @param attribute The name of the attribute to be searched for
   @param attrList List of values for the attribute
   @return The combined condition for the search
   */
  private Condition buildListCondition(String attribute, Collection<String> attrList)
  {
    LOGGER.entering(CLASSNAME, "buildListCondition");


    Condition baseCond = null;

    // An empty collection gives null, which callers take as "no condition". A collection holding
    // only blank values also ends as null.
    if (attrList.size() <= 0)
      return baseCond;

    Condition condition = null;
    List<String> exactMatchList = new ArrayList<String>();

    for (String attrVal : attrList)
    {

      if (null == attrVal || attrVal.trim().length() <= 0)
        continue;

      // A value with the '%' wildcard gets a condition of its own, and the rest are batched into
      // one multi-value condition. For ["a/%", "b", "c"], the attribute matches a/% OR one of {b,
      // c}.
      if (attrVal.contains("%"))
      {
        condition = MDSQueryUtil.buildAttrCondition(attribute, attrVal);
        if (null == baseCond)
          baseCond = condition;
        else
          baseCond = baseCond.or(condition);
      }
      else
        exactMatchList.add(attrVal);
    }

    if (exactMatchList.size() > 0)
    {
      String[] attrVals =
        exactMatchList.toArray(new String[0]);
      condition = MDSQueryUtil.buildAttrCondition(attribute, attrVals);
      if (null == baseCond)
        baseCond = condition;
      else
        baseCond = baseCond.or(condition);
    }

    LOGGER.exiting(CLASSNAME, "buildListCondition");

    return baseCond;
  }

  /**
   This API is used for fetching the assertion template document
   for the passed assertion template name.
   
   @param atName The assertion template name
   @return The assertion template object (IAT)
   @fires <ul>
   <li>Fired if an MDS operation fails:
   PolicyManagerException (Fired with "WSM-02000")</li>
   <li>Fired if the passed assertion template name is null or empty:
   PolicyManagerException (Fired with "WSM-02103")</li>
   </ul>
   */
  public IAssertionTemplate getAssertionTemplate(String atName)
    throws PolicyManagerException
  {
    LOGGER.entering(CLASSNAME, "getAssertionTemplates");

    if (null == atName || 0 >= atName.trim().length())
      throw new PolicyManagerException("WSM-02103");

    String qualifiedName =
      PolicyManagerUtil.getFQName(MDSQueryUtil.normalizePathString(atName), "/assertiontemplates");
    
    MDSArtifact mdsArtifact; 

    try
    {
      mdsArtifact = getDocument(qualifiedName);
    }
    catch (MDSAccessException e)
    {
      PMMessageLogger.apiSevereGetAssertionTemplateFailed(new Object[]
                                                          {atName}, e);
      throw new PolicyManagerException("WSM-02000", new Object[] {atName}, e);
    }
    catch (RuntimeException e)
    {
      PMMessageLogger.apiWarningRuntimeException(new Object[] {atName}, e);
      throw e;
    }
    
    IAssertionTemplate at = PolicyManagerUtil.getAssertionTemplateFromArtifact(mdsArtifact);

    LOGGER.exiting(CLASSNAME, "getAssertionTemplate");
    return at;
  }

  /**
   * Returns the assertion template for the passed name as a string.
   */
  public String getAssertionTemplateAsString(String assertionTemplateName)
    throws PolicyManagerException
  {
    LOGGER.entering(CLASSNAME, "getAssertionTemplateAsString");
    try
    {
      IAssertionTemplate at = getAssertionTemplate(assertionTemplateName);
      return PolicyMgrUtil.convertATToStr(at);
    }
    finally
    {
      LOGGER.exiting(CLASSNAME, "getAssertionTemplateAsString");
    }
  }

  /**
   This API is used for fetching the Collection of Assertion Templates
   IAT objects retrieved from the Mds repository for the passed location path.

   @param atPath The Mds location path where the assertion templates are expected to be maintained
   @return The Collection of IAT objects found for the passed query params
   @fires <ul>
   <li>Fired if an MDS operation fails: PolicyManagerException</li>
   </ul>
   */
  public List<IAssertionTemplate> getAssertionTemplates(String atPath)
    throws PolicyManagerException
  {
    LOGGER.entering(CLASSNAME, "getAssertionTemplates");

    Condition baseCond =
      MDSQueryUtil.buildNameCondition("/assertiontemplates", atPath, null);

    List<IAssertionTemplate> ats = null;

    try
    {
      ats = getAssertionTemplatesForCondition(baseCond);
    }
    catch (PolicyManagerException pme)
    {
      PMMessageLogger.apiSevereGetAssertionTemplateFailed(new Object[] {  atPath}, pme);
      throw pme;
    }
    catch (RuntimeException e)
    {
      PMMessageLogger.apiWarningRuntimeException(new Object[] {  atPath }, e);
      throw e;
    }

    LOGGER.exiting(CLASSNAME, "getAssertionTemplates");

    return ats;
  }

  /**
   This API is used for fetching the Collection of Assertion Templates
   as strings from the Mds repository for the passed location path.
   
   @param path The Mds location path where the assertion templates are expected to be maintained
   @return The Collection of Assertion Template strings found for the passed query params
   */
  public List<String> getAssertionTemplatesAsString(String path)
    throws PolicyManagerException
  {
    LOGGER.entering(CLASSNAME, "getAssertionTemplatesAsString");
    try
    {
      List<IAssertionTemplate> atList = getAssertionTemplates(path);
      return PolicyMgrUtil.convertATsToStrs(atList);
    }
    finally
    {
      LOGGER.exiting(CLASSNAME, "getAssertionTemplatesAsString");
    }
  }


  /**
   This API gets the collection of assertion templates as strings
   under a particular location with a particular category.
   @param path The location path for
  the assertion templates to be searched
   @param category The category for
  the assertion templates to be searched
   @return The Collection of IAT strings for the location path and category
   */
  public List<String> getAssertionTemplatesAsStringByCategory(String path, String category)
    throws PolicyManagerException
  {
     LOGGER.entering(CLASSNAME, "getAssertionTemplatesAsStringByCategory");
    try
    {
      List<IAssertionTemplate> atList = getAssertionTemplatesByCategory(path, category);
      List<String> atStrs = PolicyMgrUtil.convertATsToStrs(atList);

      return  atStrs;

      
    }
    catch (RuntimeException re)
    {
      PMMessageLogger.warningException(re);
      throw re;
    }
    finally
    {
      LOGGER.exiting(CLASSNAME, "getAssertionTemplatesAsStringByCategory");
    }

  }


  /**
   This API gets the collection of assertion templates as strings
   containing an Assertion which has the passed qualified element name.
   
   @param assertionQName The qualified name of
  the Assertion inside the templates to be searched
   @param appliesTo The attachTo value that the IATs should match
   @return The Collection of IAT strings
   */
  public List<String> getAssertionTemplatesAsStringByQNameAndAttachTo(QName assertionQName,
                                                                String appliesTo)
    throws PolicyManagerException
  {
    LOGGER.entering(CLASSNAME, "getAssertionTemplatesAsStringByQNameAndAttachTo");
    try
    {
      List<IAssertionTemplate> atList = getAssertionTemplatesByQNameAndAttachTo(assertionQName ,appliesTo);
      List<String> atStrs = PolicyMgrUtil.convertATsToStrs(atList);
      LOGGER.exiting(CLASSNAME, "getAssertionTemplatesAsStringByQNameAndAttachTo");
      return atStrs ;
    }
    catch (RuntimeException re)
    {
      PMMessageLogger.warningException(re);
      throw re;
    }
    finally
    {
      LOGGER.exiting(CLASSNAME, "getAssertionTemplatesAsStringByQNameAndAttachTo");
    }
  }


   /**
   This API gets the collection of assertion templates
   under a particular location with a particular category.
   @param path The location path for
  the assertion templates to be searched
   @param category The category for
  the assertion templates to be searched
   @return The Collection of IAT objects for the location path and category,
   or an empty list if no condition could be built
   */
  public List<IAssertionTemplate> getAssertionTemplatesByCategory(String path, String category)
    throws PolicyManagerException
  {
    LOGGER.entering(CLASSNAME, "getAssertionTemplatesByCategory()");
    // prepare Mds search criterias

    Condition baseCond =
      MDSQueryUtil.buildNameCondition("/assertiontemplates", path, null);

    Condition attrCond =
      MDSQueryUtil.buildAttrCondition("category", category);

    // search AT with the given condition
    if (null != baseCond && null != attrCond)
    {
      baseCond = baseCond.and(attrCond);
    }
    else
    {
      return new ArrayList<IAssertionTemplate>();
    }

    List<IAssertionTemplate> ats = null;
    try
    {
      ats = getAssertionTemplatesForCondition(baseCond);
    }
    catch(PolicyManagerException pme)
    {
       PMMessageLogger.apiSevereGetAssertionTemplateFailed(new Object[] {  path, category }, pme);
       throw pme;
    }
    catch (RuntimeException e)
    {
       PMMessageLogger.apiWarningRuntimeException(new Object[] {  path, category }, e);
       throw e;
    }

    LOGGER.exiting(CLASSNAME, "getAssertionTemplatesByCategory()");

    return  ats;
  }

 
  /**
  This API gets the collection of assertion templates as IAT objects
  containing an Assertion which has the passed qualified element name.
  If an attachTo value is passed, only the templates whose attachTo
  matches one of its combinations are returned.
  
  @param assertionQName The qualified name of
  the Assertion inside the templates to be searched
  @param attachTo The attachTo value that the IATs should match
  @return The Collection of IAT objects
  @fires <ul>
  <li>Fired if the attachTo combinations cannot be computed:
  PolicyManagerException (Fired with "WSM-02105")</li>
  </ul>
  */
  public List<IAssertionTemplate> getAssertionTemplatesByQNameAndAttachTo(QName assertionQName , String attachTo)
    throws PolicyManagerException
  {
    LOGGER.entering(CLASSNAME, "getAssertionTemplatesByQNameAndAppliesTo");

    // prepare Mds search criterias

    Condition baseCond =
      MDSQueryUtil.buildNameCondition("/assertiontemplates", null, null);

    Condition assertionElemCondition = 
      MDSQueryUtil.buildElementCondition(assertionQName);

    // Without an element condition, every document matched by the /assertiontemplates name
    // condition is returned.
    if(null != assertionElemCondition)
      baseCond = baseCond.and(assertionElemCondition);


    List<IAssertionTemplate> assertionTemplates = null;
    try
    {
      // Passing false means the search is not narrowed to the AssertionTemplate document type;
      // only the name and element conditions apply.
      assertionTemplates = getAssertionTemplatesForCondition(baseCond, false);
    }
    catch(PolicyManagerException pme)
    {
     PMMessageLogger.apiSevereGetAssertionTemplateFailed(new Object[] { baseCond }, pme);
     throw pme;
    }
    catch (RuntimeException e)
    {
      PMMessageLogger.apiWarningRuntimeException(new Object[] { baseCond }, e);
      throw e;
    }
    
    // Filtering happens in memory after the search. A template is kept only when its attachTo
    // equals one of the combinations exactly.
    if(null != attachTo && 0 < attachTo.trim().length())
    {
      Set<String> attachToValues = null;
      
      try
      {
         attachToValues = PolicyUtil.getAttachToCombinations(attachTo);
      }  
      catch(PolicyModelException pme)
      { 
         PMMessageLogger.apiSevereGetAttachToCombinationsFailed(attachTo, pme);
         throw new PolicyManagerException("WSM-02105", pme);
      }
      catch (RuntimeException e)
      {
         PMMessageLogger.apiWarningRuntimeException(new Object[] { attachTo }, e);
         throw e;
      }
      // now filter out the non-matching AT
      List<IAssertionTemplate> atToReturn = new ArrayList<IAssertionTemplate>();
      Iterator atIter = assertionTemplates.iterator();
      while(atIter.hasNext())
      {
        IAssertionTemplate template = (IAssertionTemplate)atIter.next();
        if(attachToValues.contains(template.getAttachTo()))
        {
          atToReturn.add(template);
        }
      }
      return atToReturn;
    
    }

    return assertionTemplates;
  }

  /**
   This API returns the Collection of IAT objects fetched from Mds
   for the passed Mds condition, restricted to assertion template documents.
   If nothing is found, an empty collection is returned.

   @param condition The Mds search condition
   @return The list of IATs fetched for the condition
   */
  private List<IAssertionTemplate> getAssertionTemplatesForCondition(Condition condition)
    throws PolicyManagerException
  {
    // This overload always restricts results to AssertionTemplate documents.
    return getAssertionTemplatesForCondition(condition, true);
  }
  
  private List<IAssertionTemplate> getAssertionTemplatesForCondition(Condition condition, boolean useMOCondition)
    throws PolicyManagerException
  {
    LOGGER.entering(CLASSNAME, "getAssertionTemplatesForCondition");

    List<IAssertionTemplate> atList = new LinkedList<IAssertionTemplate>();

    List<MDSArtifact> artifacts = null;
    try
    {
      // The MO type condition limits results to AssertionTemplate documents on top of the passed
      // condition.
      if(useMOCondition)
      {
        Condition assertionTemplateMOCond =
          MDSQueryUtil.createMOTypeCondition(
                                            "http://schemas.oracle.com/ws/2006/01/policy",
                                            "AssertionTemplate");
  
        // now run the query
        artifacts =
            searchDocuments(assertionTemplateMOCond.and(condition));
      }
      else
      {
        artifacts =
            searchDocuments(condition);
      }
    }
    catch (MDSAccessException e)
    {
      throw new PolicyManagerException(e);
    }

    // Never returns null; no result gives an empty list.
    if (null != artifacts && 0 < artifacts.size())
    {
      // parse and build all the IATs
      IAssertionTemplate at = null;
      for (MDSArtifact mdsArtifact : artifacts)
      {
    	at = PolicyManagerUtil.getAssertionTemplateFromArtifact(mdsArtifact);
    	atList.add(at);
      }

      LOGGER.exiting(CLASSNAME, "getAssertionTemplatesForCondition");

      return atList;
    }

    return atList;
  }

  /**
   This API is used for fetching the specific IAT version object
   for the passed assertion template name and versionID.
   
   @param assertionTemplateName The assertion template name
   @param version The versionID
   @return IAssertionTemplate object
   */
  public IAssertionTemplate getAssertionTemplateVersion(String assertionTemplateName,
                                                        long version)
    throws PolicyManagerException
  {
     LOGGER.entering(CLASSNAME, "getAssertionTemplateVersion");
    // Versions are read by exact name, so a null, blank or wildcard name fails with WSM-02103
    // before MDS is touched.
    if(!isNameValid(assertionTemplateName))
    {
      throw new PolicyManagerException("WSM-02103");
    }

    IAssertionTemplate atVersion = null;
    MDSArtifact mdsArtifact = null;

    try
    {
      String qualifiedName =
        PolicyManagerUtil.getFQName(MDSQueryUtil.normalizePathString(assertionTemplateName),
                                 "/assertiontemplates");
      mdsArtifact = getDocumentVersion(qualifiedName, version);
     
    }
    catch(MDSAccessException e)
    {
      PMMessageLogger.apiSevereGetAssertionTemplateVersionFailed(assertionTemplateName, version, e);
      // The message arguments are the version first, then the name.
      throw new PolicyManagerException("WSM-02109", new Object[] { (version),
                                        assertionTemplateName}, e) ;
    }
    catch (RuntimeException e)
    {
      PMMessageLogger.apiWarningRuntimeException(new Object[] { assertionTemplateName,version }, e);
      throw e;
    }

    atVersion = PolicyManagerUtil.getAssertionTemplateFromArtifact(mdsArtifact);

    LOGGER.exiting(CLASSNAME, "getAssertionTemplateVersion");

    return atVersion;

  }



  /**
   This API is used for fetching the specific IAT version
   for the passed assertion template name and versionID as a string.

   @param assertionTemplateName The assertion template name
   @param version The versionID
   @return The assertion template string
   */
  public String  getAssertionTemplateVersionAsString(String assertionTemplateName,
                                                        long version)
    throws PolicyManagerException
  {
    LOGGER.entering(CLASSNAME, "getAssertionTemplateVersionAsString");
    try
    {
      IAssertionTemplate at = getAssertionTemplateVersion(assertionTemplateName,version);
      return PolicyMgrUtil.convertATToStr(at);
    }
    finally
    {
      LOGGER.exiting(CLASSNAME, "getAssertionTemplateVersionAsString");
    }
  }

  /**
   This API is used for fetching all the IAT version objects
   for the passed assertion template name.

   @param templateName The IAT name
   @return The IAT version history
   */
  public List<IAssertionTemplate> getAssertionTemplateVersionHistory(String templateName)
    throws PolicyManagerException
  {
    LOGGER.entering(CLASSNAME, "getAssertionTemplateVersionHistory");

    if(!isNameValid(templateName))
    {
      throw new PolicyManagerException("WSM-02103");
    }

    List<IAssertionTemplate> atList = new ArrayList<IAssertionTemplate>();
    List<MDSArtifact> artifacts = null;
    
    String qualifiedName =
               PolicyManagerUtil.getFQName(MDSQueryUtil.normalizePathString(templateName),
                                        "/assertiontemplates");
    try
    {
      artifacts = getDocumentVersions(qualifiedName);
    }
    catch (MDSAccessException e)
    {
      PMMessageLogger.apiSevereGetAssertionTemplateFailed(new Object[] {  templateName }, e);
      throw new PolicyManagerException(e);
    }
    catch (RuntimeException e)
    {
      PMMessageLogger.apiWarningRuntimeException(new Object[] { templateName }, e);
      throw e;
    }

    IAssertionTemplate atVersion = null;

    for (MDSArtifact mdsArtifact : artifacts)
    {
      atVersion = PolicyManagerUtil.getAssertionTemplateFromArtifact(mdsArtifact);
      atList.add(atVersion);
    }

    LOGGER.exiting(CLASSNAME, "getAssertionTemplateVersionHistory");

    return atList;
  }

  /**
   This API is used for fetching all the IAT versions
   for the passed assertion template name as strings.

   @param templateName The IAT name
   @return The IAT version history strings
   */
  public List<String> getAssertionTemplateVersionHistoryAsString(String templateName)
    throws PolicyManagerException
  {
      LOGGER.entering(CLASSNAME, "getAssertionTemplateVersionHistoryAsString");
    try
    {
      List<IAssertionTemplate> atList = getAssertionTemplateVersionHistory(templateName);
      return PolicyMgrUtil.convertATsToStrs(atList);
    }
    finally
    {
      LOGGER.exiting(CLASSNAME, "getAssertionTemplateVersionHistoryAsString");
    }
  }

  /**
   This API is used for fetching the policy
   attachment from the Mds repository for the passed attachment name.
   Returns null if transactions are not supported.

   @param attachmentName The attachment name
   @return IPolicyAttachment object
   @fires <ul>
   <li>Fired if the attachment cannot be fetched from MDS:
   PolicyManagerException (Fired with "WSM-02130")</li>
   <li>Fired if the passed attachment name is null or empty:
   PolicyManagerException (Fired with "WSM-02112")</li>
   </ul>
   */
  public IPolicyAttachment getAttachment(String attachmentName)
    throws PolicyManagerException
  {
    // The transaction check comes before name validation. With transactions unsupported, even a
    // blank name returns null instead of throwing WSM-02112.
    if (!areTransactionsSupported())
      return null;

    LOGGER.entering(CLASSNAME, "getAttachment");

    IPolicyAttachment polAttachment = null;

    if (null == attachmentName || 0 >= attachmentName.trim().length())
      throw new PolicyManagerException("WSM-02112");

    attachmentName =
      MDSQueryUtil.normalizePathString(attachmentName);

    String qualifiedName =
      PolicyManagerUtil.getFQName(MDSQueryUtil.normalizePathString(attachmentName),
                               "/policyAttachments");


    MDSArtifact mdsArtifact;

    try
    {
      mdsArtifact = getDocument(qualifiedName);
    }
    catch (MDSAccessException e)
    {
      if (LOGGER.isLoggable(Level.FINE))
      {
        LOGGER.log(Level.FINE, "cannot retrieve policy attachment " +
                    attachmentName);
        LOGGER.log(Level.FINE, "", e);
      }

     // Any MDS failure here gets WSM-02130. getAttachmentByPolicyName and getSubjectCount treat
     // this code as "no attachment" and turn it into null or 0.
     throw new PolicyManagerException("WSM-02130", new Object[]
                               {attachmentName}, e);
    }
    catch (RuntimeException e)
    {
       PMMessageLogger.apiWarningRuntimeException(new Object[] { attachmentName }, e);
       throw e;

    }

    try
    {
      polAttachment =
          PolicyUtil.docToPolicyAttachment(mdsArtifact.getDocument());
    }
    catch (PolicyModelException e)
    {
      PMMessageLogger.apiSevereParsePolicyAttachmentFailed(e);
      throw new PolicyManagerException(e);
    }
    catch (RuntimeException e)
    {
       PMMessageLogger.apiWarningRuntimeException(new Object[] { mdsArtifact }, e);
       throw e;
    }

    LOGGER.exiting(CLASSNAME, "getAttachment");

    return polAttachment;
  }

  /**
   This API is used for fetching the policy
   attachment from the Mds repository for the passed attachment name
   as a String. Returns null if transactions are not supported.

   @param attachmentName The attachment name
   @return String representation of Policy Attachment object
   */
  public String getAttachmentAsString(String attachmentName)
    throws PolicyManagerException
  {
   
    LOGGER.entering(CLASSNAME, "getAttachmentAsString");
    try
    {
      // Returns null before the string conversion when transactions are unsupported.
      if (!areTransactionsSupported())
        return null;
      IPolicyAttachment pa = getAttachment(attachmentName);
      String paStr = PolicyMgrUtil.convertPolicyAttachmentToStr(pa);
      return paStr;
    }
    catch(RuntimeException re)
    {
      if(LOGGER.isLoggable(Level.FINE))
      {
        LOGGER.log(Level.FINE,"cannot retrieve object(s) due to Java RuntimeException");
        LOGGER.log(Level.FINE,"", re);
      }
      
        throw re;
     }
    finally
    {
      LOGGER.exiting(CLASSNAME, "getAttachmentAsString");
    }
  }

   /**
   This API is used for fetching the policy
   attachment from the Mds repository for the passed policy name
   as a String. Returns null if transactions are not supported.

   @param policyName The policy name
   @return String representation of Policy Attachment object
   */
  public String getAttachmentAsStringByPolicyName(String policyName)
    throws PolicyManagerException
  {
  
    LOGGER.entering(CLASSNAME, "getAttachmentAsStringByPolicyName");
    try
    {
      if (!areTransactionsSupported())
        return null;
      // The policy name is used unchanged as the attachment name under /policyAttachments.
      IPolicyAttachment pa = getAttachment(policyName);
      String paStr = PolicyMgrUtil.convertPolicyAttachmentToStr(pa);
      return paStr;
    }
    catch(RuntimeException re)
    {
      if(LOGGER.isLoggable(Level.FINE))
      {
        LOGGER.log(Level.FINE,"cannot retrieve object(s) due to Java RuntimeException");
        LOGGER.log(Level.FINE,"", re);
      }
      
        throw re;
     }
    finally
    {
       LOGGER.exiting(CLASSNAME, "getAttachmentAsStringByPolicyName");
     }
  }

  /**
   This API is used for fetching the policy
   attachment from the Mds repository for the passed policy name.
   Returns null if transactions are not supported or if the
   attachment is not found.

   @param policyName The policy name
   @return IPolicyAttachment object
   @fires <ul>
   <li>Fired if the passed policy name is null or empty:
   PolicyManagerException (Fired with "WSM-02112")</li>
   </ul>
   */
  public IPolicyAttachment getAttachmentByPolicyName(String policyName)
    throws PolicyManagerException
  {
    if (!areTransactionsSupported())
      return null;

    try
    {
      return getAttachment(policyName);
    }
    catch (PolicyManagerException pme)
    {
      // Only WSM-02130 becomes null. A blank name still throws WSM-02112, and a parse failure is
      // still thrown.
      if ("WSM-02130".equals(pme.getErrorCode()))
        return null;
      else
        throw pme;
    }
  }

  /**
   * Gets the policy attachments under the passed path with the passed id.
   * Returns null if transactions are not supported.
   *
   * @param path The location path
   * @param policyId The policy id
   * @return The list of policy attachments
   */
  public List<IPolicyAttachment> getAttachments(String path, String policyId)
    throws PolicyManagerException
  {
    if (!areTransactionsSupported())
      return null;

    LOGGER.entering(CLASSNAME, "getAttachments");


    // prepare Mds search criterias

    Condition baseCond =
      MDSQueryUtil.buildNameCondition("/policyAttachments", path, policyId);

    // A null name condition gives an empty list, while unsupported transactions give null above.
    // Callers must handle both.
    if (null == baseCond)
    {
      return new LinkedList<IPolicyAttachment>();
    }

    // Passing true restricts the search to PolicyAttachment documents.
    List<IPolicyAttachment> attachments = getAttachmentsForCondition(baseCond, true);
    LOGGER.exiting(CLASSNAME, "getAttachments");

    return attachments;
  }

  /**
   Gets the policy attachments under the passed path with the passed id
   as strings. Returns null if transactions are not supported.

   @param path The location path
   @param policyId The policy id
   @return The list of policy attachment strings
   */
  public List<String> getAttachmentsAsString(String path, String policyId)
    throws PolicyManagerException
  {
    LOGGER.entering(CLASSNAME, "getAttachmentsAsString");
    try
    {
      if (!areTransactionsSupported())
        return null;

      List<IPolicyAttachment> paList = getAttachments(path, policyId);
      List<String> paStrs = PolicyMgrUtil.convertPolicyAttachmentsToStrs(paList);

      return  paStrs;
    }
    catch(RuntimeException re)
    {
      if(LOGGER.isLoggable(Level.FINE))
      {
        LOGGER.log(Level.FINE,"cannot retrieve object(s) due to Java RuntimeException");
        LOGGER.log(Level.FINE,"", re);
      }
      
        throw re;
     }
    finally
    {
       LOGGER.exiting(CLASSNAME, "getAttachmentsAsString");
     }
  }

  /**
   This API returns the Collection of policy attachments fetched from Mds
   for the passed Mds condition. If nothing is found, an empty collection
   is returned.

   @param baseCond The Mds search condition
   @param useMOCondition Whether the search is restricted to policy attachment documents
   @return The list of policy attachments fetched for the condition
   */
  private List<IPolicyAttachment> getAttachmentsForCondition(Condition baseCond,
                                                             boolean useMOCondition)
    throws PolicyManagerException
  {
    LOGGER.entering(CLASSNAME, "getAttachmentsForCondition");

    List<IPolicyAttachment> attachmentList = new LinkedList<IPolicyAttachment>();

    List<MDSArtifact> artifacts = null;
    try
    {
      if(useMOCondition)
      {
        Condition attachmentMOCond =
          MDSQueryUtil.createMOTypeCondition(
                                            "http://schemas.xmlsoap.org/ws/2004/09/policy",
                                            "PolicyAttachment");

        artifacts = searchDocuments(attachmentMOCond.and(baseCond));
      }
      else
      {
        artifacts = searchDocuments(baseCond);
      }  
    }
    catch (MDSAccessException e)
    {
      throw new PolicyManagerException(e);
    }


    if (null != artifacts && 0 < artifacts.size())
    {
      IPolicyAttachment polAttachment = null;
      // One attachment that fails to parse aborts the whole result.
      for (MDSArtifact mdsArtifact : artifacts)
      {
        try
        {
          polAttachment =
              PolicyUtil.docToPolicyAttachment(mdsArtifact.getDocument());
        }
        catch (PolicyModelException e)
        {
          throw new PolicyManagerException(e);
        }
        attachmentList.add(polAttachment);
      }

      LOGGER.exiting(CLASSNAME, "getAttachmentsForCondition");
      return attachmentList;
    }
    else
    {
      return attachmentList;
    }
  }

  /**
   Builds the attachTo condition matching all the combinations of the
   passed attachTo value.
   */
  private Condition getattachtoCombinedCondition(String value)
    throws PolicyManagerException
  {
    Set<String> attachtoStrs = null;
    try
    {
      attachtoStrs = PolicyUtil.getAttachToCombinations(value);
    }
    catch (PolicyModelException pme)
    {
      PMMessageLogger.apiSevereGetAttachToCombinationsFailed(value, pme);
      throw new PolicyManagerException("WSM-02105", pme);
    }
    catch(RuntimeException e)
    {
      PMMessageLogger.apiWarningRuntimeException(new Object[] { value },e);
      throw e;
    }

    // If the value has no combinations, this is null, and buildCombinedCondition then skips the
    // entry.
    Condition attrCond = buildListCondition("attachTo", attachtoStrs);

    return attrCond;
  }

  /**
   This internal utility function maps the passed ENUM type to 
   the Mds attribute name for policies.

   @param attr The ENUM value
   @return The Mds attribute name
 */
  private String getAttrName(IQueryService.Attributes attr)
  {
    // Only these four attributes map; any other value returns null and its criterion is dropped.
    // "Id" is the same attribute name that getPoliciesByID matches.
    if (IQueryService.Attributes.POLICY_ATTACHTO == attr)
      return "attachTo";
    else if (IQueryService.Attributes.POLICY_CATEGORY == attr)
      return "category";
    else if (IQueryService.Attributes.POLICY_STATUS == attr)
      return "status";
    else if (IQueryService.Attributes.POLICY_ID == attr)
      return "Id";
    else
      return  null;
  }

  /**
   This utility function fetches the config document from Mds using the
   passed config reference.

   @param reference The config reference
   @return The corresponding config object
   */
  private IConfig getConfig(IConfigReference reference)
    throws PolicyManagerException
  {
    LOGGER.entering(CLASSNAME, "getConfig");

    IConfig config = null;

    String configName = reference.getConfigURI();
    // A blank URI fails with WSM-02111 before any MDS read.
    if (null == configName || 0 >= configName.trim().length())
      throw new PolicyManagerException("WSM-02111");

    configName = MDSQueryUtil.normalizePathString(configName);

    // Configs are read by a direct path under /config, not through getFQName as policies and
    // templates are.
    String qualifiedName =
      "/config" + configName;

    MDSArtifact configArtifact = null;

    try
    {
      configArtifact = getDocument(qualifiedName);
    }
    catch (MDSAccessException e)
    {
      PMMessageLogger.apiSevereGetPolicyConfigurationFailed(configName, e);
      throw new PolicyManagerException("WSM-02013", new Object[]{configName}, e);
    }
    catch (RuntimeException e)
    {
      PMMessageLogger.apiWarningRuntimeException(new Object[] { qualifiedName }, e);
      throw e;
    }

    IPolicyReader parser =
      PolicySerializerDeSerializerFactory.getPolicyReader(1);

    try
    {
      config = parser.parseConfig(configArtifact.getDocument().getDocumentElement());
    }
    catch (PolicyParseFailedException e)
    {
      throw new PolicyManagerException(e);
    }

    LOGGER.exiting(CLASSNAME, "getConfig");
    return config;
  }

  /**
   Internal utility function to get the MDS accessor.

   @return The MDS accessor
   */
  private MDSAccessor getMdsAccessor()
  {
    return m_mdsAccessor;
  }

  /**
   This API gets the collection of policies from the start
   path location.
   @param path The location path
   @return The Collection of Policy objects
   */
  public List<IPolicy> getPolicies(String path)
    throws PolicyManagerException
  {
    LOGGER.entering(CLASSNAME, "getPolicies");
    return getPoliciesByID(path, null);
  }

  /**
   This API gets the collection of policy strings from the start
   path location.
   @param path The location path
   @return The Collection of Policy strings
   */
  public List<String> getPoliciesAsString(String path)
    throws PolicyManagerException
  {
    LOGGER.entering(CLASSNAME, "getPoliciesAsString");
    try
    {
      List<IPolicy> pols = getPolicies(path);
      List<String> polStrs = PolicyMgrUtil.convertPoliciesToStrs(pols);
      return polStrs;
    }
    catch (RuntimeException re)
    {
      PMMessageLogger.warningException(re);
      throw re;
    }
    finally
    {
      LOGGER.exiting(CLASSNAME, "getPoliciesAsString");
    }
  }

 /**
   This API gets the collection of policy strings from the start
   path location matching the passed attachTo values.
   @param path The location path
   @param attachToList The attachTo values of the policies
   @return The Collection of policy strings
   */
  public List<String> getPoliciesAsStringByAttachTo(String path, List<String> attachToList)
    throws PolicyManagerException
  {
    LOGGER.entering(CLASSNAME, "getPoliciesAsStringByAttachTo");
    try
    {
      List<IPolicy> pols = getPoliciesByAttachTo(path, attachToList);
      List<String> polStrs = PolicyMgrUtil.convertPoliciesToStrs(pols);
      return polStrs;
    }
    catch (RuntimeException re)
    {
      PMMessageLogger.warningException(re);
      throw re;
    }
    finally
    {
      LOGGER.exiting(CLASSNAME, "getPoliciesAsStringByAttachTo");
    }
  }

  /**
  This API gets the collection of policy strings under a particular
  location with a particular category.
  @param path The location path
  @param category The Category of policies to be obtained
  @return The Collection of policy strings
  */
  public List<String> getPoliciesAsStringByCategory(String path, String category)
   throws PolicyManagerException
  {
    LOGGER.entering(CLASSNAME, "getPoliciesAsStringByCategory");
    try
    {
      List<IPolicy> pols = getPoliciesByCategory(path, category);
      List<String> polStrs = PolicyMgrUtil.convertPoliciesToStrs(pols);
      return polStrs;
    }
    catch (RuntimeException re)
    {
      PMMessageLogger.warningException(re);
      throw re;
    }
    finally
    {
      LOGGER.exiting(CLASSNAME, "getPoliciesAsStringByCategory");
    }
  }

  /**
   This API gets the collection of policy strings under a particular
   location with a particular category and attachTo values.
   @param path The location path
   @param category The Category of policies to be obtained
   @param attachToList The attachTo values of the policies
   @return The Collection of policy strings
   */
  public List<String> getPoliciesAsStringByCategoryAndAttachTo(String path,
                                                         String category,
                                                         List<String> attachToList)
    throws PolicyManagerException
  {
    LOGGER.entering(CLASSNAME, "getPoliciesAsStringByCategoryAndAttachTo");
    try
    {
      List<IPolicy> pols = getPoliciesByCategoryAndAttachTo(path, category, attachToList);
      List<String> polStrs = PolicyMgrUtil.convertPoliciesToStrs(pols);
      return polStrs;
    }
    catch (RuntimeException re)
    {
      PMMessageLogger.warningException(re);
      throw re;
    }
    finally
    {
      LOGGER.exiting(CLASSNAME, "getPoliciesAsStringByCategoryAndAttachTo");
    }
  }

  /**
   This API gets the collection of policy strings under a particular
   location with the policyId.
   @param path The location path
   @param policyID The ID of the policy
   @return The Collection of policy strings
   */
  public List<String> getPoliciesAsStringByID(String path, String policyID)
    throws PolicyManagerException
  {
     LOGGER.entering(CLASSNAME, "getPoliciesAsStringByID");
    try
    {
      List<IPolicy> pols  = getPoliciesByID(path, policyID);
      List<String> polStrs = PolicyMgrUtil.convertPoliciesToStrs(pols);

      return polStrs;
    }
    catch (RuntimeException re)
    {
      PMMessageLogger.warningException(re);
      throw re;
    }
    finally
    {
      LOGGER.exiting(CLASSNAME, "getPoliciesAsStringByID");
    }
  }

  /**
   This API gets the collection of policy strings
   for the passed policy reference strings.
   @param polRefs The policy reference strings
   @param includeConfigs Not used
   @return The Collection of policy strings
   */
  public List<String> getPoliciesAsStringByPolicyReferences(List<String> polRefs, boolean includeConfigs)
    throws PolicyManagerException
  {
    LOGGER.entering(CLASSNAME, "getPoliciesAsStringByPolicyReferences");
    try
    {
      List<IPolicyReference> polRefsList = null;
      polRefsList = PolicyMgrUtil.convertStrsToPolRefs(polRefs);
      List<IPolicy> pols =
        getPoliciesByPolicyReferenceList(polRefsList);
      List<String> polStrs = PolicyMgrUtil.convertPoliciesToStrs(pols);
      return polStrs;
    }
    catch (RuntimeException re)
    {
      PMMessageLogger.warningException(re);
      throw re;
    }
    finally
    {
      LOGGER.exiting(CLASSNAME, "getPoliciesAsStringByPolicyReferences");
    }
  }


  /**
   This API gets the map of policy reference strings to policy strings
   for the passed policy reference strings.
   @param polRefs The policy reference strings
   @param includeConfigs Not used
   @return The map of policy reference strings to policy strings
   */
   public Map<String, String> getPoliciesAsStringByPolicyReferencesMap(List<String> polRefs, boolean includeConfigs)
     throws PolicyManagerException
   {
     LOGGER.entering(CLASSNAME, "getPoliciesAsStringByPolicyReferencesMap");
     try
     {
       List<IPolicyReference> polRefsList = null;
       polRefsList = PolicyMgrUtil.convertStrsToPolRefs(polRefs);
       Map<IPolicyReference, IPolicy> polRefToPolMap =
         getPoliciesByPolicyReferenceMap(polRefsList);

       Map<String, String> polRefToPolStrMap = new HashMap<String, String>(polRefToPolMap.size());

       String polRef = null;
       String pol = null;
       for(Map.Entry<IPolicyReference, IPolicy> entry : polRefToPolMap.entrySet())
       {
         // Map keys are the string forms of the references. Two references with the same string
         // form collapse into one key, and the later policy wins.
         polRef = PolicyMgrUtil.convertPolRefToStr(entry.getKey());
         pol = PolicyMgrUtil.convertPolicyToStr(entry.getValue());
         polRefToPolStrMap.put(polRef, pol);
       }

       return  polRefToPolStrMap;
     }
     catch (RuntimeException re)
     {
       PMMessageLogger.warningException(re);
       throw re;
     }
     finally
     {
       LOGGER.exiting(CLASSNAME, "getPoliciesAsStringByPolicyReferencesMap");
     }
    }

   /**
    This API gets the collection of policy strings
    with a particular status.
    @param path The location path
    @param status The status of the policies
    @return The Collection of policy strings
    */
  public List<String> getPoliciesAsStringByPolicyStatus(String path,
                                                        IPolicy.STATUS status)
    throws PolicyManagerException
  {
    LOGGER.entering(CLASSNAME, "getPoliciesAsStringByPolicyStatus");
    try
    {
      List<IPolicy> pols = getPoliciesByPolicyStatus(path, status);
      List<String> polStrs = PolicyMgrUtil.convertPoliciesToStrs(pols);
      return polStrs;
    }
    catch (RuntimeException re)
    {
      PMMessageLogger.warningException(re);
      throw re;
    }
    finally
    {
      LOGGER.exiting(CLASSNAME, "getPoliciesAsStringByPolicyStatus");
    }
  }

  /**
   This API gets the collection of policy strings referenced by the
   policy attachments for the passed resource pattern.
   @param resourceName The resource pattern
   @return The Collection of policy strings
   */
  public List<String> getPoliciesAsStringForResource(String resourceName)
    throws PolicyManagerException
  {
    LOGGER.entering(CLASSNAME, "getPoliciesAsStringForResource");
    try
    {
      List<IPolicy> pols = getPoliciesForResource(resourceName);
      List<String> polStrs = PolicyMgrUtil.convertPoliciesToStrs(pols);
      return polStrs;
    }
    catch (RuntimeException re)
    {
      PMMessageLogger.warningException(re);
      throw re;
    }
    finally
    {
      LOGGER.exiting(CLASSNAME, "getPoliciesAsStringForResource");
    }
  }

  /**
   * This API gets the collection of policies from the start
   * path location containing the passed assertion. If an attachTo
   * value is passed, only the policies whose attachTo matches one of its
   * combinations are returned.
   * @param path The location path
   * @param assertionQName The QName of the
  Assertion to be searched
   * @param appliesTo The attachTo value the policies should match
   * @return The Collection of Policy objects
   */
  public List<IPolicy> getPoliciesByAssertionQNameAndAttachTo(String path,
                                                               QName assertionQName,
                                                               String appliesTo)
    throws PolicyManagerException
  {
    LOGGER.entering(CLASSNAME, "getPoliciesByAssertionQNameAndAttachTo");

    Condition baseCond =
      MDSQueryUtil.buildNameCondition("/policies", path, null);

    Condition assertionElemCondition = 
      MDSQueryUtil.buildElementCondition(assertionQName);

    if(null != assertionElemCondition)
      baseCond = baseCond.and(assertionElemCondition);

    List<IPolicy> policies = null;
    try
    {
      // These are full policies, not slim ones, and no Policy document type condition is applied;
      // only the name and element conditions narrow the search.
      policies = getPoliciesForCondition(baseCond, false, false);
    }
    catch(PolicyManagerException pme)
    {
      PMMessageLogger.apiSevereGetPoliciesFailed(pme);
      throw pme;
    }
    catch(RuntimeException e)
    {
      PMMessageLogger.apiWarningRuntimeException(new Object[] { path, assertionQName, appliesTo }, e);
      throw e;  
    }
    
    // Filtering happens in memory after the search. A policy is kept only when its attachTo equals
    // one of the combinations exactly.
    if(null != appliesTo && 0 < appliesTo.trim().length())
    {
      Set<String> attachToValues = null;
      
      try
      {
         attachToValues = PolicyUtil.getAttachToCombinations(appliesTo);
      }  
      catch(PolicyModelException pme)
      { 
         PMMessageLogger.apiSevereGetAttachToCombinationsFailed(appliesTo, pme);
         throw new PolicyManagerException("WSM-02105", pme);
      }
      catch (RuntimeException e)
      {
         PMMessageLogger.apiWarningRuntimeException(new Object[] { appliesTo }, e);
         throw e;
      }
      // now filter out the non-matching policies
      List<IPolicy> polsToReturn = new ArrayList<IPolicy>();
      Iterator iter = policies.iterator();
      while(iter.hasNext())
      {
        IPolicy polTemp = (IPolicy)iter.next();
        if(attachToValues.contains(polTemp.getAttachTo()))
        {
          polsToReturn.add(polTemp);
        }
      }
    
      return polsToReturn;
    
    }

    return policies;
  }

  /**
  This API gets the collection of slim policies from the start
  path location matching the intersection of the passed
  attachTo values.
  @param path The location path
  @param attachToList The attachTo values of the policies
  @return The Collection of Policy objects, or an empty list if no
  attachTo values are passed
  @fires <ul>
  <li>Fired if the attachTo combinations cannot be computed:
  PolicyManagerException (Fired with "WSM-02105")</li>
  </ul>
  */
  public List<IPolicy> getPoliciesByAttachTo(String path,
                                             List<String> attachToList)
    throws PolicyManagerException
  {
    LOGGER.entering(CLASSNAME, "getPoliciesByAttachTo");

    // prepare Mds search criterias

    if (null != attachToList && attachToList.size() > 0)
    {
      Set<String> intersectedAttachToCombinations = null;
      try
      {
        // The combinations are intersected across the whole list, so only values shared by every
        // attachTo are searched.
        intersectedAttachToCombinations =
            PolicyUtil.getIntersectionOfAttachTos(attachToList);
      }
      catch (PolicyModelException pme)
      {
        PMMessageLogger.apiSevereGetAttachToCombinationsFailed(attachToList, pme);
        throw new PolicyManagerException("WSM-02105", pme);
      }
      catch (RuntimeException e)
      {
        PMMessageLogger.apiWarningRuntimeException(new Object[] { attachToList }, e);
        throw e;
      }

      Condition baseCond =
        MDSQueryUtil.buildNameCondition("/policies", path, null);

      // An empty intersection gives a null condition, and the else branch below then returns an
      // empty list without searching.
      Condition attrCond =
        buildListCondition("attachTo", intersectedAttachToCombinations);

      // search for Ps with the given condition
      if (null != baseCond && null != attrCond)
      {
        baseCond = baseCond.and(attrCond);
      }
      else
      {
        return new LinkedList<IPolicy>();
      }

      List<IPolicy> policies = null;
      try
      {
        policies = getPoliciesForCondition(baseCond, false);
      }
      catch(PolicyManagerException pme)
      {
        PMMessageLogger.apiSevereGetPoliciesFailed(pme);
        throw pme;
      }
      catch (RuntimeException e)
      {
        PMMessageLogger.apiWarningRuntimeException(new Object[] { attachToList }, e);
        throw e;
      }

      LOGGER.exiting(CLASSNAME, "getPoliciesByAttachTo");

      return policies;
    }
    else
    {
      return new ArrayList<IPolicy>();
    }
  }

  /**
   This API gets the collection of slim policies under a particular
   location with a particular category.
   @param path The location path
   @param category The Category of policies to be obtained
   @return The Collection of Policy objects, or an empty list if no
   category is passed
   */
  public List<IPolicy> getPoliciesByCategory(String path, String category)
    throws PolicyManagerException
  {
    LOGGER.entering(CLASSNAME, "getPoliciesByCategory");
    // prepare Mds search criterias

    if (null != category && 0 < category.trim().length())
    {
      Condition baseCond =
        MDSQueryUtil.buildNameCondition("/policies", path, null);

      Condition attrCond = MDSQueryUtil.buildAttrCondition("category", category);

      // search for Ps with the given condition
      if (null != baseCond && null != attrCond)
      {
        baseCond = baseCond.and(attrCond);
      }
      else
      {
        return new LinkedList<IPolicy>();
      }

      List<IPolicy> policies = null;
      try
      {
        policies = getPoliciesForCondition(baseCond, false);
      }
      catch(PolicyManagerException pme)
      {
        PMMessageLogger.apiSevereGetPoliciesFailed(pme);
        throw pme;
      }

      LOGGER.exiting(CLASSNAME, "getPoliciesByCategory");

      return policies;
    }
    else
    {
      return new LinkedList<IPolicy>(); 
    }
  }

  /**
   This API gets the collection of slim policies from the start
   path location with a particular category and matching the
   intersection of the passed attachTo values.
   @param path The location path
   @param category The Category of policies to be obtained
   @param attachToList The attachTo values of the policies
   @return The Collection of Policy objects, or an empty list if no
   category or attachTo list is passed
   @fires <ul>
   <li>Fired if the attachTo combinations cannot be computed:
   PolicyManagerException (Fired with "WSM-02105")</li>
   </ul>
   */
  public List<IPolicy> getPoliciesByCategoryAndAttachTo(String path,
                                                         String category,
                                                         List<String> attachToList)
    throws PolicyManagerException
  {
    LOGGER.entering(CLASSNAME, "getPoliciesByCategoryAndAttachTo");
    // prepare Mds search criterias

    if (null != category && category.length() > 0 && null != attachToList)
    {
      Set<String> intersectedAttachToCombinations = null;
      try
      {
        intersectedAttachToCombinations =
            PolicyUtil.getIntersectionOfAttachTos(attachToList);
      }
      catch (PolicyModelException pme)
      {
        PMMessageLogger.apiSevereGetAttachToCombinationsFailed(attachToList, pme);
        throw new PolicyManagerException("WSM-02105", pme);
      }
      catch (RuntimeException e)
      {
        PMMessageLogger.apiWarningRuntimeException(new Object[] { category, attachToList }, e);
        throw e;
      }


      Condition baseCond =
        MDSQueryUtil.buildNameCondition("/policies", path, null);

      Condition attrCond = MDSQueryUtil.buildAttrCondition("category", category);
      baseCond = baseCond.and(attrCond);

      Condition attachtoBaseCond =
        buildListCondition("attachTo", intersectedAttachToCombinations);
      // An empty set of combinations builds no condition, and the search then runs on path and
      // category alone. getPoliciesByAttachTo instead returns an empty list in that case.
      if (null != attachtoBaseCond)
        baseCond = baseCond.and(attachtoBaseCond);

      List<IPolicy> policies = null;
      try
      {
        policies = getPoliciesForCondition(baseCond, false);
      }
      catch(PolicyManagerException pme)
      {
        PMMessageLogger.apiSevereGetPoliciesFailed(pme);
        throw pme;
      }
      catch (RuntimeException e)
      {
        PMMessageLogger.apiWarningRuntimeException(new Object[] { category, attachToList }, e);
        throw e;
      }

      LOGGER.exiting(CLASSNAME, "getPoliciesByCategoryAndAttachTo");

      return policies;
    }
    else
    {
      return new ArrayList<IPolicy>();
    }
  }


  /**
   This API gets the collection of slim policies under a particular
   location with the policyID. If no path is passed, the policies are
   also matched on their Id attribute.
   @param path The location path
   @param policyID The ID of the policy
   @return The Collection of Policy objects
   */
  public List<IPolicy> getPoliciesByID(String path, String policyID)
    throws PolicyManagerException
  {
    LOGGER.entering(CLASSNAME, "getPolicyByName()");

    Condition baseCond =
      MDSQueryUtil.buildNameCondition("/policies", path, policyID);

    if (null == baseCond)
    {
      return new LinkedList<IPolicy>();
    }

    Condition attrCond = null;
    // The Id attribute is matched only when no path is given. With a path, the policy ID takes
    // part in the name condition alone.
    if (null == path && null != policyID && 0 < policyID.trim().length())
    {
      attrCond = MDSQueryUtil.buildAttrCondition("Id", policyID);
    }

    // search for Ps with the given condition
    if (null != attrCond)
    {
      baseCond = baseCond.and(attrCond);
    }

    List<IPolicy> policies = null;
    try
    {
      policies = getPoliciesForCondition(baseCond, false);
    }
    catch(PolicyManagerException pme)
    {
      PMMessageLogger.apiSevereGetPoliciesFailed(pme);
      throw pme;
    }
    catch (RuntimeException e)
    {
      PMMessageLogger.apiWarningRuntimeException(new Object[] { policyID }, e);
      throw e;
    }

    LOGGER.exiting(CLASSNAME, "getPolicyByName()");

    return policies;
  }

  /**
   This API gets the list of IPolicy objects for the given
   list of IPolicyReference objects. Each policy is fetched by its URI.
   @param polrefList The list of policy references
   @return The list of policy objects found in the Mds
   @fires <ul>
   <li>Fired if a policy cannot be fetched:
   PolicyManagerException (Fired with "WSM-02102" or "WSM-02106")</li>
   </ul>
   */
  public List<IPolicy> getPoliciesByPolicyReferenceList(List<IPolicyReference> polrefList)
    throws PolicyManagerException
  {
    LOGGER.entering(CLASSNAME, "getPoliciesByPolicyReferenceList");
    
    List<IPolicy> polList = new LinkedList<IPolicy>();

    if (null != polrefList && polrefList.size() > 0)
    {
      IPolicy pol = null;
      for (IPolicyReference polRef : polrefList)
      {
        // getPolicy throws for an invalid name (WSM-02102) or an MDS failure (WSM-02106), so one
        // bad reference aborts the whole list. getPoliciesByPolicyReferenceMap skips both cases
        // instead.
        pol = getPolicy(polRef.getPolicyURI());
        if (null != pol)
          polList.add(pol);
      }

      LOGGER.exiting(CLASSNAME, "getPoliciesByPolicyReferenceList");
      return polList;
    }
    else
    {
      return polList;
    }
  }

  /**
   This API gets the map of IPolicyReference to IPolicy objects for the given
   list of IPolicyReference objects. References with an invalid name or whose
   policy is not found are skipped.
   @param polrefList The list of policy references
   @return The map of policy references to the policy objects found in the Mds
   */
  public Map<IPolicyReference, IPolicy> getPoliciesByPolicyReferenceMap(List<IPolicyReference> polrefList)
    throws PolicyManagerException
  {
      LOGGER.entering(CLASSNAME, "getPoliciesByPolicyReferenceMap");

    Map<IPolicyReference, IPolicy> polMap = new HashMap<IPolicyReference, IPolicy>();
    
    if (null != polrefList && polrefList.size() > 0)
    {
      IPolicy pol = null;
      for (IPolicyReference polRef : polrefList)
      {
        try
        {
          // Null references and invalid names are skipped without a report, so getPolicy cannot
          // throw WSM-02102 from here.
          if (null != polRef && isNameValid(polRef.getPolicyURI()))
          {
            // no need to check for validation exception here as it's being
            // done above
            pol = getPolicy(polRef.getPolicyURI());
            if (null != pol)
              polMap.put(polRef, pol);
          }
        }
        catch (PolicyManagerException pme)
        {
          // Only an MDS read failure (WSM-02106) is swallowed, leaving that reference out of the
          // map. Every other code is rethrown.
          if (!"WSM-02106".equals(pme.getErrorCode()))
            throw pme;

          if (LOGGER.isLoggable(Level.FINEST))
            LOGGER.finest("Invalid policy ref=" + polRef.getPolicyURI());
        }
      }        

      LOGGER.exiting(CLASSNAME, "getPoliciesByPolicyReferenceList");
      return polMap;
    }
    else
    {
      if (LOGGER.isLoggable(Level.FINEST))
        LOGGER.finest("polrefList is null or empty");

      return polMap;
    }
  }

  
  /**
   This API gets the list of IPolicy objects for the given
   list of IPolicyReference objects.
   @param polRefs  policy references list
   @param includeConfigs Not used
   @return The list of policy objects found in the store.
   */
  public List<IPolicy> getPoliciesByPolicyReferences(List<IPolicyReference> polRefs, 
                                                     boolean includeConfigs)
    throws PolicyManagerException
  {
    return getPoliciesByPolicyReferenceList(polRefs);
  }

  /**
   This API gets the Map of IPolicyReference to IPolicy objects for the given
   list of IPolicyReference objects.
   @param polRefs  policy references list
   @param includeConfigs Not used
   @return map IPolicyReference to IPolicy found in the store.
   */
  public Map<IPolicyReference, IPolicy> getPoliciesByPolicyReferencesMap(List<IPolicyReference> polRefs, 
                                                                         boolean includeConfigs)
    throws PolicyManagerException
  {
    return  getPoliciesByPolicyReferenceMap(polRefs);
  }

  /**
  This API gets the map of PolicyRef to IPolicy objects for the given
  PolicyReference objects.
  @param polRefs  policy references list
  @param includeConfigs Not used
  @return Map PolicyRef to IPolicy found in the store.
  */
  public Map<IPolicyReference, IPolicy> getPoliciesByPolicyReferencesMapObj(List<IPolicyReference> polRefs, 
                                                                         boolean includeConfigs)
    throws PolicyManagerException
  {
    LOGGER.entering(CLASSNAME, "getPoliciesByPolicyReferencesMapObj");
   
    try
    {
      Map<IPolicyReference, IPolicy> polRefToPolMap =
        getPoliciesByPolicyReferenceMap(polRefs);
      
      LOGGER.exiting(CLASSNAME, "getPoliciesByPolicyReferencesMapObj");
      
      return  polRefToPolMap;
    }
    catch (RuntimeException re)
    {
      PMMessageLogger.warningException(re);
      throw re;
    }
  }

  /**
   This API gets the collection of slim policies under a particular
   location with a particular status.
   @param path The location path
   @param status The Status of policies to be obtained
   @return The Collection of Policy objects, or an empty list if no
   status is passed
   */
  public List<IPolicy> getPoliciesByPolicyStatus(String path,
                                                 IPolicy.STATUS status)
    throws PolicyManagerException
  {
    LOGGER.entering(CLASSNAME, "getPoliciesByPolicyStatus");

    // prepare Mds search criterias

    if (null != status && 0 < status.toString().trim().length())
    {
      Condition baseCond =
        MDSQueryUtil.buildNameCondition("/policies", path, null);

      Condition attrCond =
        MDSQueryUtil.buildAttrCondition("status", status.toString());

      // search for Ps with the given condition
      if (null != baseCond && null != attrCond)
      {
        baseCond = baseCond.and(attrCond);
      }
      else
      {
        return new LinkedList<IPolicy>();
      }

      List<IPolicy> policies = null;
      try
      {
        policies = getPoliciesForCondition(baseCond, false);
      }
      catch(PolicyManagerException pme)
      {
        PMMessageLogger.apiSevereGetPoliciesFailed(pme);
        throw pme;
      }
      catch (RuntimeException e)
      {
        PMMessageLogger.apiWarningRuntimeException(new Object[] { status }, e);
        throw e;  
      }

      LOGGER.exiting(CLASSNAME, "getPoliciesByPolicyStatus");

      return policies;
    }
    else
    {
      return new LinkedList<IPolicy>();
    }
  }
  
  /**
   * This API gets the collection of slim policies under a particular
   * location with a particular attachTo and matching either of the
   * two smartdigest values.
   * 
   * @param path The location path
   * @param smartDigest Qname for the smartdigest
   * @param smartDigestValue value for the smartdigest
   * @param smartDigests Qname for the smartdigests
   * @param smartDigestsValue value for the smartdigests
   * @param attachTo The attachTo for 
  the policies to be searched
   * @return The Collection of Policy objects
   */
  public List<IPolicy> getPoliciesBySmartDigestAndAttachTo(String path,
                                                 QName smartDigest,
                                                 String smartDigestValue,
                                                 QName smartDigests,
                                                 String smartDigestsValue,
                                                 String attachTo)
    throws PolicyManagerException
  {
    LOGGER.entering(CLASSNAME, "getPoliciesBySmartDigestAndAttachTo");


    // Only smartDigestValue and attachTo are required; smartDigestsValue goes into the second
    // condition as passed.
    if (null != smartDigestValue && smartDigestValue.length() > 0 &&
        null != attachTo && attachTo.length() > 0 )
    {
      
      Set<String> attachToCombinations =  null;
      
      try
      {
        attachToCombinations =  PolicyUtil.getAttachToCombinations(attachTo);
      }
      catch (PolicyModelException pme)
      {
        PMMessageLogger.apiSevereGetAttachToCombinationsFailed(attachTo, pme);
        throw new PolicyManagerException("WSM-02105", pme);
      }
      catch (RuntimeException e)
      {
        PMMessageLogger.apiWarningRuntimeException(new Object[] {smartDigestValue, attachTo }, e);
        throw e;
      }

      // prepare Mds search criterias
      Condition baseCond =
        MDSQueryUtil.buildNameCondition("/policies", path, null);

      Condition smartDigestCond =
        MDSQueryUtil.buildAttrCondition(smartDigest, smartDigestValue);
      
      Condition smartDigestsCond =
        MDSQueryUtil.buildAttrCondition(smartDigests, smartDigestsValue);
      
      // A policy matches when either digest attribute has its value.
      Condition attrCond =               
        smartDigestCond.or(smartDigestsCond);
      
      
      baseCond = baseCond.and(attrCond);

      Condition attachtoBaseCond =
        buildListCondition("attachTo", attachToCombinations);
      
      // If there are no combinations, no attachTo filter is applied, and the search runs on path
      // and digest alone.
      if (null != attachtoBaseCond)
        baseCond = baseCond.and(attachtoBaseCond);

      List<IPolicy> policies = null;
      
      try
      { 
        policies = getPoliciesForCondition(baseCond, false);
      }
      catch(PolicyManagerException pme)
      {
        PMMessageLogger.apiSevereGetPoliciesFailed(pme);
        throw pme;
      }
      catch (RuntimeException e)
      {
        PMMessageLogger.apiWarningRuntimeException(new Object[] { smartDigestValue, attachToCombinations }, e);
        throw e;
      }    
    
      LOGGER.exiting(CLASSNAME, "getPoliciesByCategoryAndAttachTo");    
      return policies;
    }
    
    return new ArrayList<IPolicy>();
  }

  

  /**
   * This API gets the collection of slim policies under a particular
   * location with a particular attachTo and one smartdigest value.
   * 
   * @param path The location path
   * @param smartDigestQName Qname for the smartdigest
   * @param smartDigestValue value for the smartdigest
   * @param attachTo The attachTo for 
  the policies to be searched
   * @return The Collection of Policy objects
   */
  public List<IPolicy> getPoliciesBySmartDigestAndAttachTo(String path,
                                                 QName smartDigestQName,
                                                 String smartDigestValue,
                                                 String attachTo)
    throws PolicyManagerException
  {
    LOGGER.entering(CLASSNAME, "getPoliciesBySmartDigestAndAttachTo");

    if (null != smartDigestValue && smartDigestValue.length() > 0 &&
        null != attachTo && attachTo.length() > 0 )
    {
      
      Set<String> attachToCombinations =  null;
      
      try
      {
        attachToCombinations =  PolicyUtil.getAttachToCombinations(attachTo);
      }
      catch (PolicyModelException pme)
      {
        PMMessageLogger.apiSevereGetAttachToCombinationsFailed(attachTo, pme);
        throw new PolicyManagerException("WSM-02105", pme);
      }
      catch (RuntimeException e)
      {
        PMMessageLogger.apiWarningRuntimeException(new Object[] {smartDigestValue, attachTo }, e);
        throw e;
      }
           

      // prepare Mds search criterias
      Condition baseCond =
        MDSQueryUtil.buildNameCondition("/policies", path, null);

      Condition attrCond =
        MDSQueryUtil.buildAttrCondition(smartDigestQName, smartDigestValue);


      baseCond = baseCond.and(attrCond);

      Condition attachtoBaseCond =
        buildListCondition("attachTo", attachToCombinations);
      // If there are no combinations, no attachTo filter is applied, and the search runs on path
      // and digest alone.
      if (null != attachtoBaseCond)
        baseCond = baseCond.and(attachtoBaseCond);


      List<IPolicy> policies = null;
      
      try
      { 
        policies = getPoliciesForCondition(baseCond, false);
      }
      catch(PolicyManagerException pme)
      {
        PMMessageLogger.apiSevereGetPoliciesFailed(pme);
        throw pme;
      }
      catch (RuntimeException e)
      {
        PMMessageLogger.apiWarningRuntimeException(new Object[] { smartDigestValue, attachToCombinations }, e);
        throw e;
      }    
      
      LOGGER.exiting(CLASSNAME, "getPoliciesByCategoryAndAttachTo");    
      return policies;
    }
    
    return new ArrayList<IPolicy>();
  }

  /**
   * This API returns the Collection of policy objects fetched from MDS
   * for the passed MDS condition, restricted to policy documents.
   * If nothing is found, an empty collection is returned.
   * 
   * @param condition The MDS search condition
   * @param fetchSlimPolicies Whether slim policies are built
   * @return The list of policies fetched for the condition
   */
  private List<IPolicy> getPoliciesForCondition(Condition condition, 
                                                boolean fetchSlimPolicies)
     throws PolicyManagerException
  { 
    // This overload always restricts results to Policy documents.
    return getPoliciesForCondition(condition, fetchSlimPolicies, true);
  }

   /**
   * This API returns the Collection of policy objects fetched from MDS
   * for the passed MDS condition. If nothing is found, an empty
   * collection is returned.
   * 
   * @param condition The MDS search condition
   * @param fetchSlimPolicies Whether slim policies are built
   * @param useMOCondition Whether the search is restricted to policy documents
   * @return The list of policies fetched for the condition
   */
  private List<IPolicy> getPoliciesForCondition(Condition condition, 
                                                boolean fetchSlimPolicies,
                                                boolean useMOCondition)
     throws PolicyManagerException
  { 
    LOGGER.entering(CLASSNAME, "getPoliciesForCondition");

    List<MDSArtifact> artifacts = null;
    
    try
    {
      if(useMOCondition)
      {
        Condition policyElementCond =
          MDSQueryUtil.createMOTypeCondition("http://schemas.xmlsoap.org/ws/2004/09/policy",
                                            "Policy");
  
        artifacts = searchDocuments(policyElementCond.and(condition));
      }
      else
      {
        artifacts = searchDocuments(condition);
      }
    }
    catch(MDSAccessException e)
    {
       throw new PolicyManagerException(e);
    }

    List<IPolicy> policyList = new LinkedList<IPolicy>();

    if(null != artifacts && 0 < artifacts.size())
    {
      IPolicy pol = null;
      for (MDSArtifact mdsArtifact : artifacts)
      {
        try
        {
          // The first document that fails to parse aborts the whole search, and no partial list is
          // returned.
          pol = PolicyUtil.docToPolicy(mdsArtifact.getDocument(), fetchSlimPolicies);
        }
        catch (PolicyModelException e)
        {
          throw new PolicyManagerException(e);
        }

        // The store's version info is copied onto the parsed policy, so callers can tell which
        // stored version each policy came from.
        pol.setVersionInfo(mdsArtifact.getVersionInfo());

        policyList.add(pol);
      }

      LOGGER.exiting(CLASSNAME, "getPoliciesForCondition");
      
      return policyList;
    }
    
    return policyList;
  }

  /**
   This API gets the collection of policies referenced by the policy
   attachments for the passed resource pattern.
   @param resourceName The resource pattern
   @return The Collection of Policy objects
   */
  public List<IPolicy> getPoliciesForResource(String resourceName)
    throws  PolicyManagerException
  {
    // The lookup goes through the attachments for the pattern. With transactions unsupported, the
    // reference list is empty and so is the result.
    List<IPolicyReference> polRefList = getPolicyReferencesForResource(resourceName);

    return getPoliciesByPolicyReferenceList(polRefList);
  }

  /**
  This API is used for fetching the policy
  object from the Mds repository for the passed policy name.

  @param policyName The policy name which to be fetched
  @return IPolicy object
  @fires <ul>
  <li>Fired if an MDS operation fails:
  PolicyManagerException (Fired with "WSM-02106")</li>
  <li>Fired if the passed policy name is null, empty or contains a wildcard:
  PolicyManagerException (Fired with "WSM-02102")</li>
  </ul>
  */
  public IPolicy getPolicy(String policyName)
    throws PolicyManagerException
  {
    LOGGER.entering(CLASSNAME, "getPolicy");

    IPolicy pol = null;

    // Wildcards are rejected because the name is read as one exact document.
    if(!isNameValid(policyName))
    {
      throw new PolicyManagerException("WSM-02102");
    }

    MDSArtifact mdsArtifact;

    try
    {
      String qualifiedName =
             PolicyManagerUtil.getFQName(MDSQueryUtil.normalizePathString(policyName),"/policies");

      mdsArtifact = getDocument(qualifiedName);
      pol = PolicyManagerUtil.getPolFromArtifact(mdsArtifact);
    }
    catch (MDSAccessException e)
    {
      PMMessageLogger.apiSevereGetPolicyfailed(policyName, e);
      throw new PolicyManagerException("WSM-02106", new Object[]
                                        {policyName}, e);
    }
    catch(RuntimeException e)
    {
      PMMessageLogger.apiWarningRuntimeException(new Object[] { policyName }, e);
      throw e;
    }

    if (LOGGER.isLoggable(Level.FINEST))
      LOGGER.finest("PolicyQuery.getPolicy(): policyName= " +
                    policyName + ", pol = " + pol);

    LOGGER.exiting(CLASSNAME, "getPolicy");
    return pol;
  }

   /**
    This API is used for fetching the policy
    object from the Mds repository for the passed policy name.

    @param policyName The policy name which to be fetched
    @param fetchAllConfigs Not used
    @return IPolicy object
   */
  public IPolicy getPolicy(String policyName, boolean fetchAllConfigs)
    throws PolicyManagerException
  {
    return getPolicy(policyName);
  }


  /**
   This API is used for fetching the policy object from the Mds repository 
   for the passed policy name as a string. 

   @param policyName The policy name which to be fetched
   @return String representation of the Policy fetched from store.
   */
  public String getPolicyAsString(String policyName)
    throws PolicyManagerException
  {
    LOGGER.entering(CLASSNAME, "getPolicyAsString");
    try
    {
      IPolicy pol = getPolicy(policyName);
      String polStr = PolicyMgrUtil.convertPolicyToStr(pol);
      return polStr ;
    }
    catch (RuntimeException re)
    {
      PMMessageLogger.warningException(re);
      throw re;
    }
    finally
    {
      LOGGER.exiting(CLASSNAME, "getPolicyAsString");
    }
  }

  /* 
   This API is used for fetching the policy object from the Mds repository 
   for the passed policy name as a string. 

   @param policyName The policy name which to be fetched
   @param fetchAllConfigs Not used
   @return String representation of the Policy fetched from store.
   */
  public String getPolicyAsString(String policyName, boolean fetchAllConfigs)
    throws PolicyManagerException
  {
    LOGGER.entering(CLASSNAME, "getPolicyAsString");
    
    try
    {
      IPolicy pol = getPolicy(policyName);
      String polStr = PolicyMgrUtil.convertPolicyToStr(pol);
      return polStr;
    }
    catch (RuntimeException re)
    {
      PMMessageLogger.warningException(re);
      throw re;
    }
    finally
    {
      LOGGER.exiting(CLASSNAME, "getPolicyAsString");
    }
  }

  /**
    This API gets the policy as a string
    under a particular location with a particular policyID.
    @param path The location path
    @param policyID The ID of the policy
    @return The policy string
   */
  public String getPolicyAsStringByID(String path, String policyID)
    throws PolicyManagerException
  {
    LOGGER.entering(CLASSNAME, "getPolicyAsStringByID");
    try
    {
      IPolicy pol  = getPolicyByID(path, policyID);
      String polStr = PolicyMgrUtil.convertPolicyToStr(pol);

      return polStr;
    }
    catch (RuntimeException re)
    {
      PMMessageLogger.warningException(re);
      throw re;
    }
    finally
    {
      LOGGER.exiting(CLASSNAME, "getPolicyAsStringByID");
    }
  }

    /**
    This API gets the policy object under a particular
    location with the policyID. The policy name is built from the
    normalized path followed by the normalized policyID.
    @param path The location path
    @param policyID The ID of the policy
    @return The Policy object
    */
  public IPolicy getPolicyByID(String path, String policyID)
    throws PolicyManagerException
  {
    LOGGER.entering(CLASSNAME, "getPolicyByID()");
    // The joined name is read by exact name through getPolicy, so a blank result or a '%' in it
    // fails with WSM-02102.
    String polName =
      MDSQueryUtil.normalizePathString(path) +
      MDSQueryUtil.normalizePathString(policyID);
    
    IPolicy policy = getPolicy(polName);

    LOGGER.exiting(CLASSNAME, "getPolicyByID()");

    return policy;
  }

  /**
   * This API gets the list of PolicyReferences as strings for
   * the passed resource pattern.
      
   @param resourcePattern The resource pattern
   @return The policy reference strings
   */
  public List<String> getPolicyReferencesAsStringForResource(String resourcePattern)
    throws PolicyManagerException
  {
    LOGGER.entering(CLASSNAME, "getPolicyReferencesAsStringForResource");
    try
    {
      List<IPolicyReference> polRefs = getPolicyReferencesForResource(resourcePattern);
      List<String> polRefStrs = PolicyMgrUtil.convertPolRefsToStrs(polRefs);
      return polRefStrs;
    }
    catch (RuntimeException re)
    {
      PMMessageLogger.warningException(re);
      throw re;
    }
    finally
    {
      LOGGER.exiting(CLASSNAME, "getPolicyReferencesAsStringForResource");
    }
  }

  /**
   * One reference list per subject string, in the same shape as the single-pattern lookup.
   */
  public Map<String, List<IPolicyReference>> getPolicyReferencesForResource(List<String> policySubject)
    throws PolicyManagerException
  {
    // Each subject is looked up separately. A repeated subject is fetched again and still keeps a
    // single map entry.
    Map<String, List<IPolicyReference>> retMap =
      new HashMap<String, List<IPolicyReference>>(policySubject.size());

    List<IPolicyReference> polRefs = null;
    for(String polSubject : policySubject)
    {
      polRefs = getPolicyReferencesForResource(polSubject);
      retMap.put(polSubject, polRefs);
    }

    return retMap;
  }
  
  /**
   This API gets the list of PolicyReferences for
   the passed resource pattern. The policy references of all the
   policy attachments matching the pattern are returned.
   A wildcard is only allowed at the end of the pattern.
   Returns an empty list if transactions are not supported.
      
   @param resourcePattern The resource pattern
   @return The policy references
   @fires <ul>
   <li>Fired if the passed pattern is null, empty or has a wildcard
   not at its end:
   PolicyManagerException (Fired with "WSM-02116")</li>
   </ul>
   */
  public List<IPolicyReference> getPolicyReferencesForResource(String resourcePattern)
    throws PolicyManagerException
  {
    LOGGER.entering(CLASSNAME, "getPolicyReferencesForResource");
    // prepare Mds search criterias
    List<IPolicyReference> polRefList =
        new ArrayList<IPolicyReference>();

    // The pattern is checked before the transaction check, so a malformed pattern throws WSM-02116
    // even when transactions are unsupported. A '%' is accepted only as the last character:
    // "app/%" passes, "app/%/x" is rejected.
    if (null == resourcePattern || 0 >= resourcePattern.trim().length()
        || (resourcePattern.contains("%") &&
            !(resourcePattern.endsWith("%"))))
      throw new PolicyManagerException("WSM-02116");

    if (!areTransactionsSupported())
      return polRefList;

    Condition baseCond =
      MDSQueryUtil.buildNameCondition("/policyAttachments", null, null);

    QName resourcePatternQName =
      new QName("http://schemas.oracle.com/ws/2006/01/policy", "ResourcePattern");

    Condition elemCond =
      MDSQueryUtil.buildElementCondition(resourcePatternQName);

    // The second argument tells the text condition whether the pattern ends with the wildcard.
    Condition textCond =
      MDSQueryUtil.buildTextCondition(resourcePattern, resourcePattern.endsWith("%"));
    elemCond = elemCond.and(textCond);

    // search for PAs with the given condition
    if (null != baseCond && null != elemCond)
    {
      baseCond = baseCond.and(elemCond);
    }
    else
    {
      return polRefList;
    }

    List<IPolicyAttachment> polAttachments = null;

    try
    {
      // The search is not restricted to the PolicyAttachment document type. Only the
      // /policyAttachments name condition and the ResourcePattern element narrow it.
      polAttachments = getAttachmentsForCondition(baseCond, false);
    }
    catch(PolicyManagerException pme)
    {
      PMMessageLogger.apiSevereGetPolicyRefsFailed(resourcePattern, pme);
      throw pme;
    }
    catch (RuntimeException e)
    {
       PMMessageLogger.apiWarningRuntimeException(new Object[] { resourcePattern }, e);
       throw e;
    }

    for (IPolicyAttachment polAttach : polAttachments)
    {
      // References from all matching attachments are concatenated in search order. A policy
      // referenced by two attachments therefore appears twice.
      polRefList.addAll(polAttach.getPolicyReferences());
    }

    LOGGER.exiting(CLASSNAME, "getPolicyReferencesForResource");

    return polRefList;
  }

  /**
   This API is used for fetching the specific policy version object
   for the passed policy name and versionID.

   @param policyName The policy name
   @param version The versionID
   @return IPolicy object
   */
  public IPolicy getPolicyVersion(String policyName,
                                  long version)
    throws PolicyManagerException
  {
    LOGGER.entering(CLASSNAME, "getPolicyVersion");
    if(!isNameValid(policyName))
    {
      throw new PolicyManagerException("WSM-02102");
    }

    IPolicy polVersion;
    MDSArtifact mdsArtifact = null;

    try
    {
      String qualifiedName =
        PolicyManagerUtil.getFQName(MDSQueryUtil.normalizePathString(policyName),
                                  "/policies");
      mdsArtifact = getDocumentVersion(qualifiedName, version);
    }
    catch (MDSAccessException e)
    {
      PMMessageLogger.apiSevereGetPolicyVersionFailed(policyName, version, e);
      throw new PolicyManagerException("WSM-02108", new Object[]
                                        {version, policyName},e) ;
    }
    catch(RuntimeException e)
    {
      PMMessageLogger.apiWarningRuntimeException(new Object[] { policyName, version }, e);
      throw e; 
    }

    polVersion = PolicyManagerUtil.getPolFromArtifact(mdsArtifact);

    LOGGER.exiting(CLASSNAME, "getPolicyVersion");
    return polVersion;
  }

  /**
   This API is used for fetching the specific policy version
   for the passed policy name and versionID as a string.

   @param policyName The policy name
   @param version The versionID
   @return The policy string
   */
  public String getPolicyVersionAsString(String policyName,
                                         long version)
    throws PolicyManagerException
  {
    LOGGER.entering(CLASSNAME, "getPolicyVersionAsString");
    try
    {
      IPolicy pol = getPolicyVersion(policyName, version);
      String polStr = PolicyMgrUtil.convertPolicyToStr(pol);
      return polStr;
    }
    catch (RuntimeException re)
    {
      PMMessageLogger.warningException(re);
      throw re;
    }
    finally
    {
      LOGGER.exiting(CLASSNAME, "getPolicyVersionAsString");
    }

  }

  /**
   This API is used for fetching all the policy version objects
   for the passed policy name. The config references of each version
   are resolved into config objects.

   @param policyName The policy name
   @return The Collection of Policy History objects for the passed policy name
   @fires <ul>
   <li>Fired if an MDS operation fails: PolicyManagerException</li>
   <li>Fired if the passed policy name is null, empty or contains a wildcard:
   PolicyManagerException (Fired with "WSM-02102")</li>
   </ul>
   */
  public List<IPolicy> getPolicyVersionHistory(String policyName)
    throws PolicyManagerException
  {
    LOGGER.entering(CLASSNAME, "getPolicyVersionHistory");
    if(!isNameValid(policyName))
    {
      throw new PolicyManagerException("WSM-02102");
    }

    List<IPolicy> polVerList = null;
    List<MDSArtifact> artifacts = null;
    String qualifiedName =
               PolicyManagerUtil.getFQName(MDSQueryUtil.normalizePathString(policyName), "/policies");
    try
    {

      artifacts = getDocumentVersions(qualifiedName);
    }
    catch (MDSAccessException e)
    {
      PMMessageLogger.apiSevereGetPolicyfailed(policyName, e);
      throw new PolicyManagerException(e);
    }
    catch (RuntimeException e)
    {
       PMMessageLogger.apiWarningRuntimeException(new Object[] { policyName }, e);
       throw e;
    }

    IPolicy polVersion = null;

    polVerList = new ArrayList<IPolicy>(artifacts.size());

    for (MDSArtifact mdsArtifact : artifacts)
    {
      polVersion = PolicyManagerUtil.getPolFromArtifact(mdsArtifact);
      // Each version's config references are replaced by config objects, which costs one MDS read
      // per reference.
      addConfigToPolicy(polVersion);
      polVerList.add(polVersion);
    }
    LOGGER.entering(CLASSNAME, "getPolicyVersionHistory");

    return polVerList;
  }

  /**
   * Searches the MDS documents for the passed condition, through the
   * action executor when one is set.
   */
  private List<MDSArtifact> searchDocuments (Condition condition)
      throws MDSAccessException
  {
    ActionExecutor actionExecutor = getActionExecutor();
    if(null != actionExecutor)
    {
         List<MDSArtifact> artifactsList = null;
         try
         {
           artifactsList=
           (List<MDSArtifact>)actionExecutor.execute(new PrivilegedExceptionAction<Object>()
                {
                  public List<MDSArtifact> run() throws MDSAccessException
                  {
                    // condition is captured by the anonymous action, so it must stay effectively
                    // final.
                    return getMdsAccessor().searchDocuments(condition);
                  }
                });
           
           return artifactsList;

         } catch (PrivilegedActionException e)
         {
           Throwable actualException = e.getCause();
         
           // The executor wraps the checked exception thrown by run(). Unwrapping the cause
           // restores the MDSAccessException that callers catch.
           throw (MDSAccessException)actualException;        
         }
     }
   
    return getMdsAccessor().searchDocuments(condition);
  }

  /**
   * Fetches all versions of the MDS document, through the
   * action executor when one is set.
   */
  private List<MDSArtifact> getDocumentVersions (final String qualifiedName)
      throws MDSAccessException
  {
    ActionExecutor actionExecutor = getActionExecutor();
    if(null != actionExecutor)
    {
      List<MDSArtifact> artifactsList = null;
      try
      {
        artifactsList=
        (List<MDSArtifact>)actionExecutor.execute(new PrivilegedExceptionAction<Object>()
             {
               public List<MDSArtifact> run() throws MDSAccessException
               {
                 return getMdsAccessor().getDocumentVersions(qualifiedName);
               }
             });
        
        return artifactsList;

      } catch (PrivilegedActionException e)
      {
        Throwable actualException = e.getCause();
      
        throw (MDSAccessException)actualException;        
      }  
    }
     
    return getMdsAccessor().getDocumentVersions(qualifiedName);
  }


  /**
   * Fetches the given version of the MDS document, through the
   * action executor when one is set.
   */
  private MDSArtifact getDocumentVersion (final String qualifiedName, final long version)
      throws MDSAccessException
  {
    ActionExecutor   actionExecutor = getActionExecutor();
    if(null != actionExecutor)
    {
      MDSArtifact artifact = null;
      try
      {
        artifact=
        (MDSArtifact)actionExecutor.execute(new PrivilegedExceptionAction<Object>()
             {
               public MDSArtifact run() throws MDSAccessException
               {
                 return getMdsAccessor().getDocumentVersion(qualifiedName, version);
               }
             });
        return artifact;
      } catch (PrivilegedActionException e)
      {
        Throwable actualException = e.getCause();
      
        throw (MDSAccessException)actualException;        
      }
    }
    
    return getMdsAccessor().getDocumentVersion(qualifiedName, version);
  }

  /**
   * Fetches the MDS document, through the action executor when one is set.
   */
  private MDSArtifact getDocument(final String qualifiedName) throws MDSAccessException
  {
    ActionExecutor  actionExecutor = getActionExecutor();
    if(null != actionExecutor)
    {
      MDSArtifact artifact = null;

      try
      {
        artifact=
        (MDSArtifact)actionExecutor.execute(new PrivilegedExceptionAction<Object>()
             {
               public MDSArtifact run() throws MDSAccessException
               {
                 return getMdsAccessor().getDocument(qualifiedName);
               }
             });
        
        return artifact;
      } catch (PrivilegedActionException e)
      {
        Throwable actualException = e.getCause();
      
        throw (MDSAccessException)actualException;        
      }
    }
   
    return getMdsAccessor().getDocument(qualifiedName);
   }

  /**
   This API is used for fetching all the policy versions
   for the passed policy name as strings.

   @param policyName The policy name
   @return The Collection of Policy History strings for the passed policy name
   */
  public List<String> getPolicyVersionHistoryAsString(String policyName)
    throws PolicyManagerException
  {
    LOGGER.entering(CLASSNAME, "getPolicyVersionHistoryAsString");
    try
    {
      List<IPolicy> pols = getPolicyVersionHistory(policyName);
      List<String> polStrs = PolicyMgrUtil.convertPoliciesToStrs(pols);
      return polStrs;
    }
    catch (RuntimeException re)
    {
      PMMessageLogger.warningException(re);
      throw re;
    }
    finally
    {
      LOGGER.exiting(CLASSNAME, "getPolicyVersionHistoryAsString");
    }
  }

   
  /**
   * Returns the repository creation time, or null when the read under the action executor fails.
   */
  public Date getRepositoryCreationTimestamp() 
  {  
    ActionExecutor actionExecutor = getActionExecutor();
    if(null != actionExecutor)
    {
      Date creationTimestamp =null;
      try
      {
        creationTimestamp=
        (Date)actionExecutor.execute(new PrivilegedExceptionAction<Object>()
             {
               public Date run()
               {
                  return getMdsAccessor().getRepositoryCreationTimestamp();
               }
             });
        
        return creationTimestamp;
       } catch (PrivilegedActionException e)
       {
        // Any failure under the executor yields null. The direct call below has no such catch, so
        // it can throw.
        return null;
       }
    }
      
    return getMdsAccessor().getRepositoryCreationTimestamp();
  }

 
  /**
   * Returns the repository seed label, or null when the read under the action executor fails.
   */
  public String getRepositorySeedLabel()
  {
    ActionExecutor actionExecutor = getActionExecutor();
     if(null != actionExecutor)
     {
       String buildInfo = null;
       try
       {  
         buildInfo=
         (String)actionExecutor.execute(new PrivilegedExceptionAction<Object>()
              {
                public String run()
                {
                   return getMdsAccessor().getRepositorySeedLabel();
                }
              });
          
        return buildInfo;
       } catch (PrivilegedActionException e)
       {
         // Any failure under the executor yields null. The direct call below has no such catch, so
         // it can throw.
         return null;
       }
     }
    
     return getMdsAccessor().getRepositorySeedLabel();
  }

  public Date getStoreTimestamp()
  {
    return getStoreTimestampAsDate();
  }

  /**
   * Returns the time of the last update of the store, or the current
   * time if it cannot be determined.
   */
  public Date getStoreTimestampAsDate()
  {
    Date lastUpdated = null;
    
    ActionExecutor actionExecutor = getActionExecutor();
    if(null != actionExecutor)
    {
      try
      {
        lastUpdated=
        (Date)actionExecutor.execute(new PrivilegedExceptionAction<Object>()
             {
               public Date run()
               {
                  return getMdsAccessor().getStoreLastUpdatedDate();
               }
             });
       }
      catch (PrivilegedActionException e)
      {
        lastUpdated = null;
       }
    }
    else
    {
      lastUpdated = getMdsAccessor().getStoreLastUpdatedDate();
    }
    
    // Callers never get null. When the update time cannot be read, it reads as now, so the store
    // looks as if it had just changed.
    if(null == lastUpdated)
    {
      LOGGER.fine("Unable to get the time of the last access made to the data store, returning the current time");
      return new Date();
    }
    
    return lastUpdated;
  }

  /**
   Returns the number of policy subjects of the attachment with the
   policy's name, or 0 if there is no such attachment.

   @param pol The policy
   @return The subject count
   @throws PolicyManagerException if the attachment cannot be fetched
   */
  private int getSubjectCount(IPolicy pol)
    throws PolicyManagerException
  {
    IPolicyAttachment polAttachment = null;

    try
    {
      polAttachment =
          getAttachment(pol.getPolicyName());
    }
    catch (PolicyManagerException e)
    {
      // WSM-02130 counts as "no attachment" and gives 0. Any other failure stops the whole search.
      if ("WSM-02130".equals(e.getErrorCode()))
        return 0;
      else
        throw e;
    }

    if (null != polAttachment)
    {
      return polAttachment.getPolicySubjectsObj().size();
    }

    return 0;
  }

  /**
   Internal utility function to create and set the MDS accessor.
   
   Throws a RuntimeException in case the accessor creation fails with MDSAccessException
   */
  private void initMDSAccessor()
  {
    try
    {
      // The checked MDSAccessException is wrapped so the constructors need not declare it. From
      // the default constructor, mdsConfig is still null here.
      setMdsAccessor(new MDSAccessor(true, mdsConfig));
    }
    catch (MDSAccessException e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * A name is valid when it is non-blank and holds no '%', because it is read as one exact
   * document. null, " " and "a/%" are invalid; "a/b" is valid.
   */
  private boolean isNameValid(String name)
  {
    if(name != null && name.trim().length() > 0 &&
        name.trim().indexOf('%') == -1)
    {
      return true;
    }
    
    return false;
  }

  /**
   This API gets the collection of policy objects
   based on the start location and the passed search criteria.
   If no criteria are passed, all policies are returned.
   @param searchCriteria Built with the criterias
   and then passed to the API. It can be built using criterias
   which can be combined by and / or.
   @fires <ul>
   <li>Fired if none of the passed criterias is valid:
   PolicyManagerException (Fired with "WSM-02105")</li>
   </ul>
   */
  public List<IPolicy> searchPolicies(SearchCriteria searchCriteria)
    throws  PolicyManagerException
  {
    LOGGER.entering(CLASSNAME, "searchPolicies");

    // Either map may be null or empty; criteria are used as soon as one of them holds entries.
    Map<Attributes, String> orMap = searchCriteria.getOrMap();
    Map<Attributes, String> andMap = searchCriteria.getAndMap();

    List<IPolicy> polList = null;
    // prepare Mds search criterias
    if ((null != orMap && 0 < orMap.size()) ||
        (null != andMap && 0 < andMap.size()))
    {
      Condition orCond = null;
      Condition andCond = null;

      orCond =
          buildCombinedCondition(orMap, true, searchCriteria.isExpandAttachTo());
      // now build the criterias from the and map
      andCond =
          buildCombinedCondition(andMap, false, searchCriteria.isExpandAttachTo());

      // this means invalid criterias were passed
      if (null == andCond && null == orCond)
        throw new PolicyManagerException("WSM-02105");


      // The path and ID from the criteria narrow every criteria search by document name.
      Condition baseCond =
        MDSQueryUtil.buildNameCondition("/policies", searchCriteria.getPath(),
                                     searchCriteria.getId());

      Condition combinedCondition = null;
      if (null == andCond)
      {
        combinedCondition = orCond;
      }
      else
        if (null == orCond)
        {
          combinedCondition = andCond;
        }
        else
        {
          // With both groups built, the or-final flag decides how they join. For and =
          // {POLICY_CATEGORY: security} and or = {POLICY_STATUS: enabled, POLICY_ID: p1}, the
          // default gives category = security AND (status = enabled OR Id = p1). With the flag set
          // it gives category = security OR status = enabled OR Id = p1.
          if (searchCriteria.isOrFinalResult())
            combinedCondition = andCond.or(orCond);
          else
            combinedCondition = andCond.and(orCond);
        }

      baseCond = baseCond.and(combinedCondition);

      try
      {
        polList = getPoliciesForCondition(baseCond, searchCriteria.isfetchSlimPolicies());
      }
      catch(PolicyManagerException pme)
      {
        PMMessageLogger.apiSevereSearchPolicyFailed(baseCond, pme);
        throw pme;
      }
      catch (RuntimeException e)
      {
        PMMessageLogger.apiWarningRuntimeException(new Object[] { baseCond }, e);
        throw e; 
      }

    }
    else
    {
      // With no criteria, every policy under /policies comes back through getPolicies(null). The
      // slim flag of the criteria is not passed on in this branch.
      polList = getPolicies(null);
    }

    // Each policy costs one more attachment read. With transactions unsupported, getAttachment
    // returns null and every count is 0.
    if(searchCriteria.isFetchSubjectCount())
    {
      for(IPolicy pol : polList)
      {
        pol.setSubjectCount(getSubjectCount(pol));
      }
    }

    LOGGER.exiting(CLASSNAME, "searchPolicies");

    return polList;
  }

  public List<String> searchPoliciesAsString(SearchCriteria searchCriteria)
    throws  PolicyManagerException
  {
    LOGGER.entering(CLASSNAME, "searchPoliciesAsString");
    try
    {
      List<IPolicy> pols = searchPolicies(searchCriteria);
      List<String> polStrs = PolicyMgrUtil.convertPoliciesToStrs(pols);

      return polStrs;
    }
    catch (RuntimeException re)
    {
      PMMessageLogger.warningException(re);
      // Unlike the other string variants, a RuntimeException here is wrapped into a
      // PolicyManagerException instead of being rethrown as is.
      throw new PolicyManagerException(re);
    }
    finally
    {
      LOGGER.exiting(CLASSNAME, "searchPoliciesAsString");
    }
  }

  private void setMdsAccessor(MDSAccessor accessor )
  {
   m_mdsAccessor= accessor;

  }

  /*
   * This API validates each of the passed policies and maps every
   * policy to its validation errors.
   */
  public Map<IPolicy , List<IValidationError>> validatePolicies(List<IPolicy> policies)
    throws PolicyManagerException
  {
    LOGGER.entering(CLASSNAME, "validatePolicies");
    try
    {
      Map<IPolicy, List<IValidationError>> validationErrors = new HashMap<IPolicy, List<IValidationError>>();
    
      for(IPolicy pol : policies)
      {
        // A fresh context per policy keeps each policy's errors apart.
        IValidationContext context = new ValidationContext();
        pol.validate(context);
        validationErrors.put(pol, context.getValidationErrors());
      }
    
      return validationErrors;
    }
    catch (RuntimeException re)
    {
      PMMessageLogger.warningException(re);
      throw re;
    }
    finally
    {
      LOGGER.exiting(CLASSNAME, "validatePolicies");
    }
  }

  /**
   * Validates policies given as strings; the errors are keyed by the original strings.
   */
  public Map<String , List<IValidationError>> validatePoliciesString(List<String> policyStrs)
    throws PolicyManagerException
  {
    LOGGER.entering(CLASSNAME, "validatePoliciesString");
    try
    {
      List<IPolicy> policies =
        PolicyMgrUtil.convertStrsToPolicies(policyStrs, false);
      int index =0;
    
      Map<String, List<IValidationError>> validationErrors = new HashMap<String, List<IValidationError>>();
      
      String polStr = null;
      for(IPolicy pol : policies)
      {
        IValidationContext context = new ValidationContext();
        pol.validate(context);
        // Each parsed policy is paired with its source string by position. This holds only while
        // convertStrsToPolicies returns one policy per string, in input order. Identical strings
        // share a single key, and the last one wins.
        polStr = policyStrs.get(index++);
        validationErrors.put(polStr, context.getValidationErrors());
      }
      
      return validationErrors;
    }
    catch (RuntimeException re)
    {
      PMMessageLogger.warningException(re);
      throw re;
    }
    finally
    {
      LOGGER.exiting(CLASSNAME, "validatePoliciesString");
    }
  }

  public Map<IPolicySubject, List<IValidationError>> validatePolicySubjects(
                       Map<IPolicySubject, List<IPolicyReference>> polSubjectsToValidate)
    throws  PolicyManagerException
  {
    LOGGER.entering(CLASSNAME, "validatePolicySubjects");
  
    // for every PolicySubject validate it
    Map<IPolicySubject, List<IValidationError>> polSubjectValErrors =
      new HashMap<IPolicySubject, List<IValidationError>>();
    
    for (Map.Entry<IPolicySubject, List<IPolicyReference>> entry :
           polSubjectsToValidate.entrySet())
    {
    
      IPolicySubject polSubject = entry.getKey();
    
      LOGGER.finest("Running Policy Subject Validation:"+ polSubject.toString());
    
      ResourcePattern.SubjectType subjectType =
        ResourcePattern.getSubjectTypeByAttachTo(polSubject.getSubjectType());
      LOGGER.finest("Converting PolicySubject.subjectType=" + polSubject.getSubjectType() +
                    " to ResourcePattern with SubjectType="+subjectType);
      
      List<IPolicyReference> polRefs = entry.getValue();
      ResourcePattern resPattern = null;
      List<IValidationError> polSubjectErrors = new ArrayList<IValidationError>();
        // The flag has no effect on the lookup. References whose policy cannot be read are missing
        // from the policy list, but the full reference list still goes to the validator.
        Map<IPolicyReference, IPolicy> polMap = getPoliciesByPolicyReferencesMap(polRefs, true);
        List<IPolicy> policies = new ArrayList<IPolicy>();
        // This list follows the HashMap's iteration order, not the order of the references.
        policies.addAll(polMap.values());
      
        // A subject type that maps to no ResourcePattern type yields a single WSM-01775 error. It
        // names the first reference's policy URI, the pattern and the type, and the policy set is
        // not validated.
        if(subjectType == null){
          LOGGER.finest("Failed to covert PolicySubject.subjectType="+polSubject.getSubjectType() +
                        " to ResourcePattern.SubjectType="+subjectType);
          polSubjectErrors.add(new ValidationError("WSM-01775", null, 
                                                   polSubject.getResourcePattern(),
                                                   new Object[]{polRefs.get(0).getPolicyURI(),
                                                                polSubject.getResourcePattern(),
                                                                polSubject.getSubjectType()}));
        }
        else{
          // The pattern is built from the subject type alone; the validator then receives the
          // references and the policies that were found.
          resPattern= new ResourcePattern(subjectType);
          polSubjectErrors = ObjectValidator.validateRuntimePolicySet(resPattern, polRefs, policies);
          LOGGER.finest(" QueryService PolicySet with ResourcePattern Validation:"+ polSubject.toString() +
                        " Number of Validation Errors:" + polSubjectErrors.size());
          
        }
        
        polSubjectValErrors.put(polSubject, polSubjectErrors);
    }
    LOGGER.exiting(CLASSNAME, "validatePolicySubjects");
    return polSubjectValErrors;
    
  }  

  /**
   * Validates each pattern's policy set. References whose policies cannot be read are absent from
   * the policy list but are still passed as references.
   */
  public Map<ResourcePattern, List<IValidationError>> validatePolicySets(
                       Map<ResourcePattern, List<IPolicyReference>> polSetsToValidate)
    throws  PolicyManagerException
  {
    LOGGER.entering(CLASSNAME, "validatePolicySets", new Object[] {polSetsToValidate});
    // for every ResourcePattern validate its policy set
    Map<ResourcePattern, List<IValidationError>> polSetsErrors =
      new HashMap<ResourcePattern, List<IValidationError>>();
    
    for (Map.Entry<ResourcePattern, List<IPolicyReference>> entry :
           polSetsToValidate.entrySet())
    {
      
      ResourcePattern resPattern = entry.getKey();
     
      LOGGER.finest("Running ResourcePattern Policy Set Validation:"+ resPattern.getResourcePattern());
              
      List<IPolicyReference> polRefs = entry.getValue();
        Map<IPolicyReference, IPolicy> polMap = getPoliciesByPolicyReferencesMap(polRefs, true);
        // This list follows the HashMap's iteration order, not the order of the references.
        List<IPolicy> policies = new ArrayList<IPolicy>();
        policies.addAll(polMap.values());
      
        List<IValidationError> polSetErrors =
          ObjectValidator.validateRuntimePolicySet(resPattern, polRefs, policies);
        LOGGER.finest("QueryService ResourcePattern PolicySet Validation:"+ resPattern.getResourcePattern() +
                      " Number of Validation Errors:" + polSetErrors.size());
        
        polSetsErrors.put(resPattern, polSetErrors);
    }
    LOGGER.exiting(CLASSNAME, "validatePolicySets", new Object[]{polSetsErrors});
    return polSetsErrors;
  }

  
  /**
   * This works like validatePolicySubjects, but takes strings and uses the original subject string
   * as the key.
   */
  public Map<String, List<IValidationError>> validatePolicySubjectsString(
                       Map<String, List<String>> polSubjectsToValidate)
    throws  PolicyManagerException
  {
    LOGGER.entering(CLASSNAME, "validatePolicySubjectsString");
    try
    {
      Map<String, List<IValidationError>> polSubjectValErrors =
        new HashMap<String, List<IValidationError>>();
      
      for (Map.Entry<String, List<String>> entry :
           polSubjectsToValidate.entrySet())
      {
        String polSubjectStr = entry.getKey();
        IPolicySubject polSubject =
               PolicyMgrUtil.convertStrToPolicySubject(polSubjectStr);
        LOGGER.finest("Running Policy Subject Validation:"+ polSubject.toString());
        List<String> polRefsStr = entry.getValue();
        List<IPolicyReference> polRefs =
               PolicyMgrUtil.convertStrsToPolRefs(polRefsStr);
        
        Map<IPolicyReference, IPolicy> polRefToPolMap = getPoliciesByPolicyReferenceMap(polRefs);
        List<IPolicy> policies = new ArrayList<IPolicy>();
        policies.addAll(polRefToPolMap.values());
        ResourcePattern.SubjectType subjectType =
          ResourcePattern.getSubjectTypeByAttachTo(polSubject.getSubjectType());
        LOGGER.finest("Converting PolicySubject.subjectType=" + polSubject.getSubjectType() +
                      " to ResourcePattern with SubjectType="+subjectType);
        ResourcePattern resPattern = null;
        List<IValidationError> polSubjectErrors = new ArrayList<IValidationError>();
        if(subjectType == null){
          LOGGER.finest("Failed to covert PolicySubject.subjectType="+polSubject.getSubjectType() +
                        " to ResourcePattern.SubjectType="+subjectType);
          polSubjectErrors.add(new ValidationError("WSM-01775", null, 
                                                   polSubject.getResourcePattern(),
                                                   new Object[]{polRefs.get(0).getPolicyURI(),
                                                                polSubject.getResourcePattern(),
                                                                polSubject.getSubjectType()}));
        }
        else{
          resPattern= new ResourcePattern(subjectType);
          polSubjectErrors = ObjectValidator.validateRuntimePolicySet(resPattern, polRefs, policies);
        
          LOGGER.finest("PolicySet with ResourcePattern Validation:"+ polSubject.toString() +
                        " Number of Validation Errors:" + polSubjectErrors.size());
        }
        polSubjectValErrors.put(polSubjectStr, polSubjectErrors);
      }
      return polSubjectValErrors;
    }
    catch (RuntimeException re)
    {
      PMMessageLogger.warningException(re);
      throw re;
    }
    finally
    {
      LOGGER.exiting(CLASSNAME, "validatePolicySubjectsString");
    }

  }  
}
