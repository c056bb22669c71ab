package oracle.wsm.policymanager.upgrade.schema;

import javax.xml.bind.annotation.XmlEnum;

/**
 * Kind of a document change; the XML values are the constant names.
 */
@XmlEnum
public enum UpdateTypeST
{
    CREATE,
    UPDATE,
    DELETE
}
