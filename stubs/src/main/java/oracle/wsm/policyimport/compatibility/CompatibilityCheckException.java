// Stand-in for Oracle WSM policy import: the compatibility check could not be run.
package oracle.wsm.policyimport.compatibility;

public class CompatibilityCheckException extends Exception
{
    private static final long serialVersionUID = 1L;

    public CompatibilityCheckException(String message)
    {
        super(message);
    }
}
