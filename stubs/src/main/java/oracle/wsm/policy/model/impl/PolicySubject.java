// Stand-in for Oracle WSM policy model: a policy subject, its resource pattern kept as given; equal by pattern.
package oracle.wsm.policy.model.impl;

import java.util.Objects;

import oracle.wsm.policy.model.IPolicySubject;
import oracle.wsm.policy.util.ResourcePattern;

public class PolicySubject implements IPolicySubject
{
    private final String resourcePattern;
    private String status;
    private String subjectType;

    public PolicySubject(String resourcePattern)
    {
        this.resourcePattern = resourcePattern;
    }

    public String getResourcePattern()
    {
        return resourcePattern;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    /** The attach point set by the reader, else the one of the pattern's subject type, else null. */
    public String getSubjectType()
    {
        if (subjectType != null || resourcePattern == null)
        {
            return subjectType;
        }
        try
        {
            return new ResourcePattern(resourcePattern).getSubjectType().getAttachPoint();
        }
        catch (IllegalArgumentException e)
        {
            return null; // not a full pattern (e.g. a prefix): no subject type
        }
    }

    public void setSubjectType(String subjectType)
    {
        this.subjectType = subjectType;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof IPolicySubject && Objects.equals(resourcePattern, ((IPolicySubject) o).getResourcePattern());
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(resourcePattern);
    }

    @Override
    public String toString()
    {
        return "PolicySubject " + resourcePattern + " (" + status + ")";
    }
}
