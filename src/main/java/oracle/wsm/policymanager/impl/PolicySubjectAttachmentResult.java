/*
 * Bundles a list of IPolicyAttachmentResult outcomes with a list of IValidationError entries. The
 * constructor keeps the caller's list objects without copying, so later changes to those lists
 * show through the getters, and either list may be null.
 */
package oracle.wsm.policymanager.impl;

import java.io.Serializable;
import java.util.List;

import oracle.wsm.policy.validation.IValidationError;
import oracle.wsm.policymanager.IPolicyAttachmentResult;
import oracle.wsm.policymanager.IPolicySubjectAttachmentResult;

/**
 * Serialization requires the list implementations and their elements to be serializable.
 */
public class PolicySubjectAttachmentResult implements IPolicySubjectAttachmentResult, Serializable
{
    private static final long serialVersionUID = 1L;

    private final List<IPolicyAttachmentResult> attachmentResults;
    private final List<IValidationError> validationErrors;

    public PolicySubjectAttachmentResult(List<IPolicyAttachmentResult> attachmentResults,
                                         List<IValidationError> validationErrors)
    {
        this.attachmentResults = attachmentResults;
        this.validationErrors = validationErrors;
    }

    @Override
    public List<IPolicyAttachmentResult> getAttachmentResults()
    {
        return attachmentResults;
    }

    @Override
    public List<IValidationError> getValidationErrors()
    {
        return validationErrors;
    }
}
