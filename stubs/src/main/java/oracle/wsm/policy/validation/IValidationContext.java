// Stand-in for Oracle WSM policy validation: collects the errors found while validating.
package oracle.wsm.policy.validation;

import java.util.List;

public interface IValidationContext
{
    /** The live list of errors found so far; never null. */
    List<IValidationError> getValidationErrors();
}
