package oracle.wsm.policymanager.upgrade.schema;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Registry that lets {@code JAXBContext.newInstance("oracle.wsm.policymanager.upgrade.schema")} find the root type.
 */
@XmlRegistry
public class ObjectFactory
{
    public PolicyRepositoryUpdates createPolicyRepositoryUpdates()
    {
        return new PolicyRepositoryUpdates();
    }
}
