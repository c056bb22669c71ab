// Stand-in for Oracle WSM constraints: a condition on the request under which a policy reference applies.
package oracle.wsm.constraint;

public interface Constraint
{
    /** True when the constraint holds in {@code context}; a null context stands for every context. */
    boolean matches(RuntimeContext context);
}
