// Stand-in for Oracle WSM policy model: a reference to a shared config document.
package oracle.wsm.policy.model;

public interface IConfigReference
{
    String getConfigURI();
}
