/*
 * Declares runtime policy access that returns one IPolicySet built from subjects or references.
 */
package oracle.wsm.policymanager;

import java.util.Date;
import java.util.List;
import java.util.Map;

import oracle.wsm.policy.model.IPolicyReference;
import oracle.wsm.policy.model.IPolicySet;
import oracle.wsm.policy.model.IPolicySubject;

/**
 * Runtime access to policies: the policy set of subjects or references, and the store timestamp.
 */
public interface IPolicyAccessService
{
    /**
     * Keys are subjects, values their references; two booleans control attachment entries and
     * configs.
     */
    IPolicySet getPolicies(Map<IPolicySubject, List<IPolicyReference>> polSubjectPolRefMap,
                           boolean synchronizeAttachmentEntries, boolean includeConfigs)
        throws PolicyManagerException;

    IPolicySet getPoliciesByPolicyReferencesMap(List<IPolicyReference> polRefs, boolean includeConfigs)
        throws PolicyManagerException;

    Date getStoreTimestamp();

    /**
     * Every method except getStoreTimestamp throws PolicyManagerException.
     */
    void deleteAttachmentEntries(List<IPolicySubject> policySubject) throws PolicyManagerException;
}
