/*
 * Declares every write to policies, assertion templates and attachment entries; every method
 * throws PolicyManagerException. The add, delete and update methods for attachment entries that
 * take a subject and references return a per-reference result with validation errors, while the
 * other deletions return nothing.
 */
package oracle.wsm.policymanager;

import java.util.List;

import oracle.wsm.policy.model.IAssertionTemplate;
import oracle.wsm.policy.model.IPolicy;
import oracle.wsm.policy.model.IPolicyReference;
import oracle.wsm.policy.model.IPolicySubject;

/**
 * Creates, updates, versions and deletes policies and assertion templates, and maintains the attachment
 * entries that record which subjects use which policies.
 */
public interface IUpdateService
{
    /**
     * Same declaration as in IQueryService, so one implementation can satisfy both.
     */
    boolean areTransactionsSupported() throws PolicyManagerException;

    /**
     * Returns the outcome per reference instead of throwing for each failed reference.
     */
    IPolicySubjectAttachmentResult addAttachmentEntries(IPolicySubject polSubject, List<IPolicyReference> polRefs)
        throws PolicyManagerException;

    IAssertionTemplate createAssertionTemplate(IAssertionTemplate assertionTemplate) throws PolicyManagerException;

    /**
     * Single and list overloads return the created policy or policies.
     */
    IPolicy createPolicy(IPolicy policy) throws PolicyManagerException;

    List<IPolicy> createPolicy(List<IPolicy> polList) throws PolicyManagerException;

    void deleteAllAssertionTemplates() throws PolicyManagerException;

    void deleteAllAttachments() throws PolicyManagerException;

    void deleteAllPolicies() throws PolicyManagerException;

    /**
     * Templates can be deleted by object, by name or by a list of names.
     */
    void deleteAssertionTemplate(IAssertionTemplate assertionTemplate) throws PolicyManagerException;

    void deleteAssertionTemplate(String templateName) throws PolicyManagerException;

    void deleteAssertionTemplates(List<String> assertionTemplateNames) throws PolicyManagerException;

    /**
     * Deletes several versions given as a List of Long, while promotion takes one long.
     */
    void deleteAssertionTemplateVersions(String assertionTemplateName, List<Long> versionNumbers)
        throws PolicyManagerException;

    IPolicySubjectAttachmentResult deleteAttachmentEntries(IPolicySubject polSubject, List<IPolicyReference> polRefs)
        throws PolicyManagerException;

    /**
     * The list-of-strings and resource-pattern deletions below return no result object, unlike the
     * subject-and-references form.
     */
    void deleteAttachmentEntries(List<String> policySubject) throws PolicyManagerException;

    void deleteAttachmentEntries(String resourcePattern) throws PolicyManagerException;

    void deletePolicies(List<String> polNameList) throws PolicyManagerException;

    /**
     * Policies can be deleted by object, by name or by a list of names.
     */
    void deletePolicy(IPolicy policy) throws PolicyManagerException;

    void deletePolicy(String policyName) throws PolicyManagerException;

    void deletePolicyVersions(String policyName, List<Long> versionNumbers) throws PolicyManagerException;

    IAssertionTemplate promoteAssertionTemplateToTip(String assertionTemplateName, long version)
        throws PolicyManagerException;

    /**
     * Promotes one stored version and returns the policy.
     */
    IPolicy promotePolicyToTip(String policyName, long version) throws PolicyManagerException;

    IAssertionTemplate updateAssertionTemplate(IAssertionTemplate assertionTemplate) throws PolicyManagerException;

    /**
     * The two-argument form; the overload below adds runPolSubjVal.
     */
    IPolicySubjectAttachmentResult updateAttachmentEntries(IPolicySubject polSubject, List<IPolicyReference> polRefs)
        throws PolicyManagerException;

    /** With {@code runPolSubjVal} the result also lists the validation errors of the subject's policies. */
    IPolicySubjectAttachmentResult updateAttachmentEntries(IPolicySubject polSubject, List<IPolicyReference> polRefs,
                                                           boolean runPolSubjVal)
        throws PolicyManagerException;

    /**
     * Batch form of updatePolicy, returning the updated list.
     */
    List<IPolicy> updatePolicies(List<IPolicy> policies) throws PolicyManagerException;

    IPolicy updatePolicy(IPolicy policy) throws PolicyManagerException;
}
