/*
 * Stores, updates and deletes policies, assertion templates and policy attachments in an
 * MDS-backed repository. Public object-based and string-based entry points parse their input,
 * validate policies, and wrap each item as an MDSArtifact under "/policies", "/assertiontemplates"
 * or "/policyAttachments" before handing it to one shared MDSAccessor. Every accessor call runs
 * through the ActionExecutor if one is set, otherwise inside AccessController.doPrivileged when a
 * security manager is installed, otherwise directly. Attachments are kept per policy name: adding
 * or removing subjects reads the attachment through a fresh QueryService, edits its subject list
 * and writes it back, retrying after a short sleep on one conflict code. Bulk, versioning and most
 * attachment operations first ask areTransactionsSupported, and then either throw or return null
 * or do nothing.
 */
package oracle.wsm.policymanager.impl;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBException;

import oracle.security.jps.internal.api.runtime.ActionExecutor;
import oracle.wsm.mds.MDSAccessException;
import oracle.wsm.mds.MDSAccessor;
import oracle.wsm.mds.MDSArtifact;
import oracle.wsm.mds.MDSConfig;
import oracle.wsm.mds.MDSQueryUtil;
import oracle.wsm.policy.model.IAssertionTemplate;
import oracle.wsm.policy.model.IPolicy;
import oracle.wsm.policy.model.IPolicyAttachment;
import oracle.wsm.policy.model.IPolicyReference;
import oracle.wsm.policy.model.IPolicySubject;
import oracle.wsm.policy.model.IVersionInfo;
import oracle.wsm.policy.model.PolicyModelException;
import oracle.wsm.policy.model.impl.PolicyAttachment;
import oracle.wsm.policy.model.impl.PolicySubject;
import oracle.wsm.policy.parser.PolicySerializationFailedException;
import oracle.wsm.policy.util.PolicyUtil;
import oracle.wsm.policy.validation.IValidationError;
import oracle.wsm.policy.validation.util.PolicySubjectValidatorUtil;
import oracle.wsm.policymanager.IPolicyAttachmentResult;
import oracle.wsm.policymanager.IPolicySubjectAttachmentResult;
import oracle.wsm.policymanager.IQueryService;
import oracle.wsm.policymanager.IUpdateService;
import oracle.wsm.policymanager.PolicyManagerException;
import oracle.wsm.policymanager.PolicyManagerUtil;
import oracle.wsm.policymanager.bean.util.ManagedDocument;
import oracle.wsm.policymanager.bean.util.ManagedDocumentFactory;
import oracle.wsm.policymanager.internal.IPolicyAttachmentResultStr;
import oracle.wsm.policymanager.internal.IPolicySubjectAttachmentResultStr;
import oracle.wsm.policymanager.internal.IStringUpdateService;
import oracle.wsm.policymanager.logging.PMMessageLogger;
import oracle.wsm.policymanager.util.PolicyMgrUtil;

import org.w3c.dom.Document;

/**
* This class provides web services with interface to updating the WSM repository
* 
*/
public class UpdateService implements IUpdateService, IStringUpdateService  {

	private static final String CLASSNAME = UpdateService.class.getName();
	private static final Logger LOGGER = Logger.getLogger(CLASSNAME);
	/**
	 * Null means the default configuration: init then builds the accessor from null, and
	 * getQueryService uses the no-argument QueryService. Both the accessor and every QueryService
	 * are built from this one value.
	 */
	private MDSConfig mdsConfig = null;
	/**
	 * Set once by init through setMdsAccessor and shared by all store calls. getMdsAccessor stamps
	 * the creator on it before handing it out.
	 */
	private MDSAccessor mdsAccessor;
	/**
	 * When non-null, areTransactionsSupported and every delete/update helper run their accessor
	 * call through this executor instead of AccessController or a direct call.
	 */
	private ActionExecutor m_actionExecutor;
	private String beanType;
	/**
	 * 
	 * @return implementation of ActionExecutor interface
	 */
	public ActionExecutor getActionExecutor() {
		return m_actionExecutor;
	}
	
	/**
	 * Sets the action executor if none has been set yet.
	 * @param actionExecutorForCSFKey implementation of ActionExecutor interface
	 */
	public void setActionExecutor(ActionExecutor actionExecutorForCSFKey) {
		// Only the first non-null executor is kept and later calls are ignored. Passing null while
		// none is set leaves the service on the AccessController or direct path.
		if (null == m_actionExecutor)
			this.m_actionExecutor = actionExecutorForCSFKey;
	}
		
    /**
     * Access type for policy manager when accessed locally.
     */
	public static final String BEAN_ACCESS_LOCAL = "local";
	/**
	 * Used as `RETRY_ATTEMPTS > retries++`, so retries 0, 1 and 2 pass and the fourth conflicting
	 * failure is thrown. That gives at most four tries per operation.
	 */
	private static final int RETRY_ATTEMPTS = 3;
	/**
	 * Milliseconds, handed to Thread.sleep by goSleep between tries.
	 */
	private static final long WAIT_BETWEEN_RETRIES = 100;
	
	/**
	 * Constructor for creating UpdateService using default config
	 */
	public UpdateService() {
		// mdsConfig is still null here, so the accessor and every QueryService use their default
		// configuration, and beanType stays unset.
		init();
	}
		
	/**
     * Constructor for creating UpdateService with MDSConfig object.
     */
	public UpdateService(MDSConfig config) {
		// The config must be stored before init runs, because init passes mdsConfig to the new
		// MDSAccessor.
		mdsConfig = config;
		beanType = BEAN_ACCESS_LOCAL;
		init();
	}
	
	
	/**
	 * Returns null, not an empty result, when the store reports no transaction support. Otherwise
	 * the work runs with policy-subject validation switched on.
	 */
	@Override
	public IPolicySubjectAttachmentResult addAttachmentEntries(IPolicySubject polSubject, 
				List<IPolicyReference> polRefs) throws PolicyManagerException {
		if(!areTransactionsSupported())
			return null;
		return addAttachmentEntries(polSubject, polRefs, true);
	}
	
	/**
	 * Attaches one subject to every referenced policy and collects a status per reference. With
	 * runPolSubjVal set, it also validates the subject against what is then attached to its
	 * resource pattern. Each policy's attachment is written separately, so a failure part-way
	 * leaves the earlier policies already updated.
	 */
	private IPolicySubjectAttachmentResult addAttachmentEntries(IPolicySubject polSubject,List<IPolicyReference> polRefs, boolean runPolSubjVal) throws PolicyManagerException {
		String methodName = "addAttachmentEntries";
		LOGGER.entering(CLASSNAME, methodName);
		IPolicySubjectAttachmentResult subjectResult = null;
		// A null or empty reference list, or a null or blank pattern (for example "  ", which
		// trims to length 0), returns an empty result without touching the store.
		if((null == polRefs) || (null == polSubject) || (null == polSubject.getResourcePattern()) || 
				(0 >= polSubject.getResourcePattern().trim().length()) || (0>= polRefs.size())) {		
		
			// Both lists are empty but non-null, so callers can read attachment results and
			// validation errors without null checks.
			subjectResult = new PolicySubjectAttachmentResult(new ArrayList<IPolicyAttachmentResult>(), new ArrayList<IValidationError>());

			return subjectResult;		
		}
		
		String resourcePattern = polSubject.getResourcePattern();	
		List<IPolicy> policies = new ArrayList<IPolicy>();
		List<IPolicyReference> policyRefs = new ArrayList<IPolicyReference>();
		
		// Seeding the lists with what is already attached to the pattern lets the validator judge
		// the existing and the new references together. Without validation the lists start empty
		// and only gather the new ones.
		if(runPolSubjVal){
			policies = getQueryService().getPoliciesForResource(resourcePattern);
			policyRefs = getQueryService().getPolicyReferencesForResource(resourcePattern);
		}
		List<IPolicyAttachmentResult> refsStatus = new ArrayList<IPolicyAttachmentResult>();
	
		IPolicy pol;
		List<IPolicySubject> patternList = new ArrayList<IPolicySubject>();
		// A one-element list, because addSubjectsToPolicy takes a list of subjects.
		patternList.add(polSubject);
		// For each policy in the new list, try to add the policy subject
		// to its attachments. If the policy is not found, we'll ignore it
		// and continue to the next. If we fail to add the entry, we'll mark
		// the the policy as failure and continue on to the next policy.
		for (IPolicyReference ref : polRefs) {
			pol = null;
			try {
				// A lookup failure marks the reference ignore. The reference still joins
				// policyRefs so validation sees it, but no policy is added for it.
				pol = getQueryService().getPolicy(ref.getPolicyURI());
			} catch (PolicyManagerException pme) {
				IPolicyAttachmentResult result = new PolicyAttachmentResult(resourcePattern, ref,IPolicyAttachmentResult.ATTACHMENT_STATUS_ENUM.ignore);
				refsStatus.add(result);
				policyRefs.add(ref);
				continue;
			}
			try {
				// A lookup that returns null adds no status at all, so the result can hold fewer
				// entries than polRefs. For example, three references with one unknown policy give
				// two statuses.
				if (null != pol) {
					addSubjectsToPolicy(pol, patternList);
					IPolicyAttachmentResult result = new PolicyAttachmentResult(resourcePattern, ref,IPolicyAttachmentResult.ATTACHMENT_STATUS_ENUM.success);
					refsStatus.add(result);	
					policies.add(pol);
					policyRefs.add(ref);
				}
			} catch (PolicyManagerException pme) {			
						
				// A write failure marks the reference fail and keeps it in policyRefs, but its
				// policy is left out of policies.
				IPolicyAttachmentResult result = new PolicyAttachmentResult(resourcePattern, ref, IPolicyAttachmentResult.ATTACHMENT_STATUS_ENUM.fail);
				refsStatus.add(result);
				policyRefs.add(ref);			
			}			
		}		
		if(runPolSubjVal){
			// Validation runs over the combined lists built above, which hold the earlier
			// attachments plus each new reference whatever its status.
			List<IValidationError> validationErrors = PolicySubjectValidatorUtil.validate(polSubject, policyRefs, policies);
			subjectResult = new PolicySubjectAttachmentResult(refsStatus, validationErrors);
		}else{
			// Without validation the result carries an empty, non-null error list.
			subjectResult = new PolicySubjectAttachmentResult(refsStatus, new ArrayList<IValidationError>());	
		}
			
		LOGGER.exiting(CLASSNAME, methodName);
		return subjectResult;
	}
	
	/**
	 * Parses the subject and reference strings and goes through the public overload, so the
	 * transaction check and validation both apply. The object result is then turned back into its
	 * string form.
	 */
	public IPolicySubjectAttachmentResultStr addAttachmentEntriesAsString(String polSubjectStr, List<String> polRefsStr) throws PolicyManagerException {
		LOGGER.entering(CLASSNAME, "addAttachmentEntriesAsString");
		try{
			List<IPolicyReference> polRefs = PolicyMgrUtil.convertStrsToPolRefs(polRefsStr);
			IPolicySubject polSubject = PolicyMgrUtil.convertStrToPolicySubject(polSubjectStr);
			IPolicySubjectAttachmentResult result = addAttachmentEntries(polSubject, polRefs);
			IPolicySubjectAttachmentResultStr polSubjAtmtStr = PolicyMgrUtil.convertPolicySubjectAttachmentResultToStr(result);
			return polSubjAtmtStr;
		}finally{
			LOGGER.exiting(CLASSNAME, "addAttachmentEntriesAsString");
		}
	}


	/**
	 * Skips validation and the public transaction check. If transactions are unsupported,
	 * addSubjectsToPolicy returns without writing, so each found policy is still reported as
	 * success. Only the per-reference statuses are returned, as strings.
	 */
	@Override
	public List<IPolicyAttachmentResultStr> addAttachmentEntriesString(String resourcePattern, List<String> polRefStrs) throws PolicyManagerException{
		LOGGER.entering(CLASSNAME, "addAttachmentEntriesString");
		try{
			IPolicySubject polSubject = new PolicySubject(resourcePattern);
			List<IPolicyReference> polRefs = PolicyMgrUtil.convertStrsToPolRefs(polRefStrs);
			IPolicySubjectAttachmentResult result = addAttachmentEntries(polSubject, polRefs, false);
			List<IPolicyAttachmentResult> attachmentResults = result.getAttachmentResults();
			List<IPolicyAttachmentResultStr> polAttachmentStrs = PolicyMgrUtil.convertPolicyAttachmentResultsToStrs(attachmentResults);
			return polAttachmentStrs;
		}finally{
			LOGGER.exiting(CLASSNAME, "addAttachmentEntriesString");
		}
	}

	/**
	 * Turns every pattern into a PolicySubject and adds all of them to the named policy's
	 * attachment in one read-modify-write. Runtime exceptions are logged under WSM-02051 and
	 * rethrown; PolicyManagerException passes through without that log entry.
	 */
	@Override
	public void addAttachmentEntryForPolicyString(String policy,List<String> resourcePatterns) throws PolicyManagerException {
		LOGGER.entering(CLASSNAME, "addAttachmentEntry");
		try {
			IPolicySubject polSubject;
			List<IPolicySubject> polSubjects = new ArrayList<IPolicySubject>();
			for(String rp : resourcePatterns) {
				polSubject = new PolicySubject(rp);
				polSubjects.add(polSubject);
			}
			// Only the parsed policy's name and its remote reference are used further; its body is
			// not stored here.
			IPolicy pol =  PolicyMgrUtil.convertStrToPolicy(policy, false);
			LOGGER.fine("Trying to add :" + resourcePatterns+"resources to policy attachment for policy:"+pol.getPolicyName());
			addSubjectsToPolicy(pol, polSubjects);
			LOGGER.fine("Successfully added :" + resourcePatterns+"resources to policy attachment for policy:"+pol.getPolicyName());
		} catch (RuntimeException re) {
			PMMessageLogger.warningException("WSM-02051", re);
			throw re;
		} finally {
			LOGGER.exiting(CLASSNAME, "addAttachmentEntry");
		}	}
	

	/**
	 * @param policy
	 *            for which a policy attachment should be added to the list
	 * @return policy attachment that was either pre-existing or newly created
	 * @throws PolicyManagerException
	 *             if add fails
	 */
	private IPolicyAttachment addPolicyAttachment(IPolicy policy)
	throws PolicyManagerException {
		
		// Also returns null when transactions are unsupported. addSubjectsToPolicy checks this
		// before calling, so there it never applies.
		if(!areTransactionsSupported())
			return null;
		
		LOGGER.entering(CLASSNAME, "addPolicyAttachment");
		IPolicyAttachment polAttachment=null;
		String attachmentName = policy.getPolicyName();
		int retries = 0;
		// Each pass starts with a fresh lookup, so after a conflicting add the next pass can find
		// the attachment another writer stored.
		while (true) {
			try {
				// A lookup failure is only logged at fine level and treated as "not there", which
				// leads to the create branch.
				polAttachment = getQueryService().getAttachment(attachmentName);
			} catch (PolicyManagerException e) {
				LOGGER.fine("Failure occurred while attempting to get policy attachment"
						+ attachmentName + " from data store.");
				LOGGER.fine("Cause : " + e.getMessage());
			}
			
			if (null != polAttachment) {
				return polAttachment;
			}
			
			polAttachment = new PolicyAttachment();
			polAttachment.setAttachmentName(policy.getPolicyName());

			// A new attachment references only this policy, through a single remote reference
			// built from the policy itself.
			IPolicyReference polRef = policy.createRemotePolicyReference(true);
			List<IPolicyReference> polRefList = new ArrayList<IPolicyReference>(1);
			polRefList.add(polRef);
			polAttachment.setPolicyReferences(polRefList);

			try {
				// Stored as an add. changeAttachment turns an MDS WSM-04517 into WSM-02138, which
				// sleeps and loops up to three times; any other code, or a fourth conflict, is
				// thrown.
				return changeAttachment(polAttachment, false);
			} catch (PolicyManagerException e) {
				if ("WSM-02138".equals(e
						.getErrorCode())
				&& RETRY_ATTEMPTS > retries++) {
					goSleep();
				} else
					throw e;
			}
		}
	}


    /**
     * @param policy for which the subjects are to be added
     * @param resourcePatterns list of resources to be added for a policy
     * @throws PolicyManagerException if the addition fails
     */
    private void addSubjectsToPolicy(IPolicy policy,
            List<IPolicySubject> resourcePatterns) throws PolicyManagerException {
    	// Adds the subjects to the policy's attachment, and silently does nothing when
    	// transactions are unsupported. The whole read-modify-write sits inside the loop, so
    	// WSM-02138 from creating or from updating the attachment restarts from a fresh read,
    	// within the three-retry limit.
    	LOGGER.entering(CLASSNAME, "addSubjectsToPolicy");
    	if(!areTransactionsSupported())
    		return;

    	int retries = 0;
    	while (true) {
    		try {
    			// Returns the existing attachment, or creates and stores one that holds a
    			// reference to this policy.
    			IPolicyAttachment polAttachment = addPolicyAttachment(policy);
    		
    			// The stored subject list may be null, in which case an empty list is used.
    			List<IPolicySubject> polSubjects = polAttachment.getPolicySubjectsObj();
    			// polSubjects can be null
    			if (null == polSubjects)
    				polSubjects = new ArrayList<IPolicySubject>();
			
    			for (IPolicySubject subject : resourcePatterns) {
    				// Null subjects, null or blank patterns, and subjects already in the list
    				// (checked by contains, that is equals) are skipped. For example, stored ["a"]
    				// plus new ["a", " ", "b"] becomes ["a", "b"].
    				if ((!polSubjects.contains(subject) && null != subject) &&
    						(null != subject.getResourcePattern()) && 
    						(0 < subject.getResourcePattern().trim().length()))
    					polSubjects.add(subject);
    			}
    			polAttachment.setPolicySubjectsObj(polSubjects);
    		
    			// Written as an update; the re-read attachment it returns is not needed here.
    			changeAttachment(polAttachment, true);
    		} catch (PolicyManagerException e) {
    			if ("WSM-02138".equals(e.getErrorCode()) && 
    					RETRY_ATTEMPTS > retries++) {
    				goSleep();
    				continue;
    			} else {
    				throw e;
    			}
    		}
    		// If we got to this point, we successfully saved
    		break;
    	}
    	LOGGER.exiting(CLASSNAME, "addSubjectsToPolicy");
    }
	   

    /**
     * Asks the accessor whether the store supports transactions, using the same three paths as the
     * store helpers. Callers treat false in two ways: some return null or do nothing, while
     * checkTransactionality and checkVersioningSupport turn it into an exception.
     */
    public boolean areTransactionsSupported() throws PolicyManagerException{
        ActionExecutor actionExecutor = getActionExecutor();
        if (actionExecutor != null) {
            Boolean transSupported = false;
             try {
                 transSupported = (Boolean) actionExecutor.execute(new PrivilegedExceptionAction<Object>() {
                        public Boolean run(){
                            return getMdsAccessor().areTransactionsSupported();
                        } 
                 }
                 );
             }
             catch (PrivilegedActionException e) {
                   // The executor wraps whatever run threw, and the cause is rethrown as a
                   // PolicyManagerException.
                   Throwable actualException = e.getCause();
                   throw (PolicyManagerException) actualException;
             }
             return transSupported;
          } else {
            if (System.getSecurityManager() != null) {
                Boolean transSupported = false;
                // With a security manager present, the check runs with this class's own privileges
                // rather than those of the calling code.
                transSupported = (Boolean)AccessController.doPrivileged(new PrivilegedAction() {
                 public Object run() {
                     return getMdsAccessor().areTransactionsSupported();
                 }});
                return transSupported;
            } else 
                return getMdsAccessor().areTransactionsSupported();
          }
    }

	/**
	 * 
	 * @param assertionTemplate assertion template to be persisted
	 * @param isUpdate flag if the call is for update or addition
	 * @return the stored assertion template, or null if none was given
	 */
	private IAssertionTemplate changeAssertionTemplate(
			IAssertionTemplate assertionTemplate, boolean isUpdate) throws PolicyManagerException{
		// Returns null for a null template and throws WSM-02103 for a null or blank name. The
		// template is written without the timestamp flag. A store WSM-04517 becomes WSM-02044
		// naming the template; any other store error is wrapped as it is.
		LOGGER.entering(CLASSNAME, "changeAssertion");
		if (null == assertionTemplate) 
			return null;
		
		final String templateName = assertionTemplate.getName();
        if (null == templateName || 0 >= templateName.trim().length()) {
            PMMessageLogger.warningEmptyAssertionName();
            throw new PolicyManagerException("WSM-02103");
        }
        IAssertionTemplate returnTemplate = null;
		MDSArtifact mdsArtifact = getMDSArtifactForAT(assertionTemplate);
		MDSArtifact returnedArtifact = null;
		try{
			returnedArtifact = updateDocument(mdsArtifact,isUpdate,false);
			// The stored artifact, not the input, is turned back into the returned template, so
			// the caller sees what the store holds after the write.
			returnTemplate =
				PolicyManagerUtil.getAssertionTemplateFromArtifact(returnedArtifact);
		}catch(MDSAccessException e){
			PMMessageLogger.apiSevereAssertionTemplateCreateFailed(templateName, e);
			if ("WSM-04517".equals(e.getErrorCode())) {
			        throw new PolicyManagerException("WSM-02044",
							                         new Object[] { templateName }, e);
			   }
			else 
			        throw new PolicyManagerException(e);
		}
		LOGGER.exiting(CLASSNAME, "changeAssertion");
		return returnTemplate;
	}   
	
	/**
	 * 
	 * @param polAttachment IPolicyAttachment object to be converted and persisted
	 * @param isUpdate  flag if the call is for update or addition
	 * @return IPolicyAttachment object returned as a result of the add/update operation
	 * @throws PolicyManagerException if the operation fails
	 */
    private IPolicyAttachment changeAttachment(IPolicyAttachment polAttachment, boolean isUpdate)
            throws PolicyManagerException {
    	// Serializes the attachment, writes it under "/policyAttachments" with no version info,
    	// and returns a fresh read of the stored attachment rather than the argument.
    	LOGGER.entering(CLASSNAME, "changeAttachment");
    	String attachmentName = polAttachment.getAttachmentName();
		String fqAttachmentName =
		        PolicyManagerUtil.getFQName(attachmentName, "/policyAttachments");
		Document attachmentDoc = null;
		try{
			attachmentDoc = PolicyUtil.policyAttachmentToDoc(polAttachment,true);
		}catch(PolicyModelException e){
			throw new PolicyManagerException(e);
		}
		MDSArtifact mdsArtifact = new MDSArtifact(fqAttachmentName, attachmentDoc,null);
		try{
			updateDocument(mdsArtifact,isUpdate,false);
		}catch(MDSAccessException e){
			String errorCode = null;
			// WSM-04517 becomes WSM-02138, the code that addPolicyAttachment and
			// addSubjectsToPolicy retry on. Any other error becomes WSM-02115 for an update or
			// WSM-02113 for an add, each naming the attachment.
			if ("WSM-04517".equals(e.getErrorCode())) 
				errorCode = "WSM-02138";
			else 
				errorCode = isUpdate ? "WSM-02115" : 
					"WSM-02113";
			throw new PolicyManagerException(errorCode, new String[] { attachmentName }, e);
		}
		LOGGER.exiting(CLASSNAME, "changeAttachment");
    	return getQueryService().getAttachment(attachmentName);        
    }

    /** bulk add or update a list of IPolicy objects
     * @param policies list of policies to be added or updated
     * @param isUpdate flag to determine if the operation is update or add
     * @return list of IPolicy objects that were stored
     * @throws PolicyManagerException if the bulk operation fails
     */
    private List<IPolicy> changePolicies(List<IPolicy> policies, boolean isUpdate)
	throws PolicyManagerException {
    	// Null or empty input returns null. Each policy is validated, and possibly replaced by its
    	// corrected form, before it becomes an artifact. All artifacts then go to the store in one
    	// updateDocuments call with the timestamp flag set, so one store error fails the whole
    	// call.
    	LOGGER.entering(CLASSNAME, "changePolicies");
	if(null == policies || 0 >= policies.size()){
		return null;
	}
	
	List<MDSArtifact> updateList = new ArrayList<MDSArtifact>(policies.size());
	MDSArtifact pmArtifact = null;
	for(IPolicy policy : policies){
		// The loop variable is reassigned so the artifact is built from the validated form, not
		// the caller's original.
		policy = validatePolicy(policy);
		pmArtifact = getMDSArtifactForPol(policy);
		updateList.add(pmArtifact);
	}
	List<MDSArtifact> updatedList = null;
	try{
		updatedList =  updateDocuments(updateList,isUpdate,true);
	}catch(MDSAccessException e){
		PMMessageLogger.apiSeverePoliciesCreationFailed(policies, e);
		throw new PolicyManagerException(e);
	}
	
	// A null or empty answer from the store gives an empty list, not null.
	List<IPolicy> returnList = new ArrayList<IPolicy>(policies.size());
	if(null == updatedList || 0 >= updatedList.size()){
		return returnList;
	}
	IPolicy returnPolicy = null;
	for(MDSArtifact mdsArtifact: updatedList){
		returnPolicy = PolicyManagerUtil.getPolFromArtifact(mdsArtifact);
		// Version info assigned by the store is copied onto each returned policy.
		returnPolicy.setVersionInfo(mdsArtifact.getVersionInfo());
		returnList.add(returnPolicy);
	}
	LOGGER.exiting(CLASSNAME, "changePolicies");
	return returnList;
    }

    /** changes a policy
     * @param policy policy object to be changed
     * @param isUpdate flag to determine if the operation is update or add
     * @return returns the changed IPolicy object
     * @throws PolicyManagerException if the operation fails
     */
    private IPolicy changePolicy(IPolicy policy, boolean isUpdate) throws PolicyManagerException {
    	// Null or blank names are rejected with WSM-02102 before validation. The validated policy
    	// is written with the timestamp flag set, and the stored artifact is parsed back for the
    	// return value. Any exception from the write or the parse is logged and wrapped, using its
    	// cause when it has one.
    	LOGGER.entering(CLASSNAME, "changePolicy");
        final String policyName = policy.getPolicyName();

        if (null == policyName || 0 >= policyName.trim().length()){
        	PMMessageLogger.warningEmptyPolicyName();
    		throw new PolicyManagerException("WSM-02102");
        }
        policy = validatePolicy(policy);
        IPolicy returnPol = null;
		MDSArtifact mdsArtifact = getMDSArtifactForPol(policy);
		MDSArtifact updatedArtifact = null;
		try{
			updatedArtifact =  updateDocument(mdsArtifact,isUpdate,true);
			returnPol = PolicyManagerUtil.getPolFromArtifact(updatedArtifact);
		}catch(Exception e){
        		System.out.println("--------------------------failureggg---------------------------------------------");
        		e.printStackTrace();
        		System.out.println("--------------------------failureggg---------------------------------------------");
			PMMessageLogger.apiSevereCreatePolicyFailed(policyName,e);
			throw new PolicyManagerException(null != e.getCause() ? e.getCause() : e);
		}
    	LOGGER.exiting(CLASSNAME, "changePolicy");
		return returnPol;
    }

    /**
     * Round-trips the policy through its string form into a ManagedDocument and validates it with
     * the default locale. A new policy is parsed only when validation changed the document;
     * otherwise the same instance comes back. Each checked exception is wrapped in
     * PolicyManagerException.
     */
    private IPolicy validatePolicy(IPolicy policy) throws PolicyManagerException{

        try{
            ManagedDocument policyDocument =
                    ManagedDocumentFactory.createManagedDocument(null, PolicyUtil.convertPolicyToStr(policy));
            policyDocument.validate(true,Locale.getDefault());
            if(policyDocument.isDocumentUpdated()){
                policy = PolicyUtil.docToPolicy(policyDocument.getDocument(), false);
            }
        } catch (PolicySerializationFailedException e) {
            throw new PolicyManagerException(e);
        }
    catch (JAXBException e) {
        throw new PolicyManagerException(e);
    }
    catch (IOException e) {
        throw new PolicyManagerException(e);
    }
    catch (URISyntaxException e) {
        throw new PolicyManagerException(e);
    }
    catch (PolicyModelException e) {
        throw new PolicyManagerException(e);
    }
        return policy;
    }

    /**
     * @throws PolicyManagerException if the transactions are not supported
     */
    private void checkTransactionality() throws PolicyManagerException {
    	// Logs and throws WSM-02136 when the store reports no transaction support. Bulk operations
    	// call this before doing any work.
    	PolicyManagerException pme = null;
    	if (!areTransactionsSupported()) {
    		pme = new PolicyManagerException("WSM-02136");
    		PMMessageLogger.severeTransactionsNotSupported(pme);
    		throw pme;
    	}
    }

    /**
     * @throws PolicyManagerException PolicyManagerException if the versioning is not supported
     */
    private void checkVersioningSupport() throws PolicyManagerException {
    	// Rests on the same areTransactionsSupported answer, but logs and throws WSM-02059 for the
    	// versioning operations.
    	PolicyManagerException pme = null;
    	if (!areTransactionsSupported()) {
    		pme = new PolicyManagerException("WSM-02059");
    		PMMessageLogger.severeVersioningNotSupported(pme);
    		throw pme;
    	}
    }
	
	@Override
	public IAssertionTemplate createAssertionTemplate(IAssertionTemplate assertionTemplate)
			throws PolicyManagerException {
		// Stored as a new template (isUpdate false); the returned template is the one read back
		// from the stored artifact.
		IAssertionTemplate returnTemplate = changeAssertionTemplate(assertionTemplate,false);
		LOGGER.fine("Added assertion template " + returnTemplate.getName() + " to datastore");
		return returnTemplate;
	}
	
	@Override
	public String createAssertionTemplateFromString(String assertionTemplateStr) throws PolicyManagerException {
		// Parses the string, stores the template as new and serializes the stored template. A null
		// result gives null. Runtime exceptions are logged under WSM-02127 and rethrown.
		LOGGER.entering(CLASSNAME, "createAssertionTemplateFromString");
		try{
		IAssertionTemplate assertionTemplate = PolicyMgrUtil.convertStrToAT(assertionTemplateStr, false);
		IAssertionTemplate returnTemplate = createAssertionTemplate(assertionTemplate);
    	if (null != returnTemplate) {
    		LOGGER.fine("Added assertion template " + returnTemplate.getName() + " to datastore");
    		String templateToReturn = PolicyMgrUtil.convertATToStr(returnTemplate);
    		return templateToReturn;
    	} else {
    		LOGGER.fine("Failed to add assertion template returning null");
    		return null;
    	}
		}catch(RuntimeException re){
			PMMessageLogger.warningException("WSM-02127", re);
			throw re;
		}
		finally{
			LOGGER.exiting(CLASSNAME, "createAssertionTemplateFromString");
		}
	}

	@Override
	public java.util.List<String> createPoliciesFromString(List<String> polStrList) throws PolicyManagerException {
		// The transaction check runs first, so an unsupported store throws WSM-02136 even for
		// empty input. Otherwise null or empty input returns null.
		LOGGER.entering(CLASSNAME, "createPoliciesFromString");
		try{			
			LOGGER.finest("Checking Transactionality support for bulk operations");
			checkTransactionality();
			LOGGER.finest("Transactionality supported for bulk operations - proceeding with creation of policies");
			LOGGER.finest("Checking if there are any policies to create");
			if( null == polStrList || 0 >= polStrList.size()){
				LOGGER.info("No Policies to create");
				return null;
			}
			// The list overload of createPolicy checks transactions again and stores the whole
			// batch in one call.
			List<IPolicy> policies = PolicyMgrUtil.convertStrsToPolicies(polStrList, false);
	    	List<IPolicy> createdPolicies = createPolicy(policies);
	    	LOGGER.finest("Successfully Created "+ createdPolicies.size() + " Policies!");
	    	List<String> createdPolsStr = PolicyMgrUtil.convertPoliciesToStrs(createdPolicies);
	    	return createdPolsStr;
		}catch(RuntimeException re){
			PMMessageLogger.warningException("WSM-02047", re);
			throw re;
		}
		finally{
			LOGGER.exiting(CLASSNAME, "createPoliciesFromString");
		}
	}

	@Override
	public IPolicy createPolicy(IPolicy policy) throws PolicyManagerException {
		// Single add with no transaction check, unlike the list overload.
		return changePolicy(policy,false);		
	}

	@Override
	public List<IPolicy> createPolicy(List<IPolicy> polList) throws PolicyManagerException {
		// Bulk add: throws WSM-02136 when unsupported, then stores all the policies in one call.
		checkTransactionality();
		return changePolicies(polList,false);
	}
	
	public String createPolicyFromString(String policyStr) throws PolicyManagerException {
		// Parses and stores one policy and serializes the stored version; null from the store
		// gives null.
		LOGGER.entering(CLASSNAME, "createPolicyFromString");
		try{
			IPolicy policy  = PolicyMgrUtil.convertStrToPolicy(policyStr, false);
			IPolicy returnPol = createPolicy(policy);
	    	if (null != returnPol) {
	    		LOGGER.fine("Added Policy " + returnPol.getPolicyName() + " to datastore");
	    		String polCreatedStr = PolicyMgrUtil.convertPolicyToStr(returnPol);
	    		return polCreatedStr;
	    	} else {
	    		LOGGER.fine("Could not add policy. Returning null Policy");
	    		LOGGER.exiting(CLASSNAME, "createPolicy");
	    		return null;
	    	}
    	}finally{
			LOGGER.exiting(CLASSNAME, "createPolicyFromString");
		}
	}

	@Override
	public void deleteAllAssertionTemplates() throws PolicyManagerException {
		// Throws when transactions are unsupported, then removes everything under
		// "/assertiontemplates" in one prefix delete. A failure becomes WSM-02009.
		checkTransactionality();
		try {
			deleteResources("/assertiontemplates", false);
		} catch(MDSAccessException e) {
			PMMessageLogger.apiSevereDeleteAllAssertionTemplatesFailed(e);
			throw new PolicyManagerException("WSM-02009", e);
		}
	}

    @Override
    public void deleteAllAttachments() throws PolicyManagerException {
    	// Unlike the other delete-all methods, this returns quietly when transactions are
    	// unsupported. A store failure becomes WSM-02117.
    	LOGGER.entering(CLASSNAME, "deleteAllAttachments");
    	if(!areTransactionsSupported())
    		return;

        try {
            deleteResources("/policyAttachments", false);
        } catch (MDSAccessException e) {
            throw new PolicyManagerException("WSM-02117", e);
        }
        LOGGER.exiting(CLASSNAME, "deleteAllAttachments");

    }



	@Override
	public void deleteAllPolicies() throws PolicyManagerException {
		// Policies are deleted before attachments, both by prefix. Either failure becomes
		// WSM-02010, and if the attachment step fails, the policies are already gone.
		checkTransactionality();

		try {
			deleteResources ("/policies", true);
			deleteResources ("/policyAttachments", false);
		} catch (MDSAccessException e) {
			PMMessageLogger.apiSevereDeleteAllPoliciesFailed(e);
			throw new PolicyManagerException("WSM-02010", e);
		}
		
	}

	@Override
	public void deleteAssertionTemplate(IAssertionTemplate assertionTemplate)
			throws PolicyManagerException {
		deleteAssertionTemplate(assertionTemplate.getName());
	}
	
	@Override
	public void deleteAssertionTemplate(String templateName) throws PolicyManagerException {
		// Blank names are rejected with WSM-02103. Otherwise the normalized name is appended to
		// "/assertiontemplates", and that single resource is deleted without the timestamp flag. A
		// store failure becomes WSM-02011 naming the template.
		LOGGER.entering(CLASSNAME, "deleteAssertionTemplate");
		if (null != templateName && 0 < templateName.trim().length()) {
			try {
				String qualifiedName = "/assertiontemplates"+MDSQueryUtil.normalizePathString(templateName);
				deleteResource(qualifiedName,false);
			} catch (MDSAccessException e) {
				PMMessageLogger.apiSevereAssertionTemplateDeleteFailed(templateName,e);
				throw new PolicyManagerException("WSM-02011",
						new Object[] { templateName }, e);
			}
		}else{
			PMMessageLogger.warningEmptyAssertionName();
			throw new PolicyManagerException("WSM-02103");
		}
		LOGGER.exiting(CLASSNAME, "deleteAssertionTemplate");
	}

	@Override
	public void deleteAssertionTemplates(List<String> assertionTemplateNames)
			throws PolicyManagerException {
		// After the transaction check, null and empty names are dropped. Names are not trimmed, so
		// "  " is kept. The rest become "/assertiontemplates" paths and are deleted together
		// without ignoring missing ones; a failure becomes WSM-02009.
		checkTransactionality();
		
		List<String> qualifiedNameList = new ArrayList<String>();
		for(String atName : assertionTemplateNames){
			if(null != atName && 0 < atName.length() ){
				qualifiedNameList.add("/assertiontemplates"+MDSQueryUtil.normalizePathString(atName));
			}
		}
		try {
			deleteResourcesList(qualifiedNameList, false,false);
		} catch(MDSAccessException e){
			PMMessageLogger.apiSevereBulkAssertionTemplatesDeletionFailed(assertionTemplateNames, e);
			throw new PolicyManagerException("WSM-02009", e);
		}

	}

	@Override
	public void deleteAssertionTemplateString(String assertionTemplateStr) throws PolicyManagerException {
		LOGGER.entering(CLASSNAME, "deleteAssertionTemplateString");
		try{
			// A null string is rejected with WSM-02103 before parsing. After parsing, only the
			// template's name is used for the delete.
			if (null == assertionTemplateStr){
				PMMessageLogger.warningEmptyAssertionName();
				throw new PolicyManagerException("WSM-02103");
			}
			IAssertionTemplate at = PolicyMgrUtil.convertStrToAT(assertionTemplateStr, false);
			deleteAssertionTemplate(at.getName());
			LOGGER.fine("Successfully deleted the Assertion Template:"+at.getName());
		}catch(RuntimeException re){
			PMMessageLogger.warningException("WSM-02011", re);
			throw re;
		}
		finally{
			LOGGER.exiting(CLASSNAME, "deleteAssertionTemplateString");
		}
	}


	@Override
	public void deleteAssertionTemplateVersions(String assertionTemplateName,
			List<Long> versionNumbers) throws PolicyManagerException {
		// Each version is deleted on its own, and a failed version is only logged. The call
		// therefore returns normally even when every deletion fails. Null or blank names throw
		// WSM-02103.
		checkVersioningSupport();
		if (null != assertionTemplateName && 0 < assertionTemplateName.trim().length()) {
			String qualifiedName = "/assertiontemplates"+MDSQueryUtil.normalizePathString(assertionTemplateName);
			for(long atVersion : versionNumbers) {
				try {
					deleteVersion(qualifiedName, atVersion,false);
				} catch (PolicyManagerException pme) {
					LOGGER.warning("Failed to delete Assertion Template version" + atVersion + " for assertion template" + assertionTemplateName);
				}
			}
		} else {
			throw new PolicyManagerException("WSM-02103");
		}
	}

	@Override
    public IPolicySubjectAttachmentResult deleteAttachmentEntries(IPolicySubject polSubject, List<IPolicyReference> polRefs)
            throws PolicyManagerException {
		// Returns null when unsupported; otherwise it removes the subject and runs validation on
		// what remains.
		if(!areTransactionsSupported())
			return null;
		return deleteAttachmentEntries(polSubject, polRefs, true, false);
	}
	
	private IPolicySubjectAttachmentResult deleteAttachmentEntries(IPolicySubject polSubject, List<IPolicyReference> polRefs,boolean runPolSubjVal, boolean isPartialMatch)
            throws PolicyManagerException {
		
		// Removes one subject from the attachment of each referenced policy, using the reference's
		// URI as the attachment name. Each reference is recorded as success or ignore; this path
		// never reports fail. Removal comes first, so the later validation reads what is still
		// attached to the pattern.
		LOGGER.entering(CLASSNAME, "deleteAttachmentEntries");
		
		IPolicySubjectAttachmentResult subjectResult = null;

		// Same empty-input rule as the add path: an empty result and no store access.
		if((null == polRefs) || (null == polSubject) || (null == polSubject.getResourcePattern()) || 
				(0 >= polSubject.getResourcePattern().trim().length()) || (0>= polRefs.size())) {
			subjectResult = new PolicySubjectAttachmentResult(new ArrayList<IPolicyAttachmentResult>(), new ArrayList<IValidationError>());
		
			return subjectResult;		
		}
		
		String resourcePattern = polSubject.getResourcePattern();
		List<IPolicyAttachmentResult> refsStatus = new ArrayList<IPolicyAttachmentResult>();
		// For each policy name, try to remove the policy subject from its
		// attachment. If the removal fails or the name is empty, the
		// reference is marked as ignored and we continue to the next
		String attachmentName;
		List<IPolicySubject> patternList = new ArrayList<IPolicySubject>();
		patternList.add(polSubject);
		for (IPolicyReference ref : polRefs) {
			attachmentName = ref.getPolicyURI();
			// A null or blank URI cannot name an attachment, so that reference is marked ignore
			// without a store call.
			if(null != attachmentName && 0 < attachmentName.trim().length()){			
				try {
					removeAttachmentEntries(attachmentName,patternList,isPartialMatch);
					IPolicyAttachmentResult result = new PolicyAttachmentResult(resourcePattern, ref,IPolicyAttachmentResult.ATTACHMENT_STATUS_ENUM.success);
					refsStatus.add(result);
				} catch (PolicyManagerException pme) {
					IPolicyAttachmentResult result = new PolicyAttachmentResult(resourcePattern, ref,IPolicyAttachmentResult.ATTACHMENT_STATUS_ENUM.ignore);
					refsStatus.add(result);
				}
			}else{
				IPolicyAttachmentResult result = new PolicyAttachmentResult(resourcePattern, ref,IPolicyAttachmentResult.ATTACHMENT_STATUS_ENUM.ignore);
				refsStatus.add(result);
			}			
		}
		if(runPolSubjVal){
			List<IPolicy> policies = getQueryService().getPoliciesForResource(resourcePattern);
			List<IPolicyReference> policyRefs = getQueryService().getPolicyReferencesForResource(resourcePattern);		
			List<IValidationError> validationErrors = PolicySubjectValidatorUtil.validate(polSubject, policyRefs, policies);
			subjectResult = new PolicySubjectAttachmentResult(refsStatus, validationErrors);
		}else{
			subjectResult = new PolicySubjectAttachmentResult(refsStatus, new ArrayList<IValidationError>());	
		}
		
		LOGGER.exiting(CLASSNAME, "deleteAttachmentEntries");
		return subjectResult;		
	}
	
    /**
	 * @param policySubject resources for which the attachment entries to be deleted
     * @throws PolicyManagerException if the deletion fails 
	 */
    @Override
    public void deleteAttachmentEntries(List<String> policySubject) throws PolicyManagerException {
    	// Looks up the references for several patterns at once and removes each pattern from those
    	// attachments, without validation. A key ending in "%" is treated as a prefix: "app/%"
    	// becomes "app/" with partial matching, which removes every stored subject starting with
    	// "app/".
    	if(!areTransactionsSupported())
    		return;
    	LOGGER.entering(CLASSNAME, "deleteAttachmentEntries");
    	QueryService qs = getQueryService();
    	
    	Map<String, List<IPolicyReference>> polRefs = qs.getPolicyReferencesForResource(policySubject);
    	
    	for (Map.Entry<String, List<IPolicyReference>> entry : polRefs.entrySet()) {
    		
    		String policySubjectString = entry.getKey();
    		boolean isPartialMatch =policySubjectString.endsWith("%");
    		if(isPartialMatch){
    			int endIndex = policySubjectString.length();
    			policySubjectString = policySubjectString.substring(0, (endIndex-1));
    		}
    		
    		IPolicySubject polSubject = new PolicySubject(policySubjectString);
    		// Validation is off here, and the partial-match flag is passed down to
    		// removeAttachmentEntries.
    		deleteAttachmentEntries(polSubject, entry.getValue(),false, isPartialMatch);
    	}
    	
    	
        LOGGER.exiting(CLASSNAME, "deleteAttachmentEntries");

    }
    
    

    @Override
    public void deleteAttachmentEntries(String resourcePattern) throws PolicyManagerException {
    	// Removes a pattern from every attachment that references it. It goes through the public
    	// overload, which checks transactions again and runs validation.
    	if(!areTransactionsSupported())
    		return;
        LOGGER.entering(CLASSNAME, "deleteAttachmentEntries");
        QueryService qs = getQueryService();
        List<IPolicyReference> polRefs = qs.getPolicyReferencesForResource(resourcePattern);
        IPolicySubject polSubject = new PolicySubject(resourcePattern);
        deleteAttachmentEntries(polSubject, polRefs);      
        
        
        LOGGER.exiting(CLASSNAME, "deleteAttachmentEntries");
    }

	
	@Override
	public IPolicySubjectAttachmentResultStr deleteAttachmentEntriesForPolSubjectString(String polSubjectStr, List<String> polRefsStr) 
				throws PolicyManagerException {
		// Calls the private variant directly, so this path skips the transaction check but still
		// validates. The result is turned into its string form.
		LOGGER.entering(CLASSNAME, "deleteAttachmentEntriesAsString");
		try{
			List<IPolicyReference> polRefs = PolicyMgrUtil.convertStrsToPolRefs(polRefsStr);
			IPolicySubject polSubject = PolicyMgrUtil.convertStrToPolicySubject(polSubjectStr);
			IPolicySubjectAttachmentResult result = deleteAttachmentEntries(polSubject, polRefs,true, false);
			return PolicyMgrUtil.convertPolicySubjectAttachmentResultToStr(result);
		}
		finally{
			LOGGER.exiting(CLASSNAME, "deleteAttachmentEntriesAsString");
		}	
	}
		
	@Override
	public List<IPolicyAttachmentResultStr> deleteAttachmentEntriesForResourcePattern(String resourcePattern,
			List<String> polRefStrs) throws PolicyManagerException  {
		// No transaction check and no validation; only the per-reference statuses are returned, as
		// strings.
		LOGGER.entering(CLASSNAME, "deleteAttachmentEntriesString");
		try{
			IPolicySubject polSubject = new PolicySubject(resourcePattern);
			List<IPolicyReference> polRefs = PolicyMgrUtil.convertStrsToPolRefs(polRefStrs);
			IPolicySubjectAttachmentResult result = deleteAttachmentEntries(polSubject, polRefs,false,false);
			List<IPolicyAttachmentResult> results = result.getAttachmentResults();
			List<IPolicyAttachmentResultStr> polAttmtStrs = PolicyMgrUtil.convertPolicyAttachmentResultsToStrs(results);
			return polAttmtStrs;
		}finally{
			LOGGER.exiting(CLASSNAME, "deleteAttachmentEntriesString");
		}
	}

	@Override
	public void deletePolicies(List<String> polNameList)
			throws PolicyManagerException {
		// Null and empty names are skipped. Policies are deleted first, with the timestamp flag,
		// and a failure there becomes WSM-02008 naming the list. Attachments with the same names
		// are then deleted without the flag, and a failure there is only logged.
		checkTransactionality();
		
		List<String> qualifiedNameList = new ArrayList<String>();
		List<String> attachmentNameList = new ArrayList<String>();
		for(String polName : polNameList){

			if(null != polName && 0 < polName.length()){
				qualifiedNameList.add("/policies"+MDSQueryUtil.normalizePathString(polName));
				attachmentNameList.add("/policyAttachments"+MDSQueryUtil.normalizePathString(polName));
			}
		}
		try {
			deleteResourcesList(qualifiedNameList, true,false);
		} catch (MDSAccessException e) {
			PMMessageLogger.apiSevereBulkPoliciesDeletionFailed(polNameList, e);
		        throw new PolicyManagerException(
				        "WSM-02008", new Object[] { 
				                polNameList }, e);
		}
		try {
			 deleteResourcesList(attachmentNameList, false,false);
		} catch (MDSAccessException e) {
			LOGGER.fine("Failed to delete policy attachment ");
			LOGGER.fine("Most likely no policy attachment exists for policy being deleted");
		}
	}

	@Override
	public void deletePolicy(IPolicy policy) throws PolicyManagerException {
		// A null policy throws WSM-02102; otherwise the policy is deleted by its name.
		if(null == policy)
			throw new PolicyManagerException("WSM-02102");
		deletePolicy(policy.getPolicyName());
	}
    
    @Override
    public void deletePolicy(String policyName) throws PolicyManagerException {
    	// Only null and "" are rejected, so " " passes. The policy is deleted first, then its
    	// attachment, both with the timestamp flag. A failure on the attachment is logged and
    	// ignored.
    	LOGGER.entering(CLASSNAME, "deletePolicy");
        if (policyName != null && !policyName.equals("")) {
			String qualifiedName;
			try {
				qualifiedName = "/policies"+MDSQueryUtil.normalizePathString(policyName);
				deleteResource(qualifiedName,true);
			} catch (MDSAccessException e) {
				PMMessageLogger.apiSeverePolicyDeleteFailed(policyName, e);
			        throw new PolicyManagerException(
					        "WSM-02012", new Object[] { 
					                policyName }, e);
			}
	            qualifiedName = "/policyAttachments"+MDSQueryUtil.normalizePathString(policyName);
			try {
				deleteResource(qualifiedName,true);
			} catch (MDSAccessException e) {
				LOGGER.fine("Failed to delete policy attachment " + qualifiedName);
				LOGGER.fine("Most likely no policy attachment exists for policy being deleted");
			}
    	}else{
    		PMMessageLogger.warningEmptyPolicyName();
    		throw new PolicyManagerException("WSM-02102");
    	}
    	LOGGER.exiting(CLASSNAME, "deletePolicy");
    }
    
	@Override
	public void deletePolicyString(String policyStr) throws PolicyManagerException {
		LOGGER.entering(CLASSNAME, "deletePolicyString");
		try{
			// A null string is rejected with WSM-02102 before parsing. Only the parsed policy's
			// name drives the delete.
			if (null == policyStr){
				PMMessageLogger.warningEmptyPolicyName();
				throw new PolicyManagerException("WSM-02102");
			}
			IPolicy pol = PolicyMgrUtil.convertStrToPolicy(policyStr,false);
			deletePolicy(pol.getPolicyName());
			LOGGER.fine("Successfully deleted the policy:"+pol.getPolicyName());
		}catch(RuntimeException re){
			PMMessageLogger.warningException("WSM-02012", re);
			throw re;
		}
		finally{
			LOGGER.exiting(CLASSNAME, "deletePolicyString");
		}	
	}

	@Override
	public void deletePolicyVersions(String policyName,List<Long> versionNumbers)
			throws PolicyManagerException {
		// Works like the template variant, but with the timestamp flag set. A failed version is
		// only logged, and null or blank names throw WSM-02102.
		checkVersioningSupport();
		if (null != policyName && 0 < policyName.trim().length()) {
			String qualifiedName = "/policies"+MDSQueryUtil.normalizePathString(policyName);
			for(long polVersion : versionNumbers) {
				try {
					deleteVersion(qualifiedName, polVersion,true);
				} catch (PolicyManagerException pme) {
					LOGGER.warning("Failed to delete policy version" + polVersion + " for policy" + policyName);
				}
			}
		} else {
			PMMessageLogger.warningEmptyPolicyName();
    		throw new PolicyManagerException("WSM-02102");
		}
	}

	private void deleteVersion(String qualifiedName, long version, boolean updateTimestamp)
	throws PolicyManagerException {
		// Deletes one version by passing -1 as fromVersion to deleteVersions, and wraps any store
		// error.
		try {
			deleteVersions(qualifiedName, version, -1, updateTimestamp);
		} catch (MDSAccessException e) {
			throw new PolicyManagerException(e);
		}
	}
	
	/**
	 * Checks to see if policy with specified policy name exists
	 * in the data store.
	 * @param policyName
	 * @return true if policy exists, false if it does not exist
	 */
	protected boolean existPolicy(String policyName) {
		// Any lookup failure counts as "does not exist", the same as a null result.
		IPolicy pol =null;
		try{
			IQueryService queryServ = getQueryService();
			pol = queryServ.getPolicy(policyName);
		} catch (PolicyManagerException e) {
			return false;
		}

       	if (null == pol) {
    		return false;
    	} else {
    		return true;
    	}
	}
	
	/**
	 * Get creator user name
	 * @return creator user name
	 */
	protected String getCreator() {
		// Protected hook whose value getMdsAccessor pushes onto the accessor before every store
		// call, so an override takes effect on the next call. The base class returns null.
		return null;
	}

	private MDSAccessor getMdsAccessor() {
		mdsAccessor.setCreator(getCreator());
		return mdsAccessor;
	}

	private MDSArtifact getMDSArtifactForAT(IAssertionTemplate template) throws PolicyManagerException{
		// Template artifacts live under "/assertiontemplates" and carry the template's version
		// info to the store along with the document.
		String fqName =
		        PolicyManagerUtil.getFQName(template.getName(),
		                                        "/assertiontemplates");
		Document atDoc = null;
		try {
			atDoc = PolicyUtil.assertionTemplateToDoc(template,true);
		} catch (PolicyModelException e) {
			throw new PolicyManagerException(e);
		}
		IVersionInfo verInfo = template.getVersionInfo();
		return new MDSArtifact(fqName, atDoc, verInfo);
	}
	
	private MDSArtifact getMDSArtifactForPol(IPolicy policy) throws PolicyManagerException{
		// Policy artifacts live under "/policies" and carry the policy's own version info, which
		// the store receives with the document.
		String fqPolicyName = PolicyManagerUtil.getFQName(policy.getPolicyName(), "/policies");
		Document policyDoc = null;
		IVersionInfo verInfo = policy.getVersionInfo();
		try {
			policyDoc = PolicyUtil.policyToDoc(policy,true);
		} catch (PolicyModelException e) {
			throw new PolicyManagerException(e);
		}
		return new MDSArtifact(fqPolicyName, policyDoc, verInfo);
	}

    private QueryService getQueryService() {
        // Builds a new QueryService on each call from the same mdsConfig. Nothing is kept between
        // lookups in this class.
        QueryService qService = null;
        if(null == mdsConfig) {
            qService = new QueryService();
        } else
            qService = new QueryService(mdsConfig);
        return qService;
    }

    private void goSleep() {
        try {
            // An interrupt is recorded on the thread again rather than ending the retry. The
            // caller still retries, and with the flag set, later sleeps end at once.
            Thread.sleep(WAIT_BETWEEN_RETRIES);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
    
	/**
	 * Instantiates the MDS accessor used by this service.
	 */
	protected void init() {
		// A failed accessor creation is rethrown unchecked, so both constructors fail with
		// RuntimeException.
		try {
			setMdsAccessor(new MDSAccessor(false, mdsConfig));
		} catch (MDSAccessException e) {
			 throw new RuntimeException(e);
		}
	}

	@Override
	public IAssertionTemplate promoteAssertionTemplateToTip(String assertionTemplateName, long version) 
		throws PolicyManagerException {
		// Reads the old version, writes it as an update so it becomes the current one, then
		// deletes the old version number without the timestamp flag. Because the write comes
		// first, a failed write leaves the old version in place.
		checkVersioningSupport();
		IAssertionTemplate updatedAT = null;
		IQueryService querySrv = getQueryService();
		IAssertionTemplate at = querySrv.getAssertionTemplateVersion(assertionTemplateName,version);
		updatedAT = updateAssertionTemplate(at);
		String qualifiedName = "/assertiontemplates"+MDSQueryUtil.normalizePathString(assertionTemplateName);
		deleteVersion (qualifiedName,version, false);
		return updatedAT;
	}

	@Override
	public String promoteAssertionTemplateToTipString(String assertionTemplateName,
			long version) throws PolicyManagerException {
		// Runtime exceptions are logged under WSM-02053 and rethrown; the promoted template is
		// returned in string form.
		LOGGER.entering(CLASSNAME, "promoteAssertionTemplateToTipString");
		try{
			IAssertionTemplate promotedAT = promoteAssertionTemplateToTip(assertionTemplateName,version);
			String updatedAT = PolicyMgrUtil.convertATToStr(promotedAT);
			LOGGER.fine("Successfully promoted version:"+version+" to tip for assertion template:"+assertionTemplateName+". This is now the current/latest version");
			return updatedAT;
		}catch(RuntimeException re){
			PMMessageLogger.warningException("WSM-02053", re);
			throw re;
		}
		finally{
			LOGGER.exiting(CLASSNAME, "promoteAssertionTemplateToTipString");
		}
	}

	@Override
	public IPolicy promotePolicyToTip(String policyName, long version) 
		throws PolicyManagerException {
		// Same order as the template variant, but the old policy version is deleted with the
		// timestamp flag set.
		checkVersioningSupport();
		IPolicy updatedPol = null;
		IQueryService querySrv = getQueryService();
		IPolicy policy = querySrv.getPolicyVersion(policyName,version);
		updatedPol = updatePolicy(policy);
		String qualifiedName = "/policies"+MDSQueryUtil.normalizePathString(policyName);
		deleteVersion (qualifiedName,version, true);
		return updatedPol;
	}

	@Override
	public String promotePolicyToTipString(String policyName, long version) 
		throws PolicyManagerException {
		// Runtime exceptions are logged under WSM-02050 and rethrown; the promoted policy is
		// returned in string form.
		LOGGER.entering(CLASSNAME, "promotePolicyToTipString");
		try{
			IPolicy promotedPol = promotePolicyToTip(policyName,version);
			String updatedPol = PolicyMgrUtil.convertPolicyToStr(promotedPol);
			LOGGER.fine("Successfully promoted version:"+version+ " of policy:"+policyName+" to tip. This is now the latest version");
			return updatedPol;
		}catch(RuntimeException re){
			PMMessageLogger.warningException("WSM-02050", re);
			throw re;
		}
		finally{
			LOGGER.exiting(CLASSNAME, "promotePolicyToTipString");
		}	
	}

	/**
	 * @param attachmentName attachment name for which the policy subjects are to be removed
	 * @param resourcePatterns list of resources for which the policy subjects are to be removed
	 * @param isPartialMatch	boolean value indicating if wildcard entry is used, in which case an attempt to delete all matching entries has to be made.
     * @throws PolicyManagerException if the removal fails
	 */
	protected void removeAttachmentEntries(
	        String attachmentName, List<IPolicySubject> resourcePatterns,
	        boolean isPartialMatch)
			throws PolicyManagerException {
		// Reads the attachment on each pass and stops at once if there is none. Exact matching
		// removes the first subject whose pattern equals the given one; partial matching removes
		// every subject whose pattern starts with it. An emptied list deletes the attachment
		// document; otherwise the shorter list is written back as an update.
		LOGGER.entering(CLASSNAME, "removeAttachmentEntries");
		int retries = 0;
		while (true) {
			// get the attachment from the datastore
			IPolicyAttachment polAttachment = getQueryService().getAttachment(attachmentName);
			if (null == polAttachment)
				break;

			List<IPolicySubject> polSubjects = polAttachment.getPolicySubjectsObj();
						
			for (IPolicySubject subject : resourcePatterns) {
				// removes the matching one from the polSubjects list
				int removeIndex=-1;
				int len = polSubjects.size();
				for (int i=0; i<len; i++) {
					if (isPartialMatch) {
						// After a removal, i steps back and len shrinks, so the element that slid
						// into slot i is checked next. For example, ["a/x", "a/y", "b"] with
						// prefix "a/" leaves ["b"].
						if (polSubjects.get(i).getResourcePattern().startsWith(subject.getResourcePattern())){
							polSubjects.remove(i--);
							len--;
						}
					} else if (polSubjects.get(i).getResourcePattern().equals(subject.getResourcePattern())) {
						removeIndex = i;
						break;
					}
				}
				// Only set in exact mode; partial mode removed its matches inside the loop.
				if (removeIndex!=-1) {
					polSubjects.remove(removeIndex);
				}
			}			
			try {
				// if we removed them all, we delete the attachment document
				if (0 == polSubjects.size()) {
					String qualifiedName =
						"/policyAttachments"+MDSQueryUtil.normalizePathString(attachmentName);
					deleteResource(qualifiedName,false);
				} else {
					polAttachment.setPolicySubjectsObj(polSubjects);
					changeAttachment(polAttachment,true);
				}
			} catch (MDSAccessException e) {
				// Only deleteResource throws MDSAccessException here, and WSM-04517 from it sleeps
				// and rereads up to three more times. changeAttachment failures arrive as
				// PolicyManagerException and leave the method without a retry.
				if ("WSM-04517".equals(e.getErrorCode())
						&& RETRY_ATTEMPTS > retries++) {
					goSleep();
					continue;
				} 
				LOGGER.logp(Level.FINE,CLASSNAME,"removeAttachmentEntries","Failed to delete Policy Attachment " + attachmentName, e);
				throw new PolicyManagerException(e);
			}
			break;
		}
		LOGGER.exiting(CLASSNAME, "removeAttachmentEntries");
	}

	@Override
	public void removeAttachmentEntryString(String policyStr, List<String> resourcePatterns) 
		throws PolicyManagerException{
		// Uses the parsed policy's name as the attachment name and removes each pattern by exact
		// match. There is no transaction check. Runtime exceptions are logged under WSM-02052 and
		// rethrown.
		LOGGER.entering(CLASSNAME, "removeAttachmentEntryString");
		try{
			IPolicy pol = PolicyMgrUtil.convertStrToPolicy(policyStr, false);
			String attachmentName = pol.getPolicyName();
			IPolicySubject polSubject;
			List<IPolicySubject> polSubjects = new ArrayList<IPolicySubject>();
			for(String rp : resourcePatterns){
				polSubject = new PolicySubject(rp);
				polSubjects.add(polSubject);
			}
			LOGGER.fine("Trying to remove:" + resourcePatterns + " resources from policy attachment for policy:"+pol.getPolicyName());
			removeAttachmentEntries(attachmentName, polSubjects,false);
			LOGGER.fine("Successfully removed :" + resourcePatterns+" resources from policy attachment for policy:"+pol.getPolicyName());
		}catch(RuntimeException re){
			PMMessageLogger.warningException("WSM-02052", re);
			throw re;
		}
		finally{
			LOGGER.exiting(CLASSNAME, "removeAttachmentEntryString");
		}
	}

	private void setMdsAccessor(MDSAccessor mdsAccessor) {
		this.mdsAccessor = mdsAccessor;
	}

	@Override
	public IAssertionTemplate updateAssertionTemplate(
			IAssertionTemplate assertionTemplate) throws PolicyManagerException {
		// Stored with isUpdate true; the returned template is read back from the stored artifact.
		IAssertionTemplate returnTemplate = changeAssertionTemplate(assertionTemplate, true);
		LOGGER.fine("Updated assertion template "+returnTemplate.getName()+ " to datastore");
		return returnTemplate;
	}

	@Override
	public String updateAssertionTemplateFromString(String assertionTemplateStr) 
		throws PolicyManagerException {
		// Parses, updates and serializes the stored template. Runtime exceptions are logged under
		// WSM-02049 and rethrown.
		LOGGER.entering(CLASSNAME, "updateAssertionTemplate");
		try{
			IAssertionTemplate assertionTemplate = PolicyMgrUtil.convertStrToAT(assertionTemplateStr, false);
			IAssertionTemplate returnTemplate = updateAssertionTemplate(assertionTemplate);
			if (null != returnTemplate) {
				LOGGER.fine("Updated assertion template " + returnTemplate.getName() + " to datastore");
				String template = PolicyMgrUtil.convertATToStr(returnTemplate);
				return template;
			} else {
				LOGGER.fine("Failed to update assertion template returning null");
				return null;
			}			
		}
		catch(RuntimeException re){
			PMMessageLogger.warningException("WSM-02049", re);
			throw re;
		}
		finally{
			LOGGER.exiting(CLASSNAME, "updateAssertionTemplate");
		}		
	}

	@Override
	public IPolicySubjectAttachmentResult updateAttachmentEntries(
			IPolicySubject polSubject, List<IPolicyReference> polRefs)
			throws PolicyManagerException {
		// Returns null when unsupported; otherwise it replaces the entries with validation on.
		if(!areTransactionsSupported())
			return null;
		return updateAttachmentEntries(polSubject, polRefs, true);
	}
	
	@Override
	public IPolicySubjectAttachmentResult updateAttachmentEntries(
			IPolicySubject polSubject, List<IPolicyReference> polRefs, boolean runPolSubjVal)
			throws PolicyManagerException {
		// Replaces rather than merges: every attachment entry for the pattern is removed first,
		// then the given references are added. The delete is not undone if the add fails. A null
		// subject or pattern returns null without touching the store.
		LOGGER.entering(CLASSNAME, "updateAttachmentEntries");
        if((null != polSubject) && (null != polSubject.getResourcePattern())){
        	String resourcePattern = polSubject.getResourcePattern();
        	// This public delete checks transactions itself and runs its own validation before the
        	// add.
        	deleteAttachmentEntries(resourcePattern);
        	IPolicySubjectAttachmentResult result = addAttachmentEntries(polSubject, polRefs,runPolSubjVal);
            LOGGER.exiting(CLASSNAME, "updateAttachmentEntries");
            return result; 
        }
        
		return null;		
	}
	
	@Override
	public IPolicySubjectAttachmentResultStr updateAttachmentEntriesForPolSubject(String polSubjectStr,	
			List<String> polRefStrs) throws PolicyManagerException {
		
		// Validation is switched on for this overload.
		return updateAttachmentEntriesForPolSubject(polSubjectStr, polRefStrs, true);
	}
	

	@Override
	public IPolicySubjectAttachmentResultStr updateAttachmentEntriesForPolSubject(String polSubjectStr,	List<String> polRefStrs, boolean runPolSubjVal) throws PolicyManagerException {
		// Parses the strings; the only transaction check on this path is the one inside the delete
		// step.
		List<IPolicyReference> polRefs = PolicyMgrUtil.convertStrsToPolRefs(polRefStrs);
		IPolicySubject polSubject = PolicyMgrUtil.convertStrToPolicySubject(polSubjectStr);
		IPolicySubjectAttachmentResult result = updateAttachmentEntries(polSubject, polRefs,runPolSubjVal);
		return PolicyMgrUtil.convertPolicySubjectAttachmentResultToStr(result);
	}

	
	@Override
	public List<IPolicyAttachmentResultStr> updateAttachmentEntriesForResourcePattern(String resourcePattern,
			List<String> polRefStrs) throws PolicyManagerException {
		// Runs the replacement without validation and returns only the per-reference statuses, as
		// strings.
		LOGGER.entering(CLASSNAME, "updateAttachmentEntriesForResourcePattern");
		try{
			IPolicySubject polSubject = new PolicySubject(resourcePattern);
			List<IPolicyReference> polRefs = PolicyMgrUtil.convertStrsToPolRefs(polRefStrs);
			IPolicySubjectAttachmentResult result = updateAttachmentEntries(polSubject, polRefs,false);
			List<IPolicyAttachmentResult> results = result.getAttachmentResults();
	        return PolicyMgrUtil.convertPolicyAttachmentResultsToStrs(results);
		}
		finally{
			LOGGER.exiting(CLASSNAME, "updateAttachmentEntriesForResourcePattern");
		}
	}


	@Override
	public List<IPolicy> updatePolicies(List<IPolicy> policies)
			throws PolicyManagerException {
		// Bulk update: throws WSM-02136 when unsupported, then writes all policies in one call
		// with isUpdate true.
		checkTransactionality();
		return changePolicies(policies,true);
	}
	
	@Override
	public List<String> updatePoliciesFromString(List<String> policyStrs) throws PolicyManagerException{
		// The transaction check runs before the empty-input test, so an unsupported store throws
		// even for null input. Runtime exceptions are logged under WSM-02048 and rethrown.
		LOGGER.entering(CLASSNAME, "updatePoliciesFromString");
		try{
			checkTransactionality();
			if( null == policyStrs || 0 >= policyStrs.size()){
				LOGGER.fine("No policies to update");
				return null;
			}
			List<IPolicy> polsToUpdate = PolicyMgrUtil.convertStrsToPolicies(policyStrs, false);
			List<IPolicy> updatedPolicies = updatePolicies(polsToUpdate);
			LOGGER.fine("Successfully updated "+ updatedPolicies.size() + " policies");
			List<String> updatedPolsStr = PolicyMgrUtil.convertPoliciesToStrs(updatedPolicies);
			return updatedPolsStr;
		}catch(RuntimeException re){
			PMMessageLogger.warningException("WSM-02048", re);
			throw re;
		}
		finally{
			LOGGER.exiting(CLASSNAME, "updatePoliciesFromString");
		}		
	}

	@Override
	public IPolicy updatePolicy(IPolicy policy) throws PolicyManagerException {
		// Single update with no transaction check.
		return changePolicy(policy,true);
	}

	@Override
	public String updatePolicyFromString(String policyStr) throws PolicyManagerException {
		// Parses, updates and serializes the stored policy; null from the store gives null.
		// Runtime exceptions are logged under WSM-02107 and rethrown.
		LOGGER.entering(CLASSNAME, "updatePolicyFromString");
		try{
			IPolicy policy = PolicyMgrUtil.convertStrToPolicy(policyStr, false);
			IPolicy updatedPol = updatePolicy(policy);
			if (null != updatedPol) {
				LOGGER.fine("Updated Policy " + updatedPol.getPolicyName() + " to datastore");
				String updatedPolStr = PolicyMgrUtil.convertPolicyToStr(updatedPol);
				return updatedPolStr;
			} else {
				LOGGER.fine("Could not update policy. Update returning null Policy");
				return null;
			}
		}catch(RuntimeException re){
			PMMessageLogger.warningException("WSM-02107", re);
			throw re;
		}
		finally{
			LOGGER.exiting(CLASSNAME, "updatePolicyFromString");
		}	
	}

	/** Deletes a resource from the data store using the MDS
	 * @param qualifiedName resource name
	 * @throws MDSAccessException if the deletion fails
	 */
	private void deleteResource(final String qualifiedName, final boolean updateTimestamp) throws MDSAccessException {
        // With an executor, the checked exception comes from getCause; with doPrivileged, from
        // getException. Either way the MDSAccessException that run threw is rethrown. With no
        // executor and no security manager, the accessor is called directly.
        ActionExecutor actionExecutor = getActionExecutor();
        if (null != actionExecutor) {
            try {
                actionExecutor.execute(new PrivilegedExceptionAction<Object>() {
                    public Object run() throws MDSAccessException {
                        getMdsAccessor().deleteResource(qualifiedName, updateTimestamp);
                        return null;
                    }
                });
            } catch (PrivilegedActionException e) {
                Throwable actualException = e.getCause();
                throw (MDSAccessException)actualException;
            }

        } else {
            if (System.getSecurityManager() != null) {
                try {
                    AccessController.doPrivileged(new PrivilegedExceptionAction() {
                   public Object run() throws MDSAccessException {
                       getMdsAccessor().deleteResource(qualifiedName, updateTimestamp);
                        return null;
                    }
                   });
               } catch (PrivilegedActionException e) {
                    throw (MDSAccessException)e.getException();
               }
            } else {
                    getMdsAccessor().deleteResource(qualifiedName, updateTimestamp);
            }
        }		
	}


	/** Deletes multiple resources from the data store using the MDS
     * @param prefixFilter filter using which the resources need to be deleted
     * @throws MDSAccessException if the deletion fails
	 */
	private void deleteResources(final String prefixFilter, final boolean updateTimestamp) throws MDSAccessException {
        // Same three-path dispatch as deleteResource, but removes every resource under a path
        // prefix such as "/policies".
        ActionExecutor actionExecutor = getActionExecutor();
        if (null != actionExecutor) {
            try {
                actionExecutor.execute(new PrivilegedExceptionAction<Object>() {
                    public Object run() throws MDSAccessException {
                        getMdsAccessor().deleteResources(prefixFilter, updateTimestamp);
                        return null;
                    }
                });
            } catch (PrivilegedActionException e) {
                Throwable actualException = e.getCause();
                throw (MDSAccessException)actualException;
            }

        } else {
            if (System.getSecurityManager() != null) {
                try {
                    AccessController.doPrivileged(new PrivilegedExceptionAction() {
                   public Object run() throws MDSAccessException {
                       getMdsAccessor().deleteResources(prefixFilter, updateTimestamp);
                        return null;
                    }
                   });
               } catch (PrivilegedActionException e) {
                    throw (MDSAccessException)e.getException();
               }
            } else {
                    getMdsAccessor().deleteResources(prefixFilter, updateTimestamp);
            }
        }
	}

	/** bulk deletion of resources from the data store
	 * @param qualifiedNameList list of resources to be deleted
	 * @param updateTimestamp flag passed on to the MDS accessor for updating the timestamp
	 * @param ignoreNotExistError flag that indicates if the bulk deletion should ignore non-existent errors
	 * @throws MDSAccessException if the deletion fails
	 */
	private void deleteResourcesList(final List<String> qualifiedNameList, final boolean updateTimestamp,
	        final boolean ignoreNotExistError) throws MDSAccessException {
        // Same dispatch for a list of paths in one accessor call; ignoreNotExistError is passed
        // through unchanged, and every caller here passes false.
        ActionExecutor actionExecutor = getActionExecutor();
        if (null != actionExecutor) {
            try {
                actionExecutor.execute(new PrivilegedExceptionAction<Object>() {
                    public Object run() throws MDSAccessException {
                        getMdsAccessor().deleteResourcesList(qualifiedNameList, updateTimestamp, ignoreNotExistError);
                        return null;
                    }
                });
            } catch (PrivilegedActionException e) {
                Throwable actualException = e.getCause();
                throw (MDSAccessException)actualException;
            }

        } else {
            if (System.getSecurityManager() != null) {
                try {
                    AccessController.doPrivileged(new PrivilegedExceptionAction() {
                   public Object run() throws MDSAccessException {
                       getMdsAccessor().deleteResourcesList(qualifiedNameList, updateTimestamp, ignoreNotExistError);
                        return null;
                    }
                   });
               } catch (PrivilegedActionException e) {
                    throw (MDSAccessException)e.getException();
               }
            } else {
                    getMdsAccessor().deleteResourcesList(qualifiedNameList, updateTimestamp, ignoreNotExistError);
            }
        }
	}

	private void deleteVersions(final String qualifiedName, final long version, final long fromVersion,
	        final boolean updateTimestamp) throws MDSAccessException {
        // Same dispatch for removing versions; deleteVersion always passes -1 as fromVersion.
        ActionExecutor actionExecutor = getActionExecutor();
        if (null != actionExecutor) {
            try {
                actionExecutor.execute(new PrivilegedExceptionAction<Object>() {
                    public Object run() throws MDSAccessException {
                        getMdsAccessor().deleteVersions(qualifiedName, version, fromVersion, updateTimestamp);
                        return null;
                    }
                });
            } catch (PrivilegedActionException e) {
                Throwable actualException = e.getCause();
                throw (MDSAccessException)actualException;
            }

        } else {
            if (System.getSecurityManager() != null) {
                try {
                    AccessController.doPrivileged(new PrivilegedExceptionAction() {
                   public Object run() throws MDSAccessException {
                       getMdsAccessor().deleteVersions(qualifiedName, version, fromVersion, updateTimestamp);
                        return null;
                    }
                   });
               } catch (PrivilegedActionException e) {
                    throw (MDSAccessException)e.getException();
               }
            } else {
                    getMdsAccessor().deleteVersions(qualifiedName, version, fromVersion, updateTimestamp);
            }
        }
	}

	/** updates a single MDS resource
	 * @param mdsArtifact MDS artifact to be updated 
	 * @param isUpdate is the call made for updation
	 * @param updateTimestamp flag passed on to the MDS accessor for updating the timestamp
	 * @return updated MDSArtifact object 
	 * @throws MDSAccessException if the update fails
	 */
	private MDSArtifact updateDocument(final MDSArtifact mdsArtifact, 
			final boolean isUpdate, final boolean updateTimestamp) throws MDSAccessException {
        // Same dispatch, returning the artifact the accessor hands back. The cast is needed
        // because execute and doPrivileged return Object.
        ActionExecutor actionExecutor = getActionExecutor();
        if (null != actionExecutor) {
            MDSArtifact artifact = null;
            try {
               artifact =  (MDSArtifact)actionExecutor.execute(new PrivilegedExceptionAction<Object>() {
                    public MDSArtifact run() throws MDSAccessException {
                        return getMdsAccessor().updateDocument(mdsArtifact, isUpdate, updateTimestamp);
                    }
                });
               return artifact;
            } catch (PrivilegedActionException e) {
                Throwable actualException = e.getCause();
                throw (MDSAccessException)actualException;
            }
        } else {
            if (System.getSecurityManager() != null) {
                MDSArtifact artifact = null;
                try {
                    artifact =  (MDSArtifact)AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    public MDSArtifact run() throws MDSAccessException {
                        return getMdsAccessor().updateDocument(mdsArtifact, isUpdate, updateTimestamp);
                        }
                   });
                   return artifact;
               } catch (PrivilegedActionException e) {
                    throw (MDSAccessException)e.getException();
               }
            } else {
                    return getMdsAccessor().updateDocument(mdsArtifact, isUpdate, updateTimestamp);
            }
        }
	}

	/** updates a bunch of resources in the data store
	 * @param updateList MDS artifacts to be stored
	 * @param isUpdate is the call made for updation
	 * @param updateTimestamp flag passed on to the MDS accessor for updating the timestamp
	 * @return list of MDSArtifact objects that were updated 
	 * @throws MDSAccessException if the bulk update fails
	 */
	private List<MDSArtifact> updateDocuments(final List<MDSArtifact> updateList, 
			final boolean isUpdate, final boolean updateTimestamp) throws MDSAccessException {
        // Same dispatch for several artifacts written in one accessor call, returning the
        // accessor's list.
        ActionExecutor actionExecutor = getActionExecutor();
        if (null != actionExecutor) {
            List<MDSArtifact> artifactsList = null;
            try {
                 artifactsList = (List<MDSArtifact>) actionExecutor.execute(new PrivilegedExceptionAction<Object>() {
                public List<MDSArtifact> run() throws MDSAccessException {
                        return getMdsAccessor().updateDocuments(updateList, isUpdate, updateTimestamp);
                    }
                });
                return artifactsList;
            } catch (PrivilegedActionException e) {
                Throwable actualException = e.getCause();
                throw (MDSAccessException)actualException;
            }
        } else {
            if (System.getSecurityManager() != null) {
                List<MDSArtifact> artifactsList = null;
                try {
                    artifactsList =  (List<MDSArtifact>)AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    public List<MDSArtifact> run() throws MDSAccessException {
                        return getMdsAccessor().updateDocuments(updateList, isUpdate, updateTimestamp);
                       }
                   });
                   return artifactsList;
               } catch (PrivilegedActionException e) {
                    throw (MDSAccessException)e.getException();
               }
            } else {
                    return getMdsAccessor().updateDocuments(updateList, isUpdate, updateTimestamp);
            }
        }

	}

}
