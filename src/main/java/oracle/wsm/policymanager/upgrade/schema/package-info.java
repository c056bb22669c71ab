/**
 * JAXB binding of the seed jar's {@code META-INF/updates.xml}: the documents each release creates, updates or deletes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
package oracle.wsm.policymanager.upgrade.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
