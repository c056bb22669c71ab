// Stand-in for Oracle WSM audit: an audit event could not be logged.
package oracle.wsm.audit;

public class AuditException extends Exception
{
    public AuditException(String message)
    {
        super(message);
    }
}
