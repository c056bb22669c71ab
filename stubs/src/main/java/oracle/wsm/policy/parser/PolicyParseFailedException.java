// Stand-in for Oracle WSM policy parser: a document that cannot be read as a policy object.
package oracle.wsm.policy.parser;

public class PolicyParseFailedException extends Exception
{
    private static final long serialVersionUID = 1L;

    public PolicyParseFailedException(String message)
    {
        super(message);
    }

    public PolicyParseFailedException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
