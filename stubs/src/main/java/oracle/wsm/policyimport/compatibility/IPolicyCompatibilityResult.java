// Stand-in for Oracle WSM policy import: the outcome of a WSDL/policy compatibility check.
package oracle.wsm.policyimport.compatibility;

import java.io.Serializable;
import java.util.List;

public interface IPolicyCompatibilityResult extends Serializable
{
    boolean isCompatible();

    /** Why the check failed, one message per miss; empty when compatible. */
    List<String> getMessages();
}
