// Stand-in for Oracle WSM policy model: the orawsp:bindings of an assertion (configs and config references).
package oracle.wsm.policy.model;

import java.util.List;

public interface IAssertionBindings
{
    List<IConfigReference> getConfigReferences();

    void addConfig(IConfig config);

    void removeAllConfigReferences();
}
