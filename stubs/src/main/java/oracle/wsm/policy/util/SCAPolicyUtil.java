// Stand-in for Oracle WSM SCA policy utilities: builds a runtime policy set from policies.
package oracle.wsm.policy.util;

import java.util.Date;
import oracle.wsm.constraint.Constraint;
import oracle.wsm.constraint.ConstraintExpression;
import oracle.wsm.policy.model.IPolicy;
import oracle.wsm.policy.model.impl.PolicySet;

public final class SCAPolicyUtil
{
    private SCAPolicyUtil()
    {
    }

    /** A policy set for {@code subject} holding an enabled reference to each policy, stamped with {@code timestamp} (null = now). */
    public static PolicySet createRuntimePolicySet(ResourcePattern subject, String attachTo, Constraint constraint,
                                                   Date timestamp, IPolicy... policies)
    {
        PolicySet set = new PolicySet(subject, attachTo, timestamp != null ? timestamp : new Date());
        for (IPolicy policy : policies)
        {
            set.add(ConstraintExpression.MATCH_ALL, policy.createRemotePolicyReference(true), policy);
        }
        return set;
    }
}
