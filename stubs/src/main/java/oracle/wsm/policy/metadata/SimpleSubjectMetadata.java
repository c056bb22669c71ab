// Stand-in for Oracle WSM policy metadata: subject metadata given as plain values.
package oracle.wsm.policy.metadata;

import java.util.List;
import oracle.wsm.policy.model.IPolicyReference;
import oracle.wsm.policy.util.ResourcePattern;

public class SimpleSubjectMetadata implements ISubjectMetadata
{
    private final List<IPolicyReference> directReferences;
    private final ResourcePattern pattern;

    /** @param selector restriction on the applicable references; callers pass {@code "*"} (none) */
    public SimpleSubjectMetadata(List<IPolicyReference> directReferences, ResourcePattern pattern, String selector)
    {
        this.directReferences = directReferences;
        this.pattern = pattern;
    }

    @Override
    public List<IPolicyReference> getDirectReferences()
    {
        return directReferences;
    }

    @Override
    public ResourcePattern getResourcePattern()
    {
        return pattern;
    }
}
