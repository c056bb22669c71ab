// Stand-in for Oracle WSM policy model: a name/value override of a policy reference.
package oracle.wsm.policy.model;

public interface IOverrideProperty
{
    String getName();

    String getValue();
}
