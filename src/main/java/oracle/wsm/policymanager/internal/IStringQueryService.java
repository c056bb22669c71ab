/*
 * Read-side query contract that returns policies, assertion templates and attachments as strings,
 * looked up by name, path, category, attachTo values, ID, status, version, resource or reference.
 * Every method except getStoreTimestampAsDate declares PolicyManagerException.
 */
package oracle.wsm.policymanager.internal;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import oracle.wsm.policy.model.IPolicy;
import oracle.wsm.policy.model.IPolicyReference;
import oracle.wsm.policy.validation.IValidationError;
import oracle.wsm.policymanager.PolicyManagerException;
import oracle.wsm.policymanager.SearchCriteria;

/**
 * String (XML text) form of {@code IQueryService}.
 */
public interface IStringQueryService
{
    /**
     * Returns a primitive boolean, so a failure can only be reported through the exception, never
     * as a null.
     */
    boolean areTransactionsSupportedAsBooleanValue() throws PolicyManagerException;

    Date getStoreTimestampAsDate();

    String getAssertionTemplateAsString(String assertionTemplateName) throws PolicyManagerException;

    List<String> getAssertionTemplatesAsString(String path) throws PolicyManagerException;

    List<String> getAssertionTemplatesAsStringByCategory(String path, String category) throws PolicyManagerException;

    /**
     * Unlike the path-based template lookups, this one filters by an assertion QName together with
     * an appliesTo string.
     */
    List<String> getAssertionTemplatesAsStringByQNameAndAttachTo(QName assertionQName, String appliesTo)
        throws PolicyManagerException;

    /**
     * Version numbers are long values; the matching version-history methods return lists of
     * strings.
     */
    String getAssertionTemplateVersionAsString(String assertionTemplateName, long version)
        throws PolicyManagerException;

    List<String> getAssertionTemplateVersionHistoryAsString(String templateName) throws PolicyManagerException;

    String getAttachmentAsString(String attachmentName) throws PolicyManagerException;

    String getAttachmentAsStringByPolicyName(String policyName) throws PolicyManagerException;

    List<String> getAttachmentsAsString(String path, String policyId) throws PolicyManagerException;

    List<String> getPoliciesAsString(String path) throws PolicyManagerException;

    List<String> getPoliciesAsStringByAttachTo(String path, List<String> attachToList) throws PolicyManagerException;

    List<String> getPoliciesAsStringByCategory(String path, String category) throws PolicyManagerException;

    List<String> getPoliciesAsStringByCategoryAndAttachTo(String path, String category, List<String> attachToList)
        throws PolicyManagerException;

    List<String> getPoliciesAsStringByID(String path, String policyID) throws PolicyManagerException;

    /**
     * The list and map forms take the same reference strings and includeConfigs flag; the map form
     * returns String-to-String pairs instead of a list.
     */
    List<String> getPoliciesAsStringByPolicyReferences(List<String> polRefs, boolean includeConfigs)
        throws PolicyManagerException;

    Map<String, String> getPoliciesAsStringByPolicyReferencesMap(List<String> polRefs, boolean includeConfigs)
        throws PolicyManagerException;

    List<String> getPoliciesAsStringByPolicyStatus(String path, IPolicy.STATUS status) throws PolicyManagerException;

    List<String> getPoliciesAsStringForResource(String resourceName) throws PolicyManagerException;

    /**
     * Takes IPolicyReference objects and returns a map from them to IPolicy objects, while the
     * neighbouring ByPolicyReferences methods take and return strings.
     */
    Map<IPolicyReference, IPolicy> getPoliciesByPolicyReferencesMapObj(List<IPolicyReference> polRefs,
                                                                       boolean includeConfigs)
        throws PolicyManagerException;

    String getPolicyAsString(String policyName) throws PolicyManagerException;

    /**
     * Adds a fetchAllConfigs flag to the name lookup above.
     */
    String getPolicyAsString(String policyName, boolean fetchAllConfigs) throws PolicyManagerException;

    String getPolicyAsStringByID(String path, String policyID) throws PolicyManagerException;

    List<String> getPolicyReferencesAsStringForResource(String resourcePattern) throws PolicyManagerException;

    String getPolicyVersionAsString(String policyName, long version) throws PolicyManagerException;

    List<String> getPolicyVersionHistoryAsString(String policyName) throws PolicyManagerException;

    List<String> searchPoliciesAsString(SearchCriteria searchCriteria) throws PolicyManagerException;

    /**
     * Both validation methods return a map from String keys to lists of IValidationError; the
     * subject variant takes a map from strings to lists of strings.
     */
    Map<String, List<IValidationError>> validatePoliciesString(List<String> policyStrs) throws PolicyManagerException;

    Map<String, List<IValidationError>> validatePolicySubjectsString(Map<String, List<String>> polSubjectsToValidate)
        throws PolicyManagerException;
}
