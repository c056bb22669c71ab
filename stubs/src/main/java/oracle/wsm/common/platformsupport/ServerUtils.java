// Stand-in for Oracle WSM platform support: where the server's common components are installed.
package oracle.wsm.common.platformsupport;

import java.io.File;

public class ServerUtils
{
    private static final String COMMON_COMPONENTS_HOME = "common.components.home";

    /**
     * The folder named by the system property {@code common.components.home}, or null if unset.
     *
     * @throws PlatformSupportException if the property names something that is not a folder
     */
    public static String getCommonComponentsHome() throws PlatformSupportException
    {
        String home = System.getProperty(COMMON_COMPONENTS_HOME);
        if (home != null && !new File(home).isDirectory())
        {
            throw new PlatformSupportException(COMMON_COMPONENTS_HOME + " is not a folder: " + home);
        }
        return home;
    }
}
