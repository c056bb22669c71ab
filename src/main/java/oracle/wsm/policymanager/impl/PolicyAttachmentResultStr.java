/*
 * Same outcome shape as PolicyAttachmentResult, but the policy reference is held as a plain
 * String, so the record serializes with only String and enum fields. Values are stored as given,
 * with no null checks or parsing, and the getters return them unchanged.
 */
package oracle.wsm.policymanager.impl;

import java.io.Serializable;

import oracle.wsm.policymanager.IPolicyAttachmentResult;
import oracle.wsm.policymanager.internal.IPolicyAttachmentResultStr;

public class PolicyAttachmentResultStr implements IPolicyAttachmentResultStr, Serializable
{
    /**
     * Fixed at 1L; changing it makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private final String resourcePattern;
    private final String policyReference;
    private final IPolicyAttachmentResult.ATTACHMENT_STATUS_ENUM status;

    public PolicyAttachmentResultStr(String resourcePattern, String policyReference,
                                     IPolicyAttachmentResult.ATTACHMENT_STATUS_ENUM status)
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
    public String getPolicyReference()
    {
        return policyReference;
    }

    @Override
    public IPolicyAttachmentResult.ATTACHMENT_STATUS_ENUM getStatus()
    {
        return status;
    }
}
