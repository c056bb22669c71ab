// Stand-in for Oracle MDS (metadata services): the error keys of the store's exceptions.
package oracle.mds.exception;

public class MDSExceptionKey
{
    public static final String DOCUMENT_NOT_EXIST = "DOCUMENT_NOT_EXIST";
    public static final String DOCUMENT_EXISTS = "DOCUMENT_EXISTS";
    public static final String INVALID_NAME = "INVALID_NAME";
    public static final String READ_ONLY_STORE = "READ_ONLY_STORE";
    public static final String CONCURRENT_CHANGE = "CONCURRENT_CHANGE";
    public static final String INVALID_DOCUMENT = "INVALID_DOCUMENT";
    public static final String IO_ERROR = "IO_ERROR";
}
