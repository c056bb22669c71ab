// Stand-in for Oracle WSM policy validation: one validation failure with a coded, localizable message.
package oracle.wsm.policy.validation;

import java.io.Serializable;
import java.util.Locale;

public interface IValidationError extends Serializable
{
    /** {@code "<code>: <text>"}. */
    String getErrorMessage(Locale locale);
}
