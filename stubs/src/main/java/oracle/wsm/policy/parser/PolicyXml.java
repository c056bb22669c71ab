// Stand-in for Oracle WSM policy parser: namespaces and namespace-aware DOM helpers shared by the policy classes.
package oracle.wsm.policy.parser;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSException;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class PolicyXml
{
    public static final String WSP = "http://schemas.xmlsoap.org/ws/2004/09/policy";
    private static final String WSP15 = "http://www.w3.org/ns/ws-policy";
    public static final String ORAWSP = "http://schemas.oracle.com/ws/2006/01/policy";
    public static final String SCA = "http://docs.oasis-open.org/ns/opencsa/sca/200912";
    public static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";

    private static final ThreadLocal<DocumentBuilder> BUILDER = ThreadLocal.withInitial(() ->
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler());
            return builder;
        }
        catch (ParserConfigurationException e)
        {
            throw new IllegalStateException(e);
        }
    });

    private PolicyXml()
    {
    }

    /** True for either WS-Policy namespace. */
    public static boolean isPolicyNs(String ns)
    {
        return WSP.equals(ns) || WSP15.equals(ns);
    }

    /** True when the node is the element {ns}local; a null ns means either WS-Policy namespace. */
    public static boolean is(Node node, String ns, String local)
    {
        return node instanceof Element && local.equals(node.getLocalName())
            && (ns == null ? isPolicyNs(node.getNamespaceURI()) : ns.equals(node.getNamespaceURI()));
    }

    public static List<Element> children(Node parent)
    {
        List<Element> result = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element)
            {
                result.add((Element) n);
            }
        }
        return result;
    }

    /** The attribute's value, null when absent. */
    public static String attr(Element e, String ns, String local)
    {
        return e.hasAttributeNS(ns, local) ? e.getAttributeNS(ns, local) : null;
    }

    /** Sets the attribute unless the value is null; the prefix is orawsp for the Oracle namespace. */
    public static void setAttr(Element e, String ns, String local, String value)
    {
        if (value != null)
        {
            e.setAttributeNS(ns, ORAWSP.equals(ns) ? "orawsp:" + local : local, value);
            if (ORAWSP.equals(ns))
            {
                declare(e, "orawsp", ns);
            }
        }
    }

    /** Appends a new element {ns}prefix:local (no prefix for an empty one) to the parent. */
    public static Element addElement(Node parent, String ns, String prefix, String local)
    {
        Document doc = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
        boolean prefixed = prefix != null && !prefix.isEmpty();
        Element e = doc.createElementNS(ns, prefixed ? prefix + ":" + local : local);
        parent.appendChild(e);
        if (prefixed)
        {
            declare(e, prefix, ns);
        }
        return e;
    }

    /** Declares the prefix on the document element unless it declares it already, so it is written once. */
    private static void declare(Element e, String prefix, String ns)
    {
        Element root = e.getOwnerDocument().getDocumentElement();
        if (!root.hasAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, prefix))
        {
            root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:" + prefix, ns);
        }
    }

    public static Document newDocument()
    {
        return BUILDER.get().newDocument();
    }

    public static Document parse(InputSource in) throws PolicyParseFailedException
    {
        try
        {
            return BUILDER.get().parse(in);
        }
        catch (SAXException | IOException e)
        {
            throw new PolicyParseFailedException("Cannot parse the XML: " + e.getMessage(), e);
        }
    }

    /** The root element of the XML text. */
    public static Element parseRoot(String xml) throws PolicyParseFailedException
    {
        if (xml == null)
        {
            throw new PolicyParseFailedException("No XML text");
        }
        return parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    /** The node as XML text, with namespace declarations and without XML declaration. */
    public static String toText(Node node) throws PolicySerializationFailedException
    {
        Document doc = node instanceof Document ? (Document) node : node.getOwnerDocument();
        LSSerializer serializer = ((DOMImplementationLS) doc.getImplementation()).createLSSerializer();
        serializer.getDomConfig().setParameter("xml-declaration", false);
        try
        {
            return serializer.writeToString(node);
        }
        catch (LSException e)
        {
            throw new PolicySerializationFailedException("Cannot serialize the XML: " + e.getMessage(), e);
        }
    }
}
