// Stand-in for Oracle MDS (metadata services): unchecked error for stored content that cannot be read.
package oracle.mds.exception;

public class MDSRuntimeException extends RuntimeException
{
    public MDSRuntimeException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
