// Stand-in for Oracle WSM policy model: an orawsp:Config block.
package oracle.wsm.policy.model;

public interface IConfig
{
}
