// Stand-in for Oracle WSM policy import: the writable side of a compatibility result, filled by the checker.
package oracle.wsm.policyimport.compatibility;

public interface IPolicyCompatibilityResultInternal extends IPolicyCompatibilityResult
{
    void setCompatible(boolean compatible);

    void addMessage(String message);
}
