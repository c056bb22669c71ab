// Stand-in for Oracle WSM platform support: a platform setting is missing or wrong (never raised: an unset setting reads as null).
package oracle.wsm.common.platformsupport;

public class PlatformSupportException extends Exception
{
}
