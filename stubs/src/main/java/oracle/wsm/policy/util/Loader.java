// Stand-in for Oracle WSM policy utilities: class-path resource lookup, the thread context class loader first.
package oracle.wsm.policy.util;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;

public final class Loader
{
    private Loader()
    {
    }

    /** The resource, or null when absent. */
    public static URL getResource(String name)
    {
        for (ClassLoader loader : loaders())
        {
            URL url = loader.getResource(name);
            if (url != null)
            {
                return url;
            }
        }
        return null;
    }

    /** All resources of that name from the first loader that has any; never null. */
    public static Enumeration<URL> getResources(String name) throws IOException
    {
        for (ClassLoader loader : loaders())
        {
            Enumeration<URL> urls = loader.getResources(name);
            if (urls.hasMoreElements())
            {
                return urls;
            }
        }
        return Collections.emptyEnumeration();
    }

    private static ClassLoader[] loaders()
    {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        ClassLoader own = Loader.class.getClassLoader();
        return context == null || context == own ? new ClassLoader[] { own } : new ClassLoader[] { context, own };
    }
}
