// Stand-in for Oracle WSM WS-Policy 1.5 schema binding: a wsp15:PolicyReference inside a stored policy set.
package oracle.wsm.policy.schema.wsp15;

import java.util.Map;

public class PolicyReference
{
    private final String uri;
    private final String status;
    private final Map<String, String> overrideProperties;

    public PolicyReference(String uri, String status, Map<String, String> overrideProperties)
    {
        this.uri = uri;
        this.status = status;
        this.overrideProperties = overrideProperties;
    }

    public String getURI()
    {
        return uri;
    }

    /** orawsp:status, may be null. */
    public String getStatus()
    {
        return status;
    }

    /** orawsp:OverrideProperty name to value, in document order. */
    public Map<String, String> getOverrideProperties()
    {
        return overrideProperties;
    }
}
