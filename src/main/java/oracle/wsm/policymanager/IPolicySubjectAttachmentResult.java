package oracle.wsm.policymanager;

import java.util.List;

import oracle.wsm.policy.validation.IValidationError;

/**
 * Outcome of changing the attachment entries of one policy subject: one result per policy reference, and
 * the validation errors of the subject's policies.
 */
public interface IPolicySubjectAttachmentResult
{
    List<IPolicyAttachmentResult> getAttachmentResults();

    List<IValidationError> getValidationErrors();
}
