/*
 * Policy retrieval working on text. One method takes a map from subject strings to lists of
 * reference strings, the other a flat list of reference strings; both return a single String, and
 * the timestamp getter declares no checked exception.
 */
package oracle.wsm.policymanager.internal;

import java.util.Date;
import java.util.List;
import java.util.Map;

import oracle.wsm.policymanager.PolicyManagerException;

/**
 * String (XML text) form of {@code IPolicyAccessService}.
 */
public interface IStringPolicyAccessService
{
    String getPoliciesAsStrings(Map<String, List<String>> polSubjectPolRefMap, boolean synchronizeAttachmentEntries,
                                boolean includeConfigs)
        throws PolicyManagerException;

    String getPoliciesAsStringsByPolicyReferencesMap(List<String> polRefStrs, boolean includeConfigs)
        throws PolicyManagerException;

    Date getStoreTimestampAsDate();
}
