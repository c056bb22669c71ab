/*
 * Tests QueryService lookups against a temporary store that each test fills through UpdateService
 * with three seed policies and one assertion template from the classpath. The constants and
 * helpers seed, code, refs, uris and names are shared with other test classes through static
 * import. Results are compared as sorted URI or name lists so store ordering does not matter.
 * Covered are policy and template searches, reference resolution, criteria searches, validation,
 * store timestamps, error codes and sharing the store with DocumentManagerBean.
 */
package oracle.wsm.policymanager.impl;

import static oracle.wsm.policymanager.IQueryService.Attributes.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.*;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import oracle.wsm.mds.MDSConfig;
import oracle.wsm.policy.model.*;
import oracle.wsm.policy.model.impl.*;
import oracle.wsm.policy.util.ResourcePattern;
import oracle.wsm.policy.validation.IValidationError;
import oracle.wsm.policymanager.PolicyManagerException;
import oracle.wsm.policymanager.SearchCriteria;
import oracle.wsm.policymanager.bean.DocumentManagerBean;
import oracle.wsm.policymanager.util.PolicyMgrUtil;
import oracle.wsm.repository.mds.Repository;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class QueryServiceTest
{
    /**
     * RP2 differs from RP only in its APPLICATION value, b instead of a, giving a second subject
     * under the same domain and server.
     */
    static final String SVC = "oracle/wss_username_token_service_policy", CLI = "oracle/wss_username_token_client_policy",
        MTOM = "oracle/wsmtom_policy", AT = "oracle/wss_username_token_template",
        RP = "/SUBJECT_TYPE=WS_SERVICE/DOMAIN=d/SERVER=s/APPLICATION=a", RP2 = RP.replace("=a", "=b");
    /**
     * The UsernameToken assertion name found in both username-token policies and the seeded
     * template.
     */
    static final QName UT = new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "UsernameToken");

    /**
     * JUnit gives each test a fresh directory, so fill() always starts from an empty store.
     */
    @TempDir
    Path dir;
    QueryService qs;
    UpdateService us;

    /**
     * Reads a resource under /META-INF/ as UTF-8 text; path is relative, for example "policies/" +
     * SVC.
     */
    static String seed(String path) throws Exception
    {
        try (InputStream in = QueryServiceTest.class.getResourceAsStream("/META-INF/" + path)) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /**
     * Returns the error code of the PolicyManagerException the call must throw; the test fails on
     * no exception or another type.
     */
    static String code(Executable call)
    {
        return assertThrows(PolicyManagerException.class, call).getErrorCode();
    }

    static List<IPolicyReference> refs(String... uris)
    {
        // The type witness makes the mapped stream yield IPolicyReference, matching the service
        // signatures.
        return Arrays.stream(uris).<IPolicyReference>map(PolicyReference::new).collect(Collectors.toList());
    }

    static List<String> uris(List<IPolicyReference> refs)
    {
        return refs.stream().map(IPolicyReference::getPolicyURI).sorted().collect(Collectors.toList());
    }

    static List<String> names(List<IPolicy> policies)
    {
        return policies.stream().map(IPolicy::getPolicyName).sorted().collect(Collectors.toList());
    }

    @BeforeEach
    void fill() throws Exception
    {
        // Both services open their own MDSConfig on the same directory, so writes through us are
        // visible to qs.
        qs = new QueryService(new MDSConfig(dir.toString()));
        us = new UpdateService(new MDSConfig(dir.toString()));
        us.createPoliciesFromString(List.of(seed("policies/" + SVC), seed("policies/" + CLI), seed("policies/" + MTOM)));
        us.createAssertionTemplateFromString(seed("assertiontemplates/" + AT));
    }

    @Test
    void findsPoliciesByNameIdFolderCategoryAttachToStatusQNameAndDigest() throws Exception
    {
        // Changing the status from enabled to disabled makes MTOM the only disabled policy, which
        // the status queries below rely on.
        us.updatePolicyFromString(seed("policies/" + MTOM).replace("\"enabled\"", "\"disabled\""));
        assertEquals("binding.server", qs.getPolicy(SVC).getAttachTo());
        assertTrue(qs.getPolicyAsString(SVC, true).contains("UsernameToken"));
        // The ID lookup takes a folder in slashes and a local ID; a null folder still finds MTOM.
        assertTrue(qs.getPolicyAsStringByID("/oracle/", "wsmtom_policy").contains("OptimizedMimeSerialization"));
        assertEquals(List.of(MTOM), names(qs.getPoliciesByID(null, "wsmtom_policy")));
        // All three seeded policies live under oracle, while folder other holds none.
        assertEquals(List.of(3, 0), List.of(qs.getPoliciesAsString("oracle").size(), qs.getPolicies("other").size()));
        assertEquals(List.of(MTOM), names(qs.getPoliciesByCategory(null, "mtom")));
        assertEquals(2, qs.getPoliciesAsStringByCategory("oracle", "security").size());
        // MTOM and SVC match binding.server, and two policies match binding.client or binding.any.
        assertEquals(List.of(MTOM, SVC), names(qs.getPoliciesByAttachTo(null, List.of("binding.server"))));
        assertEquals(2, qs.getPoliciesAsStringByAttachTo(null, List.of("binding.client", "binding.any")).size());
        assertEquals(List.of(CLI), names(qs.getPoliciesByCategoryAndAttachTo(null, "security", List.of("binding.client"))));
        assertEquals(List.of(MTOM), names(qs.getPoliciesByPolicyStatus(null, IPolicy.STATUS.disabled)));
        assertEquals(List.of(2, 0), List.of(qs.getPoliciesAsStringByPolicyStatus(null, IPolicy.STATUS.enabled).size(),
                                            qs.getPoliciesAsStringByPolicyStatus("other", IPolicy.STATUS.enabled).size()));
        assertEquals(List.of(CLI, SVC), names(qs.getPoliciesByAssertionQNameAndAttachTo("oracle", UT, null)));
        assertEquals(List.of(CLI), names(qs.getPoliciesByAssertionQNameAndAttachTo(null, UT, "binding.client")));
        // Digest lookups match the value together with attachTo, so the same digest under
        // binding.server finds nothing; the longer overload adds a second attribute name and value
        // that picks out MTOM.
        QName digest = IPolicy.smartDigestAttrQName;
        assertEquals(List.of(CLI), names(qs.getPoliciesBySmartDigestAndAttachTo(null, digest, "-132551437", "binding.client")));
        assertEquals(List.of(), qs.getPoliciesBySmartDigestAndAttachTo(null, digest, "-132551437", "binding.server"));
        assertEquals(List.of(MTOM), names(qs.getPoliciesBySmartDigestAndAttachTo(null, digest, "1",
            IPolicy.oracleSmartDigestAttrQName, "2001846470", "binding.server")));
    }

    @Test
    void resolvesPolicyReferencesAsListAndMap() throws Exception
    {
        // oracle/none does not exist: the map form drops it, while
        // getPoliciesByPolicyReferenceList fails with WSM-02106.
        List<IPolicyReference> refs = refs(SVC, "oracle/none");
        Map<IPolicyReference, IPolicy> map = qs.getPoliciesByPolicyReferencesMapObj(refs, true);
        assertEquals(Set.of(refs.get(0)), map.keySet());
        assertEquals(SVC, map.get(refs.get(0)).getPolicyName());
        assertEquals(List.of(SVC), names(qs.getPoliciesByPolicyReferences(refs.subList(0, 1), false)));
        assertEquals("WSM-02106", code(() -> qs.getPoliciesByPolicyReferenceList(refs)));
        // Reference strings are serialised PolicyReference elements as PolicyMgrUtil produces
        // them.
        List<String> mtomRef = PolicyMgrUtil.convertPolRefsToStrs(refs(MTOM));
        assertTrue(qs.getPoliciesAsStringByPolicyReferences(mtomRef, false).get(0).contains("wsmtom_policy"));
        Map<String, String> strMap = qs.getPoliciesAsStringByPolicyReferencesMap(mtomRef, false);
        assertEquals(MTOM, PolicyMgrUtil.convertStrToPolicy(strMap.values().iterator().next(), false).getPolicyName());
    }

    @Test
    void searchesPoliciesWithCriteria() throws Exception
    {
        // Attaching SVC gives it a subject count of 1 for the fetchSubjectCount check below.
        us.addAttachmentEntries(new PolicySubject(RP), refs(SVC));
        SearchCriteria sc = new SearchCriteria();
        // An empty criteria object matches every policy.
        assertEquals(3, qs.searchPolicies(sc).size());
        // The two OR criteria match MTOM by category and CLI by ID.
        sc.addOrCriterion(POLICY_CATEGORY, "mtom");
        sc.addOrCriterion(POLICY_ID, "wss_username_token_client_policy");
        assertEquals(List.of(MTOM, CLI), names(qs.searchPolicies(sc)));
        // The AND criterion on binding.server empties the result until expandAttachTo is set,
        // after which MTOM satisfies it.
        sc.addAndCriterion(POLICY_ATTACHTO, "binding.server");
        assertEquals(0, qs.searchPoliciesAsString(sc).size());
        sc.setExpandAttachTo(true);
        assertEquals(List.of(MTOM), names(qs.searchPolicies(sc)));
        // With orFinalResult all three policies come back; slim fetching leaves assertions empty,
        // and the subject count reflects the one SVC attachment.
        sc.setOrFinalResult(true);
        sc.setFetchSubjectCount(true);
        sc.setFetchSlimPolicies(true);
        List<IPolicy> found = qs.searchPolicies(sc);
        assertEquals(List.of(MTOM, CLI, SVC), names(found));
        for (IPolicy p : found)
        {
            assertEquals(SVC.equals(p.getPolicyName()) ? 1 : 0, ((Policy) p).getSubjectCount());
            assertTrue(p.getAssertions().isEmpty());
        }
        // A whitespace-only criterion value is rejected with WSM-02105.
        SearchCriteria blank = new SearchCriteria();
        blank.addAndCriterion(POLICY_STATUS, " ");
        assertEquals("WSM-02105", code(() -> qs.searchPolicies(blank)));
    }

    @Test
    void findsAssertionTemplatesByNameFolderCategoryAndQName() throws Exception
    {
        // A second template derived from the seed: moved to folder other, category management,
        // attachTo binding.client.
        us.createAssertionTemplateFromString(seed("assertiontemplates/" + AT).replace(AT, "other/t2")
            .replace("\"security\"", "\"management\"").replace("binding.any", "binding.client"));
        assertEquals("binding.any", qs.getAssertionTemplate(AT).getAttachTo());
        assertTrue(qs.getAssertionTemplateAsString("other/t2").contains("management"));
        assertEquals(2, qs.getAssertionTemplates(null).size());
        assertEquals(1, qs.getAssertionTemplatesAsString("other").size());
        assertEquals("other/t2", qs.getAssertionTemplatesByCategory(null, "management").get(0).getName());
        assertEquals(1, qs.getAssertionTemplatesAsStringByCategory("oracle", "security").size());
        // Both templates carry UsernameToken; with binding.server the first result is AT, whose
        // attachTo is binding.any.
        assertEquals(2, qs.getAssertionTemplatesAsStringByQNameAndAttachTo(UT, null).size());
        assertEquals(AT, qs.getAssertionTemplatesByQNameAndAttachTo(UT, "binding.server").get(0).getName());
    }

    @Test
    void validatesPoliciesSubjectsAndPolicySets() throws Exception
    {
        IPolicy good = qs.getPolicy(SVC);
        // An unknown category value gives one validation error, while the stored SVC gives none.
        IPolicy bad = PolicyMgrUtil.convertStrToPolicy(seed("policies/" + MTOM).replace("\"mtom\"", "\"bogus\""), false);
        Map<IPolicy, List<IValidationError>> errors = qs.validatePolicies(List.of(good, bad));
        assertEquals(List.of(0, 1), List.of(errors.get(good).size(), errors.get(bad).size()));
        String svc = seed("policies/" + SVC);
        assertEquals(List.of(), qs.validatePoliciesString(List.of(svc)).get(svc));
        PolicySubject subject = new PolicySubject(RP);
        // SVC and CLI on one subject give two errors and SVC alone none; validatePolicySets gives
        // two for a resource pattern.
        assertEquals(2, qs.validatePolicySubjects(Map.of(subject, refs(SVC, CLI))).get(subject).size());
        assertEquals(List.of(), qs.validatePolicySubjects(Map.of(subject, refs(SVC))).get(subject));
        ResourcePattern pattern = new ResourcePattern(RP);
        assertEquals(2, qs.validatePolicySets(Map.of(pattern, refs(SVC, CLI))).get(pattern).size());
        // A service policy on an APPLICATION subject yields an error whose English message starts
        // with WSM-01775.
        String app = PolicyMgrUtil.convertPolicySubjectToStr(new PolicySubject("/SUBJECT_TYPE=APPLICATION/DOMAIN=d"));
        assertTrue(qs.validatePolicySubjectsString(Map.of(app, PolicyMgrUtil.convertPolRefsToStrs(refs(SVC)))).get(app)
            .get(0).getErrorMessage(Locale.ENGLISH).startsWith("WSM-01775"));
    }

    @Test
    void reportsStoreTimestampsSeedLabelAndTransactions() throws Exception
    {
        // Creation time must be set and no later than the store timestamp; the deletion after the
        // sleep advances only the store timestamp.
        Date created = qs.getRepositoryCreationTimestamp();
        Date before = qs.getStoreTimestamp();
        assertTrue(created != null && !created.after(before));
        Thread.sleep(20);
        us.deletePolicy(MTOM);
        assertTrue(qs.getStoreTimestampAsDate().after(before));
        assertEquals(created, qs.getRepositoryCreationTimestamp());
        assertNotNull(qs.getRepositorySeedLabel());
        assertTrue(qs.areTransactionsSupported() && qs.areTransactionsSupportedAsBooleanValue());
    }

    @Test
    void rejectsBadNamesAndMissingDocuments() throws Exception
    {
        // A blank name and one containing the % wildcard are both rejected with WSM-02102.
        for (String name : new String[] { " ", "oracle/%" })
            assertEquals("WSM-02102", code(() -> qs.getPolicy(name)));
        assertEquals("WSM-02106", code(() -> qs.getPolicy("oracle/none")));
        assertEquals("WSM-02108", code(() -> qs.getPolicyVersion(SVC, 2)));
        assertEquals("WSM-02103", code(() -> qs.getAssertionTemplate("")));
        assertEquals("WSM-02103", code(() -> qs.getAssertionTemplateVersion("a%", 1)));
        assertEquals("WSM-02000", code(() -> qs.getAssertionTemplate("oracle/none")));
        assertEquals("WSM-02109", code(() -> qs.getAssertionTemplateVersion(AT, 2)));
        assertEquals("WSM-02112", code(() -> qs.getAttachment(" ")));
        // SVC exists but has no attachment: getAttachment fails with WSM-02130 while
        // getAttachmentByPolicyName returns null.
        assertEquals("WSM-02130", code(() -> qs.getAttachment(SVC)));
        assertNull(qs.getAttachmentByPolicyName(SVC));
        // An empty pattern and one with % as a middle value both fail with WSM-02116.
        for (String pattern : new String[] { "", "/SUBJECT_TYPE=WS_SERVICE/DOMAIN=%/SERVER=s" })
            assertEquals("WSM-02116", code(() -> qs.getPolicyReferencesForResource(pattern)));
    }

    @Test
    void sharesTheStoreWithDocumentManagerBean() throws Exception
    {
        // The bean opens a Repository on the same directory, so documents written by either side
        // are visible to the other.
        DocumentManagerBean bean = new DocumentManagerBean(new Repository(dir.toFile(), null));
        // The renamed copy is written as a new policies document, and qs then reads it by its new
        // name.
        bean.writeDocuments("policies", List.of(seed("policies/" + MTOM).replace(MTOM, "beans/written")), "WRITE_NEW");
        assertEquals("mtom", qs.getPolicy("beans/written").getCategory());
        us.createPolicyFromString(seed("policies/" + SVC).replace(SVC, "services/created"));
        assertTrue(bean.retrieveDocumentNames("/policies/%").contains("/policies/services/created"));
    }
}
