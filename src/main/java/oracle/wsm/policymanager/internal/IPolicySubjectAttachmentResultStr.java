/*
 * Groups string-form attachment results with validation errors; PolicySubjectAttachmentResultStr
 * implements it by returning its stored lists.
 */
package oracle.wsm.policymanager.internal;

import java.util.List;

import oracle.wsm.policy.validation.IValidationError;

/**
 * String form of {@code IPolicySubjectAttachmentResult}.
 */
public interface IPolicySubjectAttachmentResultStr
{
    List<IPolicyAttachmentResultStr> getAttachmentResults();

    List<IValidationError> getValidationErrors();
}
