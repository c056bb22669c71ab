// Stand-in for Oracle WSM policy model: failure of a model conversion or analysis.
package oracle.wsm.policy.model;

public class PolicyModelException extends Exception
{
    private static final long serialVersionUID = 1L;

    public PolicyModelException(String message)
    {
        super(message);
    }

    public PolicyModelException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
