// Stand-in for Oracle WSM policy parser: a policy object that cannot be written as XML.
package oracle.wsm.policy.parser;

public class PolicySerializationFailedException extends Exception
{
    private static final long serialVersionUID = 1L;

    public PolicySerializationFailedException(String message)
    {
        super(message);
    }

    public PolicySerializationFailedException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
