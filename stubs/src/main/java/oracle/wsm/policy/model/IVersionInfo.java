// Stand-in for Oracle WSM policy model: the repository version of a document.
package oracle.wsm.policy.model;

public interface IVersionInfo
{
    long getVersion();

    /** Time of the version, in ms. */
    long getDate();

    String getCreator();
}
