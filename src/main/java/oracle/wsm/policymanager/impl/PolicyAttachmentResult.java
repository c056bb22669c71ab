/*
 * Holds one attachment outcome: a resource pattern, an object-model policy reference and an
 * ATTACHMENT_STATUS_ENUM status. All three are set once in the constructor with no null checks,
 * and the getters return them unchanged.
 */
package oracle.wsm.policymanager.impl;

import java.io.Serializable;

import oracle.wsm.policy.model.IPolicyReference;
import oracle.wsm.policymanager.IPolicyAttachmentResult;

/**
 * Java serialization of an instance succeeds only when the runtime IPolicyReference object is
 * itself serializable.
 */
public class PolicyAttachmentResult implements IPolicyAttachmentResult, Serializable
{
    private static final long serialVersionUID = 1L;

    private final String resourcePattern;
    private final IPolicyReference policyReference;
    private final ATTACHMENT_STATUS_ENUM status;

    public PolicyAttachmentResult(String resourcePattern, IPolicyReference policyReference,
                                  ATTACHMENT_STATUS_ENUM status)
    {
        this.resourcePattern = resourcePattern;
        this.policyReference = policyReference;
        this.status = status;
    }

    @Override
    public String getResourcePattern()
    {
        return resourcePattern;
    }

    @Override
    public IPolicyReference getPolicyReference()
    {
        return policyReference;
    }

    @Override
    public ATTACHMENT_STATUS_ENUM getStatus()
    {
        return status;
    }
}
