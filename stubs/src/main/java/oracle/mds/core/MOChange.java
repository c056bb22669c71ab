// Stand-in for Oracle MDS (metadata services): the change that conflicted with a flush.
package oracle.mds.core;

public class MOChange
{
    private final MOReference reference;

    MOChange(MOReference reference)
    {
        this.reference = reference;
    }

    public MOReference getMOReference()
    {
        return reference;
    }
}
