// Stand-in for Oracle WSM policy model: a policy subject identified by its resource pattern.
package oracle.wsm.policy.model;

public interface IPolicySubject
{
    String getResourcePattern();

    String getStatus();

    void setStatus(String status);

    /** The attach point of the subject (binding.server, binding.client), or null. */
    String getSubjectType();
}
