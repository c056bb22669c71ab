// Stand-in for Oracle WSM constraints: the request properties (e.g. HTTP headers) constraints are checked against.
package oracle.wsm.constraint;

import java.util.Map;
import java.util.TreeMap;

public class RuntimeContext
{
    private final Map<String, String> properties = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    public RuntimeContext(Map<String, String> properties)
    {
        this.properties.putAll(properties);
    }

    /** The value of a property, names ignoring case; null when absent. */
    public String getProperty(String name)
    {
        return properties.get(name);
    }
}
