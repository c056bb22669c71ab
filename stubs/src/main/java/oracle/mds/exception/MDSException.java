// Stand-in for Oracle MDS (metadata services): base of the checked store errors, each carrying a message key.
package oracle.mds.exception;

public class MDSException extends Exception
{
    private final String key;

    public MDSException(String key, String message)
    {
        this(key, message, null);
    }

    public MDSException(String key, String message, Throwable cause)
    {
        super(message, cause);
        this.key = key;
    }

    /** The error key, one of {@link MDSExceptionKey}. */
    public String getErrorMsgKey()
    {
        return key;
    }
}
