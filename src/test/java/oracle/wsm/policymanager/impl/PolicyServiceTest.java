/*
 * Tests PolicyService compatibility checks and client-policy searches against a store seeded from
 * the packaged seed jar in a temporary directory. Two WSDL fixtures drive it. One is a standard
 * WSDL whose binding references a definitions-level UsernameToken policy and carries an inline
 * MTOM policy. The other inlines the seeded service policy itself. Searches return maps from
 * category to policies or policy XML, which names() reduces to sorted names for comparison. Other
 * tests cover the default-store constructor via a system property, expected error codes, and calls
 * routed through a supplied ActionExecutor.
 */
package oracle.wsm.policymanager.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import javax.wsdl.Definition;
import javax.xml.namespace.QName;

import oracle.security.jps.internal.api.runtime.ActionExecutor;
import oracle.wsm.mds.MDSConfig;
import oracle.wsm.policy.model.IPolicy;
import oracle.wsm.policy.model.IPolicyReference;
import oracle.wsm.policy.model.impl.PolicyReference;
import oracle.wsm.policy.model.impl.PolicySubject;
import oracle.wsm.policy.wsdl.util.WSDLPolicyUtil;
import oracle.wsm.policyimport.compatibility.IPolicyCompatibilityResult;
import oracle.wsm.policymanager.PolicyManagerException;
import oracle.wsm.policymanager.bean.UpgradeManagerBean;
import oracle.wsm.policymanager.util.PolicyMgrUtil;
import oracle.wsm.repository.mds.Repository;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class PolicyServiceTest
{
    /**
     * SERVICE and PORT match the service and port that wsdl() always emits, so lookups with them
     * succeed on every fixture it builds.
     */
    private static final QName SERVICE = new QName("urn:hello", "HelloService");
    private static final String PORT = "HelloPort";
    private static final String CLIENT = "oracle/wss_username_token_client_policy";
    private static final String MTOM = "oracle/wsmtom_policy";
    private static final String SP = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702";
    /** The seed service policy's assertion as a standard (non-Oracle) WSDL carries it, and the MTOM assertion. */
    private static final String UT = "<sp:UsernameToken xmlns:sp=\"" + SP + "\" sp:IncludeToken=\"" + SP
        + "/IncludeToken/AlwaysToRecipient\"/>";
    private static final String MTOM_ASSERTION =
        "<wsoma:OptimizedMimeSerialization xmlns:wsoma=\"http://schemas.xmlsoap.org/ws/2004/09/policy/optimizedmimeserialization\"/>";
    /** Standard WSDL: a definitions-level policy referenced from the binding, plus an inline one. */
    private static final String STANDARD = wsdl("<wsp:Policy wsu:Id=\"UT\">" + UT + "</wsp:Policy>",
        "<wsp:PolicyReference URI=\"#UT\"/><wsp:Policy>" + MTOM_ASSERTION + "</wsp:Policy>");

    /**
     * Builds a minimal WSDL with one portType, one SOAP binding and the HelloService/HelloPort
     * pair. The first argument goes straight under definitions and the second inside the binding
     * before soap:binding. Two empty strings give a port with no policies, used to provoke
     * WSM-02133.
     */
    private static String wsdl(String policies, String bindingPolicies)
    {
        return "<definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\""
            + " xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\" xmlns:tns=\"urn:hello\" targetNamespace=\"urn:hello\""
            + " xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">" + policies
            + "<portType name=\"Hello\"/><binding name=\"HelloBinding\" type=\"tns:Hello\">" + bindingPolicies
            + "<soap:binding transport=\"http://schemas.xmlsoap.org/soap/http\"/></binding>"
            + "<service name=\"HelloService\"><port name=\"HelloPort\" binding=\"tns:HelloBinding\">"
            + "<soap:address location=\"http://localhost/hello\"/></port></service></definitions>";
    }

    /** Oracle WSDL: the seed service policy itself (Oracle attributes, attachTo binding.server) inline in the binding. */
    private static String oracleWsdl() throws Exception
    {
        // A missing resource leaves in null; try-with-resources tolerates that, but readAllBytes
        // then throws NullPointerException.
        try (InputStream in = PolicyServiceTest.class.getResourceAsStream("/META-INF/policies/oracle/wss_username_token_service_policy"))
        {
            String policy = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Drops everything up to and including the XML declaration's "?>" so the policy can
            // sit inside the binding; without a declaration indexOf gives -1 and the substring
            // starts at index 1.
            return wsdl("", policy.substring(policy.indexOf("?>") + 2));
        }
    }

    /**
     * Writes the seed policies into the repository rooted at dir, so an MDSConfig or PolicyService
     * opened later on the same directory sees them.
     */
    private static void seed(Path dir) throws Exception
    {
        new UpgradeManagerBean(new Repository(dir.toFile(), null), PolicyMgrUtil.loadSeedPolicyJar()).seedWSMPolicyRepository();
    }

    private static PolicyService seeded(Path dir) throws Exception
    {
        seed(dir);
        return new PolicyService(new MDSConfig(dir.toString()));
    }

    /**
     * Turns a category-to-items map into a TreeMap of sorted names per category, so it compares
     * equal to Map.of regardless of result order; the name function lets IPolicy and XML-string
     * results share it.
     */
    private static <T> Map<String, List<String>> names(Map<String, List<T>> byCategory, Function<T, String> name)
    {
        Map<String, List<String>> names = new TreeMap<String, List<String>>();
        byCategory.forEach((category, items) -> names.put(category, items.stream().map(name).sorted().toList()));
        return names;
    }

    /**
     * Finds " name=\"" and adds 7, its length, to land on the value, which runs to the next quote;
     * for ... name="a/b" ... it returns a/b, taking the first such attribute in the text.
     */
    private static String nameOf(String policyXml)
    {
        int at = policyXml.indexOf(" name=\"") + 7;
        return policyXml.substring(at, policyXml.indexOf('"', at));
    }

    /**
     * The cast makes the stream's element type IPolicyReference, so toList yields the list type
     * the service methods take.
     */
    private static List<IPolicyReference> refs(String... uris)
    {
        return java.util.Arrays.stream(uris).map(u -> (IPolicyReference) new PolicyReference(u)).toList();
    }

    /**
     * Serialised reference for the string-based check, in the same wsp namespace as the WSDL
     * fixtures.
     */
    private static String refStr(String uri)
    {
        return "<wsp:PolicyReference xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\" URI=\"" + uri + "\"/>";
    }

    @Test
    void checkCompatibilityWantsAClientPolicyForEveryCategoryTheServiceRequires(@TempDir Path dir) throws Exception
    {
        PolicyService service = seeded(dir);
        PolicySubject subject = new PolicySubject("/SUBJECT_TYPE=WS_CLIENT/DOMAIN=d/SERVER=s/APPLICATION=a/MODULE=m");

        // Naming both the username-token client policy and MTOM covers what the port requires, so
        // the result has no messages at all.
        IPolicyCompatibilityResult mirror = service.checkCompatibility(STANDARD, subject, refs(CLIENT, MTOM));
        assertTrue(mirror.isCompatible(), mirror.getMessages().toString());
        assertEquals(List.of(), mirror.getMessages());

        // Without MTOM the check fails and a message mentions mtom.
        IPolicyCompatibilityResult noMtom = service.checkCompatibility(STANDARD, subject, refs(CLIENT));
        assertFalse(noMtom.isCompatible());
        assertTrue(noMtom.getMessages().toString().contains("mtom"), noMtom.getMessages().toString());

        // a service-side policy is of another kind, even where its category is the one required
        IPolicyCompatibilityResult serverSide =
            service.checkCompatibility(STANDARD, subject, refs("oracle/wss_username_token_service_policy", MTOM));
        assertFalse(serverSide.isCompatible());
        assertTrue(serverSide.getMessages().toString().contains("wss_username_token_service_policy"), serverSide.getMessages().toString());

        // a client policy of the required category whose assertions differ from the port's does not meet it
        new UpdateService(new MDSConfig(dir.toString())).createPolicyFromString("<wsp:Policy"
            + " xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\" xmlns:orawsp=\"http://schemas.oracle.com/ws/2006/01/policy\""
            + " name=\"acme/x509_client_policy\" orawsp:category=\"security\" orawsp:attachTo=\"binding.client\">"
            + UT.replace("UsernameToken", "X509Token") + "</wsp:Policy>");
        IPolicyCompatibilityResult x509 = service.checkCompatibility(STANDARD, subject, refs("acme/x509_client_policy", MTOM));
        assertFalse(x509.isCompatible());
        assertTrue(x509.getMessages().toString().contains("category security"), x509.getMessages().toString());

        // The same check through the string API: subject and references are given as XML, and MTOM
        // alone is not enough.
        String subjectStr = "<orawsp:PolicySubject xmlns:orawsp=\"http://schemas.oracle.com/ws/2006/01/policy\""
            + " orawsp:subjectType=\"binding.client\"><orawsp:ResourcePattern>/SUBJECT_TYPE=WS_CLIENT</orawsp:ResourcePattern>"
            + "</orawsp:PolicySubject>";
        assertTrue(service.checkCompatibilityString(STANDARD, subjectStr, List.of(refStr(CLIENT), refStr(MTOM))).isCompatible());
        assertFalse(service.checkCompatibilityString(STANDARD, subjectStr, List.of(refStr(MTOM))).isCompatible());
    }

    @Test
    void storeSearchFindsClientPoliciesByCategoryForADefinition(@TempDir Path dir) throws Exception
    {
        PolicyService service = seeded(dir);
        Map<String, List<String>> expected = Map.of("mtom", List.of(MTOM), "security", List.of(CLIENT));

        // getWSDL parses the text into a javax.wsdl Definition; the AsString variant returns
        // policy XML, which nameOf reduces to names.
        Definition standard = WSDLPolicyUtil.getWSDL(STANDARD);
        assertEquals(expected, names(service.getCompatibleClientPolicies(standard, SERVICE, PORT), IPolicy::getPolicyName));
        assertEquals(expected, names(service.getCompatibleClientPoliciesAsString(standard, SERVICE, PORT), PolicyServiceTest::nameOf));

        // Oracle WSDL: the Oracle smart digest of each binding policy, searched among client-side policies
        Definition oracle = WSDLPolicyUtil.getWSDL(oracleWsdl());
        // Only the security category appears, since this WSDL holds the seeded service policy and
        // no MTOM assertion.
        assertEquals(Map.of("security", List.of(CLIENT)),
            names(service.getCompatibleClientPolicies(oracle, SERVICE, PORT), IPolicy::getPolicyName));
    }

    @Test
    void storeSearchFindsClientPoliciesOfOneCategoryForWsdlText(@TempDir Path dir) throws Exception
    {
        PolicyService service = seeded(dir);
        // The overload with a category argument limits the search to that category and returns a
        // flat list.
        List<IPolicy> mtom = service.getCompatibleClientPolicies(STANDARD, SERVICE, PORT, "mtom");
        assertEquals(List.of(MTOM), mtom.stream().map(IPolicy::getPolicyName).toList());
        List<String> security = service.getCompatibleClientPoliciesAsString(oracleWsdl(), SERVICE, PORT, "security");
        assertEquals(List.of(CLIENT), security.stream().map(PolicyServiceTest::nameOf).toList());
        // A category the WSDL does not require gives null rather than an empty list.
        assertNull(service.getCompatibleClientPolicies(oracleWsdl(), SERVICE, PORT, "mtom"));
    }

    @Test
    void repositorySearchFindsClientPoliciesByCategoryForWsdlText(@TempDir Path dir) throws Exception
    {
        PolicyService service = seeded(dir);
        Map<String, List<String>> expected = Map.of("mtom", List.of(MTOM), "security", List.of(CLIENT));
        // Here the WSDL is passed as text for all categories, and the results must match the
        // Definition-based search in the previous test.
        assertEquals(expected, names(service.getCompatibleClientPolicies(STANDARD, SERVICE, PORT), IPolicy::getPolicyName));
        assertEquals(expected, names(service.getCompatibleClientPoliciesAsString(STANDARD, SERVICE, PORT), PolicyServiceTest::nameOf));
        assertEquals(Map.of("security", List.of(CLIENT)),
            names(service.getCompatibleClientPolicies(oracleWsdl(), SERVICE, PORT), IPolicy::getPolicyName));
    }

    @Test
    void noArgumentServiceUsesTheDefaultStore(@TempDir Path dir) throws Exception
    {
        // The previous value is saved so finally can restore or clear it, keeping the property
        // from leaking into other tests that build a default PolicyService.
        String old = System.getProperty("oracle.mds.home");
        System.setProperty("oracle.mds.home", dir.toString());
        try
        {
            seed(dir);
            // The no-argument constructor finds the seeded store through oracle.mds.home, which
            // now points at the temporary directory.
            PolicyService service = new PolicyService();
            assertEquals(Map.of("security", List.of(CLIENT)),
                names(service.getCompatibleClientPolicies(WSDLPolicyUtil.getWSDL(oracleWsdl()), SERVICE, PORT), IPolicy::getPolicyName));
            assertEquals(Map.of("mtom", List.of(MTOM), "security", List.of(CLIENT)),
                names(service.getCompatibleClientPoliciesAsString(STANDARD, SERVICE, PORT), PolicyServiceTest::nameOf));
        }
        finally
        {
            if (old == null)
            {
                System.clearProperty("oracle.mds.home");
            }
            else
            {
                System.setProperty("oracle.mds.home", old);
            }
        }
    }

    /**
     * Requires call to throw PolicyManagerException and compares its error code, so each line
     * below checks one failure path by code alone.
     */
    private static void assertCode(String code, Executable call)
    {
        assertEquals(code, assertThrows(PolicyManagerException.class, call).getErrorCode());
    }

    @Test
    void badWsdlUnknownServiceAndMissingPoliciesGiveTheirCodes(@TempDir Path dir) throws Exception
    {
        PolicyService service = seeded(dir);
        // An unterminated root element, so parsing the WSDL text fails.
        String garbage = "<definitions";
        QName unknown = new QName("urn:hello", "NoSuchService");
        // bare has HelloService and HelloPort but no policy anywhere.
        String bare = wsdl("", "");
        // store path (WSDL text, one category) and repository path (WSDL text, all categories)
        assertCode("WSM-02128", () -> service.getCompatibleClientPoliciesAsString(garbage, SERVICE, PORT, "security"));
        assertCode("WSM-02128", () -> service.getCompatibleClientPolicies(garbage, SERVICE, PORT));
        assertCode("WSM-02128", () -> service.checkCompatibility(garbage, null, refs(CLIENT)));
        assertCode("WSM-02132", () -> service.getCompatibleClientPolicies(STANDARD, unknown, PORT, "security"));
        assertCode("WSM-02132", () -> service.getCompatibleClientPolicies(STANDARD, unknown, PORT));
        // A port without policies and a port name the service lacks both give WSM-02133.
        assertCode("WSM-02133", () -> service.getCompatibleClientPolicies(WSDLPolicyUtil.getWSDL(bare), SERVICE, PORT));
        assertCode("WSM-02133", () -> service.getCompatibleClientPoliciesAsString(bare, SERVICE, PORT));
        assertCode("WSM-02133", () -> service.getCompatibleClientPolicies(STANDARD, SERVICE, "NoSuchPort"));
        // a WSDL without any port cannot be checked at all
        String portless = "<definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\" targetNamespace=\"urn:hello\"/>";
        assertCode("WSM-02125", () -> service.checkCompatibility(portless, null, refs(CLIENT)));
    }

    @Test
    void hostExecutorRunsTheCallsAndHandsBackTheirErrors(@TempDir Path dir) throws Exception
    {
        PolicyService service = seeded(dir);
        // A one-element array serves as a counter the anonymous class can change, since captured
        // locals must be effectively final.
        int[] runs = {0};
        // The executor counts each call, runs the action and wraps any exception in
        // PrivilegedActionException; the WSM-02132 assert below shows the service still reports
        // its own error code.
        service.setActionExecutor(new ActionExecutor()
        {
            @Override
            public <T> T execute(PrivilegedExceptionAction<T> action) throws PrivilegedActionException
            {
                runs[0]++;
                try
                {
                    return action.run();
                }
                catch (Exception e)
                {
                    throw new PrivilegedActionException(e);
                }
            }
        });
        assertTrue(service.checkCompatibility(STANDARD, null, refs(CLIENT, MTOM)).isCompatible());
        assertEquals(List.of(CLIENT), names(service.getCompatibleClientPolicies(STANDARD, SERVICE, PORT), IPolicy::getPolicyName).get("security"));
        assertEquals(List.of(MTOM), names(service.getCompatibleClientPolicies(WSDLPolicyUtil.getWSDL(STANDARD), SERVICE, PORT), IPolicy::getPolicyName).get("mtom"));
        assertCode("WSM-02132", () -> service.getCompatibleClientPolicies(STANDARD, new QName("urn:x", "X"), PORT, "mtom"));
        // The count of 4 matches the four service calls above, the failing one included.
        assertEquals(4, runs[0]);
    }
}
