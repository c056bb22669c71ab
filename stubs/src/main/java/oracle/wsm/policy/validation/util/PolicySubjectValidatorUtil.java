// Stand-in for Oracle WSM policy validation: validates the policies attached to a policy subject.
package oracle.wsm.policy.validation.util;

import java.util.ArrayList;
import java.util.List;
import oracle.wsm.policy.model.IPolicy;
import oracle.wsm.policy.model.IPolicyReference;
import oracle.wsm.policy.model.IPolicySubject;
import oracle.wsm.policy.util.ResourcePattern;
import oracle.wsm.policy.validation.IValidationError;
import oracle.wsm.policy.validation.ObjectValidator;
import oracle.wsm.policy.validation.impl.ValidationError;

public final class PolicySubjectValidatorUtil
{
    private PolicySubjectValidatorUtil()
    {
    }

    /** A subject whose type has no resource type gives WSM-01775; else the rules of ObjectValidator apply. */
    public static List<IValidationError> validate(IPolicySubject subject, List<IPolicyReference> refs,
                                                  List<IPolicy> policies)
    {
        ResourcePattern.SubjectType type = ResourcePattern.getSubjectTypeByAttachTo(subject.getSubjectType());
        if (type != null)
        {
            return ObjectValidator.validateRuntimePolicySet(new ResourcePattern(subject.getResourcePattern()), refs, policies);
        }
        List<IValidationError> errors = new ArrayList<IValidationError>();
        String pattern = subject.getResourcePattern();
        errors.add(new ValidationError("WSM-01775", PolicySubjectValidatorUtil.class.getSimpleName(), pattern,
            new Object[] {refs.isEmpty() ? null : refs.get(0).getPolicyURI(), pattern, subject.getSubjectType()}));
        return errors;
    }
}
