package oracle.wsm.policymanager.internal;

import oracle.wsm.policymanager.IPolicyAttachmentResult;

/**
 * String form of {@code IPolicyAttachmentResult}: the policy reference is its XML text.
 */
public interface IPolicyAttachmentResultStr
{
    String getResourcePattern();

    String getPolicyReference();

    IPolicyAttachmentResult.ATTACHMENT_STATUS_ENUM getStatus();
}
