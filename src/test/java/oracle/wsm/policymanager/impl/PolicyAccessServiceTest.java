/*
 * Exercises PolicyAccessService against a temporary file-backed store. A QueryService and an
 * UpdateService are opened on the same directory, each through its own MDSConfig. Policies and one
 * attachment are seeded through UpdateService, then getPolicies runs with and without its
 * synchronising flag, and QueryService shows whether the stored attachments were rewritten. String
 * forms, lookups by reference list, bulk attachment deletion and a subject without a resource
 * pattern are covered too.
 */
package oracle.wsm.policymanager.impl;

import static oracle.wsm.policymanager.impl.QueryServiceTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.*;
import java.util.stream.Collectors;

import oracle.wsm.mds.MDSConfig;
import oracle.wsm.policy.model.*;
import oracle.wsm.policy.model.impl.*;
import oracle.wsm.policymanager.util.PolicyMgrUtil;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PolicyAccessServiceTest
{
    /**
     * Reduces a set to sorted "uri=name" strings so asserts do not depend on entry order; the set
     * must be a PolicySet or the cast fails.
     */
    static List<String> policies(IPolicySet set)
    {
        return ((PolicySet) set).getEntries().stream().map(e -> e.getPolicyReference().getPolicyURI() + "="
            + e.getPolicy().getPolicyName()).sorted().collect(Collectors.toList());
    }

    @Test
    void buildsPolicySetsAndSynchronisesAttachments(@TempDir Path dir) throws Exception
    {
        QueryService qs = new QueryService(new MDSConfig(dir.toString()));
        UpdateService us = new UpdateService(new MDSConfig(dir.toString()));
        us.createPoliciesFromString(List.of(seed("policies/" + SVC), seed("policies/" + MTOM)));
        us.addAttachmentEntries(new PolicySubject(RP2), refs(MTOM));
        PolicyAccessService pas = new PolicyAccessService(new MDSConfig(dir.toString()));
        Map<IPolicySubject, List<IPolicyReference>> bySubject =
            Map.of(new PolicySubject(RP), refs(SVC, "oracle/none"), new PolicySubject(RP2), refs(MTOM));
        // With the second argument false the stored attachments stay as they were, as the empty
        // result for RP below shows; the unknown oracle/none reference adds no entry, so two
        // remain.
        IPolicySet set = pas.getPolicies(bySubject, false, true);
        assertEquals(List.of(MTOM + "=" + MTOM, SVC + "=" + SVC), policies(set));
        assertEquals(pas.getStoreTimestamp(), ((PolicySet) set).getTimestamp());
        assertEquals(List.of(), qs.getPolicyReferencesForResource(RP));
        // Passing true writes each subject's references into the store, after which RP carries
        // SVC.
        assertEquals(2, policies(pas.getPolicies(bySubject, true, true)).size());
        assertEquals(List.of(SVC), uris(qs.getPolicyReferencesForResource(RP)));
        assertEquals(1, qs.getAttachment(MTOM).getPolicySubjectsObj().size());

        String subject = PolicyMgrUtil.convertPolicySubjectToStr(new PolicySubject(RP));
        List<String> mtomRef = PolicyMgrUtil.convertPolRefsToStrs(refs(MTOM));
        String setStr = pas.getPoliciesAsStrings(Map.of(subject, mtomRef), true, false);
        assertTrue(setStr.contains("OptimizedMimeSerialization") && !setStr.contains("UsernameToken"), setStr);
        assertEquals(List.of(MTOM), uris(qs.getPolicyReferencesForResource(RP)));
        assertEquals(List.of(SVC + "=" + SVC), policies(pas.getPoliciesByPolicyReferencesMap(refs(SVC, "oracle/none"), true)));
        assertTrue(pas.getPoliciesAsStringsByPolicyReferencesMap(mtomRef, true).contains("name=\"" + MTOM + "\""));

        // The sleep makes any timestamp change measurable, since a write inside the same clock
        // tick could otherwise go unnoticed.
        Date before = pas.getStoreTimestampAsDate();
        Thread.sleep(20);
        pas.deleteAttachmentEntries(List.of(new PolicySubject(RP), new PolicySubject(RP2)));
        assertEquals(List.of(), qs.getAttachments(null, null));
        assertEquals(before, pas.getStoreTimestamp(), "attachment writes leave the store timestamp");

        Map<IPolicySubject, List<IPolicyReference>> withoutPattern = new HashMap<>();
        // The null-pattern subject still contributes MTOM to the set, and the following assert
        // checks that RP was synchronised alongside it.
        withoutPattern.put(new PolicySubject(null), refs(MTOM));
        withoutPattern.put(new PolicySubject(RP), refs(SVC));
        assertEquals(List.of(MTOM + "=" + MTOM, SVC + "=" + SVC), policies(pas.getPolicies(withoutPattern, true, true)));
        assertEquals(List.of(SVC), uris(qs.getPolicyReferencesForResource(RP)), "the other subjects are synchronised");
    }
}
