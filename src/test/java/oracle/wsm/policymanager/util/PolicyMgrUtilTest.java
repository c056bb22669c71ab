/*
 * Tests PolicyMgrUtil's conversions between policy-model objects and XML text, its loading of the
 * seed policy jar and updates document, the digest attributes it writes while loading jar
 * artifacts, and its interceptor that swaps the thread's ADF context. Seed text is read from the
 * wsm-seed-policies.jar found on the test class path. The failure paths are driven by small jars
 * that jar() writes under the per-test temp directory, and by a thread context class loader that
 * updatesErrorWith() installs for one call and then restores. The interceptor test sets up and
 * clears the thread's ADF context itself.
 */
package oracle.wsm.policymanager.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.interceptor.InvocationContext;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.adf.share.ADFContext;
import oracle.wsm.mds.MDSArtifact;
import oracle.wsm.policy.model.IAssertionTemplate;
import oracle.wsm.policy.model.IPolicy;
import oracle.wsm.policy.model.IPolicyAttachment;
import oracle.wsm.policy.model.IPolicyReference;
import oracle.wsm.policy.model.IPolicySubject;
import oracle.wsm.policy.model.impl.PolicyAttachment;
import oracle.wsm.policy.model.impl.PolicySet;
import oracle.wsm.policy.util.ResourcePattern;
import oracle.wsm.policy.util.SCAPolicyUtil;
import oracle.wsm.policymanager.IPolicyAttachmentResult;
import oracle.wsm.policymanager.IPolicyAttachmentResult.ATTACHMENT_STATUS_ENUM;
import oracle.wsm.policymanager.IPolicySubjectAttachmentResult;
import oracle.wsm.policymanager.PolicyManagerException;
import oracle.wsm.policymanager.impl.PolicyAttachmentResult;
import oracle.wsm.policymanager.impl.PolicySubjectAttachmentResult;
import oracle.wsm.policymanager.internal.IPolicySubjectAttachmentResultStr;
import oracle.wsm.policymanager.upgrade.schema.PolicyRepositoryUpdates;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

class PolicyMgrUtilTest
{
    /**
     * Namespace URI used with getAttributeNS to read the digest attributes, which are written with
     * the orawsp prefix.
     */
    private static final String ORAWSP = "http://schemas.oracle.com/ws/2006/01/policy";
    /**
     * The leading space lets NS be spliced straight after an element name; it declares both
     * prefixes so each inline fragment parses on its own.
     */
    private static final String NS = " xmlns:wsp='http://schemas.xmlsoap.org/ws/2004/09/policy' xmlns:orawsp='" + ORAWSP + "'";
    /**
     * Jar entry names; the part after META-INF/policies/ is the document URI, e.g.
     * oracle/wss_username_token_client_policy, which is how artifacts are looked up later.
     */
    private static final String CLIENT = "META-INF/policies/oracle/wss_username_token_client_policy";
    private static final String SERVICE = "META-INF/policies/oracle/wss_username_token_service_policy";
    /**
     * One resource pattern reused by the subject, the runtime policy set and the attachment
     * result, so every round trip can compare against this single string.
     */
    private static final String PATTERN = "/SUBJECT_TYPE=WS_SERVICE/DOMAIN=base_domain/SERVER=AdminServer/APPLICATION=hello";

    /**
     * JUnit gives each test its own empty directory here, so jars written by jar() never leak into
     * another test.
     */
    @TempDir
    Path tempDir;

    @Test
    void convertsEveryModelKindToStringsAndBack() throws Exception
    {
        // policies: text -> model -> text is stable, lists keep order, a null list stays null
        String seed = seedEntry(CLIENT);
        // The boolean selects graceful parsing; false is strict, which is the mode that rejects an
        // assertion without a namespace further down.
        IPolicy policy = PolicyMgrUtil.convertStrToPolicy(seed, false);
        String policyStr = PolicyMgrUtil.convertPolicyToStr(policy);
        IPolicy again = PolicyMgrUtil.convertStrToPolicy(policyStr, false);
        assertEquals("oracle/wss_username_token_client_policy", again.getPolicyName());
        assertEquals("binding.client", again.getAttachTo());
        // An equal digest after re-parsing shows the serialized text keeps everything the digest
        // covers.
        assertEquals(policy.getDigest(), again.getDigest());
        // Serializing the re-parsed policy must give back the exact same text, so the text form is
        // a fixed point after one round.
        assertEquals(policyStr, PolicyMgrUtil.convertPolicyToStr(again));
        IPolicy service = PolicyMgrUtil.convertStrToPolicy(seedEntry(SERVICE), false);
        // Service is listed before client so the order check below catches any reordering in the
        // list conversions.
        List<String> policyStrs = PolicyMgrUtil.convertPoliciesToStrs(List.of(service, policy));
        List<IPolicy> policies = PolicyMgrUtil.convertStrsToPolicies(policyStrs, false);
        assertEquals("oracle/wss_username_token_service_policy", policies.get(0).getPolicyName());
        assertEquals("oracle/wss_username_token_client_policy", policies.get(1).getPolicyName());
        // A null list maps to null rather than an empty list; the attachment-result conversion
        // below handles null differently.
        assertNull(PolicyMgrUtil.convertStrsToPolicies(null, false));

        // assertion templates
        IAssertionTemplate at = PolicyMgrUtil.convertStrToAT(seedEntry("META-INF/assertiontemplates/oracle/wss_username_token_template"), false);
        List<IAssertionTemplate> ats = PolicyMgrUtil.convertStrsToATs(PolicyMgrUtil.convertATsToStrs(List.of(at)), false);
        assertEquals("oracle/wss_username_token_template", ats.get(0).getName());
        assertEquals("binding.any", ats.get(0).getAttachTo());
        assertEquals(PolicyMgrUtil.convertATToStr(at), PolicyMgrUtil.convertATToStr(ats.get(0)));

        // policy references (with an override), subjects and attachments
        String refXml = "<wsp:PolicyReference" + NS + " URI='oracle/p1' orawsp:status='disabled' orawsp:category='security'>"
            + "<orawsp:OverrideProperty orawsp:name='csf-key' orawsp:value='k1'/></wsp:PolicyReference>";
        IPolicyReference ref = PolicyMgrUtil.convertStrToPolRef(refXml);
        List<IPolicyReference> refs = PolicyMgrUtil.convertStrsToPolRefs(PolicyMgrUtil.convertPolRefsToStrs(List.of(ref)));
        assertEquals("oracle/p1", refs.get(0).getPolicyURI());
        assertEquals("disabled", refs.get(0).getStatus());
        assertEquals("security", refs.get(0).getCategory());
        assertEquals("k1", refs.get(0).getOverrideProperties().iterator().next().getValue());

        String subjectXml = "<orawsp:PolicySubject" + NS + " orawsp:subjectType='binding.server' orawsp:status='enabled'>"
            + "<orawsp:ResourcePattern>" + PATTERN + "</orawsp:ResourcePattern></orawsp:PolicySubject>";
        IPolicySubject subject = PolicyMgrUtil.convertStrToPolicySubject(subjectXml);
        IPolicySubject subjectBack = PolicyMgrUtil.convertStrsToPolicySubjs(
            PolicyMgrUtil.convertPolicySubjectsToStrs(List.of(subject))).get(0);
        assertEquals(PATTERN, subjectBack.getResourcePattern());
        assertEquals("binding.server", subjectBack.getSubjectType());
        assertEquals(PolicyMgrUtil.convertPolicySubjectToStr(subject), PolicyMgrUtil.convertPolicySubjectToStr(subjectBack));

        // NS is stripped from the nested subject and reference so their prefixes are declared
        // once, on the attachment element, and the fragments still resolve wsp and orawsp through
        // it.
        String paXml = "<wsp:PolicyAttachment" + NS + " name='oracle/p1'><wsp:AppliesTo>" + subjectXml.replace(NS, "")
            + "</wsp:AppliesTo>" + refXml.replace(NS, "") + "</wsp:PolicyAttachment>";
        IPolicyAttachment pa = PolicyMgrUtil.convertStrToPolicyAttachment(paXml);
        IPolicyAttachment paBack = PolicyMgrUtil.convertStrsToPolicyAttachments(
            PolicyMgrUtil.convertPolicyAttachmentsToStrs(List.of(pa))).get(0);
        assertEquals("oracle/p1", paBack.getAttachmentName());
        assertEquals(PATTERN, paBack.getPolicySubjectsObj().get(0).getResourcePattern());
        assertEquals("oracle/p1", paBack.getPolicyReferences().get(0).getPolicyURI());
        assertEquals(PolicyMgrUtil.convertPolicyAttachmentToStr(pa), PolicyMgrUtil.convertPolicyAttachmentToStr(paBack));

        // runtime policy set
        PolicySet set = SCAPolicyUtil.createRuntimePolicySet(new ResourcePattern(PATTERN), null, null, new Date(1234L), service);
        String setStr = PolicyMgrUtil.convertPolicySetToStr(set);
        PolicySet setBack = (PolicySet) PolicyMgrUtil.convertStrToPolicySet(setStr);
        assertEquals(PATTERN, setBack.getResourcePattern().getResourcePattern());
        assertEquals(1234L, setBack.getTimestamp().getTime());
        assertEquals("oracle/wss_username_token_service_policy", setBack.getEntries().get(0).getPolicy().getPolicyName());
        assertEquals(setStr, PolicyMgrUtil.convertPolicySetToStr(setBack));

        // attachment results carry the reference as text and back
        IPolicySubjectAttachmentResult result = new PolicySubjectAttachmentResult(
            List.of(new PolicyAttachmentResult(PATTERN, ref, ATTACHMENT_STATUS_ENUM.ignore)), List.of());
        // In the string form the policy reference becomes XML text, identical to what
        // convertPolRefToStr produces for it.
        IPolicySubjectAttachmentResultStr resultStr = PolicyMgrUtil.convertPolicySubjectAttachmentResultToStr(result);
        assertEquals(PolicyMgrUtil.convertPolRefToStr(ref), resultStr.getAttachmentResults().get(0).getPolicyReference());
        IPolicyAttachmentResult resultBack =
            PolicyMgrUtil.convertStrToPolicySubjectAttachmentResult(resultStr).getAttachmentResults().get(0);
        assertEquals(PATTERN, resultBack.getResourcePattern());
        assertEquals(ATTACHMENT_STATUS_ENUM.ignore, resultBack.getStatus());
        assertEquals("k1", resultBack.getPolicyReference().getOverrideProperties().iterator().next().getValue());
        // The two directions treat null differently: to-string yields an object with an empty
        // result list, while from-string returns null.
        assertTrue(PolicyMgrUtil.convertPolicySubjectAttachmentResultToStr(null).getAttachmentResults().isEmpty());
        assertNull(PolicyMgrUtil.convertStrToPolicySubjectAttachmentResult(null));

        // failures are wrapped; graceful parsing keeps an assertion without namespace, strict parsing refuses it
        String unknown = "<wsp:Policy" + NS + " name='oracle/x'><plain/></wsp:Policy>";
        // The plain element has no namespace; graceful mode still keeps it as one assertion.
        assertEquals(1, PolicyMgrUtil.convertStrToPolicy(unknown, true).getAssertions().size());
        PolicyManagerException e = assertThrows(PolicyManagerException.class, () -> PolicyMgrUtil.convertStrToPolicy(unknown, false));
        // Strict parsing wraps the underlying parse failure, so the cause is set.
        assertNotNull(e.getCause());
        assertThrows(PolicyManagerException.class, () -> PolicyMgrUtil.convertStrToPolRef("<not-xml"));
        // A PolicyAttachment with nothing set cannot be serialized, and that failure also surfaces
        // as PolicyManagerException.
        assertThrows(PolicyManagerException.class, () -> PolicyMgrUtil.convertPolicyAttachmentToStr(new PolicyAttachment()));
    }

    @Test
    void loadsTheSeedJarAndItsUpdates() throws Exception
    {
        // The jar's name is passed as the assertion message so a wrong jar on the class path shows
        // up in the failure.
        JarFile seedJar = PolicyMgrUtil.loadSeedPolicyJar();
        assertTrue(seedJar.getName().endsWith("wsm-seed-policies.jar"), seedJar.getName());
        PolicyRepositoryUpdates updates = PolicyMgrUtil.loadUpdatesDoc();
        assertEquals("11.1.1.9", updates.getCurrentVersion());
        assertEquals("oracle/wss_username_token_client_policy",
            updates.getUpdate().get(0).getDocEntry().get(0).getDocumentURI());

        // keyed by document URI, named by document path; policy sets, updates.xml and the manifest are skipped
        Map<String, MDSArtifact> artifacts = PolicyMgrUtil.loadArtifactsFromJar(seedJar);
        assertEquals("/policies/oracle/wss_username_token_service_policy",
            artifacts.get("oracle/wss_username_token_service_policy").getName());
        assertNotNull(artifacts.get("oracle/wss_username_token_client_policy"));
        // This key is a policy set in the seed, which the loader leaves out.
        assertFalse(artifacts.containsKey("global/all-ws-services"));
        artifacts.forEach((key, artifact) -> assertTrue(artifact.getName().matches("/(policies|assertiontemplates)/" + key), key));
        MDSArtifact template = artifacts.get("oracle/wss_username_token_template");
        assertEquals("/assertiontemplates/oracle/wss_username_token_template", template.getName());
        // Template documents are parsed with their root kept, so the root's local name is
        // AssertionTemplate.
        assertEquals("AssertionTemplate", template.getDocument().getDocumentElement().getLocalName());

        // a policy entry that cannot be parsed fails the whole load with its entry name
        File bad = jar("bad/wsm-seed-policies.jar", Map.of("META-INF/policies/oracle/bad", "not xml"));
        try (JarFile badJar = new JarFile(bad))
        {
            // Any exception type is accepted; only the message prefix with the failing entry name
            // is required.
            Exception e = assertThrows(Exception.class, () -> PolicyMgrUtil.loadArtifactsFromJar(badJar));
            assertTrue(e.getMessage().startsWith("Failed to parse object META-INF/policies/oracle/bad"), e.getMessage());
        }

        // no seed jar on the class path, a seed jar without updates.xml, a seed jar without entries
        File other = jar("none/other.jar", Map.of());
        // The null parent hides the test class path, so the loader sees only other.jar and no seed
        // jar is found.
        assertEquals("WSM-02072", updatesErrorWith(new URLClassLoader(new URL[] { other.toURI().toURL() }, null)));
        // A seed jar with just the client entry and no updates.xml yields a different code from
        // the missing-jar case.
        File noUpdates = jar("noupdates/wsm-seed-policies.jar", Map.of(CLIENT, seedEntry(CLIENT)));
        assertEquals("WSM-02070", updatesErrorWith(new URLClassLoader(new URL[] { noUpdates.toURI().toURL() }, null)));
        // an application server may hand out manifest URLs of another protocol, cut at "!/"
        Path empty = Files.createDirectories(tempDir.resolve("empty")).resolve("wsm-seed-policies.jar");
        Files.write(empty, new byte[] { 0x50, 0x4b, 0x05, 0x06, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
        URL manifest = new URL("file:" + empty + "!/META-INF/MANIFEST.MF");
        // This loader has no parent and answers every resource lookup with the single manifest
        // URL, so loadUpdatesDoc can reach the jar only by cutting that URL at "!/".
        assertEquals("WSM-02071", updatesErrorWith(new ClassLoader(null)
        {
            @Override
            public Enumeration<URL> getResources(String name)
            {
                return Collections.enumeration(List.of(manifest));
            }
        }));
    }

    @Test
    void clientPoliciesGetTheSmartDigestsTheSeedCarries() throws Exception
    {
        // the seed's precomputed digests must be what loading computes: strip them, load, compare
        Map<String, String> stripped = new LinkedHashMap<String, String>();
        Map<String, Element> seedRoots = new LinkedHashMap<String, Element>();
        for (String name : List.of(CLIENT, SERVICE, "META-INF/policies/oracle/wsmtom_policy"))
        {
            String text = seedEntry(name);
            // A namespace-aware builder is needed; without it getAttributeNS(ORAWSP, ...) would
            // not find the prefixed digest attributes.
            seedRoots.put(name, DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).getDocumentElement());
            // Removes both digest attributes with their double-quoted values, e.g.
            // orawsp:smartDigest="v" becomes empty text, so the loader must compute them afresh.
            stripped.put(name, text.replaceAll("orawsp:(oracleSmartDigest|smartDigest)=\"[^\"]*\"", ""));
        }
        // an Oracle-only client assertion has no standard (INTEROP) form, so it gets only the Oracle digest
        String oracleOnly = "META-INF/policies/oracle/oracle_only_client_policy";
        stripped.put(oracleOnly, "<wsp:Policy" + NS + " name='oracle/oracle_only_client_policy' orawsp:attachTo='binding.client'"
            + " orawsp:category='security'><orasp:x xmlns:orasp='http://schemas.oracle.com/ws/2006/01/securitypolicy'/></wsp:Policy>");
        // Loading this jar recomputes the digests that were stripped from its entries.
        try (JarFile jar = new JarFile(jar("digests/wsm-seed-policies.jar", stripped)))
        {
            Map<String, MDSArtifact> artifacts = PolicyMgrUtil.loadArtifactsFromJar(jar);
            for (Map.Entry<String, Element> seed : seedRoots.entrySet())
            {
                // The entry name minus META-INF/policies/ is the artifact key, e.g. CLIENT gives
                // oracle/wss_username_token_client_policy.
                Element computed = artifacts.get(seed.getKey().substring("META-INF/policies/".length())).getDocument().getDocumentElement();
                for (String attr : List.of("smartDigest", "oracleSmartDigest"))
                {
                    // getAttributeNS returns "" for a missing attribute, so this also requires the
                    // loader to leave out an attribute the seed does not carry.
                    assertEquals(seed.getValue().getAttributeNS(ORAWSP, attr), computed.getAttributeNS(ORAWSP, attr), seed.getKey() + " " + attr);
                }
            }
            // These checks show that the stripping worked and that the client seed carries
            // smartDigest while the service seed has none, so the loop tested both cases.
            assertFalse(stripped.get(CLIENT).contains("SmartDigest"));
            assertFalse(seedRoots.get(CLIENT).getAttributeNS(ORAWSP, "smartDigest").isEmpty());
            assertFalse(seedRoots.get(SERVICE).hasAttributeNS(ORAWSP, "smartDigest"));
            IPolicy client = PolicyMgrUtil.convertStrToPolicy(stripped.get(CLIENT), false);
            // smartDigest is the decimal text of the hashCode of the policy's digest.
            assertEquals(String.valueOf(client.getDigest().hashCode()),
                seedRoots.get(CLIENT).getAttributeNS(ORAWSP, "smartDigest"));

            // The hand-written client policy gets oracleSmartDigest but no smartDigest.
            Element oracle = artifacts.get("oracle/oracle_only_client_policy").getDocument().getDocumentElement();
            assertFalse(oracle.hasAttributeNS(ORAWSP, "smartDigest"));
            assertNotEquals("", oracle.getAttributeNS(ORAWSP, "oracleSmartDigest"));
        }
    }

    @Test
    void interceptorRunsTheCallUnderAFreshAdfContextAndRestoresThePrevious() throws Exception
    {
        // Creates an outer context so there is one to restore afterwards.
        ADFContext.initADFContext(null, null, null, null);
        ADFContext outer = currentADFContext();
        // A one-slot array lets the lambda record the context it saw, because a captured local
        // must be effectively final.
        ADFContext[] inner = new ADFContext[1];
        // The interceptor passes on the return value of proceed unchanged.
        assertEquals("done", PolicyMgrUtil.removeCurrentADFContext(invocation(() -> {
            inner[0] = currentADFContext();
            return "done";
        })));
        assertNotNull(inner[0]);
        // Inside the call a different context is current, and afterwards the outer one is back by
        // identity.
        assertNotEquals(outer, inner[0]);
        assertSame(outer, currentADFContext());

        IllegalStateException failure = new IllegalStateException("call failed");
        // The very same exception instance must come through unwrapped, and the outer context must
        // still be restored.
        assertSame(failure, assertThrows(IllegalStateException.class, () -> PolicyMgrUtil.removeCurrentADFContext(invocation(() -> {
            assertNotEquals(outer, currentADFContext());
            throw failure;
        }))));
        assertSame(outer, currentADFContext());
        // Clearing the context leaves the thread with none for later tests.
        ADFContext.resetADFContext(null);
    }

    /** The thread's current context, left in place (init returns the previous one, reset puts it back). */
    private static ADFContext currentADFContext()
    {
        // Initialising installs a throwaway context and returns the one that was current;
        // resetting puts that one back, so the thread ends up unchanged.
        ADFContext current = ADFContext.initADFContext(null, null, null, null);
        ADFContext.resetADFContext(current);
        return current;
    }

    private static InvocationContext invocation(Callable<Object> call)
    {
        // Only proceed is implemented; any other InvocationContext method throws, so the test
        // fails if the interceptor needs more than proceed.
        return (InvocationContext) Proxy.newProxyInstance(PolicyMgrUtilTest.class.getClassLoader(),
            new Class<?>[] { InvocationContext.class }, (proxy, method, args) -> {
                if (!"proceed".equals(method.getName()))
                {
                    throw new UnsupportedOperationException(method.getName());
                }
                return call.call();
            });
    }

    /** The error code of loadUpdatesDoc run with the given thread context class loader. */
    private static String updatesErrorWith(ClassLoader loader) throws Exception
    {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        // The loader is restored in finally so a failed assertion cannot leave it on the thread
        // for other tests.
        thread.setContextClassLoader(loader);
        try
        {
            return assertThrows(PolicyManagerException.class, PolicyMgrUtil::loadUpdatesDoc).getErrorCode();
        }
        finally
        {
            thread.setContextClassLoader(previous);
            if (loader instanceof URLClassLoader urls)
            {
                // Closing the URLClassLoader releases its open jar files in the temp directory.
                urls.close();
            }
        }
    }

    private static String seedEntry(String name) throws IOException
    {
        // Each call opens the seed jar again and reads the whole entry as UTF-8 text.
        JarFile seed = PolicyMgrUtil.loadSeedPolicyJar();
        return new String(seed.getInputStream(seed.getJarEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
    }

    /** A jar with a manifest and the given text entries, at tempDir/path. */
    private File jar(String path, Map<String, String> entries) throws IOException
    {
        File file = tempDir.resolve(path).toFile();
        // Creates the subdirectory, e.g. bad/, so several jars can share the seed's file name.
        file.getParentFile().mkdirs();
        Manifest manifest = new Manifest();
        // Manifest-Version is set so the manifest has a proper main section; JarOutputStream
        // writes it as the first entry.
        manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file), manifest))
        {
            for (Map.Entry<String, String> entry : entries.entrySet())
            {
                out.putNextEntry(new JarEntry(entry.getKey()));
                out.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }
}
