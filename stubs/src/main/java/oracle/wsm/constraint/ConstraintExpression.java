// Stand-in for Oracle WSM constraints: the constraint expressions; callers use only MATCH_ALL, which holds in every context.
package oracle.wsm.constraint;

public final class ConstraintExpression implements Constraint
{
    public static final ConstraintExpression MATCH_ALL = new ConstraintExpression();

    private ConstraintExpression()
    {
    }
}
