// Stand-in for Oracle WSM policy parser: writes policy model objects and repository info as XML.
package oracle.wsm.policy.parser;

import javax.xml.bind.JAXBException;

import org.w3c.dom.Document;

import oracle.wsm.policy.model.IPolicyAttachment;
import oracle.wsm.policy.schema.repository.RepositoryInfo;

public interface IPolicyWriter
{
    /** Serializes (despite the name) the attachment into a new DOM document. */
    Document parsePolicyAttachment(IPolicyAttachment attachment) throws PolicySerializationFailedException;

    String write(RepositoryInfo info) throws JAXBException;

    /** Appends the repository info's root element to the document. */
    void write(RepositoryInfo info, Document target) throws JAXBException;
}
