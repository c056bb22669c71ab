// Stand-in for Oracle MDS (metadata services): the store folder cannot be written.
package oracle.mds.exception;

public class ReadOnlyStoreException extends MDSException
{
    public ReadOnlyStoreException(String message)
    {
        super(MDSExceptionKey.READ_ONLY_STORE, message);
    }
}
