// Stand-in for Oracle WSM audit: an audit event could not be logged (never raised: logging to java.util.logging cannot fail).
package oracle.wsm.audit;

public class AuditException extends Exception
{
}
