package oracle.wsm.policymanager.upgrade.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Root of updates.xml: the current release version, the base release and the updates of each later release.
 */
@XmlRootElement(name = "policyRepositoryUpdates")
public class PolicyRepositoryUpdates
{
    @XmlAttribute(required = true)
    private String currentVersion;

    @XmlElement(required = true)
    private BaseList baseList;

    private List<Update> update;

    public String getCurrentVersion()
    {
        return currentVersion;
    }

    public BaseList getBaseList()
    {
        return baseList;
    }

    /** The live list of updates, never null. */
    public List<Update> getUpdate()
    {
        if (update == null)
        {
            update = new ArrayList<Update>();
        }
        return update;
    }
}
