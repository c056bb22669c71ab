/*
 * Tests AlgorithmProcessorBean against a repository seeded into a fresh temporary folder before
 * each test, with a DocumentManagerBean on the same repository for writing extra policies and
 * sets. The tests cover effective-policy calculation and its precedence, conversion between
 * expressions, term maps and resource patterns, resource type metadata, validation, config
 * overrides, and matching or generating client policies from a WSDL. The private helpers build
 * policy, policy set and WSDL text and pick fields out of the results. In an effective-policy map,
 * a key is a policy name plus #direct for a direct reference, or plus | and a set name for a
 * global one; the #isComplete, #isSecure and #isValid flags sit alongside.
 */
package oracle.wsm.policymanager.bean;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.wsm.policymanager.util.PolicyMgrUtil;
import oracle.wsm.repository.mds.Repository;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AlgorithmProcessorBeanTest {
  private static final String NS = " xmlns:wsp='http://schemas.xmlsoap.org/ws/2004/09/policy' xmlns:orawsp='http://schemas.oracle.com/ws/2006/01/policy'";
  /**
   * Names of seed policies and the seed policy set that the seeded repository is expected to hold.
   */
  private static final String SVC = "oracle/wss_username_token_service_policy", CLI = "oracle/wss_username_token_client_policy",
      MTOM = "oracle/wsmtom_policy", SEED_SET = "global/all-ws-services";
  /**
   * A resource pattern for a service subject, also varied with replace in the precedence test to
   * reach other applications and servers.
   */
  private static final String RP = "/SUBJECT_TYPE=WS_SERVICE/DOMAIN=base_domain/SERVER=AdminServer/APPLICATION=hello";
  private static final String UT = "<sp:UsernameToken xmlns:sp='http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702'"
      + " sp:IncludeToken='http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702/IncludeToken/AlwaysToRecipient'/>";
  private static final String MTOM_ASSERTION = "<m:OptimizedMimeSerialization xmlns:m='http://schemas.xmlsoap.org/ws/2004/09/policy/optimizedmimeserialization'/>";
  private static final String SERVICE = "{http://webservice.stockquote}StockQuoteWebServiceService", PORT = "StockQuoteWebService";

  @TempDir Path dir;
  private AlgorithmProcessorBean bean;
  private DocumentManagerBean documents;

  @BeforeEach
  void seed() throws Exception {
    Repository repository = new Repository(dir.toFile(), null);
    new UpgradeManagerBean(repository, PolicyMgrUtil.loadSeedPolicyJar()).seedWSMPolicyRepository();
    bean = new AlgorithmProcessorBean(repository);
    documents = new DocumentManagerBean(repository);
  }

  @Test
  void effectivePoliciesInEveryCallForm() throws Exception {
    Map<String, String> fromString = bean.calculateEffectivePolicies(RP, List.of(MTOM));
    // Each value holds pipe-separated fields. A direct entry has empty set fields, and the seed
    // set's SVC entry is effective (true) because no direct reference of the security category
    // competes with it.
    assertEquals(Map.of(MTOM + "#direct", "enabled||enabled|mtom||true|",
        SVC + "|" + SEED_SET, "enabled|" + SEED_SET + "|enabled|security||true|",
        "#isComplete", "true", "#isSecure", "true", "#isValid", "true"), fromString);

    Map<String, String> terms = Map.of("SUBJECT_TYPE", "WS_SERVICE", "DOMAIN", "base_domain", "SERVER", "AdminServer", "APPLICATION", "hello");
    // The term map form must give exactly the same result as the equivalent pattern string.
    Map<String, String> fromTerms = bean.calculateEffectivePolicies(terms, List.of(MTOM));
    assertEquals(fromString, fromTerms);

    Map<String, String> withOverrides = bean.calculateEffectivePolicies(RP, Map.of(SVC, Map.of("reference.priority", "2", "csf-key", "a:b")));
    // The overrides are rendered as name=value pairs separated by colons. The colon inside the
    // value a:b appears as %3A, since a bare colon separates the pairs.
    assertEquals("enabled||enabled|security||true|csf-key=a%3Ab:reference.priority=2", withOverrides.get(SVC + "#direct"));
    // Once SVC is attached directly, the seed set's security policy is no longer effective.
    assertEquals("enabled|" + SEED_SET + "|enabled|security||false|", withOverrides.get(SVC + "|" + SEED_SET));
  }

  @Test
  void effectivePolicyFlags() throws Exception {
    // a client subject has no global set: only the mtom policy applies, which secures nothing
    Map<String, String> mtomOnly = bean.calculateEffectivePolicies("/SUBJECT_TYPE=WS_CLIENT/DOMAIN=base_domain", List.of(MTOM));
    // List.copyOf keeps the map's iteration order, so this also checks that the direct entry comes
    // before the three flags.
    assertEquals(List.of(MTOM + "#direct", "#isComplete", "#isSecure", "#isValid"), List.copyOf(mtomOnly.keySet()));
    assertEquals(List.of("true", "false", "true"), List.of(mtomOnly.get("#isComplete"), mtomOnly.get("#isSecure"), mtomOnly.get("#isValid")));

    Map<String, String> missing = bean.calculateEffectivePolicies(RP, List.of("oracle/missing_policy"));
    assertEquals("false", missing.get("#isComplete"));
    // A policy absent from the repository still gets an entry, with category unknown and not
    // effective, and it makes the result incomplete.
    assertEquals("enabled||enabled|unknown||false|", missing.get("oracle/missing_policy#direct"));

    // two security policies, one of them for clients, attached to a service
    Map<String, String> invalid = bean.calculateEffectivePolicies(RP, List.of(SVC, CLI));
    // Using a client policy on a service makes the result invalid, but the result still counts as
    // secure.
    assertEquals("false", invalid.get("#isValid"));
    assertEquals("true", invalid.get("#isSecure"));

    // a subject string that does not parse: only the direct references count
    assertEquals(Set.of(MTOM + "#direct", "#isComplete", "#isSecure", "#isValid"),
        bean.calculateEffectivePolicies("not a pattern", List.of(MTOM)).keySet());
  }

  @Test
  void convertsExpressionsAndPatternsBothWays() {
    Map<String, String> functions = new LinkedHashMap<>(Map.of("application", "hello", "DOMAIN", "base_domain", "Server", "*"));
    String expression = bean.convertExpression(functions);
    // Function names come out capitalised and in a fixed order (Domain, Server, Application),
    // whatever the case of the keys or the order in which the map iterates.
    assertEquals("Domain('base_domain') and Server('*') and Application('hello')", expression);
    assertEquals(Map.of("DOMAIN", "base_domain", "SERVER", "*", "APPLICATION", "hello"), bean.convertExpression(expression));
    // Parsing ignores the case of function names and of AND, and accepts double as well as single
    // quotes.
    assertEquals(Map.of("DOMAIN", "d", "MODULE", "m"), bean.convertExpression("domain(\"d\") AND Module('m')"));
    assertTrue(bean.convertExpression("").isEmpty());
    // Port is not an accepted function, and naming the same function twice is refused.
    assertThrows(IllegalArgumentException.class, () -> bean.convertExpression("Port('p')"));
    assertThrows(IllegalArgumentException.class, () -> bean.convertExpression("Domain('a') and Domain('b')"));

    Map<String, String> terms = Map.of("SUBJECT_TYPE", "WS_SERVICE", "DOMAIN", "d", "APPLICATION", "a", "SERVICE", "{urn:x}S/v");
    String pattern = bean.convertResourcePattern(terms);
    // Terms missing between present ones, here SERVER and MODULE, are filled with *, and the
    // pattern stops after the last present term. The SERVICE value keeps its own slash.
    assertEquals("/SUBJECT_TYPE=WS_SERVICE/DOMAIN=d/SERVER=*/APPLICATION=a/MODULE=*/SERVICE={urn:x}S/v", pattern);
    // Parsing drops the * terms again, so the round trip gives back the original map.
    assertEquals(terms, bean.convertResourcePattern(pattern));
    // PORT is not a term of the APPLICATION type, and a pattern without a leading slash does not
    // parse.
    assertThrows(IllegalArgumentException.class, () -> bean.convertResourcePattern(Map.of("SUBJECT_TYPE", "APPLICATION", "PORT", "p")));
    assertThrows(IllegalArgumentException.class, () -> bean.convertResourcePattern("SUBJECT_TYPE=WS_SERVICE"));
  }

  @Test
  void describesResourceTypes() throws Exception {
    Map<String, String> termDescriptions = bean.retrieveResourcePatternTermDescriptions();
    assertEquals(9, termDescriptions.size());
    assertEquals("Name of the domain", termDescriptions.get("DOMAIN"));
    assertEquals(Map.of("WS_SERVICE", "ws-service()", "WS_CLIENT", "ws-client()"), bean.retrieveResourceTypeAppliesToExpressions());
    assertEquals(Set.of("WS_SERVICE", "WS_CLIENT"), bean.retrieveResourceTypeDescriptions(true).keySet());
    assertEquals("Repository document", bean.retrieveResourceTypeDescriptions(false).get("DOCUMENT"));
    // With true the terms leave out SUBJECT_TYPE, and the client type has no PORT term.
    assertEquals("DOMAIN,SERVER,APPLICATION,MODULE,SERVICE", bean.retrieveResourceTypeTerms(true).get("WS_CLIENT"));
    Map<String, String> allTerms = bean.retrieveResourceTypeTerms(false);
    assertEquals("SUBJECT_TYPE,DOMAIN,SERVER,APPLICATION,MODULE,SERVICE,PORT", allTerms.get("WS_SERVICE"));
    assertEquals("SUBJECT_TYPE,DOCUMENTTYPE,DOCUMENTURI", allTerms.get("DOCUMENT"));
    assertEquals(Set.of("security", "management", "addressing", "mtom", "wsrm"), bean.retrieveSupportedCategories(RP));
    // An APPLICATION subject supports only two of the five categories a service subject supports.
    assertEquals(Set.of("security", "management"), bean.retrieveSupportedCategories("/SUBJECT_TYPE=APPLICATION/DOMAIN=d"));

    // each policy expression finds the stored policies attachable to that type
    Map<String, String> expressions = bean.retrieveResourceTypePolicyExpressions();
    assertEquals(Set.of("WS_SERVICE", "WS_CLIENT"), expressions.keySet());
    // The returned expressions are valid search expressions for DocumentManagerBean, and they find
    // only the policies whose attachTo suits that type.
    assertEquals(Set.of(SVC, MTOM), names(documents.retrieveDocumentNames(expressions.get("WS_SERVICE"))));
    assertEquals(Set.of(CLI, MTOM), names(documents.retrieveDocumentNames(expressions.get("WS_CLIENT"))));
  }

  @Test
  void validatesDocumentsAndPolicyUsages() throws Exception {
    assertEquals(List.of(), bean.validateDocument(policy("test/ok", "binding.server", "", UT)));
    // The space in the name makes validation report one error naming the document; malformed XML
    // instead throws an IOException.
    List<String> errors = bean.validateDocument(policy("test/not valid", "binding.server", "", UT));
    assertEquals(1, errors.size(), errors.toString());
    assertTrue(errors.get(0).contains("test/not valid"), errors.get(0));
    assertThrows(java.io.IOException.class, () -> bean.validateDocument("<wsp:Policy"));

    Map<String, List<String>> usages = bean.validatePolicyUsages(Map.of(
        RP, List.of(SVC, CLI), "/SUBJECT_TYPE=WS_CLIENT/DOMAIN=d", List.of(CLI, MTOM)));
    // The client subject's CLI plus MTOM usage is fine, so only RP appears in the result, with two
    // errors.
    assertEquals(Set.of(RP), usages.keySet());
    assertEquals(2, usages.get(RP).size(), usages.toString()); // client policy on a service; two security policies
    assertTrue(usages.get(RP).stream().anyMatch(e -> e.contains(CLI) && e.contains("binding.client")), usages.toString());
  }

  @Test
  void configOverridesOfAPolicyInAContext() throws Exception {
    String property = "<orawsp:Property orawsp:name='%s' orawsp:contentType='%s'><orawsp:Value>%s</orawsp:Value></orawsp:Property>";
    // Three properties of contentType optional, required and constant. The constant one never
    // appears among the overrides below, and the context decides which of the other two are
    // offered.
    String assertion = "<o:username-token xmlns:o='http://schemas.oracle.com/ws/2006/01/securitypolicy' orawsp:name='ut'><orawsp:bindings>"
        + "<orawsp:Config orawsp:name='c'><orawsp:PropertySet orawsp:name='s'>" + String.format(property, "csf-key", "optional", "basic.credentials")
        + String.format(property, "role", "required", "admin") + String.format(property, "algorithm", "constant", "sha1")
        + "</orawsp:PropertySet></orawsp:Config></orawsp:bindings></o:username-token>";
    documents.writeDocuments("policies", List.of(policy("test/config_policy", "binding.server", "", assertion)), "WRITE_ALWAYS");

    // contexts of the test class path's policy-config.xml: "filtered" offers csf-key only, "closed" offers none
    assertEquals(Map.of("csf-key", "basic.credentials", "role", "admin"), bean.retrievePolicyConfigOverrides("other", "test/config_policy"));
    assertEquals(Map.of("csf-key", "basic.credentials"), bean.retrievePolicyConfigOverrides("filtered", "test/config_policy"));
    assertEquals(Map.of(), bean.retrievePolicyConfigOverrides("closed", "test/config_policy"));
    // An unknown policy gives an empty map rather than an error.
    assertEquals(Map.of(), bean.retrievePolicyConfigOverrides("other", "test/no_such_policy"));
  }

  @Test
  void compatibleClientPoliciesForOracleAndStandardWsdls() throws Exception {
    // the seed client policy carries both digests of UT; these carry one of them each, or the wrong attachTo
    String digest = "-132551437";
    documents.writeDocuments("policies", List.of(policy("test/oracle_only", "binding.client", "orawsp:oracleSmartDigest='" + digest + "' orawsp:smartDigest='1'", UT),
        policy("test/server_side", "binding.server", "orawsp:oracleSmartDigest='" + digest + "'", UT),
        policy("test/listed", "binding.client", "orawsp:smartDigest='1' orawsp:smartDigests=' mtom:7 security:" + digest + " '", UT)), "WRITE_ALWAYS");

    // This binding policy carries attachTo and a named assertion. It matches CLI and
    // test/oracle_only through the oracle digest, but not test/server_side, whose attachTo is
    // binding.server.
    String oracle = wsdl("<wsp:Policy" + NS + " orawsp:attachTo='binding.server'>" + UT.replace("/>", " orawsp:name='x'/>") + "</wsp:Policy>");
    assertEquals(Set.of(CLI, "test/oracle_only"), Set.copyOf(policyNames(bean.retrieveCompatibleClientPolicies(oracle, SERVICE, PORT))));

    String standard = wsdl("<wsp:Policy" + NS + ">" + UT + "</wsp:Policy>");
    // Without those attributes the standard digests are used. test/listed matches through the
    // security entry of its smartDigests list; test/oracle_only's smartDigest does not match.
    assertEquals(Set.of(CLI, "test/listed"), Set.copyOf(policyNames(bean.retrieveCompatibleClientPolicies(standard, SERVICE, PORT))));

    // two binding policies, one referenced from the definitions, are merged; each category is searched apart
    String merged = wsdl("<wsp:Policy" + NS + ">" + UT + "</wsp:Policy><wsp:PolicyReference" + NS + " URI='#M'/>").replace("<message ",
        "<wsp:Policy" + NS + " xmlns:wsu='http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd' wsu:Id='M'>"
        + MTOM_ASSERTION + "</wsp:Policy><message ");
    assertEquals(Set.of(CLI, "test/listed", MTOM), Set.copyOf(policyNames(bean.retrieveCompatibleClientPolicies(merged, SERVICE, PORT))));

    // alternatives: each branch is searched per category
    String alternatives = wsdl("<wsp:Policy" + NS + "><wsp:ExactlyOne><wsp:All>" + UT + "</wsp:All><wsp:All>" + MTOM_ASSERTION
        + "</wsp:All></wsp:ExactlyOne></wsp:Policy>");
    assertEquals(Set.of(CLI, "test/listed", MTOM), Set.copyOf(policyNames(bean.retrieveCompatibleClientPolicies(alternatives, SERVICE, PORT))));

    // One policy is generated per alternative. The name joins the service's local name, the port
    // and _client_policy, and the second gets the suffix _2.
    List<String> generated = bean.generateClientPolicies(alternatives, SERVICE, PORT);
    String base = "generated/StockQuoteWebServiceService_StockQuoteWebService_client_policy";
    assertEquals(List.of(base, base + "_2"), policyNames(generated));
    assertTrue(generated.get(0).contains("UsernameToken") && !generated.get(0).contains("OptimizedMimeSerialization"), generated.get(0));
    assertTrue(generated.get(1).contains("orawsp:category=\"mtom\"") && generated.get(1).contains("OptimizedMimeSerialization"), generated.get(1));
    for (String policy : generated) {
      assertTrue(policy.contains("orawsp:attachTo=\"binding.client\""), policy);
    }
  }

  @Test
  void wsdlErrorMessages() throws Exception {
    String standard = wsdl("<wsp:Policy" + NS + ">" + UT + "</wsp:Policy>");
    // Text that does not parse as a WSDL gives WSM-02128.
    assertMessage("WSM-02128", () -> bean.retrieveCompatibleClientPolicies("<definitions", SERVICE, PORT));
    assertMessage("WSM-02128", () -> bean.generateClientPolicies("not xml", SERVICE, PORT));
    assertMessage("WSM-02132: Service {urn:x}Nope", () -> bean.retrieveCompatibleClientPolicies(standard, "{urn:x}Nope", PORT));
    assertMessage("WSM-02132: Service {urn:x}Nope", () -> bean.generateClientPolicies(standard, "{urn:x}Nope", PORT));
    assertMessage("WSM-02133", () -> bean.retrieveCompatibleClientPolicies(wsdl(""), SERVICE, PORT));
    assertMessage("WSM-02133", () -> bean.retrieveCompatibleClientPolicies(standard, SERVICE, "NoPort"));
    assertMessage("WSM-02328: Port NoPort", () -> bean.generateClientPolicies(standard, SERVICE, "NoPort"));
    assertMessage("WSM-02329", () -> bean.generateClientPolicies(null, SERVICE, PORT));
    assertEquals(List.of(), bean.generateClientPolicies(wsdl(""), SERVICE, PORT));
  }

  @Test
  void effectivePolicyPrecedence() throws Exception {
    String narrowPolicy = "test/narrow_policy", unusedPolicy = "test/unused_policy";
    documents.writeDocuments("policies", List.of(policy(narrowPolicy, "binding.server", "", UT),
        policy(unusedPolicy, "binding.server", "", UT)), "WRITE_ALWAYS");
    // Four sets over two policies: one enabled at Domain and Server level with priority 1, a
    // disabled one narrowed to application hello, one for application other whose reference is
    // disabled, and one for clients only.
    documents.writeDocuments("policysets", List.of(
        set("global/narrow", "ws-service()", "Domain('base_domain') and Server('AdminServer')", "enabled", narrowPolicy, "enabled", "1"),
        set("global/narrowest-off", "ws-service()", "Domain('base_domain') and Server('AdminServer') and Application('hello')", "disabled", unusedPolicy, "enabled", null),
        set("global/other-app", "ws-service()", "Server('AdminServer') and Domain('base_domain') and Application('other')", "enabled", unusedPolicy, "disabled", null),
        set("global/clients", "ws-client()", "Domain('*')", "enabled", unusedPolicy, "enabled", null)), "WRITE_ALWAYS");

    // the narrower set beats the seed set (Domain('*')); a disabled set never takes effect
    Map<String, String> hello = bean.calculateEffectivePolicies(RP, List.of());
    assertEquals("enabled|global/narrow|enabled|security||true|reference.priority=1", hello.get(narrowPolicy + "|global/narrow"));
    assertEquals("false", effective(hello.get(SVC + "|" + SEED_SET)));
    assertEquals("disabled|global/narrowest-off|enabled|security||false|", hello.get(unusedPolicy + "|global/narrowest-off"));
    // Sets for another subject type or another application are left out of the map entirely.
    assertFalse(hello.containsKey(unusedPolicy + "|global/clients"));
    assertFalse(hello.containsKey(unusedPolicy + "|global/other-app"));

    // a disabled reference in the most specific set does not block the broader one
    Map<String, String> other = bean.calculateEffectivePolicies(RP.replace("hello", "other"), List.of());
    assertEquals("enabled|global/other-app|disabled|security||false|", other.get(unusedPolicy + "|global/other-app"));
    assertEquals("true", effective(other.get(narrowPolicy + "|global/narrow")));

    // another server: only the seed set applies
    Map<String, String> managed = bean.calculateEffectivePolicies(RP.replace("AdminServer", "Managed1"), List.of());
    assertEquals("true", effective(managed.get(SVC + "|" + SEED_SET)));
    assertFalse(managed.containsKey(narrowPolicy + "|global/narrow"));

    // a direct reference beats the global ones of its category unless a global priority exceeds its own
    Map<String, String> direct = bean.calculateEffectivePolicies(RP, Map.of(SVC, Map.of("reference.priority", "1")));
    assertEquals("true", effective(direct.get(SVC + "#direct")));
    assertEquals("false", effective(direct.get(narrowPolicy + "|global/narrow")));
    Map<String, String> outranked = bean.calculateEffectivePolicies(RP, List.of(SVC));
    assertEquals("false", effective(outranked.get(SVC + "#direct")));
    assertEquals("true", effective(outranked.get(narrowPolicy + "|global/narrow")));
    assertEquals("false", effective(outranked.get(SVC + "|" + SEED_SET)));
  }

  /**
   * Field 5 of a pipe-separated entry is the effective flag. The limit -1 keeps empty fields, so
   * each position stays fixed.
   */
  private static String effective(String source) {
    return source.split("\\|", -1)[5];
  }

  private static void assertMessage(String start, org.junit.jupiter.api.function.Executable call) {
    // Only the start of the message is compared, so the message code and its first words are
    // checked without the rest of the text.
    String message = assertThrows(IllegalArgumentException.class, call).getMessage();
    assertTrue(message.startsWith(start), message);
  }

  private static Set<String> names(Set<String> documentNames) {
    // Document names are listed with a /policies/ prefix, which is removed so they compare with
    // plain policy names.
    return Set.copyOf(documentNames.stream().map(n -> n.replaceFirst("^/?policies/", "")).toList());
  }

  private static List<String> policyNames(List<String> policies) {
    // (?s) lets the match cross line breaks, and the lazy .*? takes the first name attribute.
    // Requiring whitespace before name= skips qualified ones such as orawsp:name.
    return policies.stream().map(p -> p.replaceFirst("(?s).*?\\sname=\"([^\"]*)\".*", "$1")).toList();
  }

  private static String policy(String name, String attachTo, String attributes, String assertion) {
    // The category is always security and the status enabled; extra attributes such as digests are
    // spliced in through attributes.
    return "<wsp:Policy" + NS + " name='" + name + "' orawsp:category='security' orawsp:attachTo='" + attachTo + "' " + attributes
        + " orawsp:status='enabled' orawsp:provides='sca:authentication' xmlns:sca='http://docs.oasis-open.org/ns/opencsa/sca/200912'>"
        + assertion + "</wsp:Policy>";
  }

  private static String set(String name, String appliesTo, String attachTo, String status, String uri, String referenceStatus, String priority) {
    // attachTo is quoted with double quotes because the expressions contain single quotes. A null
    // priority leaves out the OverrideProperty element.
    return "<sca:policySet xmlns:sca='http://docs.oasis-open.org/ns/opencsa/sca/200912' xmlns:wsp15='http://www.w3.org/ns/ws-policy'"
        + NS + " name='" + name + "' appliesTo='" + appliesTo + "' attachTo=\"" + attachTo + "\" orawsp:status='" + status + "'>"
        + "<wsp15:PolicyReference URI='" + uri + "' orawsp:status='" + referenceStatus + "' orawsp:category='security'>"
        + (priority == null ? "" : "<orawsp:OverrideProperty orawsp:name='reference.priority' orawsp:value='" + priority + "'/>")
        + "</wsp15:PolicyReference></sca:policySet>";
  }

  /** The synthetic WSDL of the class path with the given policy on its binding. */
  private String wsdl(String bindingPolicy) throws Exception {
    String synthetic = new String(getClass().getResourceAsStream("/wsm_synthetic_fastpath.wsdl").readAllBytes(), StandardCharsets.UTF_8);
    // The policy is inserted just before soap:binding, inside the binding element. An empty string
    // leaves the WSDL without any binding policy.
    return synthetic.replace("<soap:binding ", bindingPolicy + "<soap:binding ");
  }
}
