// Stand-in for Oracle WSM policy model: a reference to a policy by name, with status, category and overrides.
package oracle.wsm.policy.model;

import java.util.Set;

public interface IPolicyReference
{
    enum STATUS
    {
        enabled, disabled
    }

    String getPolicyURI();

    String getStatus();

    String getCategory();

    Set<IOverrideProperty> getOverrideProperties();

    void setOverrideProperties(Set<IOverrideProperty> properties);
}
