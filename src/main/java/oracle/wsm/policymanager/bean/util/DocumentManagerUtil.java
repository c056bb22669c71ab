package oracle.wsm.policymanager.bean.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import oracle.wsm.policy.util.Loader;
import oracle.wsm.policymanager.upgrade.schema.PolicyRepositoryUpdates;

/**
 * Helpers of the document manager: document-name checks and loading of the seed documents jar.
 */
public final class DocumentManagerUtil
{
    private static final String SEED_JAR_NAME = "wsm-seed-policies.jar";
    private static final String META_INF = "META-INF/";
    private static final String UPDATES_ENTRY = "META-INF/updates.xml";
    private static final String SCHEMA_PACKAGE = "oracle.wsm.policymanager.upgrade.schema";

    private DocumentManagerUtil()
    {
    }

    /**
     * Tells whether a document name such as {@code /policies/oracle/x} is a path of XML NCNames: after one leading
     * {@code /}, every {@code /}-separated segment is non-empty, starts with a letter or {@code _} and continues with
     * letters, digits, {@code .}, {@code -} or {@code _}.
     */
    public static boolean isValidNCNameOrPath(String name)
    {
        String path = name.startsWith("/") ? name.substring(1) : name;
        for (String segment : path.split("/", -1))
        {
            if (segment.isEmpty() || !(Character.isLetter(segment.charAt(0)) || segment.charAt(0) == '_'))
            {
                return false;
            }
            for (int i = 1; i < segment.length(); i++)
            {
                char c = segment.charAt(i);
                if (!(Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '_'))
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Opens every seed documents jar on the class path, found by its manifest URL; empty when there is none.
     */
    public static List<JarFile> loadSeedPolicyJars() throws IOException
    {
        List<JarFile> jars = new ArrayList<JarFile>();
        Enumeration<URL> manifests = Loader.getResources("META-INF/MANIFEST.MF");
        while (manifests.hasMoreElements())
        {
            URL url = manifests.nextElement();
            if (!url.toString().contains(SEED_JAR_NAME))
            {
                continue;
            }
            if ("jar".equals(url.getProtocol()))
            {
                jars.add(((JarURLConnection) url.openConnection()).getJarFile());
            }
            else
            {
                String file = url.getFile();
                int separator = file.indexOf("!/");
                if (separator < 0)
                {
                    throw new MalformedURLException("no !/ found in seed policies jar url: " + url);
                }
                jars.add(new JarFile(file.substring(0, separator)));
            }
        }
        return jars;
    }

    /**
     * Reads the documents of a seed jar as XML texts: {@code META-INF/updates.xml} under that key, and each
     * {@code META-INF/<documentType>/<documentURI>} entry under its document URI. Directories and the manifest are
     * skipped.
     */
    public static Map<String, String> loadDocumentsFromSeedJar(JarFile jar) throws IOException
    {
        Map<String, String> documents = new HashMap<String, String>();
        Enumeration<JarEntry> entries = jar.entries();
        while (entries.hasMoreElements())
        {
            JarEntry entry = entries.nextElement();
            String name = entry.getName();
            String key = null;
            if (UPDATES_ENTRY.equals(name))
            {
                key = name;
            }
            else if (!entry.isDirectory() && name.startsWith(META_INF))
            {
                int typeEnd = name.indexOf('/', META_INF.length());
                if (typeEnd > META_INF.length() && typeEnd < name.length() - 1)
                {
                    key = name.substring(typeEnd + 1);
                }
            }
            if (key != null)
            {
                InputStream in = jar.getInputStream(entry);
                try
                {
                    documents.put(key, new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
                finally
                {
                    in.close();
                }
            }
        }
        return documents;
    }

    /**
     * Parses the text of updates.xml.
     *
     * @throws IllegalArgumentException when the text is not a valid updates document
     */
    public static PolicyRepositoryUpdates convertStrToPolicyRepositoryUpdates(String xml)
    {
        try
        {
            JAXBContext context = JAXBContext.newInstance(SCHEMA_PACKAGE, PolicyRepositoryUpdates.class.getClassLoader());
            return (PolicyRepositoryUpdates) context.createUnmarshaller().unmarshal(new StringReader(xml));
        }
        catch (JAXBException e)
        {
            throw new IllegalArgumentException(e);
        }
    }
}
