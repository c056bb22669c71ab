// Stand-in for Oracle WSM platform support: where the server's common components are installed.
package oracle.wsm.common.platformsupport;

public class ServerUtils
{
    /** The folder named by the system property {@code common.components.home}, or null if unset. */
    public static String getCommonComponentsHome() throws PlatformSupportException
    {
        return System.getProperty("common.components.home");
    }
}
