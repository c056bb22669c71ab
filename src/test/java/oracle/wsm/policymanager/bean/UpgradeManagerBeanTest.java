/*
 * Tests UpgradeManagerBean's seeding, marking, upgrade and reset of a policy repository kept in a
 * temporary directory, checking the results through a DocumentManagerBean on the same repository.
 * The bean helper has to run first in each test, because it sets the repository and documents
 * fields that names, read, store and versionAndLabel use. Upgrade tests either build a seed jar
 * with a chosen updates.xml or fake older release jars under a modules directory. The last test
 * loads the bean class through a class loader that hides the seed jar, to check that the bean
 * refuses changes.
 */
package oracle.wsm.policymanager.bean;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import oracle.wsm.policymanager.IUpgradeManager;
import oracle.wsm.policy.schema.repository.RepositoryInfo;
import oracle.wsm.policymanager.bean.util.DocumentManagerUtil;
import oracle.wsm.policymanager.util.PolicyMgrUtil;
import oracle.wsm.repository.IRepository;
import oracle.wsm.repository.ISession;
import oracle.wsm.repository.mds.Repository;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class UpgradeManagerBeanTest
{
    /**
     * Document URIs without the "/policies/" type prefix; the upgrade and reset reports are keyed
     * by URIs in this form.
     */
    private static final String CLIENT = "oracle/wss_username_token_client_policy";
    private static final String SERVICE = "oracle/wss_username_token_service_policy";
    private static final String LEGACY = "oracle/wss_username_token_legacy_service_policy";
    /**
     * Full names, type prefix included, that seeding is expected to produce; a sorted set keeps
     * failure messages in a stable order.
     */
    private static final Set<String> SHIPPED = new TreeSet<String>(Set.of("/policies/" + CLIENT,
        "/policies/" + SERVICE, "/policies/oracle/wsmtom_policy", "/assertiontemplates/oracle/wss_username_token_template",
        "/policysets/global/all-ws-services"));
    /**
     * Build label the shipped seed is expected to record, after both seeding and upgrading.
     */
    private static final String LABEL = "ENTSEC_11.1.1.9.0_GENERIC_150218.0845";

    /**
     * Per-test repository store; the no-argument bean test reaches it through the oracle.mds.home
     * property.
     */
    @TempDir
    File home;

    /**
     * Holds the jars built by the tests, and the fake modules tree that the upgrade test points
     * common.components.home at.
     */
    @TempDir
    File jars;

    private Repository repository;
    private DocumentManagerBean documents;

    /**
     * Each call replaces the repository and documents fields, so helpers called afterwards inspect
     * the new repository; most tests pass a null seed jar.
     */
    private UpgradeManagerBean bean(JarFile seedJar) throws IOException
    {
        repository = new Repository(home, null);
        documents = new DocumentManagerBean(repository);
        return new UpgradeManagerBean(repository, seedJar);
    }

    private static Map<String, String> shipped() throws IOException
    {
        // Keys of the returned map are URIs without the type prefix, so seed.get(CLIENT) gives the
        // shipped client policy XML.
        return DocumentManagerUtil.loadDocumentsFromSeedJar(PolicyMgrUtil.loadSeedPolicyJar());
    }

    private String[] versionAndLabel() throws IOException
    {
        // Returns the recorded seed version followed by the build label, the pair that the
        // assertions compare against.
        RepositoryInfo info = repository.createSession(null, Locale.ROOT).getRepositoryInfo();
        return new String[] {info.getRepositoryVersion(), info.getBuildInfo()};
    }

    private Set<String> names() throws Exception
    {
        // The pattern "/%" matches every document in the repository.
        return new TreeSet<String>(documents.retrieveDocumentNames("/%"));
    }

    private String read(String name) throws Exception
    {
        return documents.retrieveDocuments(name, new HashMap<String, String>()).get(name);
    }

    /** Stores the documents (name to XML) in a repository of the given version. */
    private void store(String version, Map<String, String> docs) throws Exception
    {
        // Documents are written before the seed version is set, so the repository looks like one
        // seeded at that version under the label "old".
        documents.writeDocuments(docs, "WRITE_ALWAYS");
        ISession session = repository.createSession("test", Locale.ROOT);
        session.setSeedVersion(version, "old");
        session.commit(false);
    }

    private static File jar(File file, Map<String, String> entries) throws IOException
    {
        // Without a Manifest-Version, JarOutputStream would write no main attributes to the
        // manifest.
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        // Closing the stream finishes the jar before the caller reopens it as a JarFile.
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

    /** A seed jar holding the shipped documents and the given updates.xml. */
    private JarFile seedJar(String updates) throws IOException
    {
        Map<String, String> entries = new HashMap<String, String>();
        JarFile shipped = PolicyMgrUtil.loadSeedPolicyJar();
        for (JarEntry entry : Collections.list(shipped.entries()))
        {
            // jar() writes its own manifest, and a second META-INF/MANIFEST.MF entry would fail as
            // a duplicate, so the shipped one is skipped along with directory entries.
            if (!entry.isDirectory() && !entry.getName().endsWith("MANIFEST.MF"))
            {
                entries.put(entry.getName(), new String(shipped.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        // Replaces any updates.xml taken from the shipped jar.
        entries.put("META-INF/updates.xml", updates);
        // The file name is fixed, so each call writes over the previous seed jar in the jars
        // directory.
        return new JarFile(jar(new File(jars, "wsm-seed-policies.jar"), entries));
    }

    @Test
    void seedWritesEveryShippedDocumentOnceAndRecordsVersionAndLabel() throws Exception
    {
        UpgradeManagerBean bean = bean(null);
        // A new repository has no seed version yet.
        assertFalse(bean.isSeeded());
        bean.seedWSMPolicyRepository();
        assertTrue(bean.isSeeded());
        assertEquals(SHIPPED, names());
        assertArrayEquals(new String[] {"11.1.1.9", LABEL}, versionAndLabel());
        assertTrue(read("/policies/" + SERVICE).contains("binding.server"));

        // a seeded repository is not seeded again
        documents.deleteDocuments("/policies/" + CLIENT);
        bean.seedWSMPolicyRepository();
        assertFalse(names().contains("/policies/" + CLIENT));
    }

    @Test
    void noArgumentBeanSeedsTheDefaultStore() throws Exception
    {
        String old = System.getProperty("oracle.mds.home");
        // The no-argument constructor takes its store from oracle.mds.home; the old value is
        // restored in finally so later tests are unaffected.
        System.setProperty("oracle.mds.home", home.getPath());
        try
        {
            UpgradeManagerBean bean = new UpgradeManagerBean();
            assertFalse(bean.isSeeded());
            bean.seedWSMPolicyRepository();
            assertTrue(bean.isSeeded());
        }
        finally
        {
            if (old == null)
                System.clearProperty("oracle.mds.home");
            else
                System.setProperty("oracle.mds.home", old);
        }
        // Reopens the same home directory to inspect what the no-argument bean wrote.
        bean(null);
        assertEquals(SHIPPED, names());
    }

    @Test
    void markAsSeededRecordsVersionAndLabelWithoutWritingDocuments() throws Exception
    {
        UpgradeManagerBean bean = bean(null);
        // false means the repository was not seeded before; only the version and label are
        // written, not documents.
        assertFalse(bean.markAsSeeded("MY_LABEL"));
        assertTrue(bean.isSeeded());
        assertTrue(names().isEmpty());
        assertArrayEquals(new String[] {"11.1.1.9", "MY_LABEL"}, versionAndLabel());

        // A second call reports the repository as already seeded and leaves the first label in
        // place.
        assertTrue(bean.markAsSeeded("OTHER"));
        assertArrayEquals(new String[] {"11.1.1.9", "MY_LABEL"}, versionAndLabel());
    }

    @Test
    void upgradeAppliesLaterUpdatesAndKeepsCustomisedDocuments() throws Exception
    {
        UpgradeManagerBean bean = bean(null);
        Map<String, String> seed = shipped();
        // Stands for an older shipped client policy, so the repository copy differs from the
        // current shipped one.
        String oldClient = seed.get(CLIENT).replace("AlwaysToRecipient", "Always");
        String customService = seed.get(SERVICE).replace("status=\"enabled\"", "status=\"disabled\"");
        store("11.1.1.1", Map.of("/policies/" + CLIENT, oldClient, "/policies/" + SERVICE, customService,
                                 "/policies/" + LEGACY, seed.get(SERVICE).replace(SERVICE, LEGACY)));

        // the copies shipped by the releases the repository went through: the client policy was not customised
        File modules = new File(jars, "modules/oracle.wsm.policies_11.1.1");
        modules.mkdirs();
        // Each older release shipped oldClient and the current service text. The repository client
        // equals one of these copies and counts as not customised, so it is expected as UPDATE.
        // The disabled service matches none of them, so it is NOT_UPDATED.
        for (String release : new String[] {"11.1.1.1", "11.1.1.6", "11.1.1.7"})
        {
            jar(new File(modules, "wsm-seed-policies_" + release + ".jar"),
                Map.of("META-INF/policies/" + CLIENT, oldClient, "META-INF/policies/" + SERVICE, seed.get(SERVICE)));
        }
        String oldHome = System.getProperty("common.components.home");
        // Points the bean at the fake modules tree; restored in finally.
        System.setProperty("common.components.home", jars.getPath());
        Map<String, String> report;
        try
        {
            report = bean.upgradeWSMPolicyRepository();
        }
        finally
        {
            if (oldHome == null)
                System.clearProperty("common.components.home");
            else
                System.setProperty("common.components.home", oldHome);
        }

        long stillOpen = 0;
        // Counts open file descriptors of this process whose target names an older release jar;
        // /proc/self/fd exists only on Linux.
        for (File fd : new File("/proc/self/fd").listFiles())
            stillOpen += fd.getCanonicalPath().contains("wsm-seed-policies_") ? 1 : 0;
        assertEquals(0, stillOpen, "the older releases' seed jars are closed");
        assertEquals(Map.of(CLIENT, "UPDATE", SERVICE, "NOT_UPDATED", LEGACY, "DELETE",
                            "oracle/wss_username_token_template", "CREATE", "oracle/wsmtom_policy", "CREATE",
                            "global/all-ws-services", "CREATE"), report);
        assertTrue(read("/policies/" + CLIENT).contains("AlwaysToRecipient"));
        assertTrue(read("/policies/" + SERVICE).contains("status=\"disabled\""));
        assertTrue(names().containsAll(SHIPPED));
        assertFalse(names().contains("/policies/" + LEGACY));
        assertArrayEquals(new String[] {"11.1.1.9", LABEL}, versionAndLabel());

        // nothing newer than the repository: nothing to do
        assertEquals(Map.of(), bean.upgradeWSMPolicyRepository());
    }

    @Test
    void upgradeTakesUpdatesAfterTheRepositoryVersionUpToTheCurrentOne() throws Exception
    {
        JarFile ordered = seedJar("<policyRepositoryUpdates currentVersion='11.1.1.8'>"
            + "<baseList version='11.1.1.1'/>"
            + "<update version='11.1.1.9'>" + entry("policies", "oracle/wsmtom_policy", "CREATE") + "</update>"
            + "<update version='11.1.1.10'>" + entry("policies", SERVICE, "CREATE") + "</update>"
            + "<update version='11.1.1.8'>" + entry("policysets", "global/all-ws-services", "CREATE")
            + entry("policies", CLIENT, "UPDATE") + "</update>"
            + "<update version='11.1.1.5'>" + entry("assertiontemplates", "oracle/wss_username_token_template", "CREATE")
            + "</update></policyRepositoryUpdates>");
        UpgradeManagerBean bean = bean(ordered);
        String customClient = shipped().get(CLIENT).replace("binding.client", "binding.client binding.any");
        store("11.1.1.5", Map.of("/policies/" + CLIENT, customClient));

        // no older release copies to tell an unchanged document from a customised one: the document is kept
        assertEquals(Map.of("global/all-ws-services", "CREATE", CLIENT, "NOT_UPDATED"), bean.upgradeWSMPolicyRepository());
        assertEquals(new TreeSet<String>(Set.of("/policies/" + CLIENT, "/policysets/global/all-ws-services")), names());
        // The repository version advances to currentVersion, not to the highest update listed.
        assertEquals("11.1.1.8", versionAndLabel()[0]);

        // a repository without a version starts from the base list; a missing updated document is written
        repository = new Repository(new File(home, "unversioned"), null);
        UpgradeManagerBean fresh = new UpgradeManagerBean(repository, ordered);
        assertEquals(Map.of("global/all-ws-services", "CREATE", "oracle/wss_username_token_template", "CREATE",
                            CLIENT, "UPDATE"), fresh.upgradeWSMPolicyRepository());

        // no current version: the changes cannot be computed
        UpgradeManagerBean broken = bean(seedJar("<policyRepositoryUpdates currentVersion=' '>"
            + "<baseList version='11.1.1.1'/></policyRepositoryUpdates>"));
        // A blank currentVersion is expected to fail with message code WSM-02074 rather than
        // upgrade anything.
        assertTrue(assertThrows(IllegalArgumentException.class, broken::upgradeWSMPolicyRepository).getMessage()
            .contains("WSM-02074"));
    }

    private static String entry(String type, String uri, String kind)
    {
        // Builds one docEntry element of updates.xml; kind is the updateType the report is
        // expected to echo.
        return "<docEntry documentType='" + type + "' documentURI='" + uri + "' updateType='" + kind + "'/>";
    }

    @Test
    void resetPutsShippedDocumentsBackAndOnRequestDeletesTheRest() throws Exception
    {
        UpgradeManagerBean bean = bean(null);
        bean.seedWSMPolicyRepository();
        Map<String, String> seed = shipped();
        String mine = seed.get(SERVICE).replace(SERVICE, "mine/policy");
        // After seeding, the client is put back to older text, a non-shipped policy is added and
        // one shipped policy is removed.
        documents.writeDocuments(Map.of("/policies/" + CLIENT, seed.get(CLIENT).replace("AlwaysToRecipient", "Always"),
                                        "/policies/mine/policy", mine), "WRITE_ALWAYS");
        documents.deleteDocuments("/policies/oracle/wsmtom_policy");

        // Without deletion, reset rewrites or recreates shipped documents and leaves mine/policy
        // in place.
        assertEquals(Map.of(CLIENT, "UPDATE", SERVICE, "UPDATE", "oracle/wsmtom_policy", "CREATE"),
                     bean.resetWSMPolicyRepository(false));
        assertTrue(read("/policies/" + CLIENT).contains("AlwaysToRecipient"));
        Set<String> expected = new TreeSet<String>(SHIPPED);
        expected.add("/policies/mine/policy");
        assertEquals(expected, names());

        documents.writeDocuments(Map.of("/policies/" + CLIENT, seed.get(CLIENT).replace("AlwaysToRecipient", "Always")),
                                 "WRITE_ALWAYS");
        // With deletion, the non-shipped policy is reported as DELETE. Once that entry is removed,
        // every remaining entry is CREATE and there is one per shipped document.
        Map<String, String> report = bean.resetWSMPolicyRepository(true);
        assertEquals("DELETE", report.remove("mine/policy"));
        assertEquals(Set.of("CREATE"), new TreeSet<String>(report.values()));
        assertEquals(SHIPPED.size(), report.size());
        assertEquals(SHIPPED, names());
        assertTrue(read("/policies/" + CLIENT).contains("AlwaysToRecipient"));
    }

    @Test
    void withoutSeedJarTheBeanStartsButRefusesToChangeTheRepository() throws Exception
    {
        // a host whose class path lacks the seed jar: the bean class is loaded afresh, the jar's manifest hidden
        String beanClass = UpgradeManagerBean.class.getName();
        ClassLoader parent = UpgradeManagerBean.class.getClassLoader();
        // Defines the bean class and its nested classes itself, from the parent's class bytes, so
        // their resource lookups go through this loader; every other class is delegated to the
        // parent. The lock and findLoadedClass stop a second definition of the same name, which
        // would throw LinkageError.
        ClassLoader host = new ClassLoader(parent)
        {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
            {
                if (!name.equals(beanClass) && !name.startsWith(beanClass + "$"))
                    return super.loadClass(name, resolve);
                synchronized (getClassLoadingLock(name))
                {
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded != null)
                        return loaded;
                    try
                    {
                        byte[] code = parent.getResourceAsStream(name.replace('.', '/') + ".class").readAllBytes();
                        return defineClass(name, code, 0, code.length);
                    }
                    catch (IOException e)
                    {
                        throw new ClassNotFoundException(name, e);
                    }
                }
            }

            @Override
            public Enumeration<URL> getResources(String name) throws IOException
            {
                List<URL> urls = Collections.list(super.getResources(name));
                // Hides every resource URL that comes from the seed jar.
                urls.removeIf(url -> url.toString().contains("wsm-seed-policies"));
                return Collections.enumeration(urls);
            }
        };
        Thread thread = Thread.currentThread();
        ClassLoader context = thread.getContextClassLoader();
        // Switched as well, so lookups through the context loader also miss the jar; restored in
        // finally.
        thread.setContextClassLoader(host);
        try
        {
            // IUpgradeManager and IRepository come from the parent loader, so the cast and the
            // constructor lookup work across the two loaders.
            IUpgradeManager bean = (IUpgradeManager) host.loadClass(beanClass)
                .getConstructor(IRepository.class, JarFile.class).newInstance(new Repository(home, null), null);
            assertFalse(bean.isSeeded());
            for (Executable call : List.<Executable>of(() -> bean.markAsSeeded("L"), bean::upgradeWSMPolicyRepository,
                                                        () -> bean.resetWSMPolicyRepository(false)))
            {
                // Each changing call is expected to throw an IOException whose message starts with
                // WSM-02327.
                assertTrue(assertThrows(IOException.class, call).getMessage().startsWith("WSM-02327"));
            }
            // The failed markAsSeeded left no seed version behind.
            assertFalse(bean.isSeeded());
        }
        finally
        {
            thread.setContextClassLoader(context);
        }
    }
}
