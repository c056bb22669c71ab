// Stand-in for Oracle MDS (metadata services): a name in a namespace the store does not serve (never raised by this store).
package oracle.mds.exception;

public class InvalidNamespaceException extends MDSException
{
    public InvalidNamespaceException(String key, String message)
    {
        super(key, message);
    }
}
