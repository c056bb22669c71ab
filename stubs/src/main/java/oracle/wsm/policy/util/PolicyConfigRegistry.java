// Stand-in for Oracle WSM policy configuration: the config overrides offered per context, read from policy-config.xml.
package oracle.wsm.policy.util;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import oracle.wsm.policy.parser.PolicyXml;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class PolicyConfigRegistry
{
    private static final Logger LOGGER = Logger.getLogger(PolicyConfigRegistry.class.getName());
    private static final Map<String, Set<String>> OVERRIDES = load("policy-config.xml");

    private PolicyConfigRegistry()
    {
    }

    /**
     * Context name to the override names it offers; a context without {@code override} elements maps to null
     * (none offered). Read once from {@code <policy-config><context name=".."><override name=".."/>...}; empty
     * when the resource is absent.
     */
    public static Map<String, Set<String>> getPolicyOverrideEntries()
    {
        return OVERRIDES;
    }

    private static Map<String, Set<String>> load(String resource)
    {
        Map<String, Set<String>> entries = new HashMap<String, Set<String>>();
        URL url = Loader.getResource(resource);
        if (url == null)
        {
            return Collections.unmodifiableMap(entries);
        }
        try (InputStream in = url.openStream())
        {
            NodeList contexts = PolicyXml.parse(new InputSource(in)).getElementsByTagNameNS("*", "context");
            for (int i = 0; i < contexts.getLength(); i++)
            {
                Element context = (Element) contexts.item(i);
                NodeList overrides = context.getElementsByTagNameNS("*", "override");
                Set<String> names = overrides.getLength() == 0 ? null : new LinkedHashSet<String>();
                for (int j = 0; j < overrides.getLength(); j++)
                {
                    names.add(((Element) overrides.item(j)).getAttribute("name"));
                }
                entries.put(context.getAttribute("name"), names == null ? null : Collections.unmodifiableSet(names));
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.WARNING, "Cannot read " + url + "; no policy config contexts are defined", e);
            entries.clear();
        }
        return Collections.unmodifiableMap(entries);
    }
}
