// Stand-in for Oracle WSM policy parser: reads policy documents into the policy model.
package oracle.wsm.policy.parser;

import java.io.InputStream;

import javax.xml.bind.JAXBException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import oracle.wsm.policy.model.IAssertionTemplate;
import oracle.wsm.policy.model.IConfig;
import oracle.wsm.policy.model.IPolicy;
import oracle.wsm.policy.model.IPolicyAttachment;
import oracle.wsm.policy.schema.repository.RepositoryInfo;
import oracle.wsm.policy.schema.sca11.PolicySet;

public interface IPolicyReader
{
    enum PARSE_ATTRIBUTES
    {
        /** true: keep unknown assertions (no namespace, unknown WS-Policy element) as opaque leaves. */
        gracefulParsing
    }

    IPolicy parsePolicy(Element element) throws PolicyParseFailedException;

    IPolicy parsePolicy(String xml) throws PolicyParseFailedException;

    IPolicy parsePolicy(InputStream in) throws PolicyParseFailedException;

    IAssertionTemplate parseAssertionTemplate(InputStream in) throws PolicyParseFailedException;

    IPolicyAttachment parsePolicyAttachment(Element element) throws PolicyParseFailedException;

    PolicySet parseScaPolicySet(Element element) throws PolicyParseFailedException;

    IConfig parseConfig(Element element) throws PolicyParseFailedException;

    RepositoryInfo parseRepositoryInfo(Document document) throws JAXBException;

    void addParseParameter(PARSE_ATTRIBUTES key, Object value);

    void setUseXDKParser(boolean useXDK);
}
