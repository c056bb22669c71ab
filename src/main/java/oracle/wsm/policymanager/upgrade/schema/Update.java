package oracle.wsm.policymanager.upgrade.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * The document changes one release made.
 */
public class Update
{
    @XmlAttribute(required = true)
    private String version;

    /**
     * Bound by field access as repeated docEntry elements; stays null when the XML has none.
     */
    private List<DocEntry> docEntry;

    public Update()
    {
    }

    /** An update of the given release, to compare release versions with. */
    public Update(String version)
    {
        this.version = version;
    }

    public String getVersion()
    {
        return version;
    }

    /** The live list of entries, never null. */
    public List<DocEntry> getDocEntry()
    {
        if (docEntry == null)
        {
            docEntry = new ArrayList<DocEntry>();
        }
        return docEntry;
    }
}
