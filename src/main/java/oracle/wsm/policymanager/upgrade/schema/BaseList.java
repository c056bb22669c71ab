package oracle.wsm.policymanager.upgrade.schema;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * The base release: the version a repository without a recorded version is taken to have.
 */
public class BaseList
{
    @XmlAttribute(required = true)
    private String version;

    public String getVersion()
    {
        return version;
    }
}
