// Stand-in for Oracle WSM policy metadata: what the effective-policy calculation knows about a policy subject.
package oracle.wsm.policy.metadata;

import java.util.List;
import oracle.wsm.policy.model.IPolicyReference;
import oracle.wsm.policy.util.ResourcePattern;

public interface ISubjectMetadata
{
    /** References attached directly to the subject, in order. */
    List<IPolicyReference> getDirectReferences();

    /** The subject's pattern; null when unknown, then only direct references apply. */
    ResourcePattern getResourcePattern();
}
