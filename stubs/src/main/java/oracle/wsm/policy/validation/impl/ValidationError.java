// Stand-in for Oracle WSM policy validation: an error whose text comes from the ValidationMessages bundle.
package oracle.wsm.policy.validation.impl;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import oracle.wsm.policy.validation.IValidationError;

public class ValidationError implements IValidationError
{
    private static final long serialVersionUID = 1L;
    private static final String BUNDLE = "oracle.wsm.policy.validation.impl.ValidationMessages";

    private final String code;
    private final Object[] params;

    /** {@code source} (the validating component) and {@code resource} (what the error is about) are not part of the message. */
    public ValidationError(String code, String source, String resource, Object[] params)
    {
        this.code = code;
        this.params = params;
    }

    @Override
    public String getErrorMessage(Locale locale)
    {
        String text = ResourceBundle.getBundle(BUNDLE, locale).getString(code);
        return code + ": " + new MessageFormat(text, locale).format(params);
    }

    @Override
    public String toString()
    {
        return getErrorMessage(Locale.ROOT);
    }
}
