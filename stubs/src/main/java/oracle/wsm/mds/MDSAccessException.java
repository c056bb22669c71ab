// Stand-in for the OWSM MDS accessor (oracle.wsm.mds): a failed store access, with a WSM error code.
package oracle.wsm.mds;

/** Codes: WSM-04515 not found, WSM-04517 already exists or changed concurrently, WSM-04510 other failures. */
public class MDSAccessException extends Exception
{
    private final String code;

    public MDSAccessException(String code, String message)
    {
        this(code, message, null);
    }

    public MDSAccessException(String code, String message, Throwable cause)
    {
        super(code + ": " + message, cause);
        this.code = code;
    }

    public String getErrorCode()
    {
        return code;
    }
}
