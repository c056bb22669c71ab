package oracle.wsm.policymanager;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.wsm.resources.policymanager.PolicyManagerMessageBundle;

/**
 * Checked exception of the policy manager services. It carries a message code (WSM-xxxxx) of the
 * PolicyManagerMessageBundle; its message is the code's text formatted with the parameters.
 */
public class PolicyManagerException extends Exception
{
    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = Logger.getLogger("oracle.wsm.policymanager");

    private final String errorCode;

    private final Object[] params;

    public PolicyManagerException(String errorCode)
    {
        this(errorCode, null, null);
    }

    public PolicyManagerException(String errorCode, Throwable cause)
    {
        this(errorCode, null, cause);
    }

    public PolicyManagerException(String errorCode, Object[] params, Throwable cause)
    {
        super(errorCode == null ? (cause == null ? null : cause.getMessage())
                                : PolicyManagerMessageBundle.getMessage(null, errorCode, params), cause);
        this.errorCode = errorCode;
        this.params = params;
    }

    /** Wraps a cause; the code and parameters of a PolicyManagerException cause are kept. */
    public PolicyManagerException(Throwable cause)
    {
        this(cause instanceof PolicyManagerException ? ((PolicyManagerException) cause).getErrorCode() : null,
             cause instanceof PolicyManagerException ? ((PolicyManagerException) cause).getParams() : null, cause);
    }

    public String getErrorCode()
    {
        return errorCode;
    }

    public Object[] getParams()
    {
        return params;
    }

    /** Logs this exception at SEVERE with its stack trace and returns it, for {@code throw new ...().log()}. */
    public PolicyManagerException log()
    {
        LOGGER.log(Level.SEVERE, getMessage(), this);
        return this;
    }
}
