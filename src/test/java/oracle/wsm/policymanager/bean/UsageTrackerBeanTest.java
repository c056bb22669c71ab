/*
 * Tests UsageTrackerBean, which records which documents and subjects use which policies, alongside
 * a DocumentManagerBean on the same repository. Before each test, two policies are written to a
 * fresh repository. The tests cover records made when policy sets and assemblies are written,
 * explicit recordUsage calls for subjects and documents, the refusal to delete a policy still in
 * use, and tracking turned off through a system property.
 */
package oracle.wsm.policymanager.bean;

import static oracle.wsm.policymanager.bean.DocumentManagerBeanTest.P1;
import static oracle.wsm.policymanager.bean.DocumentManagerBeanTest.P2;
import static oracle.wsm.policymanager.bean.DocumentManagerBeanTest.policy;
import static oracle.wsm.policymanager.bean.DocumentManagerBeanTest.policySet;
import static oracle.wsm.policymanager.bean.DocumentManagerBeanTest.withProperty;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.wsm.repository.mds.Repository;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UsageTrackerBeanTest
{
    /**
     * Subject in path form, as recordUsage takes it.
     */
    static final String SUBJECT = "/SUBJECT_TYPE=WS_SERVICE/DOMAIN=d1/SERVER=s1";
    /**
     * The same subject as a term map, the form that the retrieval methods take and return.
     */
    static final Map<String, String> SUBJECT_TERMS = Map.of("SUBJECT_TYPE", "WS_SERVICE", "DOMAIN", "d1", "SERVER", "s1");
    /**
     * Terms under which the policy set written by policySet, global/set1, is expected to appear as
     * a using document.
     */
    static final Map<String, String> SET_TERMS =
        Map.of("SUBJECT_TYPE", "DOCUMENT", "DOCUMENTTYPE", "policysets", "DOCUMENTURI", "global/set1");

    @TempDir
    File home;
    DocumentManagerBean documents;
    UsageTrackerBean tracker;

    @BeforeEach
    void open() throws Exception
    {
        // Each test gets its own temporary directory, so records never carry over between tests.
        Repository repository = new Repository(home, null);
        documents = new DocumentManagerBean(repository);
        tracker = new UsageTrackerBean(repository);
        documents.writeDocuments("policies", List.of(policy("p1", "security"), policy("p2", "mtom")), "WRITE_NEW");
    }

    @Test
    void writingPolicySetRecordsThePoliciesItUses() throws Exception
    {
        documents.writeDocuments("policysets", List.of(policySet("disabled")), "WRITE_NEW");
        // One write is expected to show up in both directions, with the status given to the set.
        assertEquals(Map.of(SET_TERMS, "disabled"), tracker.retrieveDocumentUsageMap(P1));
        assertEquals(Map.of(P1, "disabled"), tracker.retrieveDocumentsUsedMap(SET_TERMS));

        // rewriting the set with another status updates the record instead of adding one
        documents.writeDocuments("policysets", List.of(policySet("enabled")), "WRITE_ALWAYS");
        assertEquals(Map.of(SET_TERMS, "enabled"), tracker.retrieveDocumentUsageMap(P1));
        assertEquals(Set.of(SET_TERMS), tracker.retrieveDocumentUsage(P1));
        assertTrue(tracker.retrieveDocumentUsage(P2).isEmpty());
    }

    @Test
    void recordsSubjectUsageWithStatuses() throws Exception
    {
        // Map keys are statuses and values are documents; "DISABLED" is expected back in lower
        // case as "disabled".
        tracker.recordUsage(SUBJECT, Map.of("enabled", P1, "DISABLED", P2), null);
        assertEquals(Map.of(P1, "enabled", P2, "disabled"),
                     tracker.retrieveDocumentsUsedMap(SUBJECT_TERMS));
        // Used documents are joined with " OR ", in no fixed order.
        String used = tracker.retrieveDocumentsUsed(SUBJECT_TERMS);
        assertTrue(used.equals(P1 + " OR " + P2)
            || used.equals(P2 + " OR " + P1), used);
        assertEquals(Map.of(SUBJECT_TERMS, "disabled"), tracker.retrieveDocumentUsageMap(P2));

        // recording again replaces the subject's list: p2 is dropped, p1 keeps one entry with the new status
        tracker.recordUsage(SUBJECT, P1, null);
        assertEquals(Map.of(P1, "unknown"), tracker.retrieveDocumentsUsedMap(SUBJECT_TERMS));
        assertTrue(tracker.retrieveDocumentUsageMap(P2).isEmpty());

        // a narrower subject is another subject; an empty record removes the subject and those under it, not d10
        String server2 = "/SUBJECT_TYPE=WS_SERVICE/DOMAIN=d1/SERVER=s2";
        tracker.recordUsage(server2, P1, null);
        tracker.recordUsage("/SUBJECT_TYPE=WS_SERVICE/DOMAIN=d10", P1, null);
        // Three separate records: d1/s1, d1/s2 and d10.
        assertEquals(3, tracker.retrieveDocumentUsage(P1).size());
        // Matching follows path segments rather than string prefixes, so d1/s1 and d1/s2 go while
        // d10 stays; afterwards the used list is an empty string.
        tracker.recordUsage("/SUBJECT_TYPE=WS_SERVICE/DOMAIN=d1", Map.of(), null);
        assertEquals(Set.of(Map.of("SUBJECT_TYPE", "WS_SERVICE", "DOMAIN", "d10")), tracker.retrieveDocumentUsage(P1));
        assertEquals("", tracker.retrieveDocumentsUsed(SUBJECT_TERMS));

        // a policy used by subjects only can be deleted, and its usage records go with it
        tracker.recordUsage(SUBJECT, P2, null);
        // Usage by subjects alone does not block deleting P2.
        documents.deleteDocuments(P2);
        assertTrue(tracker.retrieveDocumentsUsedMap(SUBJECT_TERMS).isEmpty());
    }

    @Test
    void recordsDocumentUsage() throws Exception
    {
        // Document form: the using document's path and an " OR " list of used policies, with no
        // statuses.
        tracker.recordUsage("/policysets/global/set1", P1 + " OR " + P2);
        assertEquals(Map.of(P1, "unknown", P2, "unknown"),
                     tracker.retrieveDocumentsUsedMap(SET_TERMS));
        assertEquals(Map.of(SET_TERMS, "unknown"), tracker.retrieveDocumentUsageMap(P1));

        // A record naming P2 blocks its deletion until the record is cleared with an empty list.
        assertThrows(IOException.class, () -> documents.deleteDocuments(P2));
        tracker.recordUsage("/policysets/global/set1", "");
        assertTrue(tracker.retrieveDocumentsUsedMap(SET_TERMS).isEmpty());

        assertThrows(IllegalArgumentException.class, () -> tracker.recordUsage(null, P1));
        // Retrieval takes one document name, not a pattern.
        assertThrows(IllegalArgumentException.class, () -> tracker.retrieveDocumentUsage("/policies/test/%"));
    }

    @Test
    void deletingByAttributeOrPatternKeepsTheRecordsOfDocumentsThatStay() throws Exception
    {
        String ref = "<wsp:PolicyReference xmlns:wsp='http://schemas.xmlsoap.org/ws/2004/09/policy' URI='test/";
        documents.writeDocuments("assemblies", List.of(
            "<a:Assembly xmlns:a='urn:a' name='keep/a1'>" + ref + "p1'/></a:Assembly>",
            "<a:Assembly xmlns:a='urn:a' name='junk/a2'>" + ref + "p2'/></a:Assembly>"), "WRITE_NEW");
        // p3 is the only policy with the wsaddr category.
        documents.writeDocuments("policies", List.of(policy("p3", "wsaddr")), "WRITE_NEW");

        // The category filter removes only p3, and deleting junk/% removes only junk/a2, so the
        // record of keep/a1 survives and still blocks deleting P1.
        documents.deleteDocuments(
            "/policies/test/% AND attr({http://schemas.oracle.com/ws/2006/01/policy}category,EQUALS,'wsaddr')");
        documents.deleteDocuments("/assemblies/junk/%");
        Map<String, String> keep = Map.of("SUBJECT_TYPE", "DOCUMENT", "DOCUMENTTYPE", "assemblies", "DOCUMENTURI", "keep/a1");
        assertEquals(Map.of(keep, "unknown"), tracker.retrieveDocumentUsageMap(P1));
        assertThrows(IOException.class, () -> documents.deleteDocuments(P1));
        documents.deleteDocuments(P2); // junk/a2's record went with it
        assertEquals(Set.of(P1, "/assemblies/keep/a1"), documents.retrieveDocumentNames("/policies/% OR /assemblies/%"));
    }

    @Test
    void trackingOffWhenPropertyIsFalse() throws Throwable
    {
        // While the property is "false", neither policy set writes nor explicit recordUsage calls
        // leave records.
        withProperty(AbstractBean.WSM_USAGE_TRACKING, "false", () -> {
            documents.writeDocuments("policysets", List.of(policySet("enabled")), "WRITE_NEW");
            tracker.recordUsage(SUBJECT, P2, null);
            tracker.recordUsage("/policysets/global/x", P2);
            assertTrue(tracker.retrieveDocumentsUsedMap(SUBJECT_TERMS).isEmpty());
        });
        assertTrue(tracker.retrieveDocumentUsage(P1).isEmpty());
        assertTrue(tracker.retrieveDocumentUsage(P2).isEmpty());
        // The set written while tracking was off left no record on P1, so P1 can be deleted.
        documents.deleteDocuments(P1); // not held by the set: nothing was recorded
        assertEquals(Set.of(P2), documents.retrieveDocumentNames("/policies/%"));
    }
}
