// Stand-in for Oracle WSM policy model: a runtime policy set (the policies in force for one subject).
package oracle.wsm.policy.model;

import java.util.List;

import oracle.wsm.constraint.RuntimeContext;
import oracle.wsm.policy.validation.IValidationError;

public interface IPolicySet
{
    /** Validation errors of the entries that apply in the context (all entries for null). */
    List<IValidationError> getErrors(RuntimeContext context);
}
