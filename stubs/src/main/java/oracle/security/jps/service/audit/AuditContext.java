// Stand-in for Oracle JPS audit: the context of an audit event, i.e. the execution context ID.
package oracle.security.jps.service.audit;

public class AuditContext
{
    private final String ecid;

    /** {@code ecid} may be null. */
    public AuditContext(String ecid)
    {
        this.ecid = ecid;
    }

    public String getEcid()
    {
        return ecid;
    }
}
