package oracle.wsm.policymanager.bean.util;

import java.io.IOException;
import java.io.StringReader;
import java.net.URISyntaxException;

import javax.xml.bind.JAXBException;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.wsm.repository.ISession;
import oracle.wsm.search.SearchCriterion;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Creates the {@link ManagedDocument} of the kind given by the document's root element.
 */
public final class ManagedDocumentFactory
{
    /**
     * WS-Policy 2004/09 namespace; only roots in it become policies or policy attachments, while a
     * root in another namespace falls through to a later check.
     */
    private static final String WSP = "http://schemas.xmlsoap.org/ws/2004/09/policy";
    private static final QName POLICY = new QName(WSP, "Policy");
    private static final QName POLICY_ATTACHMENT = new QName(WSP, "PolicyAttachment");
    private static final QName ASSERTION_TEMPLATE = new QName(ManagedDocument.ORAWSP, "AssertionTemplate");
    private static final QName POLICY_SET = new QName("http://docs.oasis-open.org/ns/opencsa/sca/200912", "policySet");

    private ManagedDocumentFactory()
    {
    }

    public static ManagedDocument createManagedDocument(ISession session, String xml)
        throws JAXBException, IOException, URISyntaxException
    {
        return createManagedDocument(session, xml, null);
    }

    public static ManagedDocument createManagedDocument(ISession session, String xml, SearchCriterion criterion)
        throws JAXBException, IOException, URISyntaxException
    {
        return createManagedDocument(session, parse(xml), criterion);
    }

    /**
     * Wraps the given DOM (not a copy). Without a criterion, the document is identified by its type and its root
     * {@code name} attribute.
     */
    public static ManagedDocument createManagedDocument(ISession session, Document doc, SearchCriterion criterion)
        throws JAXBException, IOException, URISyntaxException
    {
        if (doc == null || doc.getDocumentElement() == null)
        {
            throw new IOException("No document to manage");
        }
        Element root = doc.getDocumentElement();
        // A DOM built without namespace awareness has a null local name and namespace, so the tag
        // name and "" are used and such a root never matches the namespaced roots.
        QName rootName = new QName(root.getNamespaceURI() == null ? "" : root.getNamespaceURI(),
                                   root.getLocalName() == null ? root.getTagName() : root.getLocalName());
        String type = documentType(rootName);
        if (criterion == null)
        {
            // getAttribute returns "" for a missing attribute, so an absent and a blank name both
            // fail here.
            String name = root.getAttribute("name").trim();
            if (name.isEmpty())
            {
                throw new IOException("The document " + rootName + " has no name");
            }
            criterion = new SearchCriterion(type, name);
        }

        // Policy, assembly and resource-instance roots get a subclass; attachments, templates,
        // policy sets and custom documents share the plain class.
        if (ManagedDocument.POLICIES.equals(type))
        {
            return new PolicyDocument.ManagedPolicyDocument(session, criterion, doc);
        }
        if (AssemblyDocument.TYPE.equals(type))
        {
            return new AssemblyDocument.ManagedAssemblyDocument(session, criterion, doc);
        }
        if (ResourceInstanceDocument.TYPE.equals(type))
        {
            return new ResourceInstanceDocument.ManagedResourceInstanceDocument(session, criterion, doc);
        }
        return new ManagedDocument(session, criterion, doc, type);
    }

    private static String documentType(QName rootName)
    {
        if (POLICY.equals(rootName))
        {
            return ManagedDocument.POLICIES;
        }
        if (ASSERTION_TEMPLATE.equals(rootName))
        {
            return "assertiontemplates";
        }
        if (POLICY_SET.equals(rootName))
        {
            return "policysets";
        }
        if (POLICY_ATTACHMENT.equals(rootName))
        {
            return ManagedDocument.POLICY_ATTACHMENTS;
        }
        // Assembly and ResourceInstance match on the local name alone, in any namespace; the
        // namespaced checks above run first.
        if ("Assembly".equals(rootName.getLocalPart()))
        {
            return AssemblyDocument.TYPE;
        }
        if ("ResourceInstance".equals(rootName.getLocalPart()))
        {
            return ResourceInstanceDocument.TYPE;
        }
        return ManagedDocument.CUSTOM;
    }

    private static Document parse(String xml) throws JAXBException, IOException
    {
        if (xml == null || xml.trim().isEmpty())
        {
            throw new IOException("No document to manage");
        }
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // Any DOCTYPE declaration fails the parse, so no DTD or external entity is ever read.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // DefaultHandler ignores warnings and recoverable errors and rethrows fatal ones, so
            // only malformed XML fails here, without output on standard error.
            builder.setErrorHandler(new DefaultHandler());
            return builder.parse(new InputSource(new StringReader(xml)));
        }
        catch (SAXException e)
        {
            // Parse and configuration failures both surface as JAXBException; only a null or blank
            // input gives IOException.
            throw new JAXBException(e.getMessage(), e);
        }
        catch (ParserConfigurationException e)
        {
            throw new JAXBException(e.getMessage(), e);
        }
    }
}
