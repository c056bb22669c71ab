// Stand-in for Oracle WSM audit: logs the audit events it is given to java.util.logging.
package oracle.wsm.audit;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.security.jps.service.audit.AuditEvent;

public class Auditor
{
    /** The component on whose behalf events are audited. */
    public enum ContextType
    {
        PM_EJB, PM_LIB
    }

    private static final Logger LOGGER = Logger.getLogger("oracle.wsm.audit");

    private final ContextType contextType;
    private final String component;

    private Auditor(ContextType contextType, String component)
    {
        this.contextType = contextType;
        this.component = component;
    }

    /** A new auditor; {@code component} may be null and the flag is not used by this stand-in. */
    public static Auditor createAuditor(ContextType contextType, String component, boolean flag)
    {
        return new Auditor(contextType, component);
    }

    public static Auditor createAuditor(ContextType contextType, String component)
    {
        return new Auditor(contextType, component);
    }

    /** Every event type is audited. */
    public boolean isEnabled(String eventType, boolean eventStatus, String filter, Date start, Date prepared)
    {
        return true;
    }

    /** Logs the event at FINE. */
    public void log(AuditEvent event, Date start, Date prepared, Date checked) throws AuditException
    {
        LOGGER.log(Level.FINE, "{0} {1} audit: {2}", new Object[] {contextType, component, event});
    }
}
