// Stand-in for Oracle WSM policy import: a compatibility result, compatible with no messages until told otherwise.
package oracle.wsm.policyimport.compatibility;

import java.util.ArrayList;
import java.util.List;

public class PolicyCompatibilityResult implements IPolicyCompatibilityResultInternal
{
    private static final long serialVersionUID = 1L;

    private boolean compatible = true;
    private final List<String> messages = new ArrayList<String>();

    @Override
    public boolean isCompatible()
    {
        return compatible;
    }

    @Override
    public void setCompatible(boolean compatible)
    {
        this.compatible = compatible;
    }

    @Override
    public List<String> getMessages()
    {
        return messages;
    }

    @Override
    public void addMessage(String message)
    {
        messages.add(message);
    }
}
