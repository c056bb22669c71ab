// Stand-in for Oracle MDS (metadata services): the committed documents of one home folder, as versioned XML files.
package oracle.mds.core;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Properties;
import java.util.TreeMap;
import java.util.function.BiPredicate;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.mds.exception.MDSRuntimeException;
import oracle.mds.naming.DocumentName;
import oracle.mds.persistence.MDSIOException;
import oracle.mds.versioning.Version;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Document {@code /a/b} is the folder {@code <home>/a/b.mdsdoc/}: {@code n.xml} holds version n (UTF-8, root
 * element only) and {@code versions.properties} holds {@code n.time}, {@code n.creator} and {@code last}, the
 * highest number used so far. A document exists while it has a version. Every method holds the store's lock.
 */
final class MDSStore
{
    /** A pending deletion of the versions from..to (both inclusive) of a document. */
    record Range(String name, long from, long to)
    {
    }

    private static final class Doc
    {
        final TreeMap<Long, Version> versions = new TreeMap<>();
        long last;
        Document tip;
    }

    private static final String SUFFIX = ".mdsdoc";
    private static final String INDEX = "versions.properties";
    private static final DocumentBuilderFactory PARSERS = DocumentBuilderFactory.newInstance();

    static
    {
        PARSERS.setNamespaceAware(true);
    }

    final File home;
    private final TreeMap<String, Doc> docs = new TreeMap<>();

    MDSStore(File home) throws IOException
    {
        if (!home.isDirectory() && !home.mkdirs())
        {
            throw new IOException("Cannot create the metadata store folder " + home);
        }
        this.home = home;
        load(home);
    }

    private void load(File folder) throws IOException
    {
        final File[] children = folder.listFiles(File::isDirectory);
        if (null == children)
        {
            throw new IOException("Cannot read the metadata store folder " + folder);
        }
        for (File child : children)
        {
            final File index = new File(child, INDEX);
            if (!child.getName().endsWith(SUFFIX) || !index.isFile())
            {
                load(child);
                continue;
            }
            final Properties properties = new Properties();
            properties.load(new StringReader(Files.readString(index.toPath(), UTF_8)));
            final Doc doc = new Doc();
            doc.last = Long.parseLong(properties.getProperty("last", "0"));
            for (String key : properties.stringPropertyNames())
            {
                if (key.endsWith(".time") && new File(child, key.replace(".time", ".xml")).isFile())
                {
                    final long n = Long.parseLong(key.substring(0, key.length() - 5));
                    doc.versions.put(n, new Version(n, Long.parseLong(properties.getProperty(key)),
                        properties.getProperty(n + ".creator")));
                }
            }
            if (!doc.versions.isEmpty())
            {
                final String path = home.toPath().relativize(child.toPath()).toString().replace(File.separatorChar, '/');
                docs.put("/" + path.substring(0, path.length() - SUFFIX.length()), doc);
            }
        }
    }

    /** The tip version number, 0 when the document does not exist. */
    synchronized long tip(String name)
    {
        final Doc doc = docs.get(name);
        return null == doc ? 0 : doc.versions.lastKey();
    }

    /** Every version of the document, ascending; empty when it does not exist. */
    synchronized List<Version> versions(String name)
    {
        final Doc doc = docs.get(name);
        return null == doc ? List.of() : new ArrayList<>(doc.versions.values());
    }

    /** A new immutable object showing version {@code number} (0: the tip), or null if there is none. */
    synchronized MetadataObject load(String name, long number)
    {
        final Doc doc = docs.get(name);
        final Version version = null == doc ? null : doc.versions.get(0 == number ? doc.versions.lastKey() : number);
        return null == version ? null : new MetadataObject(this, name, content(name, version.getVersionNumber()),
            version.getVersionNumber(), version.getCreationTime(), false);
    }

    /** The names, in order, of the documents whose tip passes the test. */
    synchronized List<String> select(BiPredicate<String, Document> test)
    {
        final List<String> names = new ArrayList<>();
        for (Map.Entry<String, Doc> entry : docs.entrySet())
        {
            final Doc doc = entry.getValue();
            if (null == doc.tip)
            {
                doc.tip = content(entry.getKey(), doc.versions.lastKey());
            }
            if (test.test(entry.getKey(), doc.tip))
            {
                names.add(entry.getKey());
            }
        }
        return names;
    }

    /** Drops the parsed tips kept for queries. */
    synchronized void clearCache()
    {
        docs.values().forEach(doc -> doc.tip = null);
    }

    /**
     * Applies a session's changes: whole-document deletes (name to the tip they were taken at), then the writes
     * (new documents have version 0; each write becomes a new version), version ranges, then package removals.
     */
    synchronized void commit(String creator, Map<String, Long> deletes, Collection<MetadataObject> writes,
        List<Range> ranges, List<String> packages) throws ValidationException, ConcurrentMOChangeException, MDSIOException
    {
        for (Map.Entry<String, Long> delete : deletes.entrySet())
        {
            if (tip(delete.getKey()) != delete.getValue())
            {
                throw new ConcurrentMOChangeException(delete.getKey());
            }
        }
        final Map<MetadataObject, String> texts = new HashMap<>();
        for (MetadataObject mo : writes)
        {
            final Long deleted = deletes.get(mo.name);
            if (tip(mo.name) != (0 == mo.version && null != deleted ? deleted : mo.version))
            {
                throw new ConcurrentMOChangeException(mo.name);
            }
            if (null == mo.doc.getDocumentElement())
            {
                throw new ValidationException(mo.name);
            }
            texts.put(mo, serialize(mo));
        }
        String name = null;
        try
        {
            for (String deleted : deletes.keySet())
            {
                name = deleted;
                remove(name);
            }
            final long now = System.currentTimeMillis();
            for (MetadataObject mo : writes)
            {
                name = mo.name;
                final Doc doc = docs.getOrDefault(name, new Doc());
                final long n = doc.last + 1;
                write(new File(folder(name), n + ".xml"), texts.get(mo));
                doc.versions.put(n, new Version(n, now, creator));
                doc.last = n;
                doc.tip = null;
                docs.put(name, doc);
                saveIndex(name, doc);
                mo.version = n;
                mo.time = now;
            }
            for (Range range : ranges)
            {
                name = range.name();
                final Doc doc = docs.get(name);
                if (null == doc)
                {
                    continue;
                }
                final NavigableMap<Long, Version> gone = doc.versions.subMap(range.from(), true, range.to(), true);
                for (Long n : gone.keySet())
                {
                    Files.deleteIfExists(new File(folder(name), n + ".xml").toPath());
                }
                gone.clear();
                doc.tip = null;
                if (doc.versions.isEmpty())
                {
                    remove(name);
                }
                else
                {
                    saveIndex(name, doc);
                }
            }
            for (String pkg : packages)
            {
                name = pkg;
                final String prefix = pkg.endsWith("/") ? pkg : pkg + "/";
                final String next = docs.ceilingKey(prefix);
                if (null == next || !next.startsWith(prefix))
                {
                    deleteTree(new File(home, pkg));
                }
            }
        }
        catch (IOException e)
        {
            throw new MDSIOException(new DocumentName(name), e);
        }
    }

    private File folder(String name)
    {
        return new File(home, name + SUFFIX);
    }

    private void remove(String name) throws IOException
    {
        deleteTree(folder(name));
        docs.remove(name);
    }

    private void saveIndex(String name, Doc doc) throws IOException
    {
        final Properties properties = new Properties();
        properties.setProperty("last", Long.toString(doc.last));
        for (Version version : doc.versions.values())
        {
            properties.setProperty(version.getVersionNumber() + ".time", Long.toString(version.getCreationTime()));
            properties.setProperty(version.getVersionNumber() + ".creator", version.getCreator());
        }
        final StringWriter text = new StringWriter();
        properties.store(text, null);
        write(new File(folder(name), INDEX), text.toString());
    }

    /** Writes through a temporary file renamed over the target. */
    private static void write(File file, String text) throws IOException
    {
        Files.createDirectories(file.getParentFile().toPath());
        final File temporary = new File(file.getPath() + ".tmp");
        Files.writeString(temporary.toPath(), text, UTF_8);
        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE);
    }

    private static void deleteTree(File file) throws IOException
    {
        final File[] children = file.listFiles();
        if (null != children)
        {
            for (File child : children)
            {
                deleteTree(child);
            }
        }
        Files.deleteIfExists(file.toPath());
    }

    private Document content(String name, long number)
    {
        try
        {
            final String text = Files.readString(new File(folder(name), number + ".xml").toPath(), UTF_8);
            return PARSERS.newDocumentBuilder().parse(new InputSource(new StringReader(text)));
        }
        catch (Exception e)
        {
            throw new MDSRuntimeException("Cannot read version " + number + " of " + name, e);
        }
    }

    private static String serialize(MetadataObject mo) throws MDSIOException
    {
        try
        {
            final StringWriter text = new StringWriter();
            final Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.transform(new DOMSource(mo.doc.getDocumentElement()), new StreamResult(text));
            return text.toString();
        }
        catch (TransformerException e)
        {
            throw new MDSIOException(new DocumentName(mo.name), e);
        }
    }
}
