// Stand-in for Oracle WSM policy model: a reference to a policy by name; equal by policy URI.
package oracle.wsm.policy.model.impl;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import oracle.wsm.policy.model.IOverrideProperty;
import oracle.wsm.policy.model.IPolicyReference;

public class PolicyReference implements IPolicyReference
{
    private final String policyURI;
    private String status = STATUS.enabled.toString();
    private String category;
    private Set<IOverrideProperty> overrides = new LinkedHashSet<IOverrideProperty>();

    public PolicyReference(String policyURI)
    {
        this.policyURI = policyURI;
    }

    public String getPolicyURI()
    {
        return policyURI;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public String getCategory()
    {
        return category;
    }

    public void setCategory(String category)
    {
        this.category = category;
    }

    public Set<IOverrideProperty> getOverrideProperties()
    {
        return overrides;
    }

    public void setOverrideProperties(Set<IOverrideProperty> properties)
    {
        overrides = properties == null ? new LinkedHashSet<IOverrideProperty>() : new LinkedHashSet<IOverrideProperty>(properties);
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof IPolicyReference && Objects.equals(policyURI, ((IPolicyReference) o).getPolicyURI());
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(policyURI);
    }

    @Override
    public String toString()
    {
        return "PolicyReference " + policyURI + " (" + status + ")" + (overrides.isEmpty() ? "" : " " + overrides);
    }
}
