// Stand-in for Oracle WSM constraints: the condition under which a policy reference applies; only match-all exists here.
package oracle.wsm.constraint;

public interface Constraint
{
}
