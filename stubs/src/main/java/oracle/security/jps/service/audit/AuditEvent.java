// Stand-in for Oracle JPS audit: an audit event with its type, outcome, message and attributes.
package oracle.security.jps.service.audit;

import java.util.LinkedHashMap;
import java.util.Map;

public class AuditEvent
{
    private final AuditContext context;
    private final String eventType;
    private final String eventCategory;
    private final boolean eventStatus;
    private final String messageText;
    private final Map<String, Long> attributes = new LinkedHashMap<String, Long>();
    private String initiator;
    private String failureCode;
    private String resource;

    public AuditEvent(AuditContext context, String eventType, String eventCategory, boolean eventStatus,
        String messageText)
    {
        this.context = context;
        this.eventType = eventType;
        this.eventCategory = eventCategory;
        this.eventStatus = eventStatus;
        this.messageText = messageText;
    }

    public void setInitiator(String initiator)
    {
        this.initiator = initiator;
    }

    /** The error code of a failure; null on success. */
    public void setFailureCode(String failureCode)
    {
        this.failureCode = failureCode;
    }

    public void setResource(String resource)
    {
        this.resource = resource;
    }

    public void setAttributeLong(String name, long value)
    {
        attributes.put(name, value);
    }

    @Override
    public String toString()
    {
        return eventCategory + "/" + eventType + (eventStatus ? " succeeded" : " failed " + failureCode)
            + " on " + resource + " by " + initiator + " " + attributes + " ecid=" + (context == null ? null : context.getEcid())
            + ": " + messageText;
    }
}
