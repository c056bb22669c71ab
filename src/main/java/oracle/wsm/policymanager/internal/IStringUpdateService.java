/*
 * Write-side contract in which policies, templates, subjects and references travel as strings. It
 * covers create, update and delete methods, promotion of a version to tip, and attachment edits
 * keyed either by a subject string or by a resource pattern. Every method declares
 * PolicyManagerException.
 */
package oracle.wsm.policymanager.internal;

import java.util.List;

import oracle.wsm.policymanager.PolicyManagerException;

/**
 * String (XML text) form of {@code IUpdateService}.
 */
public interface IStringUpdateService
{
    /**
     * Subject-keyed attachment methods return one IPolicySubjectAttachmentResultStr, whereas
     * resource-pattern-keyed ones return a list of IPolicyAttachmentResultStr.
     */
    IPolicySubjectAttachmentResultStr addAttachmentEntriesAsString(String polSubjectStr, List<String> polRefsStr)
        throws PolicyManagerException;

    List<IPolicyAttachmentResultStr> addAttachmentEntriesString(String resourcePattern, List<String> polRefStrs)
        throws PolicyManagerException;

    /**
     * Takes one policy string and several resource patterns and returns nothing;
     * removeAttachmentEntryString has the same shape.
     */
    void addAttachmentEntryForPolicyString(String policy, List<String> resourcePatterns) throws PolicyManagerException;

    String createAssertionTemplateFromString(String assertionTemplateStr) throws PolicyManagerException;

    List<String> createPoliciesFromString(List<String> polStrList) throws PolicyManagerException;

    String createPolicyFromString(String policyStr) throws PolicyManagerException;

    void deleteAssertionTemplateString(String assertionTemplateStr) throws PolicyManagerException;

    IPolicySubjectAttachmentResultStr deleteAttachmentEntriesForPolSubjectString(String polSubjectStr,
                                                                                 List<String> polRefsStr)
        throws PolicyManagerException;

    List<IPolicyAttachmentResultStr> deleteAttachmentEntriesForResourcePattern(String resourcePattern,
                                                                               List<String> polRefStrs)
        throws PolicyManagerException;

    void deletePolicyString(String policyStr) throws PolicyManagerException;

    /**
     * Promotion takes a name and a long version and returns a String, for templates and policies
     * alike.
     */
    String promoteAssertionTemplateToTipString(String assertionTemplateName, long version)
        throws PolicyManagerException;

    String promotePolicyToTipString(String policyName, long version) throws PolicyManagerException;

    void removeAttachmentEntryString(String policyStr, List<String> resourcePatterns) throws PolicyManagerException;

    String updateAssertionTemplateFromString(String assertionTemplateStr) throws PolicyManagerException;

    IPolicySubjectAttachmentResultStr updateAttachmentEntriesForPolSubject(String polSubjectStr,
                                                                           List<String> polRefStrs)
        throws PolicyManagerException;

    /**
     * Adds a runPolSubjVal flag to the two-argument form above.
     */
    IPolicySubjectAttachmentResultStr updateAttachmentEntriesForPolSubject(String polSubjectStr,
                                                                           List<String> polRefStrs,
                                                                           boolean runPolSubjVal)
        throws PolicyManagerException;

    List<IPolicyAttachmentResultStr> updateAttachmentEntriesForResourcePattern(String resourcePattern,
                                                                               List<String> polRefStrs)
        throws PolicyManagerException;

    /**
     * The list forms of create and update take and return List<String>; the single forms take and
     * return one String.
     */
    List<String> updatePoliciesFromString(List<String> policyStrs) throws PolicyManagerException;

    String updatePolicyFromString(String policyStr) throws PolicyManagerException;
}
