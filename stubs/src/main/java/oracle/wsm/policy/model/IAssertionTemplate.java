// Stand-in for Oracle WSM policy model: an assertion template document.
package oracle.wsm.policy.model;

public interface IAssertionTemplate
{
    String getName();

    String getAttachTo();

    IVersionInfo getVersionInfo();

    void setVersionInfo(IVersionInfo versionInfo);
}
