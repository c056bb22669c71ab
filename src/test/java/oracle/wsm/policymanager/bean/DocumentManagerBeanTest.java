/*
 * Tests DocumentManagerBean over a repository in a fresh temporary folder before each test.
 * Documents are written either by type, which stores policy test/NAME under /policies/test/NAME,
 * or as a map from full document name to text. They are read back through search expressions in
 * which % is a wildcard and OR joins alternatives. The tests cover write modes, retrieval flags,
 * version handling, deletion blocked by recorded usage, write timestamps and reference validation.
 * The last test uses the default store named by a system property and a security manager, to show
 * which public calls are permission-checked.
 */
package oracle.wsm.policymanager.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.security.Permission;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.wsm.repository.mds.Repository;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class DocumentManagerBeanTest
{
    static final String NS = " xmlns:wsp='http://schemas.xmlsoap.org/ws/2004/09/policy'"
        + " xmlns:orawsp='http://schemas.oracle.com/ws/2006/01/policy'";
    static final String P1 = "/policies/test/p1", P2 = "/policies/test/p2";
    static final String SET = "/policysets/global/set1";

    @TempDir
    File home;
    DocumentManagerBean bean;

    /** The policy test/NAME with one assertion. */
    static String policy(String name, String category)
    {
        return "<wsp:Policy" + NS + " name='test/" + name + "' orawsp:category='" + category
            + "' orawsp:attachTo='binding.server'><orawsp:Assertion orawsp:name='a'/></wsp:Policy>";
    }

    /** A policy set using test/p1. */
    static String policySet(String status)
    {
        // attachTo is double-quoted because its expression holds single quotes. The set references
        // test/p1 with the given status, so p1 gains a recorded usage.
        return "<sca:policySet xmlns:sca='http://docs.oasis-open.org/ns/opencsa/sca/200912'"
            + " xmlns:wsp15='http://www.w3.org/ns/ws-policy' xmlns:orawsp='http://schemas.oracle.com/ws/2006/01/policy'"
            + " name='global/set1' appliesTo='ws-service()' attachTo=\"Domain('*')\" orawsp:status='enabled'>"
            + "<wsp15:PolicyReference URI='test/p1' orawsp:status='" + status + "' orawsp:category='security'/>"
            + "</sca:policySet>";
    }

    @BeforeEach
    void open() throws IOException
    {
        // The auditor is null, so no auditing takes place.
        bean = new DocumentManagerBean(new Repository(home, null));
    }

    void write(String type, String mode, String... documents) throws Exception
    {
        bean.writeDocuments(type, List.of(documents), mode);
    }

    @Test
    void writesListAndMapAndRetrievesByExpression() throws Exception
    {
        write("policies", "WRITE_NEW", policy("p1", "security"), policy("p2", "mtom"));
        Map<String, String> map = new HashMap<String, String>(Map.of("/policies/test/p3", policy("p3", "wsrm")));
        map.put("/contributions/msas/gw-seed-policies", "<c name='gw'/>"); // written as is, never retrieved
        bean.writeDocuments(map, "WRITE_ALWAYS");

        // Writes by type and by map land in the same store, and the /policies/% wildcard finds all
        // three policies.
        assertEquals(Set.of(P1, P2, "/policies/test/p3"), bean.retrieveDocumentNames("/policies/%"));
        assertEquals(Set.of("/contributions/msas/gw-seed-policies"), bean.retrieveDocumentNames("/contributions/%"));
        // The contribution's name is listed, but retrieving its content gives nothing.
        assertTrue(bean.retrieveDocuments("/contributions/%", null).isEmpty());
        Map<String, String> found = bean.retrieveDocuments(P1 + " OR /policies/test/p3 OR /policies/test/none", null);
        assertTrue(found.get(P1).contains("orawsp:category=\"security\""), found.get(P1));
        assertTrue(found.get("/policies/test/p3").contains("wsrm"));
        assertTrue(found.containsKey("/policies/test/none") && found.get("/policies/test/none") == null); // not found
        // An expression that is a bare top-level path with no wildcard is refused with a
        // ParseException.
        assertThrows(ParseException.class, () -> bean.retrieveDocumentNames("/policies"));
    }

    @Test
    void writeModesRefuseClashesAndSkipIdenticalRewrites() throws Exception
    {
        write("policies", "WRITE_NEW", policy("p1", "security"));

        // WRITE_NEW refuses a name that already exists, and WRITE_EXISTING refuses one that does
        // not. An unknown mode is an IllegalArgumentException rather than an IOException.
        assertMessage(IOException.class, "WSM-02311: Document " + P1, () -> write("policies", "WRITE_NEW", policy("p1", "x")));
        assertMessage(IOException.class, "WSM-02310: Document /policies/test/p2",
                      () -> write("policies", "WRITE_EXISTING", policy("p2", "x")));
        assertMessage(IllegalArgumentException.class, "WSM-02312: The write mode OVERWRITE",
                      () -> write("policies", "OVERWRITE", policy("p1", "x")));
        // Even WRITE_ALWAYS refuses the name test/1bad, with WSM-02309.
        assertMessage(IOException.class, "WSM-02309: Document /policies/test/1bad",
                      () -> write("policies", "WRITE_ALWAYS", policy("1bad", "x")));
        // a refused document aborts the whole write: p2 written before it is not kept
        assertThrows(IOException.class, () -> bean.writeDocuments(
            Map.of(P2, policy("p2", "mtom"), P1, policy("p1", "mtom")), "WRITE_NEW"));
        assertEquals(Set.of(P1), bean.retrieveDocumentNames("/policies/%"));

        // identical rewrites (whitespace and attribute order aside) are skipped; changed ones make a new version
        String same = "<wsp:Policy" + NS + " orawsp:attachTo='binding.server' orawsp:category='security'"
            + " name='test/p1'>\n  <orawsp:Assertion orawsp:name='a'/>\n</wsp:Policy>";
        write("policies", "WRITE_EXISTING", same);
        // retrieval-only attributes do not make a document differ
        Map<String, String> retrieved = bean.retrieveDocuments(P1, Map.of("version-info", "true"));
        bean.writeDocuments(retrieved, "WRITE_ALWAYS");
        assertEquals(1, bean.retrieveDocumentVersions(P1, null).get(P1).size());
        write("policies", "WRITE_EXISTING", policy("p1", "mtom"));
        assertEquals(2, bean.retrieveDocumentVersions(P1, null).get(P1).size());
        assertTrue(bean.retrieveDocuments(P1, null).get(P1).contains("mtom"));
    }

    @Test
    void retrievalFlags() throws Exception
    {
        write("policies", "WRITE_NEW", policy("p1", "security"));
        // The second write makes version 2 the tip, which the flags below describe.
        write("policies", "WRITE_ALWAYS", policy("p1", "mtom"));
        write("policysets", "WRITE_NEW", policySet("enabled"));

        String tip = bean.retrieveDocuments(P1, Map.of("version-info", "true", "subject-count", "true",
            "expand-attachTo", "true", "include-derived-attributes", "false")).get(P1);
        assertTrue(tip.contains("orawsp:category=\"mtom\""), tip);
        assertTrue(tip.contains("orawsp:versionNumber=\"2\""), tip);
        assertTrue(tip.contains("orawsp:versionCreator=\"default\""), tip);
        // The policy set written above references p1, which gives a subject count of 1.
        assertTrue(tip.contains("orawsp:subjectCount=\"1\""), tip);
        // expand-attachTo adds binding.any to the stored binding.server.
        assertTrue(tip.contains("orawsp:attachTo=\"binding.server, binding.any\""), tip);
        String old = bean.retrieveDocuments(P1, Map.of("version", "1")).get(P1);
        // Version 1 keeps the first content, and without version-info no version attributes are
        // added.
        assertTrue(old.contains("orawsp:category=\"security\"") && !old.contains("versionNumber"), old);

        String light = bean.retrieveDocuments(P1, Map.of("light-weight", "true")).get(P1);
        assertTrue(light.contains("mtom") && !light.contains("Assertion"), light);

        // since is compared with the document's time: 0 lets it through, and Long.MAX_VALUE
        // excludes it.
        assertTrue(bean.retrieveDocuments(P1, Map.of("since", "0")).containsKey(P1));
        assertFalse(bean.retrieveDocuments(P1, Map.of("since", String.valueOf(Long.MAX_VALUE))).containsKey(P1));
        assertThrows(NumberFormatException.class, () -> bean.retrieveDocuments(P1, Map.of("version", "x")));
        // An anonymous subclass turns versioning off for the same folder. For that bean only
        // version 1 exists, and it returns the tip.
        DocumentManagerBean unversioned = new DocumentManagerBean(new Repository(home, null)
        {
            @Override
            public boolean isVersioningSupported()
            {
                return false;
            }
        });
        Map<String, String> second = unversioned.retrieveDocuments(P1, Map.of("version", "2", "light-weight", "true"));
        assertTrue(second.containsKey(P1) && second.get(P1) == null, "a store without versions has only version 1");
        assertTrue(unversioned.retrieveDocuments(P1, Map.of("version", "1")).get(P1).contains("mtom"));

        assertEquals(Set.of(SET), bean.retrieveDocuments(SET, null).keySet());
        // expand-references adds the policies that the set references.
        assertEquals(Set.of(SET, P1), bean.retrieveDocuments(SET, Map.of("expand-references", "true")).keySet());

        // repositoryInfo() is a pseudo-name. Its content echoes the other parts of the expression
        // and the names they found.
        Map<String, String> info = bean.retrieveDocuments("repositoryInfo() OR /policysets/%", null);
        String repositoryInfo = info.get("repositoryInfo()");
        assertTrue(info.containsKey(SET) && repositoryInfo.contains("/policysets/%") && repositoryInfo.contains(SET));
    }

    @Test
    void versionsAreListedDeletedAndPromoted() throws Exception
    {
        write("policies", "WRITE_NEW", policy("p1", "security"));
        write("policies", "WRITE_ALWAYS", policy("p1", "mtom"));
        write("policies", "WRITE_ALWAYS", policy("p1", "wsrm"));

        Set<String> versions = bean.retrieveDocumentVersions(P1, null).get(P1);
        assertEquals(3, versions.size());
        // since works on the version list too, and an empty set is returned rather than no key.
        assertTrue(bean.retrieveDocumentVersions(P1, Map.of("since", "" + Long.MAX_VALUE)).get(P1).isEmpty());
        assertTrue(versions.stream().anyMatch(v -> v.contains("security") && v.contains("versionNumber=\"1\"")));

        bean.deleteDocumentVersion(P1, 2);
        versions = bean.retrieveDocumentVersions(P1, null).get(P1);
        assertEquals(2, versions.size());
        assertFalse(versions.stream().anyMatch(v -> v.contains("mtom")), versions.toString());
        // Deleting a version that is already gone throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> bean.deleteDocumentVersion(P1, 2));

        // Promoting version 1 adds a new tip with its content, so two remaining versions plus one
        // make three.
        bean.promoteDocumentToTip(P1, 1);
        assertTrue(bean.retrieveDocuments(P1, null).get(P1).contains("security"));
        assertEquals(3, bean.retrieveDocumentVersions(P1, null).get(P1).size());

        // Both calls need an expression that names exactly one document: an OR of two, or a
        // wildcard, is refused and leaves the versions as they were.
        assertMessage(IllegalArgumentException.class, "WSM-02314: The search expression " + P1 + " OR",
                      () -> bean.promoteDocumentToTip(P1 + " OR /policies/test/p2", 1));
        assertThrows(IllegalArgumentException.class, () -> bean.deleteDocumentVersion("/policies/%", 1));
        assertEquals(3, bean.retrieveDocumentVersions(P1, null).get(P1).size());
    }

    @Test
    void deleteKeepsPoliciesOtherDocumentsStillUse() throws Exception
    {
        write("policies", "WRITE_NEW", policy("p1", "security"), policy("p2", "mtom"));
        write("policysets", "WRITE_NEW", policySet("enabled"));

        bean.deleteDocuments(P2);
        assertEquals(Set.of(P1), bean.retrieveDocumentNames("/policies/%"));

        // The message names the document by its policy name, test/p1, without the /policies
        // prefix. The failed delete leaves p1 in place.
        assertMessage(IOException.class, "WSM-02301: Document test/p1", () -> bean.deleteDocuments(P1));
        assertEquals(Set.of(P1), bean.retrieveDocumentNames("/policies/%"));

        // deleting the policy set drops its usage records, after which the policy can go
        bean.deleteDocuments(SET);
        bean.deleteDocuments(P1);
        assertTrue(bean.retrieveDocumentNames("/policies/% OR /policysets/%").isEmpty());
    }

    @Test
    void repositoryPropertiesAndWriteTimestamp() throws Exception
    {
        assertTrue(bean.isTransactionalitySupported());
        assertTrue(bean.isVersioningSupported());

        write("policies", "WRITE_NEW", policy("p1", "security"));
        Date first = bean.getWriteTimestamp();
        Thread.sleep(20);
        assertEquals(first, bean.getWriteTimestamp());
        // writing a template is a silent update
        write("assertiontemplates", "WRITE_NEW", "<orawsp:AssertionTemplate" + NS
            + " name='test/t1' orawsp:category='security'/>");
        assertEquals(first, bean.getWriteTimestamp());
        // Rewriting a policy with new content is not silent and moves the timestamp forward.
        write("policies", "WRITE_ALWAYS", policy("p1", "mtom"));
        assertTrue(bean.getWriteTimestamp().after(first));
    }

    @Test
    void validationErrorsBlockOnlyAssembliesAndGatewayPolicies() throws Exception
    {
        write("policies", "WRITE_NEW", policy("p1", "security"));
        String ref = "<wsp:PolicyReference xmlns:wsp='http://schemas.xmlsoap.org/ws/2004/09/policy' URI='test/";
        write("assemblies", "WRITE_NEW", "<a:Assembly xmlns:a='urn:a' name='app/a1'>" + ref + "p1'/></a:Assembly>");
        // An assembly that references a policy that does not exist is refused, while the same
        // reference in a custom document is accepted.
        assertMessage(IOException.class, "WSM-02313: Document app/a2", () -> write("assemblies", "WRITE_NEW",
            "<a:Assembly xmlns:a='urn:a' name='app/a2'>" + ref + "none'/></a:Assembly>"));
        write("custom", "WRITE_NEW", "<c:Note xmlns:c='urn:c' name='notes/n1'>" + ref + "none'/></c:Note>");
        // a policy stored under another name is written there; a gateway policy is refused
        bean.writeDocuments(Map.of("/policies/test/p9", policy("p8", "mtom")), "WRITE_NEW");
        assertMessage(IOException.class, "WSM-02313: Document test/p7", () -> bean.writeDocuments(Map.of("/policies/test/p7",
            policy("p6", "mtom").replace(" name=", " orawsp:model='Gateway' name=")), "WRITE_NEW"));
        // Only documents that passed validation were stored: p9 and not p8 or p7, the first
        // assembly and not the second.
        assertEquals(Set.of(P1, "/policies/test/p9", "/assemblies/app/a1", "/custom/notes/n1"),
                     bean.retrieveDocumentNames("/%"));

        // the assembly's use of p1 is recorded: it counts as a subject and keeps p1 from deletion
        assertTrue(bean.retrieveDocuments(P1, Map.of("subject-count", "true")).get(P1).contains("subjectCount=\"1\""));
        assertThrows(IOException.class, () -> bean.deleteDocuments(P1));
    }

    @Test
    @SuppressWarnings("removal")
    void defaultStoreAndPermissionCheck() throws Throwable
    {
        // The no-argument beans open the default store, which this property points at the test
        // folder.
        withProperty("oracle.mds.home", home.getPath(), () -> {
            DocumentManagerBean documents = new DocumentManagerBean();
            UsageTrackerBean tracker = new UsageTrackerBean();
            documents.writeDocuments("policies", List.of(policy("p1", "security")), "WRITE_NEW");
            tracker.recordUsage("/SUBJECT_TYPE=WS_SERVICE/DOMAIN=d1", P1, null);
            // The override refuses only the two permission names and never delegates, so every
            // other check passes, including setSecurityManager(null) in the finally block.
            System.setSecurityManager(new SecurityManager()
            {
                @Override
                public void checkPermission(Permission permission)
                {
                    String name = permission.getName();
                    if (name.endsWith("Bean#writeDocuments[-]") || name.endsWith("Bean#retrieveDocumentUsage[-]"))
                    {
                        throw new SecurityException("refused " + permission);
                    }
                }
            });
            try
            {
                assertThrows(SecurityException.class,
                    () -> documents.writeDocuments("policies", List.of(policy("p2", "mtom")), "WRITE_NEW"));
                assertThrows(SecurityException.class, () -> tracker.retrieveDocumentUsage(P1));
                // retrieveDocumentUsageMap is not among the refused names, so it still returns the
                // one usage recorded above.
                assertEquals(1, tracker.retrieveDocumentUsageMap(P1).size());
                write("policies", "WRITE_NEW", policy("p2", "mtom")); // local: no check
            }
            finally
            {
                System.setSecurityManager(null);
            }
            // bean and the default-store beans use the same folder, so p2, written through bean,
            // is listed here too. Once the manager is removed, retrieveDocumentUsage works again.
            assertEquals(Set.of(P1, P2), documents.retrieveDocumentNames("/policies/%"));
            assertEquals(1, tracker.retrieveDocumentUsage(P1).size());
        });
    }

    static void assertMessage(Class<? extends Exception> type, String start, Executable call)
    {
        String message = assertThrows(type, call).getMessage();
        // Only the start of the message is compared, so the message code and the leading words are
        // checked.
        assertTrue(message.startsWith(start), message);
    }

    /** Runs the body with a system property set, then restores it. */
    static void withProperty(String key, String value, Executable body) throws Throwable
    {
        String previous = System.getProperty(key);
        System.setProperty(key, value);
        try
        {
            body.execute();
        }
        finally
        {
            // System.setProperty rejects a null value, so a property that was unset before is
            // cleared instead.
            if (previous == null)
            {
                System.clearProperty(key);
            }
            else
            {
                System.setProperty(key, previous);
            }
        }
    }
}
