package oracle.wsm.policymanager.upgrade.schema;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * One document change: the document (type and URI, as stored at {@code /<documentType>/<documentURI>}) and what
 * happened to it.
 */
public class DocEntry
{
    @XmlAttribute(required = true)
    private String documentType;

    @XmlAttribute(required = true)
    private String documentURI;

    @XmlAttribute(required = true)
    private UpdateTypeST updateType;

    public String getDocumentType()
    {
        return documentType;
    }

    public String getDocumentURI()
    {
        return documentURI;
    }

    public UpdateTypeST getUpdateType()
    {
        return updateType;
    }
}
