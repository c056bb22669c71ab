// Stand-in for Oracle WSM SCA 1.1 schema binding: a stored sca:policySet as read by the policy reader.
package oracle.wsm.policy.schema.sca11;

import java.util.ArrayList;
import java.util.List;

public class PolicySet
{
    private final String name;
    private final String appliesTo;
    private final String attachTo;
    private final String status;
    private final List<Object> content = new ArrayList<Object>();

    public PolicySet(String name, String appliesTo, String attachTo, String status)
    {
        this.name = name;
        this.appliesTo = appliesTo;
        this.attachTo = attachTo;
        this.status = status;
    }

    /** The wsp15 PolicyReference children in order; live. */
    public List<Object> getPolicySetReferenceOrIntentMapOrPolicyReference()
    {
        return content;
    }

    public String getName()
    {
        return name;
    }

    public String getAppliesTo()
    {
        return appliesTo;
    }

    public String getAttachTo()
    {
        return attachTo;
    }

    /** orawsp:status, may be null. */
    public String getStatus()
    {
        return status;
    }
}
