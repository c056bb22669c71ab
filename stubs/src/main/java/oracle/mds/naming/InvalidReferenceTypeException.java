// Stand-in for Oracle MDS (metadata services): a reference of the wrong kind (never raised by this store).
package oracle.mds.naming;

public class InvalidReferenceTypeException extends ReferenceException
{
    public InvalidReferenceTypeException(String key, String message)
    {
        super(key, message);
    }
}
