// Stand-in for Oracle WSM constraints: the request context constraints are checked in; callers pass null (every context).
package oracle.wsm.constraint;

public final class RuntimeContext
{
    private RuntimeContext()
    {
    }
}
