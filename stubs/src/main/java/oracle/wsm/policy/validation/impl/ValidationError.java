// Stand-in for Oracle WSM policy validation: an error whose text comes from the ValidationMessages bundle.
package oracle.wsm.policy.validation.impl;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import oracle.wsm.policy.validation.IValidationError;

public class ValidationError implements IValidationError
{
    private static final long serialVersionUID = 1L;
    private static final String BUNDLE = "oracle.wsm.policy.validation.impl.ValidationMessages";

    private final String code;
    private final String resource;
    private final Object[] params;

    /** {@code source} names the validating component; it is not part of the message. */
    public ValidationError(String code, String source, String resource, Object[] params)
    {
        this.code = code;
        this.resource = resource;
        this.params = params;
    }

    @Override
    public String getErrorMessage(Locale locale)
    {
        Locale effective = locale != null ? locale : Locale.ROOT;
        try
        {
            String text = ResourceBundle.getBundle(BUNDLE, effective).getString(code);
            return code + ": " + new MessageFormat(text, effective).format(params);
        }
        catch (MissingResourceException e)
        {
            return code + ": " + Arrays.toString(params);
        }
    }

    @Override
    public String getErrorCode()
    {
        return code;
    }

    @Override
    public String getResource()
    {
        return resource;
    }

    @Override
    public String toString()
    {
        return getErrorMessage(Locale.ROOT);
    }
}
