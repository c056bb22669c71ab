package oracle.wsm.policymanager;

import oracle.wsm.policy.model.IPolicyReference;

/**
 * Outcome of attaching a policy reference to, or detaching it from, a resource pattern.
 */
public interface IPolicyAttachmentResult
{
    /**
     * {@code success}: the subject was added to or removed from the policy's attachment; {@code fail}: the
     * policy exists but the write failed; {@code ignore}: the policy or attachment was not found.
     */
    enum ATTACHMENT_STATUS_ENUM
    {
        success, fail, ignore
    }

    String getResourcePattern();

    IPolicyReference getPolicyReference();

    ATTACHMENT_STATUS_ENUM getStatus();
}
