// Stand-in for Oracle MDS (metadata services): the store of one home folder, one per folder per JVM.
package oracle.mds.core;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import org.w3c.dom.Document;

public class MDSInstance
{
    private static final String HOME_PROPERTY = "oracle.mds.home";

    private static final Map<File, MDSInstance> INSTANCES = new HashMap<>();

    final MDSStore store;

    private MDSInstance(MDSStore store)
    {
        this.store = store;
    }

    /** The instance of the folder (created if missing), the same for every path naming that folder. */
    public static MDSInstance getInstance(File home) throws IOException
    {
        final File folder = home.getCanonicalFile();
        synchronized (INSTANCES)
        {
            MDSInstance instance = INSTANCES.get(folder);
            if (null == instance)
            {
                instance = new MDSInstance(new MDSStore(folder));
                INSTANCES.put(folder, instance);
            }
            return instance;
        }
    }

    /** The instance of the folder named by the system property oracle.mds.home. */
    public static MDSInstance getDefaultInstance() throws IOException
    {
        final String home = System.getProperty(HOME_PROPERTY);
        if (null == home || home.trim().isEmpty())
        {
            throw new IOException("The system property " + HOME_PROPERTY + " naming the metadata store folder is not set");
        }
        return getInstance(new File(home));
    }

    /** A new session whose versions are recorded as made by {@code creator} ("unknown" if null or blank). */
    public MDSSession createSession(String creator)
    {
        return new MDSSession(this, null == creator || creator.trim().isEmpty() ? "unknown" : creator);
    }

    /** Drops cached content, so later reads and queries go to the disk. */
    public void clearCache()
    {
        store.clearCache();
    }

    /** The names, in order, of the committed documents whose tip passes the test (used by queries). */
    public List<String> select(BiPredicate<String, Document> test)
    {
        return store.select(test);
    }
}
