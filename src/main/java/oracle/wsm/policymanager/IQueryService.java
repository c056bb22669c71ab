/*
 * Declares read-only lookups that return model objects and validation maps. Apart from three
 * timestamp and label getters, every method throws PolicyManagerException. Most policy lookups
 * take a path scope plus one filter, and searchPolicies combines several filters through a
 * SearchCriteria keyed by Attributes.
 */
package oracle.wsm.policymanager;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import oracle.wsm.policy.model.IAssertionTemplate;
import oracle.wsm.policy.model.IPolicy;
import oracle.wsm.policy.model.IPolicyAttachment;
import oracle.wsm.policy.model.IPolicyReference;
import oracle.wsm.policy.model.IPolicySubject;
import oracle.wsm.policy.util.ResourcePattern;
import oracle.wsm.policy.validation.IValidationError;

/**
 * Reads policies, assertion templates and policy attachments from the repository.
 */
public interface IQueryService
{
    /** Policy attributes usable in {@link SearchCriteria}. */
    enum Attributes
    {
        /**
         * These constants key the OR and AND maps of SearchCriteria; those are LinkedHashMaps, so
         * adding the same attribute twice replaces its value and insertion order is kept.
         */
        POLICY_ATTACHTO, POLICY_CATEGORY, POLICY_STATUS, POLICY_ID
    }

    /**
     * Throws PolicyManagerException, whereas IRepositoryInfo's isTransactionalitySupported throws
     * IOException; this interface does not extend IRepositoryInfo.
     */
    boolean areTransactionsSupported() throws PolicyManagerException;

    IAssertionTemplate getAssertionTemplate(String atName) throws PolicyManagerException;

    /**
     * Returns a list for a path, while getAssertionTemplate returns one template by name.
     */
    List<IAssertionTemplate> getAssertionTemplates(String atPath) throws PolicyManagerException;

    List<IAssertionTemplate> getAssertionTemplatesByCategory(String path, String category)
        throws PolicyManagerException;

    List<IAssertionTemplate> getAssertionTemplatesByQNameAndAttachTo(QName assertionQName, String attachTo)
        throws PolicyManagerException;

    /**
     * Versions are single longs here and in getPolicyVersion; the history methods return every
     * version as a list.
     */
    IAssertionTemplate getAssertionTemplateVersion(String assertionTemplateName, long version)
        throws PolicyManagerException;

    List<IAssertionTemplate> getAssertionTemplateVersionHistory(String templateName) throws PolicyManagerException;

    IPolicyAttachment getAttachment(String attachmentName) throws PolicyManagerException;

    /**
     * Attachments can be looked up by attachment name, by policy name, or listed by path and
     * policy ID.
     */
    IPolicyAttachment getAttachmentByPolicyName(String policyName) throws PolicyManagerException;

    List<IPolicyAttachment> getAttachments(String path, String policyId) throws PolicyManagerException;

    List<IPolicy> getPolicies(String path) throws PolicyManagerException;

    List<IPolicy> getPoliciesByAssertionQNameAndAttachTo(String path, QName assertionQName, String appliesTo)
        throws PolicyManagerException;

    /**
     * attachTo is a list here and in the category variant, but a single string in the QName and
     * smart-digest lookups.
     */
    List<IPolicy> getPoliciesByAttachTo(String path, List<String> attachToList) throws PolicyManagerException;

    List<IPolicy> getPoliciesByCategory(String path, String category) throws PolicyManagerException;

    List<IPolicy> getPoliciesByCategoryAndAttachTo(String path, String category, List<String> attachToList)
        throws PolicyManagerException;

    List<IPolicy> getPoliciesByID(String path, String policyID) throws PolicyManagerException;

    /**
     * References resolve either to a list or to a map from each reference to its policy; only the
     * plural forms take includeConfigs.
     */
    List<IPolicy> getPoliciesByPolicyReferenceList(List<IPolicyReference> polrefList) throws PolicyManagerException;

    Map<IPolicyReference, IPolicy> getPoliciesByPolicyReferenceMap(List<IPolicyReference> polrefList)
        throws PolicyManagerException;

    List<IPolicy> getPoliciesByPolicyReferences(List<IPolicyReference> polRefs, boolean includeConfigs)
        throws PolicyManagerException;

    Map<IPolicyReference, IPolicy> getPoliciesByPolicyReferencesMap(List<IPolicyReference> polRefs,
                                                                    boolean includeConfigs)
        throws PolicyManagerException;

    /**
     * Filters by the IPolicy.STATUS enum rather than a string.
     */
    List<IPolicy> getPoliciesByPolicyStatus(String path, IPolicy.STATUS status) throws PolicyManagerException;

    /**
     * Takes two QName/value pairs, while the overload below takes one.
     */
    List<IPolicy> getPoliciesBySmartDigestAndAttachTo(String path, QName smartDigest, String smartDigestValue,
                                                      QName smartDigests, String smartDigestsValue, String attachTo)
        throws PolicyManagerException;

    List<IPolicy> getPoliciesBySmartDigestAndAttachTo(String path, QName smartDigestQName, String smartDigestValue,
                                                      String attachTo)
        throws PolicyManagerException;

    List<IPolicy> getPoliciesForResource(String resourceName) throws PolicyManagerException;

    IPolicy getPolicy(String policyName) throws PolicyManagerException;

    /**
     * The one-argument getPolicy has no fetchAllConfigs flag.
     */
    IPolicy getPolicy(String policyName, boolean fetchAllConfigs) throws PolicyManagerException;

    IPolicy getPolicyByID(String path, String policyID) throws PolicyManagerException;

    /**
     * A list of subjects yields references keyed by subject string; the single-pattern overload
     * below returns one list.
     */
    Map<String, List<IPolicyReference>> getPolicyReferencesForResource(List<String> policySubject)
        throws PolicyManagerException;

    List<IPolicyReference> getPolicyReferencesForResource(String resourcePattern) throws PolicyManagerException;

    IPolicy getPolicyVersion(String policyName, long version) throws PolicyManagerException;

    List<IPolicy> getPolicyVersionHistory(String policyName) throws PolicyManagerException;

    /**
     * The three getters from here to getStoreTimestamp declare no exceptions.
     */
    Date getRepositoryCreationTimestamp();

    String getRepositorySeedLabel();

    Date getStoreTimestamp();

    List<IPolicy> searchPolicies(SearchCriteria searchCriteria) throws PolicyManagerException;

    /**
     * The three validators key their errors by policy, by subject and by ResourcePattern
     * respectively.
     */
    Map<IPolicy, List<IValidationError>> validatePolicies(List<IPolicy> policies) throws PolicyManagerException;

    Map<IPolicySubject, List<IValidationError>> validatePolicySubjects(
        Map<IPolicySubject, List<IPolicyReference>> polSubjectsToValidate)
        throws PolicyManagerException;

    Map<ResourcePattern, List<IValidationError>> validatePolicySets(
        Map<ResourcePattern, List<IPolicyReference>> polSetsToValidate)
        throws PolicyManagerException;
}
