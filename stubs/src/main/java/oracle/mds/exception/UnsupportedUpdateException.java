// Stand-in for Oracle MDS (metadata services): an update the store does not support (never raised by this store).
package oracle.mds.exception;

public class UnsupportedUpdateException extends MDSException
{
    public UnsupportedUpdateException(String key, String message)
    {
        super(key, message);
    }
}
