// Stand-in for Oracle WSM policy parser: writes policies, templates, attachments, subjects, references and policy sets as namespace-aware DOM.
package oracle.wsm.policy.parser;

import java.io.StringWriter;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import oracle.wsm.policy.model.IAssertion;
import oracle.wsm.policy.model.IAssertionTemplate;
import oracle.wsm.policy.model.IOverrideProperty;
import oracle.wsm.policy.model.IPolicy;
import oracle.wsm.policy.model.IPolicyAttachment;
import oracle.wsm.policy.model.IPolicyReference;
import oracle.wsm.policy.model.IPolicySet;
import oracle.wsm.policy.model.IPolicySubject;
import oracle.wsm.policy.model.impl.AssertionContainer;
import oracle.wsm.policy.model.impl.CompositeAssertion;
import oracle.wsm.policy.model.impl.Policy;
import oracle.wsm.policy.model.impl.PolicySet;
import oracle.wsm.policy.model.impl.SimpleAssertion;
import oracle.wsm.policy.schema.repository.RepositoryInfo;
import oracle.wsm.policy.util.ResourcePattern;

public class PolicyWriter implements IPolicyWriter
{
    private static JAXBContext repositoryContext;

    public Document parsePolicyAttachment(IPolicyAttachment attachment) throws PolicySerializationFailedException
    {
        if (attachment.getAttachmentName() == null)
        {
            throw new PolicySerializationFailedException("Policy attachment without name");
        }
        Document doc = PolicyXml.newDocument();
        Element root = PolicyXml.addElement(doc, PolicyXml.WSP, "wsp", "PolicyAttachment");
        PolicyXml.setAttr(root, null, "name", attachment.getAttachmentName());
        Element appliesTo = PolicyXml.addElement(root, PolicyXml.WSP, "wsp", "AppliesTo");
        for (IPolicySubject subject : attachment.getPolicySubjectsObj())
        {
            appendSubject(appliesTo, subject);
        }
        for (IPolicyReference reference : attachment.getPolicyReferences())
        {
            appendReference(root, reference);
        }
        return doc;
    }

    public Document write(IPolicy policy)
    {
        return writeContainer((AssertionContainer) policy);
    }

    public Document write(IAssertionTemplate template)
    {
        return writeContainer((AssertionContainer) template);
    }

    public Document write(IPolicySubject subject)
    {
        Document doc = PolicyXml.newDocument();
        appendSubject(doc, subject);
        return doc;
    }

    public Document write(IPolicyReference reference)
    {
        Document doc = PolicyXml.newDocument();
        appendReference(doc, reference);
        return doc;
    }

    /** A runtime policy set: root attributes, then each reference followed by its policy. */
    public Document write(IPolicySet policySet)
    {
        PolicySet set = (PolicySet) policySet;
        Document doc = PolicyXml.newDocument();
        Element root = PolicyXml.addElement(doc, PolicyXml.SCA, "sca", "policySet");
        ResourcePattern pattern = set.getResourcePattern();
        PolicyXml.setAttr(root, null, "name", pattern.getResourcePattern());
        PolicyXml.setAttr(root, null, "appliesTo", pattern.getSubjectType().getAppliesTo());
        PolicyXml.setAttr(root, PolicyXml.ORAWSP, "resourcePattern", pattern.getResourcePattern());
        PolicyXml.setAttr(root, PolicyXml.ORAWSP, "attachTo", set.getAttachTo());
        PolicyXml.setAttr(root, PolicyXml.ORAWSP, "timestamp",
            set.getTimestamp() == null ? null : String.valueOf(set.getTimestamp().getTime()));
        for (PolicySet.Entry entry : set.getEntries())
        {
            appendReference(root, entry.getPolicyReference());
            if (entry.getPolicy() != null)
            {
                appendAssertion(root, entry.getPolicy());
            }
        }
        return doc;
    }

    public String write(RepositoryInfo info) throws JAXBException
    {
        StringWriter out = new StringWriter();
        Marshaller marshaller = repositoryContext().createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);
        marshaller.marshal(info, out);
        return out.toString();
    }

    public void write(RepositoryInfo info, Document target) throws JAXBException
    {
        repositoryContext().createMarshaller().marshal(info, target);
    }

    /** Appends the assertion's element: a copy of a leaf, an operator with its operands, or a nested policy. */
    public static void appendAssertion(Element parent, IAssertion assertion)
    {
        if (assertion instanceof SimpleAssertion)
        {
            parent.appendChild(parent.getOwnerDocument().importNode(((SimpleAssertion) assertion).getElement(), true));
        }
        else if (assertion instanceof CompositeAssertion)
        {
            QName q = assertion.getQName();
            Element e = PolicyXml.addElement(parent, q.getNamespaceURI(), q.getPrefix().isEmpty() ? "wsp" : q.getPrefix(), q.getLocalPart());
            for (IAssertion operand : ((CompositeAssertion) assertion).getAssertions())
            {
                appendAssertion(e, operand);
            }
        }
        else
        {
            appendContainer(parent, (AssertionContainer) assertion);
        }
    }

    static synchronized JAXBContext repositoryContext() throws JAXBException
    {
        if (repositoryContext == null)
        {
            repositoryContext = JAXBContext.newInstance(RepositoryInfo.class);
        }
        return repositoryContext;
    }

    private static Document writeContainer(AssertionContainer container)
    {
        Document doc = PolicyXml.newDocument();
        appendContainer(doc, container);
        return doc;
    }

    /** The root element with its stored attributes (prefixes as read) and its assertions. */
    private static void appendContainer(Node parent, AssertionContainer container)
    {
        String ns = container.getQName().getNamespaceURI();
        String prefix = PolicyXml.ORAWSP.equals(ns) ? "orawsp" : "wsp";
        for (Map.Entry<QName, String> a : container.getAttributes().entrySet())
        {
            if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(a.getKey().getNamespaceURI()) && ns.equals(a.getValue()))
            {
                prefix = a.getKey().getPrefix().isEmpty() ? "" : a.getKey().getLocalPart();
            }
        }
        Element root = PolicyXml.addElement(parent, ns, prefix, container.getQName().getLocalPart());
        for (Map.Entry<QName, String> a : container.getAttributes().entrySet())
        {
            QName q = a.getKey();
            root.setAttributeNS(q.getNamespaceURI().isEmpty() ? null : q.getNamespaceURI(),
                q.getPrefix().isEmpty() ? q.getLocalPart() : q.getPrefix() + ":" + q.getLocalPart(), a.getValue());
        }
        if (container instanceof Policy && ((Policy) container).getSubjectCount() != null)
        {
            PolicyXml.setAttr(root, PolicyXml.ORAWSP, "subjectCount", String.valueOf(((Policy) container).getSubjectCount()));
        }
        for (IAssertion assertion : container.getAssertions())
        {
            appendAssertion(root, assertion);
        }
    }

    private static void appendSubject(Node parent, IPolicySubject subject)
    {
        Element e = PolicyXml.addElement(parent, PolicyXml.ORAWSP, "orawsp", "PolicySubject");
        PolicyXml.setAttr(e, PolicyXml.ORAWSP, "subjectType", subject.getSubjectType());
        PolicyXml.setAttr(e, PolicyXml.ORAWSP, "status", subject.getStatus());
        PolicyXml.addElement(e, PolicyXml.ORAWSP, "orawsp", "ResourcePattern").setTextContent(subject.getResourcePattern());
    }

    private static void appendReference(Node parent, IPolicyReference reference)
    {
        Element e = PolicyXml.addElement(parent, PolicyXml.WSP, "wsp", "PolicyReference");
        PolicyXml.setAttr(e, null, "URI", reference.getPolicyURI());
        PolicyXml.setAttr(e, PolicyXml.ORAWSP, "status", reference.getStatus());
        PolicyXml.setAttr(e, PolicyXml.ORAWSP, "category", reference.getCategory());
        for (IOverrideProperty property : reference.getOverrideProperties())
        {
            Element o = PolicyXml.addElement(e, PolicyXml.ORAWSP, "orawsp", "OverrideProperty");
            PolicyXml.setAttr(o, PolicyXml.ORAWSP, "name", property.getName());
            PolicyXml.setAttr(o, PolicyXml.ORAWSP, "value", property.getValue());
        }
    }
}
