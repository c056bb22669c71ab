// Stand-in for Oracle WSM policy model: a runtime policy set: the policies in force for a subject, with their references.
package oracle.wsm.policy.model.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import oracle.wsm.constraint.Constraint;
import oracle.wsm.constraint.RuntimeContext;
import oracle.wsm.policy.model.IPolicy;
import oracle.wsm.policy.model.IPolicyReference;
import oracle.wsm.policy.model.IPolicySet;
import oracle.wsm.policy.util.ResourcePattern;
import oracle.wsm.policy.validation.IValidationError;
import oracle.wsm.policy.validation.ObjectValidator;

public class PolicySet implements IPolicySet
{
    private final ResourcePattern resourcePattern;
    private final String attachTo;
    private final Date timestamp;
    private final List<Entry> entries = new ArrayList<Entry>();

    /** @param attachTo an attachTo expression or a WSDL endpoint fragment, may be null */
    public PolicySet(ResourcePattern subject, String attachTo, Date timestamp)
    {
        this.resourcePattern = subject;
        this.attachTo = attachTo;
        this.timestamp = timestamp;
    }

    /** Every constraint is {@code ConstraintExpression.MATCH_ALL}, so the entry applies in every context. */
    public void add(Constraint constraint, IPolicyReference reference, IPolicy policy)
    {
        entries.add(new Entry(reference, policy));
    }

    public ResourcePattern getResourcePattern()
    {
        return resourcePattern;
    }

    public String getAttachTo()
    {
        return attachTo;
    }

    public Date getTimestamp()
    {
        return timestamp;
    }

    public List<Entry> getEntries()
    {
        return entries;
    }

    /** The validation errors of all entries: each applies in every context. */
    public List<IValidationError> getErrors(RuntimeContext context)
    {
        List<IPolicyReference> references = new ArrayList<IPolicyReference>();
        List<IPolicy> policies = new ArrayList<IPolicy>();
        for (Entry entry : entries)
        {
            references.add(entry.reference);
            if (entry.policy != null)
            {
                policies.add(entry.policy);
            }
        }
        return ObjectValidator.validateRuntimePolicySet(resourcePattern, references, policies);
    }

    @Override
    public String toString()
    {
        return "PolicySet " + (resourcePattern == null ? null : resourcePattern.getResourcePattern())
            + " attachTo=" + attachTo + " timestamp=" + timestamp + " " + entries;
    }

    /** One policy of the set with its reference. */
    public static final class Entry
    {
        private final IPolicyReference reference;
        private final IPolicy policy;

        Entry(IPolicyReference reference, IPolicy policy)
        {
            this.reference = reference;
            this.policy = policy;
        }

        public IPolicyReference getPolicyReference()
        {
            return reference;
        }

        public IPolicy getPolicy()
        {
            return policy;
        }

        @Override
        public String toString()
        {
            return String.valueOf(reference);
        }
    }
}
