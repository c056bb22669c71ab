// Stand-in for Oracle WSM platform support: a platform setting is missing or wrong.
package oracle.wsm.common.platformsupport;

public class PlatformSupportException extends Exception
{
    public PlatformSupportException(String message)
    {
        super(message);
    }
}
