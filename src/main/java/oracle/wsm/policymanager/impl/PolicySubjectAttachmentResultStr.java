/*
 * String-form counterpart of PolicySubjectAttachmentResult that pairs IPolicyAttachmentResultStr
 * outcomes with IValidationError entries. Both lists are stored by reference, not copied, and are
 * returned as they are, so a caller that mutates either list changes what every later getter call
 * sees; null lists are accepted.
 */
package oracle.wsm.policymanager.impl;

import java.io.Serializable;
import java.util.List;

import oracle.wsm.policy.validation.IValidationError;
import oracle.wsm.policymanager.internal.IPolicyAttachmentResultStr;
import oracle.wsm.policymanager.internal.IPolicySubjectAttachmentResultStr;

public class PolicySubjectAttachmentResultStr implements IPolicySubjectAttachmentResultStr, Serializable
{
    private static final long serialVersionUID = 1L;

    private final List<IPolicyAttachmentResultStr> attachmentResults;
    /**
     * Same error type as the object form; only the attachment results have a string form.
     */
    private final List<IValidationError> validationErrors;

    public PolicySubjectAttachmentResultStr(List<IPolicyAttachmentResultStr> attachmentResults,
                                            List<IValidationError> validationErrors)
    {
        this.attachmentResults = attachmentResults;
        this.validationErrors = validationErrors;
    }

    @Override
    public List<IPolicyAttachmentResultStr> getAttachmentResults()
    {
        return attachmentResults;
    }

    @Override
    public List<IValidationError> getValidationErrors()
    {
        return validationErrors;
    }
}
